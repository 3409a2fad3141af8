// Stand-in for the PIN library (com.branerix.android.commonui), which can't be had here.
package com.branerix.android.commonui.pin.settings;

/**
 * How long the app may stay away before the PIN is asked again.
 */
public enum CUIPINDelay {
    ZERO(0),
    ONE_MINUTE(1),
    FIVE_MINUTES(5),
    FIFTEEN_MINUTES(15),
    THIRTY_MINUTES(30);

    private final int mDelayMinutes;

    CUIPINDelay(int delayMinutes) {
        mDelayMinutes = delayMinutes;
    }

    public int getDelayMinutes() {
        return mDelayMinutes;
    }

    /** The delay of exactly minutes, or ZERO when there is none. */
    public static CUIPINDelay findDelayForMinutes(int minutes) {
        for (CUIPINDelay delay : values()) {
            if (delay.mDelayMinutes == minutes) {
                return delay;
            }
        }
        return ZERO;
    }
}
