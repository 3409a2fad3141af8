// Stand-in for the PIN library (com.branerix.android.commonui), which can't be had here.
package com.branerix.android.commonui.pin.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.branerix.android.commonui.pin.screen.CUIPINContainerDialogFragment;
import com.branerix.android.commonui.pin.screen.CUIPINScreenConfiguration;
import com.branerix.android.commonui.pin.screen.CUIPINScreenFragment;
import com.branerix.android.commonui.pin.screen.CUIPINState;

/**
 * The PIN settings screen, shown inside a CUIPINContainerDialogFragment. With a PIN set: the
 * lock delay (one radio button per CUIPINDelay), wipe after too many wrong PINs (a check box),
 * "Change PIN" and "Turn PIN off"; without one: "Set PIN". "Close" closes the dialog. The PIN
 * screens come from providePINScreenFragment() and come back here when done.
 */
public abstract class CUIPINSettingsFragment extends Fragment {
    static final String ARG_CONFIGURATION = "cui_pin_settings_configuration";
    private static final String ARG_ICON = "cui_pin_settings_icon";

    private CUIIPINSettingsClient mClient;

    protected abstract CUIIPINSettingsClient providePINSettingsClient();

    protected abstract CUIPINScreenFragment providePINScreenFragment();

    protected abstract CUIPINState providePINState();

    public static <T extends CUIPINSettingsFragment> T setUpFragment(T fragment, CUIPINSettingsConfiguration configuration,
                                                                     int iconDrawableId) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_CONFIGURATION, configuration);
        arguments.putInt(ARG_ICON, iconDrawableId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = providePINSettingsClient();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        CUIPINSettingsConfiguration configuration = getConfiguration();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        int icon = requireArguments().getInt(ARG_ICON);
        if (icon != 0) {
            ImageView image = new ImageView(context);
            image.setImageResource(icon);
            layout.addView(image);
        }
        TextView title = new TextView(context);
        title.setText("PIN settings");
        layout.addView(title);

        if (providePINState().isPINEnabled()) {
            TextView delayTitle = new TextView(context);
            delayTitle.setText("Ask for the PIN after");
            layout.addView(delayTitle);
            RadioGroup delays = new RadioGroup(context);
            for (final CUIPINDelay delay : CUIPINDelay.values()) {
                RadioButton button = new RadioButton(context);
                button.setId(View.generateViewId());
                button.setText(delay == CUIPINDelay.ZERO ? "Immediately" : delay.getDelayMinutes() + " min");
                delays.addView(button);
                button.setChecked(delay == configuration.getPinDelay());
                button.setOnClickListener(v -> update(delay, getConfiguration().isPINWipeoutEnabled()));
            }
            layout.addView(delays);

            CheckBox wipeout = new CheckBox(context);
            wipeout.setText("Erase data after too many wrong PINs");
            wipeout.setChecked(configuration.isPINWipeoutEnabled());
            wipeout.setOnCheckedChangeListener((v, checked) -> update(getConfiguration().getPinDelay(), checked));
            layout.addView(wipeout);

            layout.addView(button(context, "Change PIN", CUIPINScreenConfiguration.RequestType.SETTING_NEW));
            layout.addView(button(context, "Turn PIN off", CUIPINScreenConfiguration.RequestType.TURNING_OFF));
        } else {
            layout.addView(button(context, "Set PIN", CUIPINScreenConfiguration.RequestType.SETTING_NEW));
        }

        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(v -> container().dismissAllowingStateLoss());
        layout.addView(close);
        return layout;
    }

    private CUIPINSettingsConfiguration getConfiguration() {
        return (CUIPINSettingsConfiguration) requireArguments().getSerializable(ARG_CONFIGURATION);
    }

    private CUIPINContainerDialogFragment container() {
        return (CUIPINContainerDialogFragment) getParentFragment();
    }

    /** Reports the settings with the given delay and wipeout, when they differ from the shown ones. */
    private void update(CUIPINDelay delay, boolean wipeoutEnabled) {
        CUIPINSettingsConfiguration oldConfiguration = getConfiguration();
        if (delay == oldConfiguration.getPinDelay() && wipeoutEnabled == oldConfiguration.isPINWipeoutEnabled()) {
            return;
        }
        CUIPINSettingsConfiguration newConfiguration = new CUIPINSettingsConfiguration.Builder()
                .setPINDelay(delay)
                .setPINWipeoutEnabled(wipeoutEnabled)
                .setBiometricEnabledNoAPICheck(oldConfiguration.isBiometricEnabled())
                .build();
        requireArguments().putSerializable(ARG_CONFIGURATION, newConfiguration);
        mClient.onPINConfigurationUpdated(oldConfiguration, newConfiguration);
    }

    /** A button that shows the PIN screen for requestType. */
    private Button button(Context context, String text, CUIPINScreenConfiguration.RequestType requestType) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(v -> {
            CUIPINScreenConfiguration configuration = new CUIPINScreenConfiguration.Builder()
                    .setIconDrawable(requireArguments().getInt(ARG_ICON))
                    .setPINState(providePINState())
                    .setCancelable(true)
                    .setRequestType(requestType)
                    .setAutoCloseAfterSuccessfulVerification(true)
                    .build();
            container().showNestedFragment(CUIPINScreenFragment.setUpFragment(providePINScreenFragment(), configuration),
                    "CUIPINScreenFragment", true);
        });
        return button;
    }
}
