// Stand-in for the PIN library (com.branerix.android.commonui), which can't be had here.
package com.branerix.android.commonui.pin.screen;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;

/**
 * The PIN screen: an icon, a title, a PIN field and OK/Cancel buttons (Cancel only when the
 * configuration is cancelable). What it asks for follows the configuration's request type; the
 * results go to the client from provideClient().
 */
public abstract class CUIPINScreenFragment extends Fragment {
    static final String ARG_CONFIGURATION = "cui_pin_screen_configuration";

    /** The dialog this screen is shown in, or null. */
    protected CUIPINContainerDialogFragment mContainerDialogFragment;

    private CUIPINScreenConfiguration mConfiguration;
    private CUIIPINScreenClient mClient;
    private TextView mTitle;
    private EditText mPINField;
    private Button mOkButton;
    /** The first entry of a new PIN, until it is repeated. */
    private char[] mNewPIN;
    private int mUnsuccessfulAttempts;
    private boolean mDismissed;

    public abstract CUIIPINScreenClient provideClient();

    public static <T extends CUIPINScreenFragment> T setUpFragment(T fragment, CUIPINScreenConfiguration configuration) {
        Bundle arguments = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        arguments.putSerializable(ARG_CONFIGURATION, configuration);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof CUIPINContainerDialogFragment) {
            mContainerDialogFragment = (CUIPINContainerDialogFragment) getParentFragment();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfiguration = (CUIPINScreenConfiguration) requireArguments().getSerializable(ARG_CONFIGURATION);
        mClient = provideClient();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        if (mConfiguration.getIconDrawable() != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(mConfiguration.getIconDrawable());
            layout.addView(icon);
        }
        mTitle = new TextView(context);
        mTitle.setText(firstTitle());
        layout.addView(mTitle);

        mPINField = new EditText(context);
        mPINField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        layout.addView(mPINField);

        LinearLayout buttons = new LinearLayout(context);
        mOkButton = new Button(context);
        mOkButton.setText("OK");
        mOkButton.setOnClickListener(v -> onOk());
        buttons.addView(mOkButton);
        if (mConfiguration.isCancelable()) {
            Button cancel = new Button(context);
            cancel.setText("Cancel");
            cancel.setOnClickListener(v -> mClient.onPINCancelled(this));
            buttons.addView(cancel);
        }
        layout.addView(buttons);
        return layout;
    }

    private String firstTitle() {
        switch (mConfiguration.getRequestType()) {
            case SETTING_NEW:
                return "Enter a new PIN";
            case TURNING_OFF:
                return "Enter your PIN to turn it off";
            default:
                return "Enter your PIN";
        }
    }

    private void onOk() {
        Editable text = mPINField.getText();
        if (!mOkButton.isEnabled() || text.length() == 0) {
            return;
        }
        char[] pin = new char[text.length()];
        text.getChars(0, pin.length, pin, 0);
        mPINField.setText("");
        if (mConfiguration.getRequestType() == CUIPINScreenConfiguration.RequestType.SETTING_NEW) {
            onNewPINEntered(pin);
        } else {
            onPINEntered(pin);
        }
    }

    private void onNewPINEntered(char[] pin) {
        if (mNewPIN == null) {
            mNewPIN = pin;
            mTitle.setText("Enter the new PIN again");
            return;
        }
        boolean same = Arrays.equals(mNewPIN, pin);
        mNewPIN = null;
        if (!same) {
            mTitle.setText("The PINs did not match. Enter a new PIN");
            return;
        }
        mClient.onNewPINSet(this, pin);
        closeIfAsked();
    }

    private void onPINEntered(char[] pin) {
        if (mClient.isPINCorrect(this, pin)) {
            mUnsuccessfulAttempts = 0;
            if (mConfiguration.getRequestType() == CUIPINScreenConfiguration.RequestType.TURNING_OFF) {
                mClient.onPINTurnedOff(this);
            } else {
                mClient.onPINVerificationSucceeded(this);
            }
            closeIfAsked();
            return;
        }
        mUnsuccessfulAttempts++;
        mTitle.setText("Wrong PIN. Try again");
        mClient.onPINWrong(this, mUnsuccessfulAttempts);
        int max = mConfiguration.getPINState().getMaxNumberOfUnsuccessfulAttempts();
        if (max > 0 && mUnsuccessfulAttempts >= max) {
            mTitle.setText("Too many wrong PINs");
            mOkButton.setEnabled(false);
            mClient.eraseAppDataAfterReachingMaxNumberOfAttempts(this);
        }
    }

    /** Closes the screen after success when the configuration asks for it and it still shows. */
    private void closeIfAsked() {
        if (mConfiguration.isAutoCloseAfterSuccessfulVerification() && isAdded() && !isRemoving()) {
            dismiss();
        }
    }

    /**
     * Closes the screen: goes back to the screen it was shown over in its dialog, or else closes
     * the dialog.
     */
    public void dismiss() {
        if (mDismissed || mContainerDialogFragment == null) {
            return;
        }
        mDismissed = true;
        FragmentManager manager = mContainerDialogFragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            mContainerDialogFragment.dismissAllowingStateLoss();
        }
    }
}
