package com.branerix.ln.qualityinspections;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.Lifecycle;

import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

/**
 * Records the pages and events the screens report. No analytics service is connected: while the
 * analytics setting (SharedPrefs ANALYTICS) is on, each one is written to the app's log, and
 * nothing is recorded while it is off.
 */
public class AnalyticsService {

    private static AnalyticsService analyticsService = null;
    private Context context;

    private AnalyticsService() {
    }

    public static synchronized AnalyticsService getInstance() {
        if (analyticsService == null) {
            analyticsService = new AnalyticsService();
        }
        return analyticsService;
    }

    public void initAnalytics(Application application) {
        context = application.getApplicationContext();
        Utils.trackLogThread("Analytics initialised, enabled: " + isEnabled());
    }

    // The lifecycle is that of the screen reporting the page; the page is recorded when reported.
    public void trackPage(String pageName, Lifecycle lifecycle) {
        if (isEnabled()) {
            Utils.trackLogThread("Analytics page: " + pageName);
        }
    }

    public void trackPageEvent(String eventName) {
        if (isEnabled()) {
            Utils.trackLogThread("Analytics event: " + eventName);
        }
    }

    // Nothing is recorded before initAnalytics has run.
    private boolean isEnabled() {
        return context != null && SharedPrefs.getInstance(context).isAnalyticsSet();
    }
}
