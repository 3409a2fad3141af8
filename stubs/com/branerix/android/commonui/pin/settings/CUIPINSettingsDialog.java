// Stand-in for the PIN library (com.branerix.android.commonui), which can't be had here.
package com.branerix.android.commonui.pin.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.branerix.android.commonui.pin.screen.CUIIPINScreenClient;
import com.branerix.android.commonui.pin.screen.CUIPINContainerDialogFragment;
import com.branerix.android.commonui.pin.screen.CUIPINScreenFragment;
import com.branerix.android.commonui.pin.screen.CUIPINState;

/**
 * A dialog showing the PIN settings screen (see CUIPINSettingsFragment), with the state and
 * clients its subclass provides.
 */
public abstract class CUIPINSettingsDialog extends CUIPINContainerDialogFragment {

    protected abstract CUIPINState providePINState();

    protected abstract CUIIPINScreenClient providePINScreenClient();

    protected abstract CUIIPINSettingsClient providePINSettingsClient();

    protected abstract int getIconDrawableId();

    public static <T extends CUIPINSettingsDialog> T setUpFragment(T dialog, CUIPINSettingsConfiguration configuration) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(CUIPINSettingsFragment.ARG_CONFIGURATION, configuration);
        dialog.setArguments(arguments);
        return dialog;
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "CUIPINSettingsDialog");
    }

    @Override
    protected Fragment provideContentFragment() {
        return CUIPINSettingsFragment.setUpFragment(new SettingsFragment(),
                (CUIPINSettingsConfiguration) requireArguments().getSerializable(CUIPINSettingsFragment.ARG_CONFIGURATION),
                getIconDrawableId());
    }

    /** The settings screen, answering with the dialog's state and clients. */
    public static class SettingsFragment extends CUIPINSettingsFragment {
        private CUIPINSettingsDialog dialog() {
            return (CUIPINSettingsDialog) getParentFragment();
        }

        @Override
        protected CUIIPINSettingsClient providePINSettingsClient() {
            return dialog().providePINSettingsClient();
        }

        @Override
        protected CUIPINScreenFragment providePINScreenFragment() {
            return new ScreenFragment();
        }

        @Override
        protected CUIPINState providePINState() {
            return dialog().providePINState();
        }
    }

    /** The PIN screen, answering to the dialog's screen client. */
    public static class ScreenFragment extends CUIPINScreenFragment {
        @Override
        public CUIIPINScreenClient provideClient() {
            return ((CUIPINSettingsDialog) mContainerDialogFragment).providePINScreenClient();
        }
    }
}
