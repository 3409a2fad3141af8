/*
 * Hosts the PIN settings as a dialog. providePINState reads the user cached by XMLParser to tell
 * the library whether a PIN is on, whether the 10-attempt limit applies and whether biometrics are
 * enabled. Two inner clients keep that user in step with the screen: PinSettingsClient saves the
 * lock delay, biometric and wipe-out choices, and PinScreenClient saves or clears the PIN itself.
 * Each change is written through QIDBOperations and also copied onto the cached user object, which
 * later state building and PIN checks read.
 */
package com.branerix.ln.qualityinspections.settings.passcode;

import android.text.TextUtils;

import com.branerix.android.commonui.pin.screen.CUIIPINScreenClient;
import com.branerix.android.commonui.pin.screen.CUIPINScreenFragment;
import com.branerix.android.commonui.pin.screen.CUIPINState;
import com.branerix.android.commonui.pin.settings.CUIIPINSettingsClient;
import com.branerix.android.commonui.pin.settings.CUIPINDelay;
import com.branerix.android.commonui.pin.settings.CUIPINSettingsConfiguration;
import com.branerix.android.commonui.pin.settings.CUIPINSettingsDialog;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.offline.QIApplication;
import com.branerix.ln.qualityinspections.offline.QIDBOperations;
import com.branerix.ln.qualityinspections.settings.SettingsActivity;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

/**
 * This is a dialog fragment class which is used to save data for passcode.
 * <p>
 * Creates a dialog fragment that enables user to set the Pin settings. In this case returns the PIN State and sets the Pin
 * pin settings client and pin screen client and icon drawable id.
 * </p>
 * @see CUIPINSettingsDialog
 * */
public class PinSettingsDialog extends CUIPINSettingsDialog
{

    /**
     * If reading the user fails, the exception is printed and the builder is still built, so the
     * library gets only the values set before the failure.
     */
    @Override
    protected CUIPINState providePINState() {
        CUIPINState.Builder builderPinState = new CUIPINState.Builder();
        try {
            UserData currentUser = XMLParser.getInstance(getContext()).getCurrentLoggedInUser();
            // TextUtils.isEmpty treats null and an empty string alike, so a cleared PIN shows as
            // disabled.
            if (!TextUtils.isEmpty(currentUser.userPin)) {
                builderPinState.setPINEnabled(true);
            } else builderPinState.setPINEnabled(false);
            // The attempt limit of 10 is set only when wipe-out is on; otherwise the builder keeps
            // its own default. This matches the count at which onPINWrong deletes records.
            if (currentUser.shouldErase) builderPinState.setMaxNumberOfUnsuccessfulAttempts(10);
            // The stored hasFingerPrint flag is passed straight through.
            builderPinState.setEnableBiometricAuthenticationNoAPICheck(currentUser.hasFingerPrint);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return builderPinState.build();
    }

    @Override
    protected CUIIPINScreenClient providePINScreenClient() {
        return new PinScreenClient();
    }

    @Override
    protected CUIIPINSettingsClient providePINSettingsClient() {
        return new PinSettingsClient();
    }

    @Override
    protected int getIconDrawableId() {
        return R.mipmap.ic_launcher;
    }

    /**
     * Saves changed PIN settings for the logged in user.*/
    private class PinSettingsClient implements CUIIPINSettingsClient
    {
        /** Tag for client */
        private final String CLIENT_TAG = PinSettingsClient.class.getSimpleName();

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPINConfigurationUpdated(CUIPINSettingsConfiguration oldConfiguration,
                                              CUIPINSettingsConfiguration newConfiguration)
        {
            // A scratch UserData collects the new values, with the delay stored as a decimal
            // string of minutes. For example, a 5-minute delay gives lockTime "5". Those values
            // are copied onto the cached user, and that cached object, not the scratch one, is
            // written to the database.
            try {
                Utils.trackLogThread( "onPINConfigurationUpdated " +oldConfiguration.toString());
                QIDBOperations qidbOperations = QIDBOperations.getInstance(getActivity());
                UserData currentUser = new UserData();
                currentUser.userId = SharedPrefs.getInstance(getActivity()).getCurrentLoggedInUserId();
                currentUser.lockTime = newConfiguration.getPinDelay().getDelayMinutes()+"";
                currentUser.hasFingerPrint = (newConfiguration.isBiometricEnabled());
                currentUser.shouldErase = (newConfiguration.isPINWipeoutEnabled());
                UserData userData = XMLParser.getInstance(getContext()).getCurrentLoggedInUser();
                if (userData!=null){
                    userData.lockTime = currentUser.lockTime;
                    userData.hasFingerPrint = currentUser.hasFingerPrint;
                    userData.shouldErase = currentUser.shouldErase;
                }
                qidbOperations.updateUserPasscodeSettings(userData);
                // The timer is started with the new lockTime only when the delay minutes differ
                // from CUIPINDelay.ZERO's ordinal and the cached user is offline. Otherwise
                // nothing is started here.
                if (newConfiguration.getPinDelay().getDelayMinutes() != CUIPINDelay.ZERO.ordinal()){
                    // If the application object is not a QIApplication, the cast throws and the
                    // exception is caught and printed below.
                    QIApplication qiApplication = (QIApplication)getActivity().getApplication();
                    if (userData!=null && (userData.isOffline==true)) qiApplication.startTimer(currentUser.lockTime);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Callbacks for the PIN screen opened from this dialog. Unlike PinScreenFragment's client, it
     * does not branch on the host or an origin tag; it persists PIN changes and handles the
     * failure limit.
     */
    private class PinScreenClient implements CUIIPINScreenClient {

        /** Tag for client */
        private final String CLIENT_TAG = PinScreenClient.class.getSimpleName();

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPINVerificationSucceeded(CUIPINScreenFragment pinFragment)
        {
            Utils.trackLogThread( "onPINVerificationSucceeded" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onNewPINSet(CUIPINScreenFragment pinFragment, char[] enteredPIN) {
            try {
                Utils.trackLogThread( "onNewPINSet" );
                SharedPrefs sharedPrefs = SharedPrefs.getInstance(getActivity());
                // The new PIN goes to SharedPrefs, then onto the cached user together with the id
                // from SharedPrefs, and then into the database.
                sharedPrefs.setPin(enteredPIN);
                QIDBOperations qidbOperations = QIDBOperations.getInstance(getActivity().getApplicationContext());
                UserData userData = XMLParser.getInstance(getContext()).getCurrentLoggedInUser();
                userData.userId = SharedPrefs.getInstance(getActivity()).getCurrentLoggedInUserId();
                userData.userPin = PasscodeHelper.getStringFromPin(enteredPIN);
                qidbOperations.updateUserPasscodeSettings(userData);

                // The passcode-asked flag is set only when a cached user exists.
                UserData currentUser = XMLParser.getInstance(getContext()).getCurrentLoggedInUser();
                if(currentUser != null) {
                    currentUser.userPin = userData.userPin;
                    sharedPrefs.setPasscodeAskedForUser(currentUser.userId);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPINTurnedOff(CUIPINScreenFragment pinFragment) {
            try
            {
                Utils.trackLogThread( "onPINTurnedOff" );
                SharedPrefs sharedPrefs = SharedPrefs.getInstance(getActivity());
                // Turning the PIN off clears it in three places: SharedPrefs, a database row keyed
                // only by the stored id, and the cached user.
                sharedPrefs.setPin(null);

                QIDBOperations qidbOperations = QIDBOperations.getInstance(getActivity().getApplicationContext());
                UserData userData = new UserData();
                userData.userId = SharedPrefs.getInstance(getActivity()).getCurrentLoggedInUserId();
                userData.userPin = null;
                qidbOperations.updateUserPasscodeSettings(userData);

                UserData currentUser = XMLParser.getInstance(getContext()).getCurrentLoggedInUser();
                if(currentUser != null){
                    currentUser.userPin = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPINWrong(CUIPINScreenFragment pinFragment,final Integer unsuccessfulAttempts)
        {
            Utils.trackLogThread( "onPINWrong" );
            // At exactly 10 failures with wipe-out on, the user's records are deleted. The alert's
            // button then logs out through SettingsActivity and dismisses the screen. The cast
            // assumes that host, and any failure there is only printed.
            if (unsuccessfulAttempts != null && unsuccessfulAttempts == 10) {
                UserData currentUser = XMLParser.getInstance(getContext()).getCurrentLoggedInUser();
                if (!currentUser.shouldErase)return;
                QIDBOperations qidbOperations = QIDBOperations.getInstance(getActivity());
                qidbOperations.deleteAllRecords(SharedPrefs.getInstance(getContext()).getCurrentLoggedInUserId());
                try
                {
                    Utils.showAlert(getActivity(), getString(R.string.data_erased), getString(R.string.fail_attempts),
                            getString(R.string.ok), "", "", new BaseActivity.AlertDialogClickListener() {
                        @Override
                        public void onDialogButtonClick(String which) {
                            try{
                                ((SettingsActivity)getActivity()).logOutUser();
                                pinFragment.dismiss();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public void onPINCancelled(CUIPINScreenFragment pinFragment)
        {
            Utils.trackLogThread( "onPINCancelled" );
            // Cancelling only dismisses the screen; nothing is saved.
            pinFragment.dismiss();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void eraseAppDataAfterReachingMaxNumberOfAttempts(CUIPINScreenFragment pinFragment)
        {
            // Only logs; record deletion is done in onPINWrong.
            Utils.trackLogThread( "eraseAppDataAfterReachingMaxNumberOfAttempts" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isPINCorrect(CUIPINScreenFragment pinFragment, char[] enteredPIN)
        {
            // Same check as in PinScreenFragment: the converted entry is compared with the cached
            // userPin ignoring case, and any exception or mismatch gives false.
            boolean result = false;
            try
            {
                UserData currentUser = XMLParser.getInstance(getActivity()).getCurrentLoggedInUser();
                if(PasscodeHelper.getStringFromPin(enteredPIN).equalsIgnoreCase(currentUser.userPin)){
                    result = true;
                    Utils.trackLogThread( "Pin Correct True" );
                    return result;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            Utils.trackLogThread( "Pin Correct False" );
            return result;
        }
    }
}
