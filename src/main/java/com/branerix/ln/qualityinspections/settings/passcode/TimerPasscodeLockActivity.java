/*
 * Opens a PIN screen dialog tagged "offline_switch" with the logged-in user's PIN configuration as
 * soon as it is created, and ends the whole app when told the entry was cancelled.
 */
package com.branerix.ln.qualityinspections.settings.passcode;

import android.os.Bundle;

import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.network.XMLParser;

/**
 * Activity that shows the PIN screen for the logged in user and closes the app if the PIN entry is cancelled.
 * @see BaseActivity
 */
public class TimerPasscodeLockActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utils.trackLogThread( "TimerPasscodeLockActivity Created" );
        try
        {
            // Any failure reading the user or showing the dialog is only printed, and the activity
            // stays open with no PIN screen.
            UserData loggedInUser = XMLParser.getInstance(this).getCurrentLoggedInUser();
            PinScreenDialog.showFragment(new PinScreenDialog("offline_switch"), PasscodeHelper.getCurrentPinConfiguration(loggedInUser), this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called by PinScreenFragment's client when PIN entry is cancelled while this activity is its
     * host. finishAffinity closes the task's activities, and killProcess then ends the process
     * itself.
     */
    public void closeAppIfCancelled() {

        try{
            finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
