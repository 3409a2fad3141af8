package com.branerix.ln.qualityinspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.settings.ServerSettingsActivity;
import com.branerix.ln.qualityinspections.settings.SettingsActivity;
import com.branerix.ln.qualityinspections.sharedpreferences.LoginSession;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


/** Jobs 3 (sign in), 4 (token refresh) and 5 (log out and sign in again). */
public class SignInTest extends AppTestCase {

    private static final String USER_GUID = "8d3c6a6e-1f2b-4c5d-9e7f-0a1b2c3d4e5f";

    /** Starts the app with a selected server and goes from the first Settings back to the orders. */
    private MainActivity startToOrders() {
        selectServer();
        MainActivity main = startApp();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ListView orders = main.findViewById(R.id.order_inspections_list);
        waitFor("the orders", () -> orders.getAdapter() != null && orders.getAdapter().getCount() > 0);
        return main;
    }

    /** Settings (from the menu), Log out, and back to the list with Settings' result. */
    private void logOut(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        settings.findViewById(R.id.settings_textview_logout).performClick();
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    private static String periodText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.periodText)).getText().toString();
    }

    /** Job 3: the sign-in's tokens, then the user details make the current user. */
    @Test
    public void signInMakesTheCurrentUser() {
        selectServer();
        startApp();
        String token = server.lastRequest("token");
        assertTrue(token, token.contains("grant_type=client_credentials") && token.contains("client_id=qi"));
        assertFalse(LoginSession.getInstance().getAccessToken().isEmpty());
        assertNotNull(server.lastRequest("userDetails"));
        waitFor("the current user id", () -> USER_GUID.equals(SharedPrefs.getInstance(app).getCurrentLoggedInUserId()));
        UserData user = XMLParser.getInstance(app).getCurrentLoggedInUser();
        assertEquals("qiuser", user.userName);
        assertEquals(USER_GUID, user.userId);
    }

    /**
     * A refused sign-in: the user is told why, and nothing else is asked of the server; Server
     * settings open, where the user mends the server, and the app signs in with it.
     */
    @Test
    public void refusedSignInOpensServerSettings() {
        selectServer();
        SharedPrefs.getInstance(app).setClientSecret("wrong");
        MainActivity main = startApp();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("invalid_client"));
        assertNull(server.lastRequest("userDetails"));

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult serverSettings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ServerSettingsActivity.class.getName(), serverSettings.intent.getComponent().getClassName());
        selectServer();
        shadowOf(main).receiveResult(serverSettings.intent, Activity.RESULT_OK, null);
        waitFor("the user details", () -> server.lastRequest("userDetails") != null);
    }

    /** Job 4: a request answered 401 (the access token expired) gets new tokens and is sent again. */
    @Test
    public void expiredAccessTokenIsRefreshedAndTheRequestResent() {
        MainActivity main = startToOrders();
        String refreshToken = LoginSession.getInstance().getRefreshToken();
        LoginSession.getInstance().setSessionTokens("expired-access-token", refreshToken, "");
        String period = periodText(main);
        String show = server.lastRequest("Show");

        main.findViewById(R.id.nextPeriod).performClick();
        waitFor("the next period", () -> !periodText(main).equals(period));
        assertTrue(server.lastRequest("token").contains("grant_type=refresh_token&refresh_token=" + refreshToken));
        assertNotEquals(show, server.lastRequest("Show"));
        assertNotEquals("expired-access-token", LoginSession.getInstance().getAccessToken());
    }

    /** When the refresh token is refused too, the app signs in again and loads the orders. */
    @Test
    public void refusedRefreshSignsInAgain() {
        MainActivity main = startToOrders();
        LoginSession.getInstance().setSessionTokens("expired-access-token", "expired-refresh-token", "");
        String period = periodText(main);

        main.findViewById(R.id.nextPeriod).performClick();
        waitFor("the next period", () -> !periodText(main).equals(period));
        assertTrue(server.lastRequest("token").contains("grant_type=client_credentials"));
        assertFalse(LoginSession.getInstance().getAccessToken().startsWith("expired"));
    }

    /**
     * Job 5: Settings' log out clears the session and the scope; the app signs in again as the
     * same user, who is the current user again, and the first Settings open anew.
     */
    @Test
    public void logOutAndSignInAgain() {
        MainActivity main = startToOrders();
        String oldToken = LoginSession.getInstance().getAccessToken();
        String company = SharedPrefs.getInstance(app).getCompanyCode();
        logOut(main);
        ListView orders = main.findViewById(R.id.order_inspections_list);
        assertEquals(0, orders.getAdapter().getCount());
        waitFor("Settings again", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertNotEquals(oldToken, LoginSession.getInstance().getAccessToken());
        assertEquals(USER_GUID, SharedPrefs.getInstance(app).getCurrentLoggedInUserId());
        assertEquals(company, SharedPrefs.getInstance(app).getCompanyCode());
        // Leaving that Settings unchanged lists the period's orders, as on the first start.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        waitFor("the orders again", () -> orders.getAdapter().getCount() > 0 && !periodText(main).isEmpty());
    }
}
