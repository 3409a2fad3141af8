/*
 * Asks the user whether to switch to offline mode after the network is lost, then closes the
 * activity. Choosing Enable works in one of two ways. If SharedPrefs already records the current
 * user as asked about a passcode (ids compared ignoring case), offline mode is stored and the
 * activity finishes. Otherwise a second alert offers a passcode. Yes opens PinScreenDialog tagged
 * "network_lost" with this activity as host. No enables offline mode directly and records the user
 * as asked. Cancel only finishes.
 */
package com.branerix.ln.qualityinspections.offline;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.settings.passcode.PasscodeHelper;
import com.branerix.ln.qualityinspections.settings.passcode.PinScreenDialog;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

public class NetworkLostDialogActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utils.trackLogThread("NetworkLostDialog Activity Created");
        Utils.showAlert(this, "", getString(R.string.doYouWantToEnableOfflineMode), getString(R.string.enable), getString(R.string.cancel), "", new BaseActivity.AlertDialogClickListener()
        {
            @Override
            public void onDialogButtonClick(String result)
            {
                switch (result)
                {
                    case "pos":
                        UserData currentUser = XMLParser.getInstance(getApplicationContext()).getCurrentLoggedInUser();
                        SharedPrefs sharedPrefs = SharedPrefs.getInstance(NetworkLostDialogActivity.this);
                        // A null stored id fails this test, so a user who was never asked gets the
                        // passcode question below.
                        if(sharedPrefs.getPasscodeAskedForUser() != null && sharedPrefs.getPasscodeAskedForUser().equalsIgnoreCase(currentUser.userId))
                        {
                            try
                            {
                                SharedPrefs.getInstance(NetworkLostDialogActivity.this).setOfflineEnabled(true);
                                UserData currentLoggedInUser = XMLParser.getInstance(NetworkLostDialogActivity.this).getCurrentLoggedInUser();
                                // Storing the current id here keeps the recorded user in step with
                                // the logged-in user.
                                sharedPrefs.setPasscodeAskedForUser(currentUser.userId);
                                // QIApplication's lifecycle callbacks read isOffline from
                                // getCurrentLoggedInUser to decide whether to run the passcode
                                // lock timer.
                                currentLoggedInUser.isOffline = true;
                                finish();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }
                        else
                        {
                            Utils.showAlert(NetworkLostDialogActivity.this, "", getString(R.string.pleaseEnablePasscode), getString(R.string.yes), getString(R.string.no), "", new BaseActivity.AlertDialogClickListener()
                            {

                                @Override
                                public void onDialogButtonClick(String result1)
                                {
                                    // Only "pos" opens the PIN screen. Any other result, including
                                    // "neg", takes the else branch and enables offline mode
                                    // without a passcode.
                                    if ("pos".equals(result1))
                                    {
                                        // The activity is not finished on this path, so it stays
                                        // open as the host of the PIN dialog.
                                        PinScreenDialog.showFragment(new PinScreenDialog("network_lost"),
                                                PasscodeHelper.getNewPinConfiguration(), NetworkLostDialogActivity.this);
                                    }
                                    else
                                    {
                                        sharedPrefs.setOfflineEnabled(true);
                                        sharedPrefs.setPasscodeAskedForUser(currentUser.userId);
                                        currentUser.isOffline = true;
                                        finish();
                                    }

                                }
                            });
                        }
                        break;
                    // Cancel closes the screen and changes no stored state.
                    case "neg":
                        finish();
                        break;
                }
            }
        });
    }
}
