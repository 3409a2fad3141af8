// Stand-in for the PIN library (com.branerix.android.commonui), which can't be had here.
package com.branerix.android.commonui.pin.screen;

import java.io.Serializable;

/**
 * Whether a PIN is set, and how many wrong PINs are allowed. There is no biometric sign-in here:
 * the biometric and fingerprint choices are only kept.
 */
public class CUIPINState implements Serializable {
    private boolean mPINEnabled = true;
    private boolean mBiometricEnabled;
    /** 0: no limit. */
    private int mMaxNumberOfUnsuccessfulAttempts;

    public boolean isPINEnabled() {
        return mPINEnabled;
    }

    public int getMaxNumberOfUnsuccessfulAttempts() {
        return mMaxNumberOfUnsuccessfulAttempts;
    }

    public static class Builder {
        private final CUIPINState mState = new CUIPINState();

        public Builder setEnableBiometricAuthentication(boolean enabled) {
            mState.mBiometricEnabled = enabled;
            return this;
        }

        public Builder setEnableBiometricAuthenticationNoAPICheck(boolean enabled) {
            mState.mBiometricEnabled = enabled;
            return this;
        }

        public Builder setEnableFingerprintAuthentication(boolean enabled) {
            mState.mBiometricEnabled = enabled;
            return this;
        }

        public Builder setMaxNumberOfUnsuccessfulAttempts(int maxNumberOfUnsuccessfulAttempts) {
            mState.mMaxNumberOfUnsuccessfulAttempts = maxNumberOfUnsuccessfulAttempts;
            return this;
        }

        public Builder setPINEnabled(boolean enabled) {
            mState.mPINEnabled = enabled;
            return this;
        }

        public CUIPINState build() {
            return mState;
        }
    }
}
