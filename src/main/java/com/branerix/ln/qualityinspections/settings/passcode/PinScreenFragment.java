/*
 * Shows the PIN screen inside a container dialog and reacts to its outcome for whichever activity
 * hosts it. The from tag, set by the caller and kept across restarts in the saved-state bundle
 * under the key "from", decides what happens after a PIN is verified or newly set. Together with
 * the KEY_FRAGMENT_TYPE argument it chooses between reloading data in MainActivity, turning on
 * offline mode after a network loss, updating the offline switch in SettingsActivity, or opening
 * the PIN settings screen. The inner PinClient stores a new PIN in SharedPrefs and the database,
 * copies it onto the logged-in user cached by XMLParser, and checks entered PINs against that
 * cached user's PIN.
 */
package com.branerix.ln.qualityinspections.settings.passcode;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.branerix.android.commonui.pin.screen.CUIIPINScreenClient;
import com.branerix.android.commonui.pin.screen.CUIPINScreenFragment;
import com.branerix.android.commonui.pin.settings.CUIPINSettingsConfiguration;
import com.branerix.android.commonui.pin.settings.CUIPINSettingsFragment;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.offline.NetworkLostDialogActivity;
import com.branerix.ln.qualityinspections.offline.QIDBOperations;
import com.branerix.ln.qualityinspections.settings.SettingsActivity;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

/**
 * Fragment showing the PIN screen and handling its callbacks.
 * */
public class PinScreenFragment extends CUIPINScreenFragment
{
    /*Key to check what to do in the call back methods*/
    public static final String KEY_FRAGMENT_TYPE = "Fragment type";
    /*Value to switch fragments*/
    public static final int ENABLE_PIN_AND_GO_TO_PIN_SETTINGS = 1;
    public static final int DISABLE_PIN = 2;
    /**
     * Read from getArguments() in onPINVerificationSucceeded, while
     * ENABLE_PIN_AND_GO_TO_PIN_SETTINGS is read in onNewPINSet after a PIN is first set.
     */
    public static final int GO_TO_PIN_SETTINGS = 3;

    /* String telling where the PIN screen was opened from*/
    private String from;

    /** Used by the system to make the fragment again after a restart; onCreate restores from. */
    public PinScreenFragment(){
    }

    /**
     * Callers pass a tag such as "network_lost" or "offline_switch". onNewPINSet compares it
     * ignoring case, and any other value falls through to the fragment-type check.
     */
    public PinScreenFragment(String from){
        this.from = from;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // from is restored before the superclass runs because the no-argument constructor leaves
        // it null when the system recreates the fragment.
        if (savedInstanceState != null) from = savedInstanceState.getString("from");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under the same "from" key that onCreate reads back.
        outState.putString("from", from);
    }

    /**
     * Builds the settings configuration from the logged-in user via PasscodeHelper, then shows a
     * PinSettingsFragment nested in the container dialog with the launcher icon. Any failure is
     * only printed, and the PIN screen stays as it was.
     */
    private void goToPINSettings()
    {
        try
        {
            UserData loggedInUser = XMLParser.getInstance(getActivity()).getCurrentLoggedInUser();
            CUIPINSettingsConfiguration settingsConfiguration = PasscodeHelper.getSettingsConfiguration(loggedInUser);
            // The same from tag is handed on, so the PIN screen that PinSettingsFragment opens
            // follows the same origin path.
            final CUIPINSettingsFragment pinSettingsFragment = new PinSettingsFragment(from);
            mContainerDialogFragment.showNestedFragment(CUIPINSettingsFragment.setUpFragment(pinSettingsFragment, settingsConfiguration, R.mipmap.ic_launcher), "CUIPINSettingsFragment", true);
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
    public CUIIPINScreenClient provideClient()
    {
        // A new client is built on each call and bound to the current host activity. The
        // instanceof checks in its callbacks depend on which activity that is.
        return new PinClient(getActivity());
    }

    /**
     * This is a class which handles all the call backs for the pin screen.
     */
    private class PinClient implements CUIIPINScreenClient
    {

        /** Tag for CLient */
        private final String TAG_PIN_FRAGMENT ="PinScreenFragment";
        /**
         * Host activity captured when the client is built; the callbacks branch on its concrete
         * type.
         */
        private FragmentActivity activity;

        PinClient(FragmentActivity activity)
        {
            this.activity=activity;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPINVerificationSucceeded(CUIPINScreenFragment pinFragment)
        {
            try
            {
                Utils.trackLogThread("onPINVerificationSucceeded");
                // In MainActivity verification ends here: data is reloaded from the database, the
                // screen is dismissed and the method returns, so the fragment-type check below
                // never runs for that host.
                if (activity instanceof MainActivity){
                    ((MainActivity)activity).loadDataFromDB();
                    pinFragment.dismiss();
                    return;
                }
                // The lock activity is finished but the method goes on, so a GO_TO_PIN_SETTINGS
                // argument still opens the settings.
                if (activity instanceof TimerPasscodeLockActivity){
                    activity.finish();
                }
                // If no arguments were set, getArguments() returns null, and the resulting
                // exception is caught below and only printed.
                if (getArguments().getInt(KEY_FRAGMENT_TYPE) == GO_TO_PIN_SETTINGS)
                {
                    goToPINSettings();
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
        public void onNewPINSet(CUIPINScreenFragment pinFragment, char[] enteredPIN)
        {
            try
            {
                Utils.trackLogThread( "onNewPINSet" );
                // The order is: the PIN goes to SharedPrefs, the user is marked as already asked
                // for a passcode, and then the database row is updated.
                SharedPrefs.getInstance(activity).setPin(enteredPIN);
                UserData loggedInUser = XMLParser.getInstance(getActivity()).getCurrentLoggedInUser();
                SharedPrefs.getInstance(getActivity()).setPasscodeAskedForUser(loggedInUser.userId);
                QIDBOperations qidbOperations = QIDBOperations.getInstance(getActivity());
                UserData currentUser = XMLParser.getInstance(getActivity()).getCurrentLoggedInUser();
                // currentUser is the same cached user that loggedInUser refers to. Its id is
                // replaced with the id stored in SharedPrefs before the passcode row is updated.
                currentUser.userId = SharedPrefs.getInstance(getActivity()).getCurrentLoggedInUserId();
                // Stored in the form PasscodeHelper.getStringFromPin gives, which is the same form
                // isPINCorrect compares against.
                currentUser.userPin = PasscodeHelper.getStringFromPin(enteredPIN);
                qidbOperations.updateUserPasscodeSettings(currentUser);
                // Network-loss path: it switches the host into offline mode, sets the offline flag
                // in SharedPrefs and on the cached user, then dismisses and returns, so the
                // fragment-type check is skipped.
                if (PinScreenFragment.this.from.equalsIgnoreCase("network_lost"))
                {
                    if (activity instanceof MainActivity)
                        ((MainActivity) activity).offline(true);
                    if (activity instanceof SettingsActivity){
                        ((SettingsActivity) activity).turnOnToggle(true);
                        ((SettingsActivity)activity).initListeners(true);
                    }
                    // NetworkLostDialogActivity is simply finished rather than updated.
                    if (activity instanceof NetworkLostDialogActivity)
                        activity.finish();
                    SharedPrefs.getInstance(activity).setOfflineEnabled(true);
                    currentUser.isOffline = true;
                    SharedPrefs.getInstance(getActivity()).setPasscodeAskedForUser(loggedInUser.userId);
                    pinFragment.dismiss();
                    return;
                }
                // Offline-switch path: only a SettingsActivity host gets its listeners and toggle
                // updated. Every other host just sees the screen dismissed.
                if (PinScreenFragment.this.from.equalsIgnoreCase("offline_switch")){
                    if (activity instanceof SettingsActivity){
                        ((SettingsActivity) activity).initListeners(true);
                        ((SettingsActivity) activity).turnOnToggle(true);
                    }
                    pinFragment.dismiss();
                    return;
                }
                // When neither origin tag matches, only ENABLE_PIN_AND_GO_TO_PIN_SETTINGS moves on
                // to the settings screen and shows the PIN-set toast. Any other value leaves the
                // screen as the library left it.
                if (getArguments().getInt(KEY_FRAGMENT_TYPE) == ENABLE_PIN_AND_GO_TO_PIN_SETTINGS){
                    goToPINSettings();
                    Toast.makeText(getActivity(), R.string.cui_pin_set, Toast.LENGTH_SHORT).show();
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
        public void onPINTurnedOff(CUIPINScreenFragment pinFragment)
        {
            try
            {
                Utils.trackLogThread( "onPINTurnedOff" );
                // Turning the PIN off clears it in three places: SharedPrefs, the database row for
                // the stored user id, and the cached user. After that isPINCorrect rejects every
                // entry.
                SharedPrefs.getInstance(getActivity()).setPin(null);

                QIDBOperations qidbOperations = QIDBOperations.getInstance(getActivity().getApplicationContext());
                // A fresh UserData carries only the id and a null PIN into the database update;
                // its other fields keep their defaults.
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
        public void onPINWrong(CUIPINScreenFragment pinFragment, final Integer unsuccessfulAttempts)
        {
            try
            {
                Utils.trackLogThread("On Pin Wrong "+unsuccessfulAttempts );
                // The null check comes first because comparing a null Integer with 10 would throw
                // on unboxing. Records are deleted only at exactly 10 failures and only if the
                // cached user has shouldErase set; other counts are only logged.
                if (unsuccessfulAttempts != null && unsuccessfulAttempts == 10)
                {
                    UserData currentUser = XMLParser.getInstance(getContext()).getCurrentLoggedInUser();
                    if (!currentUser.shouldErase)return;
                    QIDBOperations qidbOperations = QIDBOperations.getInstance(getActivity());
                    qidbOperations.deleteAllRecords(SharedPrefs.getInstance(getContext()).getCurrentLoggedInUserId());
                    try
                    {
                        Utils.showAlert(getActivity(), getString(R.string.data_erased), getString(R.string.fail_attempts), getString(R.string.ok), "", "", new BaseActivity.AlertDialogClickListener() {
                            @Override
                            public void onDialogButtonClick(String which) {
                                // finishAffinity closes this task's activities before MainActivity
                                // is started fresh.
                                activity.finishAffinity();
                                Intent intent = new Intent(activity, MainActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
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
        public void onPINCancelled(CUIPINScreenFragment pinFragment)
        {
            try {
                // Cancelling takes MainActivity out of offline mode and asks the lock activity to
                // close the app. The screen is dismissed whatever the host is.
                if (activity instanceof MainActivity)
                    ((MainActivity)activity).offline(false);
                if (activity instanceof TimerPasscodeLockActivity)
                    ((TimerPasscodeLockActivity) activity).closeAppIfCancelled();
                pinFragment.dismiss();
                Utils.trackLogThread( "On Pin Cancelled" );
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
        public void eraseAppDataAfterReachingMaxNumberOfAttempts(CUIPINScreenFragment pinFragment)
        {
            try
            {
                // Here the screen is only dismissed; record deletion is done in onPINWrong.
                pinFragment.dismiss();
                Utils.trackLogThread( "Erase app data" );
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
        public boolean isPINCorrect(CUIPINScreenFragment pinFragment, char[] enteredPIN)
        {
            // The entered PIN is converted with PasscodeHelper.getStringFromPin and compared,
            // ignoring case, to the cached user's userPin. A null user or any exception leaves
            // result false, so such a failure counts as a wrong PIN. Example: after the PIN is
            // turned off, userPin is null, equalsIgnoreCase(null) is false, and every entry is
            // rejected.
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
