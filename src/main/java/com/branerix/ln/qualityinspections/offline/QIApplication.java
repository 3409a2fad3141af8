/*
 * Tracks the app's activity lifecycle to decide when to restart the passcode lock timer for a user
 * who is in offline mode. It also applies MDM configuration whenever the process comes to the
 * foreground. A count of started activities detects when the app goes fully to the background. On
 * the next activity start, TimerService is stopped and restarted with the user's lock time
 * converted to milliseconds. Three public static flags are shared with other classes and steer
 * that decision. The last created or resumed activity is kept for getActivity.
 */
package com.branerix.ln.qualityinspections.offline;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.branerix.ln.qualityinspections.AnalyticsService;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.mdm.MDMConfigReceiver;
import com.branerix.ln.qualityinspections.mdm.ManageConfigurations;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.settings.passcode.TimerService;

import java.util.concurrent.TimeUnit;

public class QIApplication extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * When this is true as the app returns from the background, it is cleared and the timer
     * restarts with a zero-minute timeout.
     */
    public static boolean TIMER_HAS_FINISHED = false;
    /**
     * Set only when the last started activity stops while the user is offline. It is cleared on
     * the next start, or whenever the user is not offline.
     */
    public static boolean IS_APP_BACKGROUND = false;
    /**
     * While true, onActivityStarted returns before starting any timer. It starts true and nothing
     * in this class clears it.
     */
    public static boolean IS_SPLASH = true;

    private static final String TAG = "QIApplication";

    /**
     * Goes up in onActivityStarted and down in onActivityStopped. A new activity starts before the
     * old one stops, so the count reaches zero only when no activity is visible.
     */
    private int startedActivityCount = 0;
    private MDMConfigReceiver mdmConfigReceiver = new MDMConfigReceiver();

    private Activity mActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering here makes the onActivity* callbacks below run for every activity in the
        // process.
        registerActivityLifecycleCallbacks(this);

        // ProcessLifecycleOwner drives onAppForegrounded and onAppBackgrounded through their
        // OnLifecycleEvent annotations. The receiver is registered on each ON_START and
        // unregistered on each ON_STOP.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Initialize Analytics
        AnalyticsService.getInstance().initAnalytics(this);
    }

    /**
     * Application Started Life-cycle Hook.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {

        // Apply MDM configs
        new ManageConfigurations().manageConfigurations(QIApplication.this);

        // Register BroadcastReceiver for APPLICATION_RESTRICTIONS_CHANGED
        registerReceiver(mdmConfigReceiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
    }

    /**
     * Application Stopped Life-cycle Hook.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {

        // unregister the BroadcastReceiver for APPLICATION_RESTRICTIONS_CHANGED
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered. That exception is caught and printed.
            if(mdmConfigReceiver != null)
            {
                unregisterReceiver(mdmConfigReceiver);
            }
        } catch(IllegalArgumentException exception) {
            exception.printStackTrace();
        }

    }

    public Activity getActivity()
    {
        return mActivity;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
        mActivity = activity;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        try
        {
            startedActivityCount++;
            Utils.trackLogThread("onActivityStarted: count " + startedActivityCount + " name "  + activity.getComponentName());

            UserData userData = XMLParser.getInstance(this).getCurrentLoggedInUser();
            // With no logged-in user, or an online one, no lock timer applies, and the background
            // flag is cleared.
            if (userData == null || !userData.isOffline)
            {
                IS_APP_BACKGROUND = false;
                return;
            }

            // This branch is the first activity start after the app went fully to the background.
            if (IS_APP_BACKGROUND)
            {
                // During the splash screen the method returns early, leaving IS_APP_BACKGROUND
                // true for a later start.
                if ( IS_SPLASH )
                {
                    return;
                }
                else if (TIMER_HAS_FINISHED)
                {
                    TIMER_HAS_FINISHED = false;
                    startTimer("0");
                    IS_APP_BACKGROUND = false;

                    return;
                }

                IS_APP_BACKGROUND = false;
                // Both of the first two branches restart with "0" when lockTime is "0". Any other
                // value is passed through. For example, lockTime "5" becomes startTimer("5"), a
                // 300000 ms timeout.
                if ( (activity instanceof MainActivity) && (userData.lockTime.equalsIgnoreCase("0")) )
                {
                    startTimer("0");
                }
                else if ( !(activity instanceof MainActivity) && (userData.lockTime.equalsIgnoreCase("0")) )
                {
                    startTimer("0");
                }
                else
                {
                    startTimer(userData.lockTime);
                }
            }
            else
            {
                // This branch is a switch between activities inside the app. It restarts the
                // countdown with the full lock time only when the user has a PIN and a non-zero
                // lockTime.
                if ( IS_SPLASH )
                {
                    return;
                }
                else if (userData.userPin == null)
                {
                    return;
                }
                else if ( userData.lockTime != null && !(userData.lockTime.equalsIgnoreCase("0")) )
                {
                    startTimer(userData.lockTime);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        try
        {
            startedActivityCount--;
            Utils.trackLogThread("onActivityStopped: count " + startedActivityCount + " name " + activity.getComponentName());

            UserData userData = XMLParser.getInstance(this).getCurrentLoggedInUser();

            if (userData == null || !userData.isOffline) {
                IS_APP_BACKGROUND = false;
                return;
            }

            // Only the stop that brings the count to zero marks the app as backgrounded. It does
            // so only for an offline user.
            if (startedActivityCount == 0)
            {
                IS_APP_BACKGROUND = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        try
        {
            XMLParser.getInstance(QIApplication.this).getCurrentLoggedInUser();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void startTimer(String lockTime)
    {
        try
        {
            UserData userData = XMLParser.getInstance(QIApplication.this).getCurrentLoggedInUser();
            // A user without a PIN never gets a timer. A null user passes this check.
            if (userData != null && userData.userPin == null) return;

            // A non-numeric lockTime throws NumberFormatException here. It is caught and printed,
            // and the service is not restarted.
            long lLockTime = Long.parseLong(lockTime);
            // The lock time is in minutes and the service extra is in milliseconds, so "5" becomes
            // 300000.
            long timeOut = TimeUnit.MINUTES.toMillis(lLockTime);
            stopAndRestartService(timeOut);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void stopAndRestartService(long time)
    {
        try
        {
            // The service is stopped and then started again, so it receives the new
            // passcode_lock_time extra and counts from a fresh timeout.
            Intent serviceIntent = new Intent(QIApplication.this, TimerService.class);
            // Stop the current running service
            stopService(serviceIntent);
            // Set the lock time based on the selections made.
            serviceIntent.putExtra("passcode_lock_time", time);
            // Restart the service with new LOCK time
            startService(serviceIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
