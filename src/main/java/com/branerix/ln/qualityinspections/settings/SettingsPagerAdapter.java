package com.branerix.ln.qualityinspections.settings;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of SettingsSetupActivity. The list is the activity's own pagerFragmentsList, which
 * BaseFragment rebuilds, so every page is reported as changed on notifyDataSetChanged.
 */
public class SettingsPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;

    SettingsPagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        // The id follows the fragment, not its position, so a rebuilt list never re-attaches the
        // old fragment that was at the same position.
        return System.identityHashCode(fragments.get(position));
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
