package com.branerix.ln.qualityinspections.inspections;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.branerix.ln.qualityinspections.AppTestCase;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.orderinspectiondetails.OrderInspectionDetailsActivity;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The way a user reaches the inspections: the first start after sign-in opens Settings, and
 * leaving it (Back) loads the order list of the period. Screens started for a result run with
 * their extras passed through a Parcel, as Android passes them between activities, and their
 * result goes back to the screen that started them.
 */
public abstract class InspectionsTestCase extends AppTestCase {

    private static final Map<Activity, Intent> STARTED_WITH = new HashMap<>();

    /** Starts the app with the stand-in server selected and returns once the order list shows. */
    protected MainActivity openOrders() {
        selectServer();
        MainActivity main = startApp();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("Settings opened", settings);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        settle();
        return main;
    }

    /** Taps an order inspection in the list and returns its details screen. */
    protected static OrderInspectionDetailsActivity openDetails(MainActivity main, String orderNumber) {
        ListView list = main.findViewById(R.id.order_inspections_list);
        tapRow(list, rowWith(list, orderNumber));
        return launch(main, OrderInspectionDetailsActivity.class);
    }

    /** Taps an inspection order in the list of an order inspection's details. */
    protected static void tapInspection(OrderInspectionDetailsActivity details, String inspection) {
        ListView orders = details.findViewById(R.id.activity_insp_order_list);
        tapRow(orders, rowWith(orders, inspection));
    }

    /** Runs the activity that the given one started for a result last, as Android would. */
    protected static <T extends Activity> T launch(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(type.getSimpleName() + " started", started);
        T activity = Robolectric.buildActivity(type, parcelled(started.intent)).setup().get();
        STARTED_WITH.put(activity, started.intent);
        settle();
        return activity;
    }

    /**
     * Presses Back on a screen and hands its result to the screen that started it. The result is
     * read once Back has run.
     */
    protected static void back(Activity screen, Activity caller) {
        screen.onBackPressed();
        returnResult(screen, caller);
    }

    /** Taps the Up arrow of a screen and hands its result to the screen that started it. */
    protected static void up(Activity screen, Activity caller) {
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        returnResult(screen, caller);
    }

    protected static void returnResult(Activity screen, Activity caller) {
        ShadowActivity shadow = shadowOf(screen);
        Intent data = shadow.getResultIntent();
        shadowOf(caller).receiveResult(STARTED_WITH.remove(screen), shadow.getResultCode(), data == null ? null : parcelled(data));
        settle();
    }

    /** The intent as the receiving side gets it: written to a Parcel and read back. */
    protected static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(InspectionsTestCase.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** Waits until no request or store task is running and the main thread has nothing to do. */
    protected static void settle() {
        // The app's requests and store tasks all run on AsyncTask's serial executor: it holds
        // the running task in mActive and the waiting ones in mTasks.
        Executor serial = AsyncTask.SERIAL_EXECUTOR;
        waitFor("background work to end", () -> {
            synchronized (serial) {
                try {
                    Field active = serial.getClass().getDeclaredField("mActive");
                    Field waiting = serial.getClass().getDeclaredField("mTasks");
                    active.setAccessible(true);
                    waiting.setAccessible(true);
                    if (active.get(serial) != null || !((Collection<?>) waiting.get(serial)).isEmpty()) {
                        return false;
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** The rows a list shows, laid out as on a screen. */
    protected static List<View> rows(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The position of the first row whose texts contain the given text. */
    protected static int rowWith(ListView list, String text) {
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (texts(rows.get(i)).contains(text)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("no row with " + text + " in " + allTexts(list));
    }

    protected static View row(ListView list, int position) {
        return rows(list).get(position - list.getFirstVisiblePosition());
    }

    protected static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        settle();
    }

    /** Every visible text below a view, each followed by "|". */
    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView text : viewsOf(root, TextView.class)) {
            if (visibleIn(text, root)) {
                sb.append(text.getText()).append('|');
            }
        }
        return sb.toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static List<String> allTexts(ListView list) {
        List<String> all = new ArrayList<>();
        for (View row : rows(list)) {
            all.add(texts(row));
        }
        return all;
    }

    private static boolean visibleIn(View view, View root) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
            if (v == root) return true;
        }
        return true;
    }

    /** The drawable resource an image shows. */
    protected static int icon(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(Dialog alert) {
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    /** The dialog of a dialog fragment that a screen shows, by its tag; null when closed. */
    protected static Dialog dialogOf(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        settle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }
}
