/*
 * Drives the launcher's start path through Robolectric in three cases: a first start with no
 * server, leaving Server settings without choosing one, and a start once Settings are configured.
 * Each test builds MainActivity from the package's launch intent. It takes the screen MainActivity
 * started for a result from its shadow and answers with receiveResult in place of that screen.
 * server.lastRequest gives the last request of a kind the app sent, or null when none was sent.
 * The static QIApplication.IS_SPLASH flag is shared across starts, so tests read it and set it
 * back.
 */
package com.branerix.ln.qualityinspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.offline.QIApplication;
import com.branerix.ln.qualityinspections.settings.ServerSettingsActivity;
import com.branerix.ln.qualityinspections.settings.SettingsActivity;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Job 1: the launcher routes the start. */
public class StartTest extends AppTestCase {

    /**
     * First start: no server -> Server settings, where the user pastes and selects one; then
     * sign-in, and with no settings yet the initial request and Settings; back from Settings,
     * the order list.
     */
    @Test
    public void firstStartGoesFromServerSettingsThroughSignInAndSettingsToTheOrders() {
        // The launcher's own intent, so MainActivity routes the start as it would when opened from
        // the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity.IntentForResult serverSettings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ServerSettingsActivity.class.getName(), serverSettings.intent.getComponent().getClassName());

        // Built with MainActivity as its caller (see startForResult), so its result code can be
        // read back below.
        ServerSettingsActivity screen = startForResult(serverSettings.intent);
        ((EditText) screen.findViewById(R.id.server_settings_text)).setText(settingsText());
        // Saving the pasted text must list exactly one server; clicking that row at position 0
        // selects it and finishes the screen with RESULT_OK.
        screen.findViewById(R.id.server_settings_save).performClick();
        ListView servers = screen.findViewById(R.id.server_list);
        waitFor("the saved server", () -> servers.getAdapter().getCount() == 1);
        servers.performItemClick(servers.getChildAt(0), 0, 0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Only RESULT_OK goes back, with no data; the test then waits for IS_SPLASH to clear
        // before taking the next started screen, which must be Settings.
        shadowOf(main).receiveResult(serverSettings.intent, Activity.RESULT_OK, null);
        waitFor("Settings", () -> !QIApplication.IS_SPLASH);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // By the time Settings opens, user details and the initial Show were already requested and
        // the settings count as configured.
        assertNotNull(server.lastRequest("userDetails"));
        assertNotNull(server.lastRequest("Show"));
        assertTrue(SharedPrefs.getInstance(app).isSettingsConfigured());

        String initialShow = server.lastRequest("Show");
        // Cancelling Settings unchanged loads the orders with a further Show, and no other screen
        // is started after that.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ListView orders = main.findViewById(R.id.order_inspections_list);
        waitFor("the orders", () -> orders.getAdapter() != null && orders.getAdapter().getCount() > 0);
        assertNotSame(initialShow, server.lastRequest("Show"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /** Leaving Server settings without selecting a server closes the app. */
    @Test
    public void noServerSelectedClosesTheApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // RESULT_CANCELED from the first started screen finishes MainActivity before any token
        // request is made.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        assertNull(server.lastRequest("token"));
    }

    /** Once Settings are configured, a start signs in and goes straight to the order list. */
    @Test
    public void configuredStartGoesStraightToTheOrders() {
        selectServer();
        MainActivity first = startApp();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(first).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The flag stays cleared after the first start, so it is reset to make the second start
        // behave as a fresh launch.
        QIApplication.IS_SPLASH = true;
        MainActivity main = startApp();
        ListView orders = main.findViewById(R.id.order_inspections_list);
        assertTrue(orders.getAdapter().getCount() > 0);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /**
     * setCallingActivity runs before setup so the screen already has a caller during create, start
     * and resume.
     */
    private ServerSettingsActivity startForResult(Intent intent) {
        org.robolectric.android.controller.ActivityController<ServerSettingsActivity> controller =
                Robolectric.buildActivity(ServerSettingsActivity.class, intent);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, MainActivity.class));
        return controller.setup().get();
    }
}
