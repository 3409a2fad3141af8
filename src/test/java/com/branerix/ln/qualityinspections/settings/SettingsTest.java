/*
 * Drives SettingsActivity as the app opens it on first start and follows each choice into what it
 * affects. That covers the next Show request and the order list, the quality of stored photos,
 * debug mode and the log sent by mail, analytics, managed configuration, and the rules for sites,
 * warehouses, work centers and All rows. openSettings starts the app and builds Settings from the
 * intent MainActivity started. tap, openChild and openSetup open child screens from Settings'
 * queue of started activities, returnFrom hands their result back, and closeSettings returns to
 * the list and collects the orders shown. The fields main, settingsStart, settings and childStart
 * carry those screens between helpers, so openSettings runs first in each test, and each child is
 * opened before it is returned from.
 */
package com.branerix.ln.qualityinspections.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.viewpager.widget.ViewPager;

import com.branerix.ln.qualityinspections.AppTestCase;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.attachments.AttachmentsActivity;
import com.branerix.ln.qualityinspections.helper.EncryptionUtils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.orderinspectiondetails.OrderInspectionDetailsActivity;
import com.branerix.ln.qualityinspections.orderinspectionslist.OrderInspection;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;
import com.branerix.ln.qualityinspections.testresults.CharacteristicTestDataActivity;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowRestrictionsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;


import stubserver.Store;

/**
 * Jobs 6-17, through settings.SettingsActivity and the screens it starts: each choice reaches the
 * next orders request (the stand-in server's Show) and the order list, or the screen it is for;
 * then the rules they rest on (all rows, routing) and the log's error paths. Settings is opened as
 * the app opens it on the first start: sign-in, the initial request, then SettingsActivity.
 */
public class SettingsTest extends AppTestCase {

    /**
     * The order list screen; closeSettings reads the orders from it after handing it the Settings
     * result.
     */
    private MainActivity main;
    /**
     * How MainActivity started Settings; its intent is what receiveResult needs in order to
     * deliver the Settings result.
     */
    private ShadowActivity.IntentForResult settingsStart;
    private SettingsActivity settings;
    /**
     * The start of the latest child screen, overwritten by each openChild, so only one child can
     * be open between openChild and returnFrom.
     */
    private ShadowActivity.IntentForResult childStart;

    @Test
    public void pickCompany() {
        openSettings();
        assertEquals("0100  -  Plant Europe", text(settings, R.id.settings_textView_company_data));
        tap(R.id.companyLayout);
        CompanyListActivity companies = openChild(CompanyListActivity.class);
        // With the default companies search stays hidden; the next test shows it above eight.
        assertFalse("search is offered only above 8 companies", searchShown(companies));
        // List rows show the number without the leading zero, while the settings field shows it
        // padded to four digits, as in "0200".
        clickRow(companies.findViewById(R.id.company_list), "200  -  Plant US");
        returnFrom(companies);
        assertEquals("0200  -  Plant US", text(settings, R.id.settings_textView_company_data));
        // The new company's data loads in the background, so the site row's disappearance is
        // awaited rather than asserted at once.
        waitFor("the site row to go (the new company has no sites)", () -> settings.findViewById(R.id.siteLayout).getVisibility() == View.GONE);
        // That load asks for the new company's data by its number.
        assertTrue(server.lastRequest("Show").contains("<company>0200</company>"));

        // The orders request now filters by the new company, and only its order is listed.
        assertEquals(Arrays.asList("PUR900001"), closeSettings());
        assertTrue(server.lastRequest("Show").contains("<SelectedCompany>0200</SelectedCompany>"));
    }

    @Test
    public void companySearchAboveEightCompanies() throws Exception {
        // Nine more companies make eleven, above the limit of eight.
        addCompanies(9);
        openSettings();
        tap(R.id.companyLayout);
        CompanyListActivity companies = openChild(CompanyListActivity.class);
        ListView list = companies.findViewById(R.id.company_list);
        assertEquals(11, list.getCount());
        assertTrue(searchShown(companies));
        // The query ignores case: "plant 7" still finds "Plant 7", and no other company.
        companies.searchView.setQuery("plant 7", false);
        idle();
        assertEquals(1, list.getCount());
        assertEquals("907  -  Plant 7", list.getAdapter().getItem(0).toString());
    }

    @Test
    public void chooseSite() {
        openSettings();
        SettingsSetupActivity setup = openSetup(R.id.siteLayout);
        // All comes first, then the company's sites.
        assertEquals(Arrays.asList("All", "S1", "S2"), firstTexts(page(setup)));
        pick(setup, "S2");
        done(setup);
        assertEquals("S2", text(settings, R.id.settings_textView_site_data));

        assertEquals(Arrays.asList("PUR000201", "PUR000202"), closeSettings());
        assertTrue(server.lastRequest("Show").contains("<SelectedSite>S2</SelectedSite>"));
    }

    @Test
    public void chooseOrigins() {
        openSettings();
        SettingsSetupActivity setup = openSetup(R.id.originsLayout);
        assertEquals(Arrays.asList("Routing", "Purchase"), firstTexts(page(setup)));
        pick(setup, "Purchase");
        done(setup);
        assertEquals("Purchase", text(settings, R.id.settings_textView_origins_data));

        assertEquals(Arrays.asList("PUR000201", "PUR000202"), closeSettings());
        // The request carries the origin's code, pur, not the label Purchase.
        assertTrue(server.lastRequest("Show").contains("<SelectedOrigin>pur</SelectedOrigin>"));
    }

    @Test
    public void chooseWarehouses() {
        openSettings();
        tap(R.id.warehousesLayout);
        // Without a site, the warehouses row only shows a toast.
        assertEquals("warehouses of a company with sites need a site", "Please select a site.", ShadowToast.getTextOfLatestToast());
        SettingsSetupActivity setup = openSetup(R.id.siteLayout);
        pick(setup, "S1");
        done(setup);
        setup = openSetup(R.id.warehousesLayout);
        // Only S1's warehouse W1 is offered, after All.
        assertEquals("the chosen site's warehouses only", Arrays.asList("All", "W1"), firstTexts(page(setup)));
        pick(setup, "W1");
        done(setup);
        assertEquals("W1", text(settings, R.id.settings_textView_warehouses_data));

        // Another site drops the earlier site's warehouse and offers its own.
        setup = openSetup(R.id.siteLayout);
        pick(setup, "S2");
        done(setup);
        // Choosing another site empties the stored warehouses, so W1 cannot reach the next
        // request.
        assertEquals("[]", SharedPrefs.getInstance(app).getWarehouses());
        setup = openSetup(R.id.warehousesLayout);
        assertEquals(Arrays.asList("All", "W2", "W3"), firstTexts(page(setup)));
        pick(setup, "W2");
        done(setup);

        assertEquals(Arrays.asList("PUR000201", "PUR000202"), closeSettings());
        String show = server.lastRequest("Show");
        // Only W2 is sent, and W1 appears nowhere in the request.
        assertTrue(show.contains("<SelectedWarehouse>W2</SelectedWarehouse>") && !show.contains("W1"));
        assertTrue(show.contains("<SelectedSite>S2</SelectedSite>"));
    }

    /**
     * In a new process nothing is loaded yet, and Origins asks for the origins and for the site's
     * warehouses together: the warehouses offered stay the site's.
     */
    @Test
    public void siteWarehousesWhenOriginsLoadFirst() {
        openSettings();
        SettingsSetupActivity setup = openSetup(R.id.siteLayout);
        pick(setup, "S1");
        done(setup);
        // Clearing the parser's cached lists makes the next screen load them again, as it would in
        // a new process.
        XMLParser.getInstance(app).getOrigins().clear();
        XMLParser.getInstance(app).getWarehouses().clear();
        XMLParser.getInstance(app).getWorkCenters().clear();
        tap(R.id.originsLayout);
        // The user goes back from the screens that open (the site's warehouses, then the origins).
        waitFor("the origins", () -> {
            // Started screens are taken from the queue until the origins screen appears; the
            // warehouses screen started before it is dropped without an answer, as if the user
            // went back.
            ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
            return started != null && "origins".equals(started.intent.getStringExtra("coming_from"));
        });
        // The warehouses offered are still S1's alone, so loading the origins did not replace them
        // with every warehouse.
        setup = openSetup(R.id.warehousesLayout);
        assertEquals(Arrays.asList("All", "W1"), firstTexts(page(setup)));
    }

    @Test
    public void chooseWorkCenters() {
        openSettings();
        SettingsSetupActivity setup = openSetup(R.id.siteLayout);
        pick(setup, "S1");
        done(setup);
        setup = openSetup(R.id.originsLayout);
        // Work centers need routing, so Routing is picked before the work center row is opened.
        pick(setup, "Routing");
        done(setup);
        setup = openSetup(R.id.workcentersLayout);
        assertEquals("the chosen site's work centers only", Arrays.asList("All", "WC1"), firstTexts(page(setup)));
        pick(setup, "WC1");
        done(setup);
        assertEquals("WC1", text(settings, R.id.settings_textView_workcenters_data));

        assertEquals(Arrays.asList("SFC000101", "SFC000102"), closeSettings());
        String show = server.lastRequest("Show");
        assertTrue(show.contains("<SelectedWorkcenter>WC1</SelectedWorkcenter>"));
        // The routing origin is sent as its code, rou.ti.
        assertTrue(show.contains("<SelectedOrigin>rou.ti</SelectedOrigin>"));
    }

    @Test
    public void displayPeriodMonth() {
        openSettings();
        tap(R.id.periodLayout);
        chooseInDialog("Months");
        assertEquals("Months", text(settings, R.id.settings_textView_period_data));

        List<String> orders = closeSettings();
        assertTrue(orders.containsAll(Arrays.asList("SFC000101", "PUR000201", "SFC000102", "PUR000202")));
        // Calendar.MONTH counts from 0, so one is added: in March the field is 2 and the request
        // carries 3.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        String show = server.lastRequest("Show");
        assertTrue(show.contains("<PeriodType>month</PeriodType>"));
        assertTrue(show.contains("<PeriodNumber>" + month + "</PeriodNumber>"));
        // The month name is formatted in the default locale, as the period text on the list is.
        String monthName = new java.text.SimpleDateFormat("MMMM").format(Calendar.getInstance().getTime());
        assertTrue(text(main, R.id.periodText).startsWith(monthName));
    }

    @Test
    public void cameraQualityHighForCapturedPhotos() throws Exception {
        openSettings();
        tap(R.id.cameraLayout);
        chooseInDialog("High");
        assertEquals("High", text(settings, R.id.cqText));
        closeSettings();

        // A photo for QI0001's attachments (the characteristic screen starts this screen with its id).
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The activity is started with the order id extra, as the characteristic screen starts it.
        Intent start = new Intent(app, AttachmentsActivity.class).putExtra("intent_insp_order_id", "QI0001");
        AttachmentsActivity attachments = Robolectric.buildActivity(AttachmentsActivity.class, start).setup().get();
        idle();
        attachments.findViewById(R.id.attachments_button_camera).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Choosing the camera in the source question, by its negative button, starts an image
        // capture with an output uri.
        ShadowActivity.IntentForResult capture = shadowOf(attachments).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The output uri's last segment names the photo file, which lives under the files
        // directory.
        File photo = new File(app.getFilesDir(), ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        // A gradient rather than a plain colour, so that different JPEG qualities give different
        // bytes.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                picture.setPixel(x, y, Color.rgb(x * 4, y * 5, (x * y) % 256));
            }
        }
        // The camera is imitated by writing a quality 90 JPEG to the output file before the result
        // comes back.
        byte[] taken = jpeg(picture, 90);
        Files.write(photo.toPath(), taken);
        shadowOf(attachments).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();

        Bitmap decoded = BitmapFactory.decodeByteArray(taken, 0, taken.length);
        // This guards the next check: if quality 100 and 10 gave the same bytes, the comparison
        // could not tell the qualities apart.
        assertFalse(Arrays.equals(jpeg(decoded, 100), jpeg(decoded, 10)));
        // The app re-encodes the photo at quality 100 for High, so the stored file matches this
        // image decoded and compressed again at 100.
        assertArrayEquals("the photo is stored at JPEG quality 100", jpeg(decoded, 100), Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void switchesChangeTheNextRequestAndScreens() {
        openSettings();
        ((CompoundButton) settings.findViewById(R.id.settings_switch_only_me)).performClick();
        ((CompoundButton) settings.findViewById(R.id.settings_switch_include_completed)).performClick();
        ((CompoundButton) settings.findViewById(R.id.settings_switch_insert_default)).performClick();
        settings.findViewById(R.id.nextLayout).performClick();

        List<String> orders = closeSettings();
        String show = server.lastRequest("Show");
        // The clicks leave AssignedToMe and ShowAllInspectionOrderLines off in the orders request.
        assertTrue(show.contains("<AssignedToMe>false</AssignedToMe>"));
        assertTrue(show.contains("<ShowAllInspectionOrderLines>false</ShowAllInspectionOrderLines>"));
        assertTrue("another inspector's order shows", orders.contains("SFC000103"));
        assertFalse("the completed order is left out", orders.contains("PUR000202"));

        // The first result of QI0001 (length, norm 40.00): no default inserted, and Next saves nothing.
        shadowOf(ordersList()).performItemClick(orders.indexOf("SFC000101"));
        // Each screen is built from the intent the previous one started, the way the user moves
        // from the list to the results.
        Activity details = Robolectric.buildActivity(OrderInspectionDetailsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        shadowOf((ListView) details.findViewById(R.id.activity_insp_order_list)).performItemClick(0);
        idle();
        clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "1");
        CharacteristicTestDataActivity characteristics = Robolectric.buildActivity(CharacteristicTestDataActivity.class, shadowOf(details).getNextStartedActivityForResult().intent).setup().get();
        idle();
        shadowOf((ListView) characteristics.findViewById(R.id.activity_charac_test_measurements_list)).performItemClick(0);
        idle();
        View dialog = ((DialogFragment) characteristics.getSupportFragmentManager().findFragmentByTag("TestDataDialogFragment")).getDialog().getWindow().getDecorView();
        // With inserting the default turned off, the value starts at 0 instead of the norm 40.00.
        assertEquals("0", ((TextView) dialog.findViewById(R.id.dialog_quantitative_norm_value)).getText().toString());
        dialog.findViewById(R.id.test_data_next).performClick();
        idle();
        // Next on the untouched value sends no Change.
        assertNull("Next saved the result", server.lastRequest("Change"));
    }

    @Test
    public void analyticsSwitch() {
        openSettings();
        CompoundButton analytics = settings.findViewById(R.id.settings_switch_analytics);
        CompoundButton completed = settings.findViewById(R.id.settings_switch_include_completed);
        assertFalse(analytics.isChecked());
        completed.performClick();
        // With analytics off, changing a setting logs no event.
        assertEquals(0, analyticsEvents());

        analytics.performClick();
        completed.performClick();
        // With analytics on, the same change logs one event.
        assertEquals(1, analyticsEvents());

        analytics.performClick();
        idle();
        assertEquals("The analytics setting takes effect the next time the app starts.", message(latestAlert()));
        completed.performClick();
        // After analytics is turned off again, the count stays at one even though the alert speaks
        // of the next start.
        assertEquals(1, analyticsEvents());
    }

    @Test
    public void debugModeThenSendLog() throws Exception {
        openSettings();
        CompoundButton debug = settings.findViewById(R.id.settings_switch_debug_mode);
        debug.performClick();
        idle();
        // The positive button confirms debug mode.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(SharedPrefs.getInstance(app).isDebugEnabled());
        assertTrue("the Stop Debug bar shows", textShown(settings, "Stop Debug"));

        debug.performClick();
        idle();
        // Turning debug off sends the log once, through a chooser.
        List<Intent> mails = logsSent();
        assertEquals(1, mails.size());
        Intent mail = mails.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        File logFile = new File(app.getFilesDir(), BaseActivity.LOGFILENAME);
        // The mail attaches the log file by its FileProvider uri.
        assertEquals(FileProvider.getUriForFile(app, "com.branerix.LN.QualityInspections.provider", logFile), log);
        // The log that logcat (stubs/bin/logcat) gave, encrypted: longer than an empty one sealed, and not in plain text.
        String sealed = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.US_ASCII);
        // encrypt("") gives the length of an empty log once sealed, so a longer file holds some
        // log text.
        assertTrue("the log was written", sealed.length() > EncryptionUtils.encrypt("").length());
        // A phrase from the app's log must not appear in plain text in the file.
        assertFalse(sealed.contains("Entered the Create log file method"));
        assertFalse(SharedPrefs.getInstance(app).isDebugEnabled());
        assertFalse(textShown(settings, "Stop Debug"));
    }

    @Test
    public void cancellingDebugModeSendsTheLogOnce() {
        openSettings();
        CompoundButton debug = settings.findViewById(R.id.settings_switch_debug_mode);
        debug.performClick();
        idle();
        // Declining the confirmation unchecks the switch and leaves debug off, and the log is
        // still sent, once.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(debug.isChecked());
        assertFalse(SharedPrefs.getInstance(app).isDebugEnabled());
        assertEquals(1, logsSent().size());
    }

    @Test
    public void serverNotFoundSendsTheLogOncePermissionIsGranted() {
        openSettings();
        // Nothing listens on port 1: the company list request finds no server.
        SharedPrefs.getInstance(app).setBaseURLIONGateWay("https://localhost:1/gw");
        // With the gateway set to a port nobody listens on, the company request cannot connect.
        tap(R.id.companyLayout);
        waitFor("the send log question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The server was not found. Do you want to send the log?", message(latestAlert()));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // Sending the log asks for storage read permission first.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission is granted and its result delivered by hand, because Robolectric records
        // permission requests but does not answer them.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // Exactly one log is sent, and debug mode is not switched on by it.
        assertEquals(1, logsSent().size());
        assertFalse("debug mode stays off", SharedPrefs.getInstance(app).isDebugEnabled());
    }

    @Test
    public void managedFailureOpensTheSendLogScreenOnce() throws Exception {
        openSettings();
        // A local back end that answers every request with a SOAP fault.
        HttpsServer back = faultServer("Create managed failed");
        try {
            SharedPrefs.getInstance(app).setBaseURLIONGateWay("https://localhost:" + back.getAddress().getPort() + "/gw");
            tap(R.id.companyLayout);
            // The failure screen may be started from outside Settings, so started looks through
            // the application's queue of started activities.
            waitFor("the managed failure screen", () -> !started(CreateManagedFailedLogActivity.class).isEmpty());
            List<Intent> screens = started(CreateManagedFailedLogActivity.class);
            // Exactly one failure screen was started.
            assertEquals(1, screens.size());
            Activity failure = Robolectric.buildActivity(CreateManagedFailedLogActivity.class, screens.get(0)).setup().get();
            idle();
            assertEquals("Communication with the server failed. Do you want to send the log?", message(latestAlert()));
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(1, logsSent().size());
            // Sending the log also finishes the failure screen.
            assertTrue(failure.isFinishing());
        } finally {
            // The server is stopped even when an assertion fails, which frees its port.
            back.stop(0);
        }
    }

    @Test
    public void about() {
        openSettings();
        tap(R.id.settings_textview_about);
        Intent intent = started(AboutActivity.class).get(0);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        ListView list = about.findViewById(R.id.about_list);
        // 14 entries, the first showing its library name in text1 and its link in text2.
        assertEquals(14, list.getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("AndroidX AppCompat 1.3.1", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("https://developer.android.com/jetpack/androidx/releases/appcompat", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void managedConfigurationAtStartAndWhenItChanges() {
        Bundle restrictions = new Bundle();
        // managed_servers holds a one-element array around settingsText().
        restrictions.putString("managed_servers", "[" + settingsText() + "]");
        restrictions.putBoolean("allow_custom_servers", false);
        restrictions.putBoolean("force_analytics", true);
        restrictions.putBoolean("analytics", true);
        restrictionsManager().setApplicationRestrictions(restrictions);
        // What Android does through the manifest of lifecycle-process: the app's process lifecycle.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);

        // The launcher intent starts MainActivity as the home screen would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // track sets the activity up and records its controller, so endTheAppsWork can stop it
        // after the test.
        main = track(Robolectric.buildActivity(MainActivity.class, launch)).get();
        ShadowActivity.IntentForResult serversStart = shadowOf(main).getNextStartedActivityForResult();
        ServerSettingsActivity servers = track(Robolectric.buildActivity(ServerSettingsActivity.class, serversStart.intent)).get();
        ListView list = servers.findViewById(R.id.server_list);
        // The managed server appears once the restrictions have been read.
        waitFor("the managed server", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.server_managed).getVisibility());
        // The row is marked as managed, and allow_custom_servers false hides the way to add
        // servers.
        assertEquals("no custom servers", View.GONE, servers.findViewById(R.id.add_server_layout).getVisibility());
        shadowOf(list).performItemClick(0);
        // Picking the server gives the server screen a result, which is handed to main; main then
        // starts Settings.
        shadowOf(main).receiveResult(serversStart.intent, shadowOf(servers).getResultCode(), shadowOf(servers).getResultIntent());
        waitFor("Settings", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        settingsStart = shadowOf(main).getNextStartedActivityForResult();
        settings = track(Robolectric.buildActivity(SettingsActivity.class, settingsStart.intent)).get();
        idle();
        CompoundButton analytics = settings.findViewById(R.id.settings_switch_analytics);
        assertTrue(analytics.isChecked());
        // force_analytics turns analytics on and locks the switch.
        assertFalse("forced analytics locks the switch", analytics.isEnabled());

        restrictions.remove("force_analytics");
        restrictionsManager().setApplicationRestrictions(restrictions);
        // The restrictions-changed broadcast makes the app read the restrictions again without a
        // restart.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        idle();
        assertTrue(analytics.isEnabled());

        // The managed server in use is withdrawn: the next start no longer signs in to it.
        restrictions.remove("managed_servers");
        restrictionsManager().setApplicationRestrictions(restrictions);
        // On a fresh start without the managed server, the app goes to the server list, and its
        // saved preferences are cleared.
        main = track(Robolectric.buildActivity(MainActivity.class, launch)).get();
        assertEquals(ServerSettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(SharedPrefs.getInstance(app).isSharedPreferencesSaved());
    }

    @Test
    public void changeCompanyWithoutNetwork() {
        openSettings();
        tap(R.id.companyLayout);
        CompanyListActivity companies = openChild(CompanyListActivity.class);
        // The first visit is left with back, before the network goes.
        companies.onBackPressed();
        returnFrom(companies);
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(R.id.companyLayout);
        companies = openChild(CompanyListActivity.class);
        clickRow(companies.findViewById(R.id.company_list), "200  -  Plant US");
        returnFrom(companies);
        assertEquals("0200  -  Plant US", text(settings, R.id.settings_textView_company_data));
        // The company choice is kept, and a toast reports that there is no network.
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routingRule() {
        openSettings();
        SettingsSetupActivity setup = openSetup(R.id.siteLayout);
        pick(setup, "S1");
        done(setup);
        tap(R.id.workcentersLayout);
        // Without the Routing origin, the work center row only shows a toast.
        assertEquals("Work centers are not used without routing.", ShadowToast.getTextOfLatestToast());
        setup = openSetup(R.id.warehousesLayout);
        pick(setup, "W1");
        done(setup);
        assertEquals("W1", text(settings, R.id.settings_textView_warehouses_data));

        setup = openSetup(R.id.originsLayout);
        pick(setup, "Routing");
        done(setup);
        // Routing alone hides the chosen warehouses, and the warehouses row then shows a toast and
        // starts no screen.
        assertEquals("routing alone drops the warehouses", View.INVISIBLE, settings.findViewById(R.id.settings_textView_warehouses_data).getVisibility());
        tap(R.id.warehousesLayout);
        assertEquals("Warehouses are not used when only routing is selected.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).peekNextStartedActivityForResult());

        closeSettings();
        String show = server.lastRequest("Show");
        assertFalse(show.contains("<SelectedWarehouse>"));
        assertTrue(show.contains("<SelectedOrigin>rou.ti</SelectedOrigin>"));
    }

    @Test
    public void allRowsClearTheChoice() {
        openSettings();
        SettingsSetupActivity setup = openSetup(R.id.siteLayout);
        pick(setup, "S2");
        done(setup);
        setup = openSetup(R.id.warehousesLayout);
        pick(setup, "W2");
        pick(setup, "W3");
        // The rows are All, W2 and W3; picking W2 and W3 leaves All unticked.
        assertEquals(Arrays.asList(false, true, true), checked(page(setup)));
        pick(setup, "W2");
        pick(setup, "W3");
        // Unticking both leaves nothing ticked, which falls back to All.
        assertEquals("none left is All", Arrays.asList(true, false, false), checked(page(setup)));
        pick(setup, "W3");
        pick(setup, "All");
        // Picking All clears W3.
        assertEquals(Arrays.asList(true, false, false), checked(page(setup)));
        done(setup);
        // All leaves the warehouses field hidden.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.settings_textView_warehouses_data).getVisibility());
        setup = openSetup(R.id.siteLayout);
        // The site page lists All, S1 and S2, with S2 ticked.
        assertEquals(Arrays.asList(false, false, true), checked(page(setup)));
        pick(setup, "All");
        done(setup);
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.settings_textView_site_data).getVisibility());

        closeSettings();
        String show = server.lastRequest("Show");
        // All sends no site or warehouse element at all.
        assertFalse(show.contains("<SelectedWarehouse>"));
        assertFalse(show.contains("<SelectedSite>"));
    }

    @Test
    public void logEncryption() {
        String log = "line one\nline two\n";
        byte[] sealed = Base64.getDecoder().decode(EncryptionUtils.encrypt(log));
        ByteBuffer buffer = ByteBuffer.wrap(sealed);
        // The sealed form is read in order: a first byte of 12, that many bytes skipped, a cipher
        // name with a one-byte length, a four-byte wrapped key length, the wrapped key, and then
        // the rest.
        assertEquals(12, buffer.get());
        buffer.position(buffer.position() + 12);
        byte[] name = new byte[buffer.get()];
        buffer.get(name);
        assertEquals("RSA/ECB/OAEPwithSHA-512andMGF1Padding", new String(name, StandardCharsets.US_ASCII));
        int wrappedKey = buffer.getInt();
        assertEquals("an AES key wrapped with the 2048-bit RSA key", 256, wrappedKey);
        // The rest is the log's length plus 16 tag bytes: the 18 characters of this log leave 34
        // bytes after the key.
        assertEquals("the log and its GCM tag", log.length() + 16, buffer.remaining() - wrappedKey);
        // ISO-8859-1 maps each byte to one char, so the search runs over the raw bytes.
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("line one"));
    }

    // ---- the app's screens as a user drives them ----

    /** More companies in the stand-in server's store, numbered 901... */
    private void addCompanies(int count) throws Exception {
        // The server's private store is reached by reflection, and companies are appended to its
        // seed list before the app asks for them.
        Field storeField = server.getClass().getDeclaredField("store");
        storeField.setAccessible(true);
        Store store = (Store) storeField.get(server);
        Field dataField = Store.class.getDeclaredField("data");
        dataField.setAccessible(true);
        List<Store.Company> list = ((Store.Seed) dataField.get(store)).companies;
        for (int i = 1; i <= count; i++) {
            Store.Company company = new Store.Company();
            // 900 + i numbers nine companies 901 to 909.
            company.number = String.valueOf(900 + i);
            company.description = "Plant " + i;
            company.type = "logistic";
            list.add(company);
        }
    }

    /** First start: sign-in, initial request, and the Settings screen that MainActivity opens. */
    private void openSettings() {
        selectServer();
        main = startApp();
        // On first start, the next activity MainActivity starts for a result must be Settings.
        settingsStart = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settingsStart.intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, settingsStart.intent).setup().get();
        idle();
    }

    /** Up from Settings back to the list; the order numbers shown after the orders request. */
    private List<String> closeSettings() {
        // Up arrives as the home menu item, which finishes Settings.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        // The old adapter is kept so that the reload can be seen: the list gets a new adapter when
        // the orders arrive.
        ListAdapter before = ordersList().getAdapter();
        // The result goes to main by hand, because activities built here do not pass results to
        // each other.
        shadowOf(main).receiveResult(settingsStart.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        waitFor("the order list", () -> ordersList().getAdapter() != before);
        List<String> orders = new ArrayList<>();
        for (int i = 0; i < ordersList().getAdapter().getCount(); i++) {
            orders.add(((OrderInspection) ordersList().getAdapter().getItem(i)).orderNumber);
        }
        return orders;
    }

    private ListView ordersList() {
        return main.findViewById(R.id.order_inspections_list);
    }

    private void tap(int row) {
        // Clicks a Settings row and runs the work it posts.
        settings.findViewById(row).performClick();
        idle();
    }

    /** The screen Settings started for a result, created as Android would; waits for its request. */
    private <T extends Activity> T openChild(Class<T> type) {
        // Peeking leaves the intent queued, so the wait also covers a child started after a
        // background load.
        waitFor(type.getSimpleName(), () -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        childStart = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(type.getName(), childStart.intent.getComponent().getClassName());
        T child = Robolectric.buildActivity(type, childStart.intent).setup().get();
        idle();
        return child;
    }

    private SettingsSetupActivity openSetup(int row) {
        tap(row);
        return openChild(SettingsSetupActivity.class);
    }

    private void returnFrom(Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(settings).receiveResult(childStart.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** The list of the setup page that is showing. */
    private ListView page(SettingsSetupActivity setup) {
        ViewPager pager = setup.findViewById(R.id.pager);
        // The list comes from the fragment at the pager's current item; lists on other pages are
        // ignored.
        return setup.pagerFragmentsList.get(pager.getCurrentItem()).getView().findViewById(R.id.list);
    }

    private void pick(SettingsSetupActivity setup, String label) {
        clickRow(page(setup), label);
    }

    private void done(SettingsSetupActivity setup) {
        // Done comes from the menu, and returnFrom then hands the chosen items to Settings.
        shadowOf(setup).clickMenuItem(R.id.action_done);
        returnFrom(setup);
    }

    /** Taps the row that shows the label. */
    private static void clickRow(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is made fresh with getView and searched for a TextView whose text equals
            // the label; the first match is clicked, and no match fails the test.
            View row = list.getAdapter().getView(i, null, list);
            for (TextView view : viewsOf(row, TextView.class)) {
                if (label.equals(view.getText().toString())) {
                    shadowOf(list).performItemClick(i);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The first visible text of each row. */
    private static List<String> firstTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            for (TextView view : viewsOf(list.getAdapter().getView(i, null, list), TextView.class)) {
                // Hidden or empty texts are skipped, so a blank slot does not count as a row's
                // first text.
                if (view.getVisibility() == View.VISIBLE && view.getText().length() > 0) {
                    texts.add(view.getText().toString());
                    break;
                }
            }
        }
        return texts;
    }

    private static void chooseInDialog(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        clickRow(((AlertDialog) dialog).getListView(), label);
    }

    /**
     * The controllers made by track, stopped after each test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void endTheAppsWork() {
        // The process lifecycle outlives the test: stop its activities so that it reaches ON_STOP.
        for (ActivityController<?> controller : controllers) {
            // Pause comes before stop, the order Android uses.
            controller.pause().stop();
        }
        // Tests that tracked nothing skip the wait.
        if (!controllers.isEmpty()) {
            // One second of main looper time lets the process lifecycle's delayed stop arrive.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** Creates, starts and resumes the activity as setup() does; endProcessLifecycle stops it. */
    private <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        // The controller is recorded before setup, so it is stopped even if setup throws.
        controllers.add(controller);
        controller.setup();
        idle();
        return controller;
    }

    private ShadowRestrictionsManager restrictionsManager() {
        return shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE));
    }

    /** Analytics events recorded in the app's log. */
    private static int analyticsEvents() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("Analytics event: ")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Intents already taken from the application's queue, kept because getNextStartedActivity
     * removes each one it returns.
     */
    private final List<Intent> startedSoFar = new ArrayList<>();

    /** Every activity started so far, by any screen, in order. */
    private List<Intent> allStarted() {
        Intent intent;
        // Drains every intent started since the last call into startedSoFar, keeping their order.
        while ((intent = shadowOf((Application) app).getNextStartedActivity()) != null) {
            startedSoFar.add(intent);
        }
        return startedSoFar;
    }

    /** The activities started so far of the given type. */
    private List<Intent> started(Class<? extends Activity> type) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : allStarted()) {
            // Intents without a component, such as the chooser, are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The mails with the log handed to a mail app (the chooser the app starts). */
    private List<Intent> logsSent() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : allStarted()) {
            // The log mail reaches the test as a chooser wrapping the send intent.
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** A back end that answers every request with a SOAP fault (HTTP 500) of this text. */
    private static HttpsServer faultServer(String text) throws Exception {
        byte[] fault = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><S:Fault><faultcode>S:Server</faultcode>"
                + "<faultstring>" + text + "</faultstring></S:Fault></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
        // The handler given to gateway answers each request the same way.
        return gateway(exchange -> {
            // The request body is read fully before the fault is sent back.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            // Status 500 with the exact body length.
            exchange.sendResponseHeaders(500, fault.length);
            exchange.getResponseBody().write(fault);
            exchange.close();
        });
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean textShown(Activity activity, String text) {
        for (TextView view : viewsOf(activity.getWindow().getDecorView(), TextView.class)) {
            // isShown only holds when the view and all its parents are visible.
            if (view.isShown() && text.equals(view.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** Whether each row's check box is checked. */
    private static List<Boolean> checked(ListView list) {
        List<Boolean> states = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            for (CheckBox box : viewsOf(list.getAdapter().getView(i, null, list), CheckBox.class)) {
                // Only visible check boxes count, so a row without one adds nothing.
                if (box.getVisibility() == View.VISIBLE) {
                    states.add(box.isChecked());
                }
            }
        }
        return states;
    }

    private static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Returns the bytes of one JPEG encoding at the given quality, from 0 to 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /** Whether the action bar shows the search action. */
    private static boolean searchShown(Activity activity) {
        for (ActionMenuItemView view : viewsOf(activity.getWindow().getDecorView(), ActionMenuItemView.class)) {
            if (view.getItemData().getItemId() == R.id.action_search && view.isShown()) {
                return true;
            }
        }
        return false;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // The condition is true at once, so idle only gets whatever looper work waitFor runs
        // before checking it.
        waitFor("the main looper", () -> true);
    }
}
