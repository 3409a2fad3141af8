// Stand-in for the PIN library (com.branerix.android.commonui), which can't be had here.
package com.branerix.android.commonui.pin.settings;

import java.io.Serializable;

/**
 * The PIN settings the settings screen shows: lock delay, wipe after too many wrong PINs, and
 * biometrics (only kept: there is no biometric sign-in here).
 */
public class CUIPINSettingsConfiguration implements Serializable {
    // No delay unless one is set, as the app's own default lock time (0).
    private CUIPINDelay mPINDelay = CUIPINDelay.ZERO;
    private boolean mPINWipeoutEnabled;
    private boolean mBiometricEnabled;

    public CUIPINDelay getPinDelay() {
        return mPINDelay;
    }

    public boolean isPINWipeoutEnabled() {
        return mPINWipeoutEnabled;
    }

    public boolean isBiometricEnabled() {
        return mBiometricEnabled;
    }

    public static class Builder {
        private final CUIPINSettingsConfiguration mConfiguration = new CUIPINSettingsConfiguration();

        public Builder setPINDelay(CUIPINDelay delay) {
            mConfiguration.mPINDelay = delay;
            return this;
        }

        public Builder setPINWipeoutEnabled(boolean enabled) {
            mConfiguration.mPINWipeoutEnabled = enabled;
            return this;
        }

        public Builder setFingerprintEnabled(boolean enabled) {
            mConfiguration.mBiometricEnabled = enabled;
            return this;
        }

        public Builder setBiometricEnabledNoAPICheck(boolean enabled) {
            mConfiguration.mBiometricEnabled = enabled;
            return this;
        }

        public CUIPINSettingsConfiguration build() {
            return mConfiguration;
        }
    }
}
