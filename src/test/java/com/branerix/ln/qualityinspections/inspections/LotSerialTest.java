/*
 * Runs the lot swap of a sample part from start to finish. openLots goes from an order's details
 * to QI0001's sample 1 and opens the test-data dialog of its first part, then the lot dialog
 * through that dialog's heading. lots finds the lot dialog's list and ok confirms the dialog. The
 * test swaps the part's lot for an unallocated one by drill-down and checks the Change request. It
 * then reopens the screens to see the lot the server kept, scans a generated Code 128 picture
 * through SerialBarCodeActivity and checks the next Change. lots and ok only work while the lot
 * dialog opened by openLots is showing.
 */
package com.branerix.ln.qualityinspections.inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.orderinspectiondetails.OrderInspectionDetailsActivity;
import com.branerix.ln.qualityinspections.qrbarcodescan.SerialBarCodeActivity;
import com.branerix.ln.qualityinspections.testresults.CharacteristicTestDataActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Job 25: the lots of a sample part, swapped for an unallocated one or for a scanned one. */
public class LotSerialTest extends InspectionsTestCase {

    /** From the details, QI0001's sample 1, its first part, and the lots of that part. */
    private static CharacteristicTestDataActivity openLots(OrderInspectionDetailsActivity details) {
        tapInspection(details, "QI0001");
        ListView samples = latestAlert().getListView();
        // The sample row is found by its text, so the order of samples in the alert does not
        // matter.
        tapRow(samples, rowWith(samples, "1"));
        CharacteristicTestDataActivity screen = launch(details, CharacteristicTestDataActivity.class);
        tapRow(screen.findViewById(R.id.activity_charac_test_measurements_list), 0);
        Dialog testData = dialogOf(screen, "TestDataDialogFragment");
        // The pipes that separate the heading's texts are removed so that only the heading's own
        // words are compared.
        assertEquals("Serial Number [ Lot ] (1)", texts(testData.findViewById(R.id.activity_sample_lot_num_heading)).replace("|", ""));
        // Tapping the heading is what opens LotSerialDialogFragment, the tag that lots and ok look
        // the dialog up by; without this click both would find nothing.
        click(testData, R.id.activity_sample_lot_num_heading);
        return screen;
    }

    private static ListView lots(CharacteristicTestDataActivity screen) {
        // The first ListView under the dialog's decor view is taken, so another list placed before
        // the lot list in the layout would be returned instead.
        return viewsOf(dialogOf(screen, "LotSerialDialogFragment").getWindow().getDecorView(), ListView.class).get(0);
    }

    /**
     * Presses the lot dialog's positive button, then settles pending work so that the Change
     * request has reached the server before the caller reads lastRequest.
     */
    private static void ok(CharacteristicTestDataActivity screen) {
        ((AlertDialog) dialogOf(screen, "LotSerialDialogFragment")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** A camera picture of a Code 128 barcode. */
    private static Bitmap barcode(String text) throws Exception {
        // The 400 by 120 size is a minimum that the writer may enlarge, so the bitmap takes the
        // matrix's own width and height and each module maps to one pixel.
        BitMatrix matrix = new Code128Writer().encode(text, BarcodeFormat.CODE_128, 400, 120);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Set modules become black and the rest white, which gives the picture full
                // contrast for the decoder.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void swapAndScanLots() throws Exception {
        MainActivity main = openOrders();
        OrderInspectionDetailsActivity details = openDetails(main, "SFC000101");
        CharacteristicTestDataActivity screen = openLots(details);
        ListView lots = lots(screen);
        // The single row shows the part's lot LOT-A, then its Scan and Drill Down buttons, with a
        // pipe after each text.
        assertEquals("[[LOT-A]|Scan|Drill Down|]", allTexts(lots).toString());

        // Drill down: the part's lot goes for the unallocated LOT-C.
        row(lots, 0).findViewById(R.id.list_item_drill_down).performClick();
        // Drill Down opens an alert of the lots not on a part, and here it holds only LOT-C.
        ListView unallocated = latestAlert().getListView();
        assertEquals("[[LOT-C]|]", allTexts(unallocated).toString());
        tapRow(unallocated, 0);
        // Picking the lot changes the row in place; the Change is only sent when ok confirms the
        // dialog.
        assertEquals("[[LOT-C]|Scan|Drill Down|]", allTexts(lots).toString());
        ok(screen);
        // All three fields are checked, so the request names the lot together with the sample and
        // the part it goes to.
        String change = server.lastRequest("Change");
        assertTrue(change.contains("<Lot>LOT-C</Lot>") && change.contains("<Sample>1</Sample>") && change.contains("<SamplePart>1</SamplePart>"));

        // The server holds it: the details reload, and the part's lots come from there.
        dialogOf(screen, "TestDataDialogFragment").dismiss();
        // Going back reloads the details, so the lots seen next come from the server's copy and
        // not from the dialog that was just closed.
        back(screen, details);
        screen = openLots(details);
        lots = lots(screen);
        assertEquals("[[LOT-C]|Scan|Drill Down|]", allTexts(lots).toString());

        // Scan: the camera's picture of LOT-A's barcode puts LOT-A, unallocated now, on the part.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        // The camera permission granted just above lets this Scan tap go on to the capture request
        // checked below.
        row(lots, 0).findViewById(R.id.list_item_ls_scan).performClick();
        SerialBarCodeActivity scan = launch(screen, SerialBarCodeActivity.class);
        // The scan screen asks for an image capture for a result, and the test answers that
        // request itself.
        ShadowActivity.IntentForResult camera = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The bitmap goes in the data extra, where an image capture with no output uri returns its
        // picture.
        shadowOf(scan).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", barcode("LOT-A")));
        // The scan screen's result carries the text decoded from the picture, LOT-A.
        assertEquals("LOT-A", shadowOf(scan).getResultIntent().getStringExtra("extra_serial_num"));
        // The result is handed back to the characteristic screen, which puts the scanned lot on
        // the part's row.
        returnResult(scan, screen);
        assertEquals("[[LOT-A]|Scan|Drill Down|]", allTexts(lots).toString());
        ok(screen);
        assertTrue(server.lastRequest("Change").contains("<Lot>LOT-A</Lot>"));
    }
}
