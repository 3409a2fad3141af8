package com.branerix.ln.qualityinspections.settings.passcode;

import com.branerix.android.commonui.pin.screen.CUIPINScreenDialogFragment;
import com.branerix.android.commonui.pin.screen.CUIPINScreenFragment;
import com.branerix.ln.qualityinspections.offline.NetworkLostDialogActivity;

/**
 * Common UI dialog to get pin and change Pin,Set Pin.
 */
public class PinScreenDialog extends CUIPINScreenDialogFragment {
    private String from;

    /** Used by the system to make the dialog again after a restart, when its screen is restored as it was. */
    public PinScreenDialog() {
    }

    public PinScreenDialog(String from) {
        this.from = from;
    }

    @Override
    public CUIPINScreenFragment providePINFragment() {
        PinScreenFragment pinScreenFragment = null;
        try {
            // Always uses the new-PIN setup configuration, whatever the origin.
            pinScreenFragment = PinScreenFragment.setUpFragment(new PinScreenFragment(from), PasscodeHelper.getNewPinConfiguration());
            // If this throws, the fragment built above is still returned.
            if (from.equalsIgnoreCase(PasscodeHelper.OPENED_FROM_PASSCODE_SETTINGS)) {
                getArguments().putInt(PinScreenFragment.KEY_FRAGMENT_TYPE, PinScreenFragment.ENABLE_PIN_AND_GO_TO_PIN_SETTINGS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pinScreenFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When shown over NetworkLostDialogActivity, closing the dialog also closes that activity.
        if (getActivity() instanceof NetworkLostDialogActivity)
            getActivity().finish();
    }
}
