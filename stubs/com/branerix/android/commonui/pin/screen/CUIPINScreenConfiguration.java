// Stand-in for the PIN library (com.branerix.android.commonui), which can't be had here.
package com.branerix.android.commonui.pin.screen;

import java.io.Serializable;

/**
 * What a PIN screen asks for and how it looks.
 */
public class CUIPINScreenConfiguration implements Serializable {
    public enum RequestType {
        /** A new PIN, entered twice. */
        SETTING_NEW,
        /** The current PIN. */
        VERIFICATION,
        /** The current PIN, to turn the PIN off (used by the settings screen). */
        TURNING_OFF
    }

    private int mIconDrawable;
    private CUIPINState mPINState = new CUIPINState.Builder().build();
    private boolean mCancelable;
    private RequestType mRequestType = RequestType.VERIFICATION;
    private boolean mAutoCloseAfterSuccessfulVerification;

    public int getIconDrawable() {
        return mIconDrawable;
    }

    public CUIPINState getPINState() {
        return mPINState;
    }

    public boolean isCancelable() {
        return mCancelable;
    }

    public RequestType getRequestType() {
        return mRequestType;
    }

    public boolean isAutoCloseAfterSuccessfulVerification() {
        return mAutoCloseAfterSuccessfulVerification;
    }

    public static class Builder {
        private final CUIPINScreenConfiguration mConfiguration = new CUIPINScreenConfiguration();

        public Builder setIconDrawable(int iconDrawable) {
            mConfiguration.mIconDrawable = iconDrawable;
            return this;
        }

        public Builder setPINState(CUIPINState pinState) {
            mConfiguration.mPINState = pinState;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mConfiguration.mCancelable = cancelable;
            return this;
        }

        public Builder setRequestType(RequestType requestType) {
            mConfiguration.mRequestType = requestType;
            return this;
        }

        /** Closes the screen after a correct PIN or a new PIN set. */
        public Builder setAutoCloseAfterSuccessfulVerification(boolean autoClose) {
            mConfiguration.mAutoCloseAfterSuccessfulVerification = autoClose;
            return this;
        }

        public CUIPINScreenConfiguration build() {
            return mConfiguration;
        }
    }
}
