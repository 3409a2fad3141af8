/*
 * Robolectric tests that drive the server settings screen the way a user would: each UI test opens
 * it as a first launch does, types or scans a settings text, clicks buttons and then polls until
 * the list adapter shows the expected rows. The helpers all read views by id from the shared
 * screen and servers fields, so openFromLauncher must run before any of them. The app, the local
 * server that answers sign-in and "Show" requests, settingsText and waitFor are inherited from
 * AppTestCase. The last test calls SettingsUtil directly and never opens the screen.
 */
package com.branerix.ln.qualityinspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.offline.QIApplication;
import com.branerix.ln.qualityinspections.settings.Server;
import com.branerix.ln.qualityinspections.settings.ServerSettingsActivity;
import com.branerix.ln.qualityinspections.settings.SettingsUtil;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 2: Server settings (add from a settings text, validate, save, select, edit, delete, test). */
public class ServerSettingsTest extends AppTestCase {

    /**
     * Set by openFromLauncher and null before it, so every helper below depends on that call
     * having run first in the same test.
     */
    private ServerSettingsActivity screen;
    private ListView servers;

    /** Server settings as the first start opens it: from the launcher, for a result. */
    private void openFromLauncher() {
        // Starting MainActivity from the real launcher intent shows that a first start hands over
        // to ServerSettingsActivity for a result, rather than the test opening that screen by
        // itself.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ServerSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<ServerSettingsActivity> controller = Robolectric.buildActivity(ServerSettingsActivity.class, started.intent);
        // Giving the shadow a calling activity lets the screen behave as one started for a result,
        // which is what makes the RESULT_OK check in the first test meaningful.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, MainActivity.class));
        screen = controller.setup().get();
        servers = screen.findViewById(R.id.server_list);
        // The adapter is not assumed to exist right after setup, so the helpers poll for it before
        // they use servers.getAdapter().
        waitFor("the server list", () -> servers.getAdapter() != null);
    }

    private void enter(String text) {
        ((EditText) screen.findViewById(R.id.server_settings_text)).setText(text);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private View row(int position) {
        // Passing a null convertView builds a fresh row each time, so the returned view reflects
        // the adapter's current data and its buttons carry the listeners bound for that position.
        return servers.getAdapter().getView(position, null, servers);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Keeps waiting while either the count or any name in order differs; for example
     * waitForRows("TENANT1", "OTHER") stays false while only one row exists or the rows come in
     * the other order.
     */
    private void waitForRows(String... names) {
        waitFor(names.length + " servers", () -> {
            if (servers.getAdapter().getCount() != names.length) return false;
            for (int i = 0; i < names.length; i++) {
                if (!rowText(i, R.id.server_name).equals(names[i])) return false;
            }
            return true;
        });
    }

    private String testResult() {
        return ((TextView) screen.findViewById(R.id.server_settings_test_result)).getText().toString();
    }

    /**
     * Paste and save a server with a mistyped tenant, edit it, test the connection, save; add and
     * delete another; select the first: it becomes the app's server and the screen closes.
     */
    @Test
    public void addEditTestDeleteAndSelectServers() {
        openFromLauncher();
        // Saving under a mistyped tenant first makes it possible to prove later that editing
        // replaces this row instead of adding a second one.
        enter(settingsText().replace("TENANT1", "TENANT9"));
        click(R.id.server_settings_save);
        waitForRows("TENANT9");
        assertEquals("https://localhost:" + server.getPort() + "/as/", rowText(0, R.id.server_url));

        // Edit loads the stored server back into the text field as a settings text, in which the
        // tenant sits under the "ti" key.
        row(0).findViewById(R.id.server_edit).performClick();
        EditText text = screen.findViewById(R.id.server_settings_text);
        assertTrue(text.getText().toString().contains("\"ti\":\"TENANT9\""));
        enter(settingsText());
        click(R.id.server_settings_test);
        waitFor("the test result", () -> !testResult().isEmpty());
        assertEquals("Connection successful.", testResult());
        // A successful connection test is expected to reach the server with a "Show" request, and
        // not merely to sign in.
        assertTrue(server.lastRequest("Show").contains("<Show"));
        click(R.id.server_settings_save);
        // After the edit is saved, exactly one row named TENANT1 remains, so the edit replaced the
        // TENANT9 server.
        waitForRows("TENANT1");

        enter(settingsText().replace("TENANT1", "OTHER"));
        click(R.id.server_settings_save);
        waitForRows("TENANT1", "OTHER");
        row(1).findViewById(R.id.server_delete).performClick();
        waitForRows("TENANT1");

        // Selecting a row makes it the app's server; the shared preferences are then checked for
        // the tenant and the gateway URL built from the server's port.
        servers.performItemClick(row(0), 0, 0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        SharedPrefs prefs = SharedPrefs.getInstance(app);
        assertTrue(prefs.isSharedPreferencesSaved());
        assertEquals("TENANT1", prefs.getTenantId());
        assertEquals("https://localhost:" + server.getPort() + "/gw", prefs.getBaseURLIONGateWay());
        waitFor("the selected mark", () -> row(0).findViewById(R.id.server_selected).getVisibility() == View.VISIBLE);
    }

    /** Scan: the camera's picture of the settings QR code is decoded and the server saved. */
    @Test
    public void scannedQrCodeAddsTheServer() throws Exception {
        openFromLauncher();
        // The camera permission is granted up front so that the scan click goes straight to the
        // image capture intent.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.server_settings_scan);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The picture comes back as a Bitmap in the "data" extra, which is where an
        // ACTION_IMAGE_CAPTURE result without an output URI places its thumbnail.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", qrPicture(settingsText())));
        waitForRows("TENANT1");

        // A picture without a code: told so, nothing added.
        click(R.id.server_settings_scan);
        camera = shadowOf(screen).getNextStartedActivityForResult();
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // A plain white 200 by 200 image contains no code, so decoding has to fail, show the
        // not-found toast and leave the single row untouched.
        blank.eraseColor(0xFFFFFFFF);
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", blank));
        assertEquals(app.getString(R.string.barcode_not_found), ShadowToast.getTextOfLatestToast());
        waitForRows("TENANT1");
    }

    private static Bitmap qrPicture(String text) throws Exception {
        // The settings text is encoded into a 400 by 400 module matrix, which is then painted one
        // pixel per cell.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Pixels are stored row by row: with a width of 400, cell (3, 2) lands at index 2
                // * 400 + 3 = 803, black where the module is set and white otherwise.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** Refused texts: empty (field error), not this app's settings, or a mandatory key missing. */
    @Test
    public void invalidSettingsTextsAreRefused() {
        openFromLauncher();
        // An empty field is refused in place with an error on the EditText, and no dialog appears.
        click(R.id.server_settings_save);
        assertNotNull(((EditText) screen.findViewById(R.id.server_settings_text)).getError());

        // These three texts are refused: one with the app name changed, one missing the "ci" key,
        // and a bare app name that is not JSON.
        for (String bad : new String[]{
                settingsText().replace("LN Quality Inspections Android", "Other App"),
                settingsText().replace("\"ci\":\"qi\",", ""),
                "LN Quality Inspections Android"}) {
            enter(bad);
            click(R.id.server_settings_save);
            // Idling the main looper lets the dialog be posted and shown before it is read as the
            // latest dialog.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(bad, alert != null && alert.isShowing());
            assertEquals(app.getString(R.string.invalid_qr), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            // Each alert is dismissed so that the next iteration finds its own dialog showing.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        waitFor("the list", () -> screen.findViewById(R.id.server_list_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, servers.getAdapter().getCount());
        // No token request reached the server, so each refusal happened before any sign-in was
        // attempted.
        assertNull(server.lastRequest("token"));
    }

    /** A refused sign-in is shown as the test's result. */
    @Test
    public void connectionTestShowsAFailedSignIn() {
        openFromLauncher();
        // Only the client secret is wrong, so the server refuses the sign-in itself.
        enter(settingsText().replace("\"cs\":\"secret\"", "\"cs\":\"wrong\""));
        click(R.id.server_settings_test);
        waitFor("the test result", () -> !testResult().isEmpty());
        // The result must carry a reason after the "Connection failed. " prefix, not just the
        // prefix.
        assertTrue(testResult(), testResult().startsWith("Connection failed. ") && testResult().length() > "Connection failed. ".length());
        // A failed sign-in stops the test before any "Show" request is made.
        assertNull(server.lastRequest("Show"));
    }

    /**
     * Servers handed over by device management are listed as managed, without edit and delete;
     * when custom servers are not allowed nothing can be added.
     */
    @Test
    public void managedServersAreListedAsManaged() {
        Bundle restrictions = new Bundle();
        // Managed servers are given as a JSON array string holding one settings text per server.
        restrictions.putString("managed_servers", "[" + settingsText() + "]");
        restrictions.putBoolean("allow_custom_servers", false);
        RestrictionsManager restrictionsManager = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        // The restrictions are stored on the shadow manager and the application is then told it
        // came to the foreground, so whatever it does with them happens before the screen opens.
        shadowOf(restrictionsManager).setApplicationRestrictions(restrictions);
        ((QIApplication) app).onAppForegrounded();

        openFromLauncher();
        waitForRows("TENANT1");
        View row = row(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.server_managed).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.server_edit).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.server_delete).getVisibility());
        // With allow_custom_servers set to false, the whole add area is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.add_server_layout).getVisibility());
    }

    /**
     * The settings text rules: scopes joined by spaces or defaulted, every other key mandatory,
     * and the edit text made from a server reads back as the same server.
     */
    @Test
    public void settingsTextRules() {
        // validateServer returns null for an accepted text and otherwise the message to show, here
        // the invalid QR string.
        assertNull(SettingsUtil.validateServer(app, settingsText()));
        assertEquals(app.getString(R.string.invalid_qr), SettingsUtil.validateServer(app, "{\"cn\":\"Other\"}"));

        Server parsed = SettingsUtil.parseJSONServerData(settingsText());
        // The "sc" array is joined with single spaces.
        assertEquals("openid profile", parsed.scopes);
        assertEquals("https://localhost:" + server.getPort() + "/as/", parsed.baseUrlAuthorization);
        assertEquals("token", parsed.tokenPath);
        assertEquals("TENANT1", parsed.serverName);
        // With the "sc" key removed, the scopes fall back to "openid profile".
        assertEquals("openid profile", SettingsUtil.parseJSONServerData(settingsText().replace(",\"sc\":[\"openid\",\"profile\"]", "")).scopes);
        // A scope given as a plain string rather than an array makes parsing return null.
        assertNull(SettingsUtil.parseJSONServerData(settingsText().replace("[\"openid\",\"profile\"]", "\"openid\"")));
        assertNull(SettingsUtil.parseJSONServerData(settingsText().replace("\"ot\":\"token\",", "")));
        assertNull(SettingsUtil.parseJSONServerData("not json"));

        // Parsing the text built from a server must give back the same secret, gateway URL, scopes
        // and callback URL.
        Server again = SettingsUtil.parseJSONServerData(SettingsUtil.createQRCodeStringFromServer(parsed));
        assertEquals(parsed.clientSecret, again.clientSecret);
        assertEquals(parsed.baseUrlIonGateway, again.baseUrlIonGateway);
        assertEquals(parsed.scopes, again.scopes);
        assertEquals(parsed.callbackUrl, again.callbackUrl);
    }
}
