package com.branerix.ln.qualityinspections;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.branerix.ln.qualityinspections.attachments.AttachmentsActivity;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrder;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.offline.NetworkLostDialogActivity;
import com.branerix.ln.qualityinspections.offline.NetworkLostDialogFragment;
import com.branerix.ln.qualityinspections.offline.QIApplication;
import com.branerix.ln.qualityinspections.offline.QIDBOperations;
import com.branerix.ln.qualityinspections.offline.TableQuery;
import com.branerix.ln.qualityinspections.orderinspectiondetails.OrderInspectionDetailsActivity;
import com.branerix.ln.qualityinspections.orderinspectionslist.OrderInspection;
import com.branerix.ln.qualityinspections.settings.SettingsActivity;
import com.branerix.ln.qualityinspections.settings.passcode.PasscodeHelper;
import com.branerix.ln.qualityinspections.settings.passcode.PinScreenDialog;
import com.branerix.ln.qualityinspections.settings.passcode.TimerPasscodeLockActivity;
import com.branerix.ln.qualityinspections.settings.passcode.TimerService;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;
import com.branerix.ln.qualityinspections.testresults.CharacteristicTestDataActivity;
import com.branerix.ln.qualityinspections.testresults.InspectionOrderTestData;
import com.branerix.ln.qualityinspections.testresults.LotSerial;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 29 to 33: going offline, working offline, syncing back, the PIN lock and the PIN settings. */
public class OfflineTest extends AppTestCase {

    private Intent detailsIntent, settingsIntent;
    private ActivityController<SettingsActivity> settingsController;
    private ServiceController<TimerService> timer;

    /** Job 29: losing the network offers offline mode and a PIN. */
    @Test
    public void networkLossOffersOfflineModeWithPin() {
        MainActivity main = signedIn();
        NetworkLostDialogActivity lost = loseNetwork(main).get();
        click(BUTTON_POSITIVE);      // Enable offline mode
        click(BUTTON_POSITIVE);      // Yes, set a PIN
        enterPin(lost, "1234");
        enterPin(lost, "1234");
        assertTrue(lost.isFinishing());
        assertTrue(SharedPrefs.getInstance(app).isOfflineEnabled());
        assertTrue(XMLParser.getInstance(app).getCurrentLoggedInUser().isOffline);
        assertEquals("1234", storedUser().userPin);
    }

    /** Job 29 from Settings: the offline switch offers a PIN, then the stored orders show. */
    @Test
    public void settingsSwitchGoesOfflineWithPin() {
        MainActivity main = signedIn();
        SettingsActivity settings = switchOffline(main);
        click(BUTTON_POSITIVE);      // Yes, set a PIN
        // The screen turns: the PIN screen is made again (the stand-in dialog shows no restored
        // screen, so the PIN goes to the restored screen's own view).
        settings = settingsController.recreate().get();
        View pin = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("CUIPINScreenDialogFragment"))
                .getChildFragmentManager().getFragments().get(0).getView();
        for (int i = 0; i < 2; i++) {
            viewsOf(pin, EditText.class).get(0).setText("1234");
            button(pin, "OK").performClick();
        }
        idle();
        assertTrue(((CompoundButton) settings.findViewById(R.id.settings_switch_offline_mode)).isChecked());
        closeSettings(main, settings);
        rows("Users");
        idle();
        assertTrue(SharedPrefs.getInstance(app).isOfflineEnabled());
        assertEquals("1234", storedUser().userPin);
        assertEquals(4, ((ListView) main.findViewById(R.id.order_inspections_list)).getAdapter().getCount());
    }

    /** Job 29 from the prompt shown over Settings: Enable, then no PIN, turns the offline switch on. */
    @Test
    public void offlinePromptOverSettingsWithoutPin() {
        SettingsActivity settings = openSettings(signedIn());
        new NetworkLostDialogFragment().show(settings.getSupportFragmentManager(), "lost");
        click(BUTTON_POSITIVE);      // Enable offline mode
        click(BUTTON_NEGATIVE);      // No PIN
        assertTrue(((CompoundButton) settings.findViewById(R.id.settings_switch_offline_mode)).isChecked());
    }

    /** The same prompt for a user asked about a PIN before: Enable alone takes the user offline. */
    @Test
    public void offlinePromptForAUserAskedBefore() {
        MainActivity main = signedIn();
        SharedPrefs.getInstance(app).setPasscodeAskedForUser(XMLParser.getInstance(app).getCurrentLoggedInUser().userId);
        SettingsActivity settings = openSettings(main);
        new NetworkLostDialogFragment().show(settings.getSupportFragmentManager(), "lost");
        click(BUTTON_POSITIVE);      // Enable offline mode
        assertTrue(((CompoundButton) settings.findViewById(R.id.settings_switch_offline_mode)).isChecked());
        assertTrue(XMLParser.getInstance(app).getCurrentLoggedInUser().isOffline);
    }

    /** A store of version 2 is brought to version 6: every step after the new Servers table runs. */
    @Test
    public void versionTwoStoreIsUpgraded() {
        File file = app.getDatabasePath("com.branerix.LN.QualityInspections.db");
        app.deleteDatabase(file.getName());
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Users(userId TEXT PRIMARY KEY, currentPeriodStartDate TEXT, currentPeriodEndDate TEXT)");
        old.execSQL("CREATE TABLE InspectionOrders(id INTEGER PRIMARY KEY AUTOINCREMENT, inspectionOrderID TEXT)");
        old.execSQL("CREATE TABLE InspectionOrderTestData(id INTEGER PRIMARY KEY AUTOINCREMENT, inspectionOrderID TEXT)");
        old.setVersion(2);
        old.close();
        QIDBOperations.getInstance(app);
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(6, upgraded.getVersion());
        upgraded.rawQuery("SELECT companyDesc FROM Users", null).close();
        upgraded.rawQuery("SELECT documentNumber FROM InspectionOrderTestData", null).close();
        upgraded.rawQuery("SELECT warehouseInspection FROM InspectionOrders", null).close();
        upgraded.close();
    }

    /**
     * Each load replaces the stored orders: every write succeeds (the app's log shows no failed
     * write) and the option sets and origins are stored once.
     */
    @Test
    public void everyLoadReplacesTheStoredOrders() {
        MainActivity main = signedIn();
        main.findViewById(R.id.refreshAndSync).performClick();
        waitFor("the second load", () -> !ShadowDialog.getLatestDialog().isShowing());
        rows("Users");
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.startsWith("onFailure :"));
        }
        assertEquals(3, storedCount("OptionsSet"));
        assertEquals(2, storedCount("OrderOrigins"));
        assertEquals(4, storedCount("OrderInspections"));
    }

    /**
     * Job 30: the orders are stored, the app reopens offline behind the PIN, a result and a
     * Complete are kept in the store and their rows marked unsynced.
     */
    @Test
    public void worksOfflineBehindPin() throws Exception {
        goOffline(signedIn(), "1234");
        MainActivity main = reopen();
        enterPin(main, "1234");
        waitFor("the stored orders", () -> !QIApplication.IS_SPLASH);
        ListView orders = main.findViewById(R.id.order_inspections_list);
        assertEquals(4, orders.getAdapter().getCount());

        OrderInspectionDetailsActivity details = openDetails(main, "PUR000201");
        CharacteristicTestDataActivity chars = openInspectionOrder(details, -1);
        View dialog = openTestData(chars, 1);
        List<String> shown = new ArrayList<>();
        ListView options = dialog.findViewById(R.id.dialog_quantitaive_spinner);
        for (int i = 0; i < options.getAdapter().getCount(); i++) shown.add(options.getAdapter().getItem(i).toString());
        assertEquals(List.of(app.getString(R.string.noFilter), "No defects", "Scratched", "Dented"), shown);
        confirmOption(dialog, 2);
        backToMain(main, details, chars, true);

        assertTrue(syncMarked(orders, "PUR000201"));
        assertFalse(syncMarked(orders, "SFC000101"));
        assertTrue(syncMarked(main.findViewById(R.id.inspections_list), "QI0002"));
        InspectionOrderTestData stored = storedTestData("QI0002", "20");
        assertEquals("SCR", stored.option);
        assertFalse(stored.isSynced);
    }

    /**
     * Job 31: back online, the offline changes (a result, an attachment saved locally, a Complete)
     * are sent, the server keeps them, and the rows are synced.
     */
    @Test
    public void backOnlineSyncsOfflineChanges() throws Exception {
        MainActivity main = signedIn();
        goOffline(main, null);
        OrderInspectionDetailsActivity details = openDetails(main, "PUR000201");
        CharacteristicTestDataActivity chars = openInspectionOrder(details, -1);
        confirmOption(openTestData(chars, 1), 2);
        AttachmentsActivity attachments = pickFile(chars);
        shadowOf(attachments).clickMenuItem(R.id.action_done);
        assertTrue(attachments.isFinishing());
        backToMain(main, details, chars, true);

        goOnline(main, BUTTON_POSITIVE);     // Sync and proceed
        waitFor("the synced orders", () -> !SharedPrefs.getInstance(app).isOfflineEnabled()
                && orderInspection("PUR000201") != null && orderInspection("PUR000201").isSynced);
        assertTrue(server.lastRequest("Change").contains("<InspectionOrderID>QI0002</InspectionOrderID>"));
        assertTrue(server.lastRequest("Change").contains(">SCR<"));
        assertTrue(server.lastRequest("upload").contains("\"filename\":\"note.txt\""));
        assertTrue(server.lastRequest("Complete").contains("PUR000201"));
        // The lists come from the server again: what it stores.
        assertEquals("completed", orderInspection("PUR000201").inspStatus);
        InspectionOrderTestData stored = storedTestData("QI0002", "20");
        assertEquals("bad", stored.result);
        assertTrue(stored.isSynced);
        assertEquals(0, rows("Attachments").size());
        assertFalse(main.isUnSyncExists());
    }

    /** A result confirmed online is stored as the server took it, for the orders shown offline. */
    @Test
    public void resultConfirmedOnlineIsStored() {
        MainActivity main = signedIn();
        CharacteristicTestDataActivity chars = openInspectionOrder(openDetails(main, "SFC000101"), 0);
        View dialog = openTestData(chars, 0);
        ((EditText) dialog.findViewById(R.id.dialog_quantitative_norm_value)).setText("40.10");
        dialog.findViewById(R.id.btn_confirm).performClick();
        waitFor("the answer", () -> chars.getSupportFragmentManager().findFragmentByTag("TestDataDialogFragment") == null);
        InspectionOrderTestData stored = storedTestData("QI0001", "10");
        assertEquals("1 40.10 good", stored.sample + " " + stored.measuredValue + " " + stored.result);
        assertTrue(stored.isSynced);
    }

    /** Uploading while the network is gone (offline mode declined) ends with the failure toast. */
    @Test
    public void uploadWithoutNetworkEndsWithTheFailure() throws Exception {
        MainActivity main = signedIn();
        loseNetwork(main);
        click(BUTTON_NEGATIVE);              // stay online
        CharacteristicTestDataActivity chars = openInspectionOrder(openDetails(main, "PUR000201"), -1);
        AttachmentsActivity attachments = pickFile(chars);
        shadowOf(attachments).clickMenuItem(R.id.action_attachments_upload);
        idle();
        assertTrue(ShadowToast.showedToast("1 " + app.getString(R.string.ofString) + " 1 " + app.getString(R.string.attachFailedToUpload)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 31, the other choice: discarded offline changes never reach the server. */
    @Test
    public void backOnlineDiscardsOfflineChanges() {
        MainActivity main = signedIn();
        goOffline(main, null);
        OrderInspectionDetailsActivity details = openDetails(main, "PUR000201");
        backToMain(main, details, null, true);
        assertTrue(main.isUnSyncExists());

        goOnline(main, BUTTON_NEGATIVE);     // Discard and proceed
        waitFor("the orders", () -> !SharedPrefs.getInstance(app).isOfflineEnabled()
                && orderInspection("PUR000201") != null && orderInspection("PUR000201").isSynced);
        assertNull(server.lastRequest("Complete"));
        assertEquals("active", orderInspection("PUR000201").inspStatus);
        assertFalse(main.isUnSyncExists());
    }

    /**
     * An offline lot swap stores both entries: the new one on the sample (unsynced, so it counts
     * as unsynced), the old one unallocated (sample 0, so it does not); the sync sends the swap.
     */
    @Test
    public void offlineLotSwapIsStoredAndSynced() {
        MainActivity main = signedIn();
        goOffline(main, null);
        assertFalse(main.isUnSyncExists());
        OrderInspectionDetailsActivity details = openDetails(main, "SFC000101");
        CharacteristicTestDataActivity chars = openInspectionOrder(details, 0);
        View dialog = openTestData(chars, 0);
        dialog.findViewById(R.id.activity_sample_lot_num_heading).performClick();
        idle();
        DialogFragment lots = (DialogFragment) chars.getSupportFragmentManager().findFragmentByTag("LotSerialDialogFragment");
        ListView lotList = viewsOf(lots.getDialog().getWindow().getDecorView(), ListView.class).get(0);
        lotList.getAdapter().getView(0, null, lotList).findViewById(R.id.list_item_drill_down).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 0, 0);    // LOT-C, the unallocated one
        idle();
        ((AlertDialog) lots.getDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("1/1", storedLot("LOT-C"));
        assertEquals("0/0", storedLot("LOT-A"));
        for (Object row : rows("LotSerials")) if ("LOT-C".equals(((LotSerial) row).lot)) assertFalse(((LotSerial) row).isSynced);
        assertTrue(main.isUnSyncExists());
        dialog.findViewById(R.id.btn_dismiss).performClick();
        backToMain(main, details, chars, false);
        goOnline(main, BUTTON_POSITIVE);
        waitFor("the synced orders", () -> !SharedPrefs.getInstance(app).isOfflineEnabled() && server.lastRequest("Show") != null
                && orderInspection("SFC000101") != null && orderInspection("SFC000101").isSynced);
        String change = server.lastRequest("Change");
        assertTrue(change, change.contains("<Lot>LOT-C</Lot>") && change.contains("<Sample>1</Sample>"));
        assertEquals("1/1", lotOf(orderInspection("SFC000101").inspectionOrders.get(0), "LOT-C"));
        assertEquals("0/0", lotOf(orderInspection("SFC000101").inspectionOrders.get(0), "LOT-A"));
    }

    /** Job 32: after the lock delay the PIN is asked; a wrong PIN is refused, the right one unlocks. */
    @Test
    public void pinLocksAfterLockTime() {
        MainActivity main = signedIn();
        goOffline(main, "1234");
        View settings = pinSettings(openSettings(main));
        radio(settings, "1 min").performClick();
        button(settings, "Close").performClick();
        runTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(shadowOf((Application) app).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent lockIntent = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(TimerPasscodeLockActivity.class.getName(), lockIntent.getComponent().getClassName());

        TimerPasscodeLockActivity lock = Robolectric.buildActivity(TimerPasscodeLockActivity.class, lockIntent).setup().get();
        enterPin(lock, "9999");
        assertFalse(lock.isFinishing());
        assertEquals("Wrong PIN. Try again", viewsOf(pinView(lock), TextView.class).get(0).getText().toString());
        enterPin(lock, "1234");
        assertTrue(lock.isFinishing());
    }

    /**
     * The attempt limit: with wipe off ten wrong PINs at an offline start erase nothing and close
     * the PIN screen, but the stored orders stay hidden until the right PIN; with wipe on the
     * tenth wrong PIN erases the user's data and the app starts again.
     */
    @Test
    public void tenthWrongPinErasesDataOnlyWhenWipeIsOn() throws Exception {
        goOffline(signedIn(), "1234");
        MainActivity main = reopen();
        for (int i = 0; i < 10; i++) enterPin(main, "9999");
        assertEquals(4, rows("OrderInspections").size());
        ListView orders = main.findViewById(R.id.order_inspections_list);
        main.findViewById(R.id.refreshAndSync).performClick();
        idle();
        assertTrue(orders.getAdapter() == null || orders.getAdapter().isEmpty());
        enterPin(main, "1234");
        waitFor("the stored orders", () -> orders.getAdapter() != null && orders.getAdapter().getCount() == 4);

        View settings = pinSettings(openSettings(main));
        viewsOf(settings, CheckBox.class).get(0).performClick();
        assertTrue(storedUser().shouldErase);
        TimerPasscodeLockActivity lock = Robolectric.buildActivity(TimerPasscodeLockActivity.class).setup().get();
        for (int i = 0; i < 10; i++) enterPin(lock, "9999");
        assertEquals(0, rows("OrderInspections").size());
        assertEquals(0, rows("Users").size());
        click(BUTTON_POSITIVE);              // "Data erased"
        assertTrue(lock.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(lock).getComponent().getClassName());
    }

    /**
     * Lock time rules for the background: with "Immediately" going to the background starts no
     * timer and the PIN is asked as soon as the app comes back; a timer that ends in the
     * background locks the app when it comes back.
     */
    @Test
    public void lockTimeRulesForTheBackground() {
        selectServer();
        // startApp's steps, keeping the controller to move the app to the background and back
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        waitFor("the start to end", () -> !QIApplication.IS_SPLASH);
        MainActivity main = toOrders(controller.get());
        goOffline(main, "1234");
        drainServices();
        controller.pause().stop();
        assertTrue(QIApplication.IS_APP_BACKGROUND);
        assertNull(shadowOf((Application) app).peekNextStartedService());
        controller.restart().resume();
        runTimer();
        assertEquals(TimerPasscodeLockActivity.class.getName(),
                shadowOf((Application) app).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity settings = openSettings(main);
        radio(pinSettings(settings), "5 min").performClick();
        runTimer();
        closeSettings(main, settings);
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertTrue(QIApplication.TIMER_HAS_FINISHED);
        assertNull(shadowOf((Application) app).peekNextStartedActivity());
        controller.restart().resume();
        runTimer();
        assertEquals(TimerPasscodeLockActivity.class.getName(),
                shadowOf((Application) app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A new start of the lock timer replaces the running one; the end with nobody logged in stops it. */
    @Test
    public void lockTimerStartedAgainCountsFromTheNewStart() {
        Intent start = new Intent(app, TimerService.class).putExtra("passcode_lock_time", 60000L);
        ServiceController<TimerService> service = Robolectric.buildService(TimerService.class, start).create().startCommand(0, 1);
        start.putExtra("passcode_lock_time", 120000L);
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Log out while a lock timer runs: the timer stops, no PIN screen follows. */
    @Test
    public void logOutStopsTheLockTimer() {
        MainActivity main = signedIn();
        goOffline(main, "1234");
        SettingsActivity settings = openSettings(main);
        radio(pinSettings(settings), "1 min").performClick();
        runTimer();
        settings.findViewById(R.id.settings_textview_logout).performClick();
        drainServices();
        closeSettings(main, settings);
        Intent stopped = shadowOf((Application) app).getNextStoppedService();
        assertNotNull("the lock timer is not stopped", stopped);
        assertEquals(TimerService.class.getName(), stopped.getComponent().getClassName());
        timer.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Intent next = shadowOf((Application) app).getNextStartedActivity();
        assertTrue(next == null || !TimerPasscodeLockActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    /** Job 33: PIN, lock delay and wipe are saved for the user; change and turn off keep to them. */
    @Test
    public void pinSettingsAreSavedForTheUser() {
        SettingsActivity settings = openSettings(signedIn());
        button(pinSettings(settings), "Set PIN").performClick();
        enterPin(settings, "1234");
        enterPin(settings, "1234");
        View shown = pinView(settings);
        assertEquals("0", storedUser().lockTime);
        assertTrue("the delay in force is shown", radio(shown, "Immediately").isChecked());
        radio(shown, "1 min").performClick();
        viewsOf(shown, CheckBox.class).get(0).performClick();
        button(shown, "Change PIN").performClick();
        enterPin(settings, "4321");
        enterPin(settings, "4321");
        UserData stored = storedUser();
        assertEquals("4321", stored.userPin);
        assertEquals("1", stored.lockTime);
        assertTrue(stored.shouldErase);

        button(pinView(settings), "Turn PIN off").performClick();
        enterPin(settings, "4321");
        assertNull(storedUser().userPin);
        assertNull(XMLParser.getInstance(app).getCurrentLoggedInUser().userPin);

        // The PIN settings reached from setting a new PIN on the PIN screen keep a change too.
        button(pinView(settings), "Close").performClick();
        PinScreenDialog.showFragment(new PinScreenDialog(PasscodeHelper.OPENED_FROM_PASSCODE_SETTINGS), PasscodeHelper.getNewPinConfiguration(), settings);
        enterPin(settings, "5678");
        enterPin(settings, "5678");
        radio(pinView(settings), "5 min").performClick();
        assertEquals("5", storedUser().lockTime);
    }

    // ---- going offline and online ----

    /** Signs in, takes the first Settings as they come, and waits until the orders are stored. */
    private MainActivity signedIn() {
        selectServer();
        return toOrders(startApp());
    }

    private MainActivity toOrders(MainActivity main) {
        Intent settings = nextStarted(main);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, new Intent());
        waitFor("the orders", () -> !Utils.orderInspectionArrayList.isEmpty());
        rows("Users");
        return main;
    }

    private ActivityController<NetworkLostDialogActivity> loseNetwork(MainActivity main) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        idle();
        Intent next = nextStarted(main);
        assertEquals(NetworkLostDialogActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(NetworkLostDialogActivity.class, next).setup();
    }

    /** Network lost, offline mode enabled, with the given PIN or (null) without one. */
    private void goOffline(MainActivity main, String pin) {
        ActivityController<NetworkLostDialogActivity> lost = loseNetwork(main);
        click(BUTTON_POSITIVE);
        click(pin != null ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
        if (pin != null) {
            enterPin(lost.get(), pin);
            enterPin(lost.get(), pin);
        }
        assertTrue(lost.get().isFinishing());
        lost.pause().stop().destroy();
        rows("Users");
    }

    /** The network comes back and the user turns offline mode off in Settings, then chooses what to do with the changes. */
    private void goOnline(MainActivity main, int choice) {
        regainNetwork();
        SettingsActivity settings = switchOffline(main);
        click(choice);
        assertTrue(settings.isFinishing());
        closeSettings(main, settings);
    }

    private void regainNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** Opens Settings and flips the offline switch. */
    private SettingsActivity switchOffline(MainActivity main) {
        SettingsActivity settings = openSettings(main);
        ((CompoundButton) settings.findViewById(R.id.settings_switch_offline_mode)).performClick();
        return settings;
    }

    /** Starts the app again in a new process (static state gone, store and preferences kept). */
    private MainActivity reopen() throws Exception {
        resetStatics();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        waitFor("the PIN screen", () -> shownDialog(main) != null);
        return main;
    }

    // ---- screens ----

    private SettingsActivity openSettings(MainActivity main) {
        idle();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        settingsIntent = nextStarted(main);
        settingsController = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
        return settingsController.get();
    }

    private void closeSettings(MainActivity main, SettingsActivity settings) {
        settings.finish();
        settingsController.pause().stop().destroy();
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
    }

    /** Opens the PIN settings from Settings and returns what they show. */
    private static View pinSettings(SettingsActivity settings) {
        settings.findViewById(R.id.passCodeLayout).performClick();
        idle();
        return pinView(settings);
    }

    private OrderInspectionDetailsActivity openDetails(MainActivity main, String order) {
        ListView list = main.findViewById(R.id.order_inspections_list);
        list.performItemClick(null, position(list, order), 0);
        detailsIntent = nextStarted(main);
        return Robolectric.buildActivity(OrderInspectionDetailsActivity.class, detailsIntent).setup().get();
    }

    /** The first inspection order of the details; sample is the row picked when a sample list shows. */
    private static CharacteristicTestDataActivity openInspectionOrder(OrderInspectionDetailsActivity details, int sample) {
        ((ListView) details.findViewById(R.id.activity_insp_order_list)).performItemClick(null, 0, 0);
        if (sample >= 0) {
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, sample, sample);
        }
        return Robolectric.buildActivity(CharacteristicTestDataActivity.class,
                shadowOf(details).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Moves on to the characteristic at index and opens its first result. */
    private static View openTestData(CharacteristicTestDataActivity chars, int index) {
        for (int i = 0; i < index; i++) chars.findViewById(R.id.activity_charac_test_next).performClick();
        ((ListView) chars.findViewById(R.id.activity_charac_test_measurements_list)).performItemClick(null, 0, 0);
        idle();
        DialogFragment dialog = (DialogFragment) chars.getSupportFragmentManager().findFragmentByTag("TestDataDialogFragment");
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** Opens the attachments of the characteristic screen's order and picks a new file there. */
    private AttachmentsActivity pickFile(CharacteristicTestDataActivity chars) throws Exception {
        chars.findViewById(R.id.activity_charac_attachments).performClick();
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AttachmentsActivity attachments = Robolectric.buildActivity(AttachmentsActivity.class,
                shadowOf(chars).getNextStartedActivityForResult().intent).setup().get();
        attachments.findViewById(R.id.attachments_button_file_picker).performClick();
        File file = new File(app.getFilesDir(), "note.txt");
        Files.write(file.toPath(), "checked by hand".getBytes());
        Uri uri = FileProvider.getUriForFile(app, "com.branerix.LN.QualityInspections.provider", file);
        shadowOf(attachments).receiveResult(shadowOf(attachments).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
        waitFor("the picked file", () -> ((ViewPager) attachments.findViewById(R.id.attachments_viewPager_files)).getAdapter() != null);
        idle();
        return attachments;
    }

    private static void confirmOption(View dialog, int option) {
        ((ListView) dialog.findViewById(R.id.dialog_quantitaive_spinner)).performItemClick(null, option, option);
        ((EditText) dialog.findViewById(R.id.dialog_document_num_value)).setText("DOC-1");
        dialog.findViewById(R.id.btn_confirm).performClick();
        idle();
    }

    /** Back from the characteristic screen (if open), Complete if asked, back to the lists. */
    private void backToMain(MainActivity main, OrderInspectionDetailsActivity details, CharacteristicTestDataActivity chars, boolean complete) {
        if (chars != null) {
            chars.onBackPressed();
            shadowOf(details).receiveResult(chars.getIntent(), shadowOf(chars).getResultCode(), shadowOf(chars).getResultIntent());
        }
        if (complete) {
            details.findViewById(R.id.btn_complete).performClick();
            idle();
        }
        details.onBackPressed();
        shadowOf(main).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        rows("Users");
        idle();
    }

    // ---- the lock timer, run as Android runs a started service ----

    private void drainServices() {
        while (shadowOf((Application) app).getNextStartedService() != null) ;
        while (shadowOf((Application) app).getNextStoppedService() != null) ;
    }

    /** Runs the last started TimerService (QIApplication stops the previous one before each start). */
    private void runTimer() {
        Intent started = null;
        for (Intent next; (next = shadowOf((Application) app).getNextStartedService()) != null; ) started = next;
        assertNotNull("no lock timer started", started);
        if (timer != null) timer.destroy();
        timer = Robolectric.buildService(TimerService.class, started).create().startCommand(0, 1);
        idle();
    }

    // ---- dialogs and the PIN stand-in ----

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(int button) {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Types a PIN into the PIN screen shown over activity and presses OK. */
    private static void enterPin(FragmentActivity activity, String pin) {
        idle();
        View root = pinView(activity);
        viewsOf(root, EditText.class).get(0).setText(pin);
        button(root, "OK").performClick();
        idle();
    }

    private static View pinView(FragmentActivity activity) {
        DialogFragment shown = shownDialog(activity);
        assertNotNull("no PIN screen shown", shown);
        return shown.getDialog().getWindow().getDecorView();
    }

    private static DialogFragment shownDialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    private static Button button(View root, String text) {
        for (Button button : viewsOf(root, Button.class)) {
            if (text.contentEquals(button.getText())) return button;
        }
        throw new AssertionError("no button " + text);
    }

    private static RadioButton radio(View root, String text) {
        for (RadioButton button : viewsOf(root, RadioButton.class)) {
            if (text.contentEquals(button.getText())) return button;
        }
        throw new AssertionError("no choice " + text);
    }

    // ---- what the lists show and the store holds ----

    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String id = item instanceof OrderInspection ? ((OrderInspection) item).orderNumber : ((InspectionOrder) item).inspectionOrderId;
            if (key.equals(id)) return i;
        }
        throw new AssertionError("no row " + key);
    }

    /** Whether the row shows the not-synced mark. */
    private static boolean syncMarked(ListView list, String key) {
        View row = list.getAdapter().getView(position(list, key), null, list);
        return row.findViewById(R.id.image_view_sync_failed).getVisibility() == View.VISIBLE;
    }

    private static OrderInspection orderInspection(String order) {
        for (OrderInspection orderInspection : Utils.orderInspectionArrayList) {
            if (order.equals(orderInspection.orderNumber)) return orderInspection;
        }
        return null;
    }

    private static String lotOf(InspectionOrder order, String lot) {
        for (LotSerial lotSerial : order.lotSerials) {
            if (lot.equals(lotSerial.lot)) return lotSerial.sample + "/" + lotSerial.samplePart;
        }
        return null;
    }

    private String storedLot(String lot) {
        InspectionOrder order = new InspectionOrder();
        for (Object row : rows("LotSerials")) order.lotSerials.add((LotSerial) row);
        return lotOf(order, lot);
    }

    private InspectionOrderTestData storedTestData(String inspectionOrder, String line) {
        for (Object row : rows("InspectionOrderTestData")) {
            InspectionOrderTestData testData = (InspectionOrderTestData) row;
            if (inspectionOrder.equals(testData.inspectionOrderId) && line.equals(testData.lineNumber)) return testData;
        }
        throw new AssertionError("no test data " + inspectionOrder + "/" + line);
    }

    private long storedCount(String table) {
        TableQuery query = new TableQuery();
        query.tableName = table;
        query.where = "userId=?";
        query.selectionArgs = new String[]{SharedPrefs.getInstance(app).getCurrentLoggedInUserId()};
        return QIDBOperations.getInstance(app).getDataCount(query);
    }

    private UserData storedUser() {
        return (UserData) rows("Users").get(0);
    }

    /**
     * The current user's rows of a table, read through the app's store. The store runs its work
     * in order, so this also waits for every write queued before it.
     */
    private List<?> rows(String table) {
        final Object[] result = new Object[1];
        TableQuery query = new TableQuery();
        query.tableName = table;
        query.where = "userId=?";
        query.selectionArgs = new String[]{SharedPrefs.getInstance(app).getCurrentLoggedInUserId()};
        query.optionalObject = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = msg.obj;
            }
        };
        QIDBOperations.getInstance(app).getResults(query);
        waitFor("the store", () -> result[0] != null);
        return (List<?>) result[0];
    }
}
