// Stand-in for the PIN library (com.branerix.android.commonui), which can't be had here.
package com.branerix.android.commonui.pin.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * A dialog showing one PIN screen or PIN settings fragment at a time. The back key does not
 * close it: its screens have their own Cancel/Close buttons.
 */
public abstract class CUIPINContainerDialogFragment extends DialogFragment {
    private int mContainerId;

    /** The fragment shown first. */
    protected abstract Fragment provideContentFragment();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(requireContext());
        mContainerId = View.generateViewId();
        frame.setId(mContainerId);
        return frame;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(mContainerId, provideContentFragment()).commit();
        }
    }

    /**
     * Shows fragment in place of the current one; with addToBackStack, closing it comes back to
     * the current one.
     */
    public void showNestedFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction()
                .replace(mContainerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
        getChildFragmentManager().executePendingTransactions();
    }
}
