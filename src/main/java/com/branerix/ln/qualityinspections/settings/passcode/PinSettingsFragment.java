/*
 * Shows the PIN settings screen for the logged-in user and passes its origin tag from on to the
 * PIN screen it opens. from survives recreation through the saved-state bundle. The settings
 * client writes the delay, biometric and wipe-out choices to the cached user and the database and
 * may start the timer, as PinSettingsDialog's client does. getPinState tells the library whether a
 * PIN exists and sets a limit of 10 attempts.
 */
package com.branerix.ln.qualityinspections.settings.passcode;

import android.os.Bundle;
import android.text.TextUtils;

import com.branerix.android.commonui.pin.screen.CUIPINScreenFragment;
import com.branerix.android.commonui.pin.screen.CUIPINState;
import com.branerix.android.commonui.pin.settings.CUIIPINSettingsClient;
import com.branerix.android.commonui.pin.settings.CUIPINDelay;
import com.branerix.android.commonui.pin.settings.CUIPINSettingsConfiguration;
import com.branerix.android.commonui.pin.settings.CUIPINSettingsFragment;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.offline.QIApplication;
import com.branerix.ln.qualityinspections.offline.QIDBOperations;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

/**
 * <p>
 * Fragment showing the PIN settings of the logged in user.
 * </p>
 * @see CUIPINSettingsFragment
 * */
public class PinSettingsFragment extends CUIPINSettingsFragment
{
    private String from;
    /** Used by the system to make the fragment again after a restart; onCreate restores from. */
    public PinSettingsFragment(){
    }
    public PinSettingsFragment(String from){
        this.from = from;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // from is restored before the superclass runs because the no-argument constructor leaves
        // it null on recreation.
        if (savedInstanceState != null) from = savedInstanceState.getString("from");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("from", from);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected CUIIPINSettingsClient providePINSettingsClient()
    {
        // A new client is built on each call. lockTime becomes the delay minutes as text, so 15
        // minutes gives "15". The cached user, updated in place, is what gets written to the
        // database, and the timer starts only when the delay differs from CUIPINDelay.ZERO's
        // ordinal and the user is offline.
        return new CUIIPINSettingsClient()
        {
            @Override
            public void onPINConfigurationUpdated(CUIPINSettingsConfiguration oldConfiguration,
                                                  CUIPINSettingsConfiguration newConfiguration)
            {
                try
                {
                    Utils.trackLogThread("onPINConfUpdated " +oldConfiguration.toString());
                    QIDBOperations qidbOperations = QIDBOperations.getInstance(getActivity());
                    UserData currentUser = new UserData();
                    currentUser.userId = SharedPrefs.getInstance(getActivity()).getCurrentLoggedInUserId();
                    currentUser.lockTime = newConfiguration.getPinDelay().getDelayMinutes()+"";
                    currentUser.hasFingerPrint = newConfiguration.isBiometricEnabled();
                    currentUser.shouldErase = newConfiguration.isPINWipeoutEnabled();
                    UserData userData = XMLParser.getInstance(getContext()).getCurrentLoggedInUser();
                    if (userData!=null){
                        userData.lockTime = currentUser.lockTime;
                        userData.hasFingerPrint = currentUser.hasFingerPrint;
                        userData.shouldErase = currentUser.shouldErase;
                    }
                    qidbOperations.updateUserPasscodeSettings(userData);
                    if (newConfiguration.getPinDelay().getDelayMinutes() != CUIPINDelay.ZERO.ordinal()){
                        QIApplication qiApplication = (QIApplication)getActivity().getApplication();
                        if (userData!=null && (userData.isOffline==true)) qiApplication.startTimer(currentUser.lockTime);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CUIPINScreenFragment providePINScreenFragment()
    {
        // The stored from tag is handed on so PinScreenFragment's callbacks follow the same
        // network-lost or offline-switch path.
        return new PinScreenFragment(from);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CUIPINState providePINState()
    {
        return getPinState();
    }

    /**
     * This gives the possible pin state.
     * @return returns the new CUIpin state.
     */
    private CUIPINState getPinState() {
        // Unlike PinSettingsDialog, this sets the 10-attempt limit whatever the wipe-out flag is,
        // and passes biometrics through setEnableFingerprintAuthentication. On an exception the
        // partly set builder is still built.
        CUIPINState.Builder builderPinState = new CUIPINState.Builder();
        try {
            UserData currentUser = XMLParser.getInstance(getContext()).getCurrentLoggedInUser();
            if (!TextUtils.isEmpty(currentUser.userPin)) {
                builderPinState.setPINEnabled(true);
            } else builderPinState.setPINEnabled(false);
            builderPinState.setMaxNumberOfUnsuccessfulAttempts(10);
            builderPinState.setEnableFingerprintAuthentication(currentUser.hasFingerPrint);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return builderPinState.build();
    }
}
