/*
 * Base for the settings pager fragments: it adds a search action to the options menu and passes
 * every query to the subclass's applyFilter. checkRoutingEnabled rebuilds the work-center and
 * warehouse pages from the origins saved in the host SettingsSetupActivity's settingsInfo. It
 * edits that activity's pagerFragmentsList, notifies its pager adapter, then asks it to rebuild
 * the tabs. The host must be a SettingsSetupActivity, since it is cast to one.
 */
package com.branerix.ln.qualityinspections.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.QIConstants;
import com.branerix.ln.qualityinspections.network.XMLParser;

import java.util.Iterator;

public abstract class BaseFragment extends Fragment implements QIConstants {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass that should not offer search calls setHasOptionsMenu(false) after this super
        // call, as OriginsFragment does.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Both submit and every keystroke filter at once; returning true marks the query as
        // handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                applyFilter(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                applyFilter(s);
                return true;
            }
        });
    }

    // Rebuilds the work center / warehouse tabs depending on whether the routing origin is selected.
    void checkRoutingEnabled() {
        SettingsSetupActivity setupActivity = (SettingsSetupActivity) getActivity();
        if (setupActivity == null) return;
        boolean enableRouting = false;
        boolean enableNonRouting = false;

        // The routing origin sets enableRouting and any other origin sets enableNonRouting. For
        // example, routing plus one other origin sets both flags; an empty list sets neither and
        // falls to the last branch.
        for (QOrigin qoriginObj : setupActivity.settingsInfo.origins) {
            if (qoriginObj.orgId.equalsIgnoreCase("rou.ti")) {
                enableRouting = true;
            } else {
                enableNonRouting = true;
            }
        }
        if(enableRouting && enableNonRouting) {
            // The old work-center and warehouse pages are removed first so re-adding never
            // duplicates them. The iterator's remove is used because removing from the list while
            // looping over it directly throws ConcurrentModificationException.
            Iterator<Fragment> iterator = setupActivity.pagerFragmentsList.iterator();
            while (iterator.hasNext()) {
                Fragment fragmentObj = iterator.next();
                if (fragmentObj instanceof WarehousesFragment) {
                    iterator.remove();
                }
                if (fragmentObj instanceof WorkCentersFragment) {
                    iterator.remove();
                }
            }

            // A page comes back only when the parser has data for it, so with no work centers that
            // tab stays gone even with routing selected.
            if(XMLParser.getInstance(setupActivity).getWorkCenters().size()>0) {
                setupActivity.pagerFragmentsList.add(new WorkCentersFragment());
            }
            if(XMLParser.getInstance(setupActivity).getWarehouses().size()>0) {
                setupActivity.pagerFragmentsList.add(new WarehousesFragment());
            }
            setupActivity.settingsPagerAdapter.notifyDataSetChanged();
        }else if(enableRouting){
            Iterator<Fragment> iterator = setupActivity.pagerFragmentsList.iterator();
            while (iterator.hasNext()) {
                Fragment fragmentObj = iterator.next();
                if (fragmentObj instanceof WarehousesFragment) {
                    iterator.remove();
                }
                if (fragmentObj instanceof WorkCentersFragment) {
                    iterator.remove();
                }
            }
            if(XMLParser.getInstance(setupActivity).getWorkCenters().size()>0) {
                setupActivity.pagerFragmentsList.add(new WorkCentersFragment());
            }
            setupActivity.settingsPagerAdapter.notifyDataSetChanged();
        } else{
            Iterator<Fragment> iterator = setupActivity.pagerFragmentsList.iterator();
            while (iterator.hasNext()) {
                Fragment fragmentObj = iterator.next();
                if (fragmentObj instanceof WorkCentersFragment) {
                    iterator.remove();
                }
                if (fragmentObj instanceof WarehousesFragment) {
                    iterator.remove();
                }
            }
            if(XMLParser.getInstance(setupActivity).getWarehouses().size()>0) {
                setupActivity.pagerFragmentsList.add(new WarehousesFragment());
            }
            setupActivity.settingsPagerAdapter.notifyDataSetChanged();
        }
        // Runs after notifyDataSetChanged so the tabs are built from the updated page list.
        setupActivity.addTabsInTablayout();
    }

    /**
     * Receives each search query; an empty body ignores search.
     */
    abstract void applyFilter(String searchQuery);
}
