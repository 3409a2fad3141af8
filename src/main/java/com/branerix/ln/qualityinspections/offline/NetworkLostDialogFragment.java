/*
 * Shows the same enable-offline-mode prompt as a DialogFragment, so any FragmentActivity can host
 * it. After offline mode is enabled, the host is updated by its type. MainActivity is switched to
 * offline. SettingsActivity gets its toggle turned on and its listeners rebuilt. A
 * NetworkLostDialogActivity host is finished. Users not yet asked about a passcode are offered one
 * through PinScreenDialog. show adds the fragment with a state-loss-tolerant commit so it can be
 * placed at any point in the host's lifecycle.
 */
package com.branerix.ln.qualityinspections.offline;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.settings.SettingsActivity;
import com.branerix.ln.qualityinspections.settings.passcode.PasscodeHelper;
import com.branerix.ln.qualityinspections.settings.passcode.PinScreenDialog;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

public class NetworkLostDialogFragment extends DialogFragment
{

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        try
        {
            Utils.trackLogThread("NetworkLostDialog Fragment placed");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage(getString(R.string.doYouWantToEnableOfflineMode));
            // The Cancel listener is empty, so the dialog just closes and no preference or user
            // state changes.
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            alertDialogBuilder.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // This dialog closes with the click and the fragment leaves its host, so the
                    // answer to the passcode question below goes to the host kept here.
                    final FragmentActivity host = getActivity();
                    UserData currentUser = XMLParser.getInstance(getActivity()).getCurrentLoggedInUser();
                    SharedPrefs sharedPrefs = SharedPrefs.getInstance(getActivity());
                    // The user was already asked about a passcode, so offline mode is enabled
                    // without asking again, and the host screen is updated as below.
                    if(sharedPrefs.getPasscodeAskedForUser() != null && sharedPrefs.getPasscodeAskedForUser().equalsIgnoreCase(currentUser.userId))
                    {
                        SharedPrefs.getInstance(getActivity()).setOfflineEnabled(true);
                        currentUser.isOffline = true;
                        if (host instanceof MainActivity) ((MainActivity) host).offline(true);
                        if (host instanceof SettingsActivity) { ((SettingsActivity) host).turnOnToggle(true); ((SettingsActivity) host).initListeners(true); }
                        if (host instanceof NetworkLostDialogActivity) host.finish();
                    }
                    else
                    {
                        Utils.showAlert(getActivity(), "", getString(R.string.pleaseEnablePasscode), getString(R.string.yes), getString(R.string.no), "", new BaseActivity.AlertDialogClickListener()
                        {
                            @Override
                            public void onDialogButtonClick(String result)
                            {
                                // Any answer other than "pos" enables offline mode without a
                                // passcode and updates the host as below.
                                if ("pos".equals(result))
                                {
                                    PinScreenDialog.showFragment(new PinScreenDialog("network_lost"),
                                            PasscodeHelper.getNewPinConfiguration(), host);
                                }
                                else
                                {
                                    // In this branch the host's screen is updated first and the
                                    // preference is written afterwards. A
                                    // NetworkLostDialogActivity host is finished before it serves
                                    // as the context for the writes below.
                                    Activity activity = host;

                                    if (activity instanceof MainActivity)
                                    {
                                        ((MainActivity)activity).offline(true);
                                    }

                                    if (activity instanceof SettingsActivity)
                                    {
                                        ((SettingsActivity)activity).turnOnToggle(true);
                                        ((SettingsActivity)activity).initListeners(true);
                                    }

                                    if (activity instanceof NetworkLostDialogActivity)
                                    {
                                        activity.finish();
                                    }

                                    SharedPrefs.getInstance(activity).setOfflineEnabled(true);
                                    UserData currentLoggedInUser = XMLParser.getInstance(activity).getCurrentLoggedInUser();
                                    currentLoggedInUser.isOffline = true;
                                }

                            }
                        });
                    }
                    // This sits outside both branches and runs as soon as the passcode alert is
                    // shown, before the user answers. The user is therefore recorded as asked
                    // whatever they pick, and the next prompt skips the passcode question.
                    sharedPrefs.setPasscodeAskedForUser(currentUser.userId);

                }
            });
            alertDialogBuilder.setCancelable(false);
            return alertDialogBuilder.create();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // If building the AlertDialog throws, DialogFragment's default dialog is returned in its
        // place.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        try
        {
            // The fragment is added directly and committed with commitAllowingStateLoss. Showing
            // it after the host has saved its instance state therefore does not throw. Any
            // IllegalStateException that still occurs is printed, and the dialog is not shown.
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }
}
