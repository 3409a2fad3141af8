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
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.branerix.ln.qualityinspections.AppTestCase;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.attachments.AttachmentsActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.orderinspectiondetails.OrderInspectionDetailsActivity;
import com.branerix.ln.qualityinspections.orderinspectionslist.OrderInspection;
import com.branerix.ln.qualityinspections.testresults.CharacteristicTestDataActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Jobs 6-11: the data scope chosen in Settings (company, site, origins, warehouses, work centers,
 * period) reaches the next orders request and the order list. Settings is opened as the app opens
 * it on the first start: sign-in, the initial request, then SettingsActivity.
 */
public class SettingsTest extends AppTestCase {

    private MainActivity main;
    private ShadowActivity.IntentForResult settingsStart;
    private SettingsActivity settings;
    private ShadowActivity.IntentForResult childStart;

    @Test
    public void pickCompany() {
        openSettings();
        assertEquals("0100  -  Plant Europe", text(settings, R.id.settings_textView_company_data));
        tap(R.id.companyLayout);
        CompanyListActivity companies = openChild(CompanyListActivity.class);
        assertFalse("search is offered only above 8 companies", searchShown(companies));
        clickRow(companies.findViewById(R.id.company_list), "200  -  Plant US");
        returnFrom(companies);
        assertEquals("0200  -  Plant US", text(settings, R.id.settings_textView_company_data));
        waitFor("the site row to go (the new company has no sites)", () -> settings.findViewById(R.id.siteLayout).getVisibility() == View.GONE);
        assertTrue(server.lastRequest("Show").contains("<company>0200</company>"));

        assertEquals(Arrays.asList("PUR900001"), closeSettings());
        assertTrue(server.lastRequest("Show").contains("<SelectedCompany>0200</SelectedCompany>"));
    }

    @Test
    public void companySearchAboveEightCompanies() throws Exception {
        addCompanies(9);
        openSettings();
        tap(R.id.companyLayout);
        CompanyListActivity companies = openChild(CompanyListActivity.class);
        ListView list = companies.findViewById(R.id.company_list);
        assertEquals(11, list.getCount());
        assertTrue(searchShown(companies));
        companies.searchView.setQuery("plant 7", false);
        idle();
        assertEquals(1, list.getCount());
        assertEquals("907  -  Plant 7", list.getAdapter().getItem(0).toString());
    }

    @Test
    public void chooseSite() {
        openSettings();
        SettingsSetupActivity setup = openSetup(R.id.siteLayout);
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
        assertTrue(server.lastRequest("Show").contains("<SelectedOrigin>pur</SelectedOrigin>"));
    }

    @Test
    public void chooseWarehouses() {
        openSettings();
        tap(R.id.warehousesLayout);
        assertEquals("warehouses of a company with sites need a site", "Please select a site.", ShadowToast.getTextOfLatestToast());
        SettingsSetupActivity setup = openSetup(R.id.siteLayout);
        pick(setup, "S2");
        done(setup);
        setup = openSetup(R.id.warehousesLayout);
        assertEquals(Arrays.asList("All", "W1", "W2"), firstTexts(page(setup)));
        pick(setup, "W1");
        done(setup);
        assertEquals("W1", text(settings, R.id.settings_textView_warehouses_data));

        assertEquals("no order inspection of site S2 is in warehouse W1", new ArrayList<String>(), closeSettings());
        String show = server.lastRequest("Show");
        assertTrue(show.contains("<SelectedWarehouse>W1</SelectedWarehouse>"));
        assertTrue(show.contains("<SelectedSite>S2</SelectedSite>"));
    }

    @Test
    public void chooseWorkCenters() {
        openSettings();
        SettingsSetupActivity setup = openSetup(R.id.siteLayout);
        pick(setup, "S1");
        done(setup);
        setup = openSetup(R.id.originsLayout);
        pick(setup, "Routing");
        done(setup);
        setup = openSetup(R.id.workcentersLayout);
        assertEquals(Arrays.asList("All", "WC1", "WC2"), firstTexts(page(setup)));
        pick(setup, "WC1");
        done(setup);
        assertEquals("WC1", text(settings, R.id.settings_textView_workcenters_data));

        assertEquals(Arrays.asList("SFC000101", "SFC000102"), closeSettings());
        String show = server.lastRequest("Show");
        assertTrue(show.contains("<SelectedWorkcenter>WC1</SelectedWorkcenter>"));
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
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        String show = server.lastRequest("Show");
        assertTrue(show.contains("<PeriodType>month</PeriodType>"));
        assertTrue(show.contains("<PeriodNumber>" + month + "</PeriodNumber>"));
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

        // A photo taken for QI0001's attachments (the characteristic screen starts this screen so).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Intent start = new Intent(app, AttachmentsActivity.class).putExtra("intent_insp_order_id", "QI0001");
        AttachmentsActivity attachments = Robolectric.buildActivity(AttachmentsActivity.class, start).setup().get();
        idle();
        attachments.findViewById(R.id.attachments_button_camera).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowActivity.IntentForResult capture = shadowOf(attachments).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        File photo = new File(app.getFilesDir(), ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                picture.setPixel(x, y, Color.rgb(x * 4, y * 5, (x * y) % 256));
            }
        }
        byte[] taken = jpeg(picture, 90);
        Files.write(photo.toPath(), taken);
        shadowOf(attachments).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();

        Bitmap decoded = BitmapFactory.decodeByteArray(taken, 0, taken.length);
        assertFalse(Arrays.equals(jpeg(decoded, 100), jpeg(decoded, 10)));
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
        assertTrue(show.contains("<AssignedToMe>false</AssignedToMe>"));
        assertTrue(show.contains("<ShowAllInspectionOrderLines>false</ShowAllInspectionOrderLines>"));
        assertTrue("another inspector's order shows", orders.contains("SFC000103"));
        assertFalse("the completed order is left out", orders.contains("PUR000202"));

        // The first result of QI0001 (length, norm 40.00): no default inserted, and Next saves nothing.
        shadowOf(ordersList()).performItemClick(orders.indexOf("SFC000101"));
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
        assertEquals("0", ((TextView) dialog.findViewById(R.id.dialog_quantitative_norm_value)).getText().toString());
        dialog.findViewById(R.id.test_data_next).performClick();
        idle();
        assertNull("Next saved the result", server.lastRequest("Change"));
    }

    // ---- the app's screens as a user drives them ----

    /** More companies in the stand-in server's store, numbered 901... */
    @SuppressWarnings("unchecked")
    private void addCompanies(int count) throws Exception {
        java.lang.reflect.Field storeField = server.getClass().getDeclaredField("store");
        storeField.setAccessible(true);
        stubserver.Store store = (stubserver.Store) storeField.get(server);
        java.lang.reflect.Field dataField = store.getClass().getDeclaredField("data");
        dataField.setAccessible(true);
        Object data = dataField.get(store);
        List<stubserver.Store.Company> list = (List<stubserver.Store.Company>) data.getClass().getField("companies").get(data);
        for (int i = 1; i <= count; i++) {
            stubserver.Store.Company company = new stubserver.Store.Company();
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
        settingsStart = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settingsStart.intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, settingsStart.intent).setup().get();
        idle();
    }

    /** Up from Settings back to the list; the order numbers shown after the orders request. */
    private List<String> closeSettings() {
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        ListAdapter before = ordersList().getAdapter();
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
        settings.findViewById(row).performClick();
        idle();
    }

    /** The screen Settings started for a result, created as Android would; waits for its request. */
    private <T extends Activity> T openChild(Class<T> type) {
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
        return setup.pagerFragmentsList.get(pager.getCurrentItem()).getView().findViewById(R.id.list);
    }

    private void pick(SettingsSetupActivity setup, String label) {
        clickRow(page(setup), label);
    }

    private void done(SettingsSetupActivity setup) {
        shadowOf(setup).clickMenuItem(R.id.action_done);
        returnFrom(setup);
    }

    /** Taps the row that shows the label. */
    private static void clickRow(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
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

    private static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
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
        waitFor("the main looper", () -> true);
    }
}
