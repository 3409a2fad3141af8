/*
 * Covers entering test results by characteristic through CharacteristicTestDataActivity and by
 * sample through SampleTestDataActivity. Both screens edit results in the TestDataDialogFragment
 * dialog, whose Confirm, Next and Previous buttons save and move between parts or lines. Each save
 * is checked on the server's last Change or ResetResult request and on the row's text and status
 * icon afterwards. Going back to the details checks that the order and its lines reload with their
 * new status. StubData calls change the server's data, so they run before openOrders loads
 * anything. Further tests cover the document number rule, a refused value, a rotation, missing
 * lines and the order of samples.
 */
package com.branerix.ln.qualityinspections.inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.orderinspectiondetails.OrderInspectionDetailsActivity;
import com.branerix.ln.qualityinspections.testresults.CharacteristicTestDataActivity;
import com.branerix.ln.qualityinspections.testresults.SampleTestDataActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubData;

/** Jobs 22-24: test results entered, sent to the server and shown. */
public class ResultsTest extends InspectionsTestCase {

    /**
     * The tag the dialog fragment is found by; dialogOf returns null for it once the dialog is
     * gone.
     */
    private static final String DIALOG = "TestDataDialogFragment";

    /** Opens the characteristic screen of QI0001's sample 1 through the samples dialog. */
    private CharacteristicTestDataActivity openQI0001(OrderInspectionDetailsActivity details) {
        tapInspection(details, "QI0001");
        ListView samples = latestAlert().getListView();
        // Sample 1 is picked by its text, not its position.
        tapRow(samples, rowWith(samples, "1"));
        return launch(details, CharacteristicTestDataActivity.class);
    }

    @Test
    public void resultsByCharacteristic() throws Exception {
        // Here the last argument is the part count: three parts give "Part 2 of 3" and "Part 3 of
        // 3" below.
        StubData.setSize(server, "QI0001", 2, 3);
        MainActivity main = openOrders();
        OrderInspectionDetailsActivity details = openDetails(main, "SFC000101");
        CharacteristicTestDataActivity screen = openQI0001(details);
        assertEquals("Measurement 1 of 2", text(screen, R.id.activity_charac_test_measurement_text));
        ListView parts = screen.findViewById(R.id.activity_charac_test_measurements_list);

        // Part 1: the norm is offered, + steps it by its last decimal, Confirm sends it.
        tapRow(parts, 0);
        Dialog dialog = dialogOf(screen, DIALOG);
        EditText value = dialog.findViewById(R.id.dialog_quantitative_norm_value);
        // The value starts at the norm, 40.00.
        assertEquals("40.00", value.getText().toString());
        click(dialog, R.id.dialog_quantitative_imageButton_add);
        // The + button adds one unit of the last decimal place, 0.01, so 40.00 becomes 40.01.
        assertEquals("40.01", value.getText().toString());
        // Confirm sends the value for part 1 at once.
        click(dialog, R.id.btn_confirm);
        assertTrue(server.lastRequest("Change").contains("<SamplePart>1</SamplePart>"));
        assertTrue(server.lastRequest("Change").contains("<Value>40.01</Value>"));

        // Confirm moves on to part 2; Next saves it (out of limits) and moves to part 3.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Part 2 of 3"));
        // A value typed up to its dot steps by its last place, the units.
        value.setText("40.");
        click(dialog, R.id.dialog_quantitative_imageButton_add);
        // "40." has no decimal digits, so the step is one unit and 40. becomes 41., keeping the
        // trailing dot.
        assertEquals("41.", value.getText().toString());
        value.setText("40.30");
        // Next saves the value just as Confirm does, then moves to part 3 with the dialog still
        // open.
        click(dialog, R.id.test_data_next);
        assertTrue(server.lastRequest("Change").contains("<SamplePart>2</SamplePart>"));
        assertTrue(server.lastRequest("Change").contains("<Value>40.30</Value>"));
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Part 3 of 3"));
        // Previous goes back to part 2 and shows the 40.30 that was just saved.
        click(dialog, R.id.test_data_previous);
        assertEquals("40.30", value.getText().toString());
        click(dialog, R.id.btn_dismiss);
        // Dismiss closes the dialog without saving, so the fragment is gone.
        assertNull(dialogOf(screen, DIALOG));
        // Row 0 also carries the column headings, which are cut off so that only the part number
        // and value are compared.
        assertEquals("1|40.01 mm|", texts(row(parts, 0)).replace("Part|Value|Result|", ""));
        // 40.01 is within limits and gets the completed icon.
        assertEquals(R.drawable.result_completed, icon(row(parts, 0).findViewById(R.id.adapter_test_data_status)));
        assertEquals("2|40.30 mm|", texts(row(parts, 1)));
        // 40.30 is out of limits, so its row gets the bad-result icon.
        assertEquals(R.drawable.result_bad, icon(row(parts, 1).findViewById(R.id.adapter_test_data_status)));

        // The next characteristic is qualitative: an option of its set.
        click(screen, R.id.activity_charac_test_next);
        assertEquals("Measurement 2 of 2", text(screen, R.id.activity_charac_test_measurement_text));
        tapRow(parts, 0);
        dialog = dialogOf(screen, DIALOG);
        ListView options = dialog.findViewById(R.id.dialog_quantitaive_spinner);
        // The option is picked by its label in the dialog's option list.
        tapRow(options, rowWith(options, "Scratched"));
        click(dialog, R.id.btn_confirm);
        // The request carries the option's code, SCR, not its label.
        assertTrue(server.lastRequest("Change").contains("<Option>SCR</Option>"));
        assertTrue(texts(row(parts, 0)).contains("Scratched"));
        // Scratched counts as a bad result.
        assertEquals(R.drawable.result_bad, icon(row(parts, 0).findViewById(R.id.adapter_test_data_status)));

        // Back on the details, the order and its lines come from the server again.
        back(screen, details);
        assertEquals("Active", text(details, R.id.activity_order_details_status));
        ListView orders = details.findViewById(R.id.activity_insp_order_list);
        assertEquals("QI0001|W1|10|Active: 2|", texts(row(orders, 0)));
    }

    @Test
    public void resultsBySample() {
        MainActivity main = openOrders();
        OrderInspectionDetailsActivity details = openDetails(main, "SFC000102");
        ListView orders = details.findViewById(R.id.activity_insp_order_list);
        // Tapping the inspection order line opens the samples alert for QI0003.
        tapRow(orders, rowWith(orders, "QI0003"));
        ListView samples = latestAlert().getListView();
        assertEquals("[1|, 2|]", allTexts(samples).toString());
        // Row 1 is sample 2.
        tapRow(samples, 1);
        SampleTestDataActivity screen = launch(details, SampleTestDataActivity.class);
        assertEquals("2", text(screen, R.id.activity_sample_test_sample_number_text));
        assertEquals("Part 1 of 2", text(screen, R.id.activity_sample_test_part_text));
        ListView lines = screen.findViewById(R.id.activity_sample_test_measurements_list);

        // The dialog goes through the lines of the part: Next saves one, Confirm the last.
        tapRow(lines, 0);
        // The first line of the part is Diameter, whose norm 20.00 is offered first.
        Dialog dialog = dialogOf(screen, DIALOG);
        EditText value = dialog.findViewById(R.id.dialog_quantitative_norm_value);
        assertEquals("20.00", value.getText().toString());
        value.setText("20.01");
        // Next saves the Diameter value for sample 2 and moves to the part's next line, Length,
        // whose norm shows as 120.0 with one decimal.
        click(dialog, R.id.test_data_next);
        assertTrue(server.lastRequest("Change").contains("<Sample>2</Sample>"));
        assertTrue(server.lastRequest("Change").contains("<Value>20.01</Value>"));
        assertEquals("Length", ((TextView) dialog.findViewById(R.id.dialog_quantitative_characteristics)).getText().toString());
        assertEquals("120.0", value.getText().toString());
        value.setText("121.0");
        click(dialog, R.id.btn_confirm);
        assertTrue(server.lastRequest("Change").contains("<LineNumber>20</LineNumber>"));
        assertTrue(server.lastRequest("Change").contains("<Value>121.0</Value>"));
        assertNull(dialogOf(screen, DIALOG));
        // The Diameter value is within limits and gets the completed icon; the Length value 121.0
        // is out of limits and gets the bad one.
        assertTrue(texts(row(lines, 0)).endsWith("Dimensions|Diameter|20.01 mm|"));
        assertEquals(R.drawable.result_completed, icon(row(lines, 0).findViewById(R.id.adapter_part_test_data_status)));
        assertEquals("Dimensions|Length|121.0 mm|", texts(row(lines, 1)));
        assertEquals(R.drawable.result_bad, icon(row(lines, 1).findViewById(R.id.adapter_part_test_data_status)));

        // The screen's Next moves to the second part of the sample.
        click(screen, R.id.activity_sample_test_next);
        assertEquals("Part 2 of 2", text(screen, R.id.activity_sample_test_part_text));
        // The second part shows the same lines with no value, because results belong to one part
        // only.
        assertEquals("Dimensions|Length||", texts(row(lines, 1)));

        // Up returns to the details, which reload just as they do after going back.
        up(screen, details);
        assertEquals("Active", text(details, R.id.activity_order_details_status));
        assertEquals("QI0003|W1|20|Active: 2|", texts(row(orders, 0)));
    }

    @Test
    public void resetResult() {
        MainActivity main = openOrders();
        OrderInspectionDetailsActivity details = openDetails(main, "PUR000201");
        ListView orders = details.findViewById(R.id.activity_insp_order_list);
        tapRow(orders, rowWith(orders, "QI0002"));
        CharacteristicTestDataActivity screen = launch(details, CharacteristicTestDataActivity.class);
        ListView parts = screen.findViewById(R.id.activity_charac_test_measurements_list);
        // QI0002's first part already holds a result of 58 s.
        assertTrue(texts(row(parts, 0)).endsWith("1|58 s|"));

        tapRow(parts, 0);
        click(dialogOf(screen, DIALOG), R.id.dialog_quantitative_imageButton_reset);
        assertTrue(server.lastRequest("ResetResult").contains("<LineNumber>10</LineNumber>"));
        assertNull(dialogOf(screen, DIALOG));
        // The row loses its value and goes back to the plain dot icon.
        assertTrue(texts(row(parts, 0)).endsWith("1||"));
        assertEquals(R.drawable.inspection_result_dot, icon(row(parts, 0).findViewById(R.id.adapter_test_data_status)));

        back(screen, details);
        // With no results left, the order and QI0002 are Free again, both in the details and in
        // the main list.
        assertEquals("Free", text(details, R.id.activity_order_details_status));
        assertEquals("QI0002|W2|0|Free: 2|", texts(row(orders, 0)));
        back(details, main);
        ListView list = main.findViewById(R.id.order_inspections_list);
        assertTrue(texts(row(list, rowWith(list, "PUR000201"))).contains("|Free|"));
    }

    /**
     * QI0002 reports conformance and the server generates no document numbers: every record needs
     * one, the server keeps it with the result, and a new load shows it.
     */
    @Test
    public void documentNumberRequiredWhereConformanceIsReported() throws Exception {
        // Two parts, so Confirm on part 1 has a part 2 to move on to.
        StubData.setSize(server, "QI0002", 1, 2);
        MainActivity main = openOrders();
        OrderInspectionDetailsActivity details = openDetails(main, "PUR000201");
        CharacteristicTestDataActivity screen = openColour(details);
        ListView parts = screen.findViewById(R.id.activity_charac_test_measurements_list);
        tapRow(parts, 0);
        Dialog dialog = dialogOf(screen, DIALOG);
        ListView options = dialog.findViewById(R.id.dialog_quantitaive_spinner);
        tapRow(options, rowWith(options, "No defects"));

        // Without a document number, Confirm shows the empty-field error and sends no Change.
        click(dialog, R.id.btn_confirm);
        assertEquals(app.getString(R.string.cui_servers_error_field_cannot_be_empty), message(latestAlert()));
        assertNull(server.lastRequest("Change"));

        latestAlert().dismiss();
        EditText documentNumber = dialog.findViewById(R.id.dialog_document_num_value);
        documentNumber.setText("DOC-1");
        click(dialog, R.id.btn_confirm);
        String change = server.lastRequest("Change");
        // Once a number is typed, one Change carries both the option's code and the document
        // number.
        assertTrue(change.contains("<Option>OK</Option>") && change.contains("<DocumentNumber>DOC-1</DocumentNumber>"));
        assertTrue(texts(row(parts, 0)).endsWith("1|No defects|"));
        assertEquals(R.drawable.result_completed, icon(row(parts, 0).findViewById(R.id.adapter_test_data_status)));

        // Confirm moved on to part 2, which needs a number too.
        documentNumber.setText("");
        // The dialog is now on part 2 with the field emptied, so the same error shows and the last
        // Change is still the one for part 1.
        click(dialog, R.id.btn_confirm);
        assertEquals(app.getString(R.string.cui_servers_error_field_cannot_be_empty), message(latestAlert()));
        assertEquals(change, server.lastRequest("Change"));

        latestAlert().dismiss();
        dialog.dismiss();
        back(screen, details);
        // A fresh screen loads part 1 from the server, so DOC-1 appearing there shows that the
        // server kept the number.
        screen = openColour(details);
        tapRow(screen.findViewById(R.id.activity_charac_test_measurements_list), 0);
        assertEquals("DOC-1", ((EditText) dialogOf(screen, DIALOG).findViewById(R.id.dialog_document_num_value)).getText().toString());
    }

    /** QI0002's colour, its second characteristic. */
    private CharacteristicTestDataActivity openColour(OrderInspectionDetailsActivity details) {
        tapInspection(details, "QI0002");
        CharacteristicTestDataActivity screen = launch(details, CharacteristicTestDataActivity.class);
        // Next moves from the first characteristic to the second, the colour.
        click(screen, R.id.activity_charac_test_next);
        return screen;
    }

    /** The server refuses an empty value: its fault is shown and the row stays as it was. */
    @Test
    public void refusedValueShowsTheFault() {
        MainActivity main = openOrders();
        OrderInspectionDetailsActivity details = openDetails(main, "SFC000101");
        CharacteristicTestDataActivity screen = openQI0001(details);
        ListView parts = screen.findViewById(R.id.activity_charac_test_measurements_list);
        tapRow(parts, 0);
        Dialog dialog = dialogOf(screen, DIALOG);
        ((EditText) dialog.findViewById(R.id.dialog_quantitative_norm_value)).setText("");
        // The empty value is sent as it is; the error comes from the server's answer.
        click(dialog, R.id.btn_confirm);
        assertTrue(server.lastRequest("Change").contains("<Value></Value>"));
        assertEquals("Measurement value '' is not a number", message(latestAlert()));
        // The dialog stays open on the refused value, and the row keeps no value and the plain dot
        // icon.
        assertTrue(dialogOf(screen, DIALOG).isShowing());
        assertTrue(texts(row(parts, 0)).endsWith("1||"));
        assertEquals(R.drawable.inspection_result_dot, icon(row(parts, 0).findViewById(R.id.adapter_test_data_status)));
    }

    /** The dialog of results comes back after a rotation, and Confirm there moves on as before. */
    @Test
    public void resultsDialogKeptOnRotation() throws Exception {
        StubData.setSize(server, "QI0001", 1, 3);
        MainActivity main = openOrders();
        OrderInspectionDetailsActivity details = openDetails(main, "SFC000101");
        tapInspection(details, "QI0001");
        // The controller is kept so that the activity can be recreated. The intent the details
        // started is passed through parcelled before the activity is built.
        ActivityController<CharacteristicTestDataActivity> screen = Robolectric.buildActivity(CharacteristicTestDataActivity.class,
                parcelled(shadowOf(details).getNextStartedActivityForResult().intent)).setup();
        settle();
        tapRow(screen.get().findViewById(R.id.activity_charac_test_measurements_list), 0);
        // recreate runs a configuration change; the dialog fragment is brought back by the new
        // activity's fragment manager.
        screen.recreate();
        settle();
        // The dialog is looked up again because the earlier one belonged to the destroyed
        // activity.
        Dialog dialog = dialogOf(screen.get(), DIALOG);
        click(dialog, R.id.btn_confirm);
        // Confirm on the restored dialog still saves part 1 with its norm and moves to part 2 of
        // 3.
        assertTrue(server.lastRequest("Change").contains("<Value>40.00</Value>"));
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Part 2 of 3"));
    }

    /** Test data whose lines the order lacks shows no characteristic to step to. */
    @Test
    public void noCharacteristicsNoArrows() throws Exception {
        // QI0002 keeps its test data but loses its order lines.
        StubData.removeLinesOnly(server, "QI0002");
        MainActivity main = openOrders();
        OrderInspectionDetailsActivity details = openDetails(main, "PUR000201");
        tapInspection(details, "QI0002");
        CharacteristicTestDataActivity screen = launch(details, CharacteristicTestDataActivity.class);
        // With no characteristics to step to, both arrows are gone rather than just disabled.
        assertEquals(View.GONE, screen.findViewById(R.id.activity_charac_test_previous).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.activity_charac_test_next).getVisibility());
    }

    /** The samples dialog lists each sample once, in number order; the one picked opens. */
    @Test
    public void samplesListedOnceInNumberOrder() throws Exception {
        // Ten samples, so sample 10 must come after 9 and not after 1 as a text sort would put it.
        StubData.setSize(server, "QI0003", 10, 2);
        MainActivity main = openOrders();
        OrderInspectionDetailsActivity details = openDetails(main, "SFC000102");
        tapInspection(details, "QI0003");
        ListView samples = latestAlert().getListView();
        assertEquals("[1|, 2|, 3|, 4|, 5|, 6|, 7|, 8|, 9|, 10|]", allTexts(samples).toString());
        // Row 9 is the tenth sample, which opens as sample 10.
        tapRow(samples, 9);
        SampleTestDataActivity screen = launch(details, SampleTestDataActivity.class);
        assertEquals("10", text(screen, R.id.activity_sample_test_sample_number_text));
        assertEquals("Part 1 of 2", text(screen, R.id.activity_sample_test_part_text));
    }
}
