package com.branerix.ln.qualityinspections.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.branerix.ln.qualityinspections.helper.Utils;

/**
 * Device management helpers. Crash reporting is an outside service that is not part of the app:
 * turning it on or off is only recorded in the app's log; the analytics setting itself is kept
 * by the callers in SharedPrefs.
 */
public class MDMUtils {

    public static void enableCrashlytics(Context context) {
        Utils.trackLogThread("Crash reporting enabled");
    }

    public static void disableCrashlytics() {
        Utils.trackLogThread("Crash reporting disabled");
    }

    /**
     * True when the app is managed by the organisation: it is the profile owner, or device
     * management has set app restrictions for it.
     */
    public static boolean isWorkProfileApp(Context context) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (devicePolicyManager != null && devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
                return true;
            }
            RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            Bundle restrictions = restrictionsManager != null ? restrictionsManager.getApplicationRestrictions() : null;
            return restrictions != null && !restrictions.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
