// Stand-in for the PIN library (com.branerix.android.commonui), which can't be had here.
package com.branerix.android.commonui.pin.screen;

/**
 * What the PIN screen reports to the app.
 */
public interface CUIIPINScreenClient {
    void onPINVerificationSucceeded(CUIPINScreenFragment pinFragment);

    /** The new PIN was entered twice alike. */
    void onNewPINSet(CUIPINScreenFragment pinFragment, char[] enteredPIN);

    /** The current PIN was entered correctly to turn the PIN off. */
    void onPINTurnedOff(CUIPINScreenFragment pinFragment);

    /** unsuccessfulAttempts counts the wrong PINs entered on this screen so far. */
    void onPINWrong(CUIPINScreenFragment pinFragment, Integer unsuccessfulAttempts);

    void onPINCancelled(CUIPINScreenFragment pinFragment);

    /** Called after the wrong PIN that reaches the state's maximum number of attempts. */
    void eraseAppDataAfterReachingMaxNumberOfAttempts(CUIPINScreenFragment pinFragment);

    boolean isPINCorrect(CUIPINScreenFragment pinFragment, char[] enteredPIN);
}
