package com.branerix.ln.qualityinspections.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.branerix.ln.qualityinspections.helper.Utils;

/**
 * Registered by QIApplication for ACTION_APPLICATION_RESTRICTIONS_CHANGED while the app is in the
 * foreground; applies the changed restrictions at once.
 */
public class MDMConfigReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.trackLogThread("App restrictions changed");
        new ManageConfigurations().manageConfigurations(context);
    }
}
