// Stand-in for the PIN library (com.branerix.android.commonui), which can't be had here.
package com.branerix.android.commonui.pin.screen;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A dialog showing the PIN screen given by providePINFragment(), with the configuration given
 * to showFragment.
 */
public abstract class CUIPINScreenDialogFragment extends CUIPINContainerDialogFragment {

    public abstract CUIPINScreenFragment providePINFragment();

    public static void showFragment(CUIPINScreenDialogFragment dialog, CUIPINScreenConfiguration configuration,
                                    FragmentActivity activity) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(CUIPINScreenFragment.ARG_CONFIGURATION, configuration);
        dialog.setArguments(arguments);
        dialog.show(activity.getSupportFragmentManager(), "CUIPINScreenDialogFragment");
    }

    @Override
    protected Fragment provideContentFragment() {
        CUIPINScreenFragment fragment = providePINFragment();
        // The dialog's arguments (its configuration, and anything the subclass added) go over
        // the fragment's own.
        Bundle arguments = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        arguments.putAll(requireArguments());
        fragment.setArguments(arguments);
        return fragment;
    }
}
