/*
 * Tests the order lists of a period in MainActivity: which period each Show request asks for as
 * the user steps back and forth or refreshes, the search across both tabs' lists, reused rows and
 * status colours. Each test opens the orders with openOrders, acts through click or type, both of
 * which wait in settle for background work, then compares what the rows show, every visible text
 * followed by "|". StubData changes the server's data before an action, and storePeriod writes the
 * saved period so the next step starts from a known one. requestedPeriod and weekText turn the
 * request and the server's dates into the strings the assertions compare.
 */
package com.branerix.ln.qualityinspections.inspections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionsRequest;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.orderinspectiondetails.OrderInspectionDetailsActivity;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;
import com.branerix.ln.qualityinspections.testresults.SampleTestDataActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubserver.Store;
import stubserver.StubData;

/** Jobs 18 and 19: the order lists of a period, other periods, refresh and search. */
public class BrowseTest extends InspectionsTestCase {

    /** The period the last Show asked for, as "type number/year". */
    private String requestedPeriod() {
        // Reads the three period tags of the last Show request; tags week, 11 and 2026 give "week
        // 11/2026".
        String show = server.lastRequest("Show");
        return between(show, "PeriodType") + " " + between(show, "PeriodNumber") + "/" + between(show, "PeriodYear");
    }

    private static String between(String text, String tag) {
        // Skips "<tag>", which is the tag's length plus 2 for the brackets: for PeriodYear at
        // index 40, start is 52. Both tags must be present, and only their first pair is read.
        int start = text.indexOf("<" + tag + ">") + tag.length() + 2;
        return text.substring(start, text.indexOf("</" + tag + ">", start));
    }

    /** The period text the list shows for a week as the server dates it. */
    private static String weekText(int week, int year) {
        // Formats the week's first and last dates in US English, so the expected text does not
        // depend on the device's locale.
        LocalDateTime[] period = Store.period("week", week, year);
        return period[0].format(DateTimeFormatter.ofPattern("MMM dd", Locale.US)) + " - "
                + period[1].format(DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US));
    }

    /**
     * The next previous or next click steps from this saved period, not from the one on screen.
     */
    private void storePeriod(String type, int number, int year) {
        InspectionsRequest request = new InspectionsRequest();
        request.requestPeriodType = type;
        request.requestPeriodNumber = number;
        request.requestYear = year;
        SharedPrefs.getInstance(app).saveInspectionsRequestData(request);
    }

    @Test
    public void browsePeriods() throws Exception {
        MainActivity main = openOrders();
        ListView list = main.findViewById(R.id.order_inspections_list);
        // The first tab lists the four order inspections; selecting tab 1 shows the inspection
        // orders with their status counts.
        assertEquals("[Origin Routing|Free|SFC000101|BOLT-M8|Operation|10|, Origin Purchase|Active|PUR000201|PAINT-RED|, "
                + "Origin Routing|Free|SFC000102|SHAFT-20|Operation|20|, Origin Purchase|Completed|PUR000202|GASKET-50|]", allTexts(list).toString());
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).select();
        assertEquals(View.VISIBLE, main.findViewById(R.id.inspections_container).getVisibility());
        ListView inspectionOrders = main.findViewById(R.id.inspections_list);
        assertEquals("[QI0001|W1|10|Free: 2|, QI0002|W2|0|Free: 1|Completed: 1|, QI0003|W1|20|Free: 2|, QI0004|W2|0|Completed: 1|]",
                allTexts(inspectionOrders).toString());

        // In week 12 of 2026, back one week holds the order dated 10 March.
        StubData.setDate(server, "PUR000199", LocalDate.of(2026, 3, 10));
        // From week 12, previous asks for week 11, which now holds only PUR000199.
        storePeriod("week", 12, 2026);
        click(main, R.id.previousPeriod);
        assertEquals("week 11/2026", requestedPeriod());
        assertEquals("[Origin Purchase|Free|PUR000199|WASHER-8|]", allTexts(list).toString());
        assertEquals(weekText(11, 2026), text(main, R.id.periodText));

        // Two steps forward from week 11 reach week 13, which holds nothing, so the empty text
        // shows and the list is gone.
        click(main, R.id.nextPeriod);
        click(main, R.id.nextPeriod);
        assertEquals("week 13/2026", requestedPeriod());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_order_inspection_text).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(weekText(13, 2026), text(main, R.id.periodText));

        // Refresh asks again for the same period and shows what changed meanwhile.
        StubData.setDate(server, "PUR000199", LocalDate.of(2026, 3, 24));
        // Refresh repeats week 13's request, and the order moved into that week meanwhile appears.
        click(main, R.id.refreshAndSync);
        assertEquals("week 13/2026", requestedPeriod());
        assertEquals("[Origin Purchase|Free|PUR000199|WASHER-8|]", allTexts(list).toString());
    }

    @Test
    public void periodsStepAcrossYearEnds() {
        MainActivity main = openOrders();
        // Week 1 of 2027 steps back to week 52 of 2026 and forward again; month 12 of 2026 steps
        // forward to month 1 of 2027.
        storePeriod("week", 1, 2027);
        click(main, R.id.previousPeriod);
        assertEquals("week 52/2026", requestedPeriod());
        assertEquals(weekText(52, 2026), text(main, R.id.periodText));
        click(main, R.id.nextPeriod);
        assertEquals("week 1/2027", requestedPeriod());

        storePeriod("month", 12, 2026);
        click(main, R.id.nextPeriod);
        assertEquals("month 1/2027", requestedPeriod());
        assertEquals("January 2027", text(main, R.id.periodText));
        click(main, R.id.previousPeriod);
        assertEquals("month 12/2026", requestedPeriod());
        assertEquals("December 2026", text(main, R.id.periodText));
    }

    /** Taps the search icon of the action bar; the search field opens there. */
    private static SearchView searchView(MainActivity main) {
        click(main, R.id.action_search);
        // The search field sits in the action bar, outside the content view, so it is looked up
        // from the window's decor view.
        return viewsOf(main.getWindow().getDecorView(), SearchView.class).get(0);
    }

    @Test
    public void searchByLotOrSerial() throws Exception {
        StubData.setSize(server, "QI0003", 2, 3);
        MainActivity main = openOrders();
        ListView orderInspections = main.findViewById(R.id.order_inspections_list);
        ListView inspectionOrders = main.findViewById(R.id.inspections_list);
        SearchView search = searchView(main);

        // Typing without submitting filters both lists at once; "lot-b" leaves one row in each.
        type(search, "lot-b");
        assertEquals("[Origin Routing|Free|SFC000101|BOLT-M8|Operation|10|]", allTexts(orderInspections).toString());
        assertEquals("[QI0001|W1|10|Free: 2|]", allTexts(inspectionOrders).toString());
        // An empty query brings back all four order inspections.
        type(search, "");
        assertEquals(4, rows(orderInspections).size());

        // A submitted serial with one match opens its order, at the sample part that holds it.
        search.setQuery("SN-1002", true);
        settle();
        OrderInspectionDetailsActivity details = launch(main, OrderInspectionDetailsActivity.class);
        assertEquals("SFC000102 \\ 20 \\ 1", text(details, R.id.activity_order_details_order_number));
        // Lets half a second of delayed main-thread work run before the sample screen that the
        // details screen started is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SampleTestDataActivity screen = launch(details, SampleTestDataActivity.class);
        assertEquals("1", text(screen, R.id.activity_sample_test_sample_number_text));
        assertEquals("Part 2 of 3", text(screen, R.id.activity_sample_test_part_text));
        // Next steps from part 2 to part 3 of the same sample.
        click(screen, R.id.activity_sample_test_next);
        assertEquals("Part 3 of 3", text(screen, R.id.activity_sample_test_part_text));
    }

    /** An unallocated serial opens its order at no sample; a tap on the order then offers its samples. */
    @Test
    public void tapAfterUnallocatedSerialOffersSamples() {
        MainActivity main = openOrders();
        searchView(main).setQuery("SN-1005", true);
        settle();
        OrderInspectionDetailsActivity details = launch(main, OrderInspectionDetailsActivity.class);
        // With no sample chosen, tapping QI0003 shows an alert listing samples 1 and 2.
        tapInspection(details, "QI0003");
        assertEquals("[1|, 2|]", allTexts(latestAlert().getListView()).toString());
    }

    /** What each row of a list shows in the given view. */
    private static List<String> column(ListView list, int id) {
        // rows lays the list out first, so every row exists before its text in the given view is
        // read.
        List<String> column = new ArrayList<>();
        for (View row : rows(list)) {
            column.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return column;
    }

    private static void type(SearchView search, String text) {
        // Without submitting, the query only filters and opens nothing.
        search.setQuery(text, false);
        settle();
    }

    @Test
    public void searchMatchesTheFieldsEachListShows() {
        MainActivity main = openOrders();
        ListView orderInspections = main.findViewById(R.id.order_inspections_list);
        ListView inspectionOrders = main.findViewById(R.id.inspections_list);
        SearchView search = searchView(main);

        // Matching ignores case; a status matches an order inspection, but the count texts of the
        // inspection orders are not searched.
        type(search, "COMPLETED");
        assertEquals("[PUR000202]", column(orderInspections, R.id.orderInspId).toString());
        assertEquals("[]", column(inspectionOrders, R.id.orderId).toString());
        type(search, "shaft");
        assertEquals("[SFC000102]", column(orderInspections, R.id.orderInspId).toString());
        assertEquals("[QI0003]", column(inspectionOrders, R.id.orderId).toString());
        // The order inspections hold the origin's code; the origin's name is found through their
        // inspection orders.
        type(search, "purchase");
        assertEquals("[PUR000201, PUR000202]", column(orderInspections, R.id.orderInspId).toString());
        assertEquals("[QI0002, QI0004]", column(inspectionOrders, R.id.orderId).toString());
        // With no match anywhere, both lists show their empty texts.
        type(search, "nothing like it");
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_order_inspection_text).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_inspection_orders_text).getVisibility());
        // Queries that join an order with more values by "/" or "\" find QI0002 and QI0003 here.
        type(search, "pur000201/10/1");
        assertEquals("[QI0002]", column(inspectionOrders, R.id.orderId).toString());
        type(search, "SFC000102\\20");
        assertEquals("[QI0003]", column(inspectionOrders, R.id.orderId).toString());
        assertEquals("[SFC000102]", column(orderInspections, R.id.orderInspId).toString());
        // A query of only spaces counts as empty, so all four rows return in the server's order.
        type(search, "  ");
        assertEquals("[SFC000101, PUR000201, SFC000102, PUR000202]", column(orderInspections, R.id.orderInspId).toString());
        assertEquals(View.GONE, main.findViewById(R.id.no_order_inspection_text).getVisibility());
    }

    /** A row reused for an inspection order without lines shows no counts of the order before. */
    @Test
    public void orderWithoutLinesShowsNoCounts() throws Exception {
        StubData.removeLines(server, "QI0004");
        MainActivity main = openOrders();
        ListView inspectionOrders = main.findViewById(R.id.inspections_list);
        // Row 0 is drawn with counts first, so the row later reused for QI0004, which has no
        // lines, must drop them.
        assertEquals("QI0001|W1|10|Free: 2|", texts(row(inspectionOrders, 0)));
        type(searchView(main), "qi0004");
        assertEquals("[QI0004|W2|0|]", allTexts(inspectionOrders).toString());
    }

    /** Each order inspection's status shows in its own colour. */
    @Test
    public void statusColours() {
        MainActivity main = openOrders();
        ListView list = main.findViewById(R.id.order_inspections_list);
        List<Integer> colours = new ArrayList<>();
        for (View row : rows(list)) {
            // Reads the colour of each row's status background, in row order: Free, Active, Free,
            // Completed.
            colours.add(((GradientDrawable) row.findViewById(R.id.tvStatus).getBackground()).getColor().getDefaultColor());
        }
        assertEquals(Arrays.asList(app.getColor(R.color.colorStatusFree), app.getColor(R.color.colorStatusActive),
                app.getColor(R.color.colorStatusFree), app.getColor(R.color.colorStatusCompleted)), colours);
    }
}
