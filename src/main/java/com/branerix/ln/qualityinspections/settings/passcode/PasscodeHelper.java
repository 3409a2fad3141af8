/*
 * Builds configuration objects for the PIN screen and PIN settings of the common UI library.
 * getNewPinConfiguration sets up entry of a new PIN. The two getCurrentPinConfiguration overloads
 * set up verification, one with fixed options and the caller's cancel flag, the other driven by
 * the user's stored data. getSettingsConfiguration(UserData) maps stored PIN options to settings
 * and falls back to fixed defaults when reading them fails. The string constants tag where the PIN
 * screen was opened from, and getStringFromPin joins the entered characters.
 */
package com.branerix.ln.qualityinspections.settings.passcode;

import android.text.TextUtils;

import com.branerix.android.commonui.pin.screen.CUIPINScreenConfiguration;
import com.branerix.android.commonui.pin.screen.CUIPINState;
import com.branerix.android.commonui.pin.settings.CUIPINDelay;
import com.branerix.android.commonui.pin.settings.CUIPINSettingsConfiguration;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;

/**
 * Passcode Helper to make different Dialog Config.
 */
public class PasscodeHelper {
    public static final String PASSCODE_LOCK_TIME = "passcode_lock_time";
    /**
     * PinScreenDialog compares its origin with this value, ignoring case, to mark its fragment as
     * going on to PIN settings after the PIN is set.
     */
    public static final String OPENED_FROM_PASSCODE_SETTINGS = "passcode_settings";
    public static final String OPENED_FROM_APP_BACKGROUND = "opened_from_background";
    public static final String OPENED_FROM_NETWORK_LOST = "network_lost";
    public static final String OPENED_FROM_OFFLINE_SWITCH = "offline_switch";

    public static CUIPINScreenConfiguration getNewPinConfiguration() {
        CUIPINScreenConfiguration.Builder pinConfiguration = new CUIPINScreenConfiguration.Builder();
        CUIPINState.Builder pinConfig = new CUIPINState.Builder();
        pinConfiguration.setIconDrawable(R.mipmap.ic_launcher);
        pinConfig.setEnableBiometricAuthentication(true);
        pinConfig.setMaxNumberOfUnsuccessfulAttempts(10);
        // The state handed to the new-PIN screen starts with the PIN disabled, biometrics on and
        // at most 10 failed attempts.
        pinConfig.setPINEnabled(false);
        pinConfiguration.setPINState(pinConfig.build());
        pinConfiguration.setCancelable(true);
        Utils.trackLogThread("New PIN Configuration");
        pinConfiguration.setRequestType(CUIPINScreenConfiguration.RequestType.SETTING_NEW);
        // The request is for setting a new PIN, and the screen closes itself once that succeeds.
        pinConfiguration.setAutoCloseAfterSuccessfulVerification(true);
        return pinConfiguration.build();
    }


    public static CUIPINScreenConfiguration getCurrentPinConfiguration(boolean isCancellable) {
        CUIPINScreenConfiguration.Builder pinConfiguration = new CUIPINScreenConfiguration.Builder();
        CUIPINState.Builder pinConfig = new CUIPINState.Builder();
        pinConfiguration.setIconDrawable(R.mipmap.ic_launcher);
        // Verification always requests biometrics and caps failures at 10; only whether it can be
        // cancelled depends on the caller.
        pinConfig.setEnableBiometricAuthenticationNoAPICheck(true);
        pinConfig.setMaxNumberOfUnsuccessfulAttempts(10);
        pinConfiguration.setPINState(pinConfig.build());
        pinConfiguration.setCancelable(isCancellable);
        Utils.trackLogThread("Current pinConfiguration data");
        pinConfiguration.setRequestType(CUIPINScreenConfiguration.RequestType.VERIFICATION);
        return pinConfiguration.build();
    }

    public static CUIPINScreenConfiguration getCurrentPinConfiguration(UserData userData) {
        CUIPINScreenConfiguration.Builder pinConfiguration = new CUIPINScreenConfiguration.Builder();
        CUIPINState.Builder pinConfig = new CUIPINState.Builder();

        pinConfiguration.setIconDrawable(R.mipmap.ic_launcher);
        // Biometrics follow the user's fingerprint flag, and the 10-attempt cap is set only when
        // shouldErase is true; otherwise the builder's default applies and the screen cannot be
        // cancelled.
        pinConfig.setEnableBiometricAuthenticationNoAPICheck(userData.hasFingerPrint);
        if (userData.shouldErase) {
            pinConfig.setMaxNumberOfUnsuccessfulAttempts(10);
        }
        pinConfiguration.setPINState(pinConfig.build());
        pinConfiguration.setCancelable(false);
        pinConfiguration.setRequestType(CUIPINScreenConfiguration.RequestType.VERIFICATION);

        return pinConfiguration.build();
    }

    /**
     * Fixed fallback with zero delay and both wipeout and fingerprint off, used only from the
     * catch below.
     */
    private static CUIPINSettingsConfiguration getSettingsConfiguration() {
        CUIPINSettingsConfiguration.Builder settingsConfig = new CUIPINSettingsConfiguration.Builder();
        settingsConfig.setPINDelay(CUIPINDelay.ZERO);
        settingsConfig.setPINWipeoutEnabled(false);
        settingsConfig.setFingerprintEnabled(false);
        return settingsConfig.build();
    }

    public static CUIPINSettingsConfiguration getSettingsConfiguration(UserData userData) {
        try {
            // An empty or null stored PIN yields a builder's default settings with no user options
            // applied.
            if (!TextUtils.isEmpty(userData.userPin)) {
                CUIPINSettingsConfiguration.Builder settingsConfig = new CUIPINSettingsConfiguration.Builder();
                settingsConfig.setPINWipeoutEnabled(userData.shouldErase);
                settingsConfig.setBiometricEnabledNoAPICheck(userData.hasFingerPrint);
                // lockTime is read as whole minutes, so "5" maps through findDelayForMinutes(5); a
                // null or non-numeric value throws NumberFormatException.
                settingsConfig.setPINDelay(CUIPINDelay.findDelayForMinutes(Integer.parseInt(userData.lockTime)));
                return settingsConfig.build();
            } else
                return new CUIPINSettingsConfiguration.Builder().build();
        } catch (Exception e) {
            // The catch also covers a null userData; either failure returns the fixed fallback
            // settings.
            e.printStackTrace();
            return getSettingsConfiguration();
        }
    }

    /**
     * The method returns an String value from a char array.
     */
    public static String getStringFromPin(char[] password) {
        // Characters are appended in order, so {'1','2','3','4'} gives "1234".
        StringBuilder stringBuilder = new StringBuilder();
        for (char c : password) {
            stringBuilder.append(c);
        }
        return stringBuilder.toString();
    }
}
