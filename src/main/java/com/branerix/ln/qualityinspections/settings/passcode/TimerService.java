package com.branerix.ln.qualityinspections.settings.passcode;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.offline.QIApplication;

/**
 * Counts down the passcode lock time. When it ends, it either records the timeout for the app or
 * shows the lock screen.
 */
public class TimerService extends Service {
    private static final String TAG = "TimerService";

    private CountDownTimerThread thread;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.trackLogThread(" " + TAG + " Created: ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Utils.trackLogThread("onStartCommand: ");
            // A missing extra gives -1, and CountDownTimer calls onFinish at once for a
            // non-positive length. A restart after the process was killed gets the last intent
            // again, so the timer starts again with its length.
            long timerTime = intent.getLongExtra("passcode_lock_time", -1);
            // A new start replaces the countdown still running.
            if (thread != null)
                thread.cancel();
            thread = new CountDownTimerThread(timerTime, 1000);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        if (thread != null)
            thread.cancel();
        Utils.trackLogThread("onDestroy: ");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class CountDownTimerThread extends CountDownTimer {
        private CountDownTimerThread(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Utils.trackLogThread("onTick: " + millisUntilFinished / 1000);
        }

        @Override
        public void onFinish() {
            // In the background only the flag is set and the service keeps running.
            if (QIApplication.IS_APP_BACKGROUND) {
                QIApplication.TIMER_HAS_FINISHED = true;
            } else {
                UserData userData = XMLParser.getInstance(TimerService.this).getCurrentLoggedInUser();
                if (userData != null && userData.isOffline && userData.userPin != null) {
                    Intent intent = new Intent(getApplicationContext(), TimerPasscodeLockActivity.class);
                    // Needed because the activity is started from a service context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TimerService.this.startActivity(intent);
                } else {
                    // Only this branch stops the service, also when no user is logged in.
                    TimerService.this.stopSelf();
                }
            }
        }
    }
}
