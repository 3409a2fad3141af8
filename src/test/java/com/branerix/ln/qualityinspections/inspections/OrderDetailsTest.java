/*
 * Tests an order inspection's details screen: its fields, its inspection orders and its Complete,
 * Process and Re-inspect actions. It also covers the Show More toggle and opening an inspection
 * order from the main screen's second tab. buttons reduces the three action buttons to a
 * three-letter string, so each state is checked in one assertion. Every test starts with
 * openOrders and openDetails, and the actions are checked by the request the server records and by
 * the status and buttons left after the reload. The last test swaps in a stale access token to
 * show that Complete is sent again once new tokens are fetched.
 */
package com.branerix.ln.qualityinspections.inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.orderinspectiondetails.OrderInspectionDetailsActivity;
import com.branerix.ln.qualityinspections.sharedpreferences.LoginSession;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

/** Jobs 20 and 21: an order inspection's details, its inspection orders and its actions. */
public class OrderDetailsTest extends InspectionsTestCase {

    /** Which of Complete, Process and Re-inspect can be tapped, as "CPR" with "-" for a disabled one. */
    private static String buttons(OrderInspectionDetailsActivity details) {
        // The letters keep the fixed order C, P, R, so "-PR" means Complete is disabled while
        // Process and Re-inspect can be tapped.
        return (details.findViewById(R.id.btn_complete).isEnabled() ? "C" : "-")
                + (details.findViewById(R.id.btn_process).isEnabled() ? "P" : "-")
                + (details.findViewById(R.id.btn_reinspect).isEnabled() ? "R" : "-");
    }

    @Test
    public void openOrderInspection() {
        MainActivity main = openOrders();
        OrderInspectionDetailsActivity details = openDetails(main, "SFC000101");
        View fields = details.findViewById(R.id.details_layout);
        // The fields read top to bottom with a pipe after each text, and an empty value shows as
        // "||", as for the rejection reason.
        assertEquals("Routing|Free|SFC000101 \\ 10 \\ 1|Operation|10|Warehouse|W1|Warehouse Inspection||Rejection Reason||Show More|Complete|Process|Re-inspect|",
                texts(fields));
        // A Free order offers only Complete.
        assertEquals("C--", buttons(details));
        ListView orders = details.findViewById(R.id.activity_insp_order_list);
        assertEquals("[QI0001|W1|10|Free: 2|]", allTexts(orders).toString());

        // The first click adds the item, quantity and result rows and turns the button into Show
        // Less.
        click(details, R.id.btnMoreDetails);
        assertTrue(texts(fields).contains("|Item|BOLT-M8|Order Quantity|100 pcs|Accepted|Recommended|100 pcs|Actual|0 pcs|"
                + "Rejected|Recommended|0 pcs|Actual|0 pcs|Destroyed|Recommended|0 pcs|Show Less|"));
        // The second click takes those rows away again and brings back Show More.
        click(details, R.id.btnMoreDetails);
        assertFalse(texts(fields).contains("Order Quantity"));
        assertTrue(texts(fields).contains("|Show More|"));

        // An inspection order tapped in the other list opens its order inspection, at its samples.
        back(details, main);
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).select();
        // Tab 1 lists inspection orders, so QI0003 is found there by its text.
        ListView inspectionOrders = main.findViewById(R.id.inspections_list);
        tapRow(inspectionOrders, rowWith(inspectionOrders, "QI0003"));
        // The details screen is built from the intent that the main screen started.
        details = launch(main, OrderInspectionDetailsActivity.class);
        assertEquals("SFC000102 \\ 20 \\ 1", text(details, R.id.activity_order_details_order_number));
        // Opened this way, the details show the samples alert for QI0003 at once, with samples 1
        // and 2.
        assertEquals("[1|, 2|]", allTexts(latestAlert().getListView()).toString());
    }

    @Test
    public void reInspectCompleteProcess() {
        MainActivity main = openOrders();
        OrderInspectionDetailsActivity details = openDetails(main, "PUR000202");
        ListView orders = details.findViewById(R.id.activity_insp_order_list);
        // A Completed order offers Process and Re-inspect but not Complete, which is what "-PR"
        // below shows.
        assertEquals("Completed", text(details, R.id.activity_order_details_status));
        assertEquals("-PR", buttons(details));

        click(details, R.id.btn_reinspect);
        // Re-inspect sends ReInspection, and the reload makes the order Active with only Complete
        // enabled.
        assertNotNull(server.lastRequest("ReInspection"));
        assertEquals("Active", text(details, R.id.activity_order_details_status));
        assertEquals("C--", buttons(details));
        // The list gains QI1001, and QI0004 now shows it as its re-inspection.
        assertEquals("[QI0004|W2|0|Re-inspection|QI1001|Completed: 1|, QI1001|W2|0|Free: 1|]", allTexts(orders).toString());

        click(details, R.id.btn_complete);
        // The Complete request names the order by its number.
        assertTrue(server.lastRequest("Complete").contains("<OrderNumber>PUR000202</OrderNumber>"));
        assertEquals("Completed", text(details, R.id.activity_order_details_status));
        // After Complete only Process is left.
        assertEquals("-P-", buttons(details));

        click(details, R.id.btn_process);
        assertNotNull(server.lastRequest("Process"));
        assertEquals("Processed", text(details, R.id.activity_order_details_status));
        // Processed is the final state here: none of the three buttons stays enabled.
        assertEquals("---", buttons(details));

        back(details, main);
        ListView list = main.findViewById(R.id.order_inspections_list);
        // The main list's row for the order shows Processed after going back, so the status change
        // reaches that list too.
        assertTrue(texts(row(list, rowWith(list, "PUR000202"))).contains("|Processed|"));
    }

    /** Complete answered 401 (the token expired): new tokens, then Complete is sent again. */
    @Test
    public void completeAfterTheTokenExpired() {
        MainActivity main = openOrders();
        OrderInspectionDetailsActivity details = openDetails(main, "SFC000101");
        LoginSession session = LoginSession.getInstance();
        // Only the access token is replaced; the refresh token is kept, so the app can fetch new
        // tokens after the server answers 401.
        session.setSessionTokens("expired", session.getRefreshToken(), "");
        click(details, R.id.btn_complete);
        // The retry runs outside the click, so the test waits until a Complete request is recorded
        // and then settles the screen.
        waitFor("Complete sent again", () -> server.lastRequest("Complete") != null);
        settle();
        assertEquals("Completed", text(details, R.id.activity_order_details_status));
        assertEquals("-P-", buttons(details));
    }
}
