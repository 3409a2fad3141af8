/*
 * Drives the app under Robolectric from the launcher to an inspection order's attachments screen
 * against the test server, then checks showing, adding, deleting and uploading attachments.
 * openAttachments must run first: it sets testData and attachmentsStart, which waitForCount and
 * backToTestData rely on. The helpers stand in for the outside apps by answering the activity's
 * pending requests: the permission screen, the camera and the file picker. Outcomes are read from
 * the page index label, the test-data screen's attachment count, toasts and alerts, and the
 * server's last upload request. Some tests point the app's gateway URL at a local HTTPS gateway
 * that refuses requests or breaks the connection.
 */
package com.branerix.ln.qualityinspections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.branerix.ln.qualityinspections.attachments.AttachmentsActivity;
import com.branerix.ln.qualityinspections.attachments.VideoActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.MainActivity;
import com.branerix.ln.qualityinspections.orderinspectiondetails.OrderInspectionDetailsActivity;
import com.branerix.ln.qualityinspections.orderinspectionslist.OrderInspection;
import com.branerix.ln.qualityinspections.sharedpreferences.LoginSession;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;
import com.branerix.ln.qualityinspections.testresults.CharacteristicTestDataActivity;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

/** Jobs 26-28: attachments of an inspection order, reached from its test-data screen. */
public class AttachmentsTest extends AppTestCase {

    /**
     * FileProvider authority used to turn picked files into content URIs; getUriForFile fails for
     * an authority the app does not declare.
     */
    private static final String AUTHORITY = "com.branerix.LN.QualityInspections.provider";

    /**
     * Set by openAttachments; waitForCount reads its attachment label, and backToTestData hands it
     * the attachments screen's result.
     */
    private CharacteristicTestDataActivity testData;
    /**
     * The request with which the test-data screen started the attachments screen; its intent is
     * needed to deliver that screen's result back.
     */
    private IntentForResult attachmentsStart;

    /** Job 26: the server's image is shown, loaded by its pid, and its video plays. */
    @Test
    public void showsTheOrdersImageAndPlaysItsVideo() throws Exception {
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        // Stored before the screen opens, so it starts with two files: the server's existing image
        // on page 0 and this clip on page 1.
        serverHolds("clip.mp4", "video/mp4", clip);
        AttachmentsActivity attachments = openAttachments(2);
        // The label reads current page over total, so "1/2" is the first of the two files.
        assertEquals("1/2", fileIndex(attachments));
        ImageView image = page(attachments, 0).findViewById(R.id.adapter_attachment_image);
        // The image arrives from the network in the background, so the main looper runs until the
        // view has a drawable.
        waitFor("the image", () -> image.getDrawable() != null);

        // The video has no thumbnail: its page asks for storage before fetching it
        answerPermissions(attachments, true);
        View video = page(attachments, 1);
        assertEquals(View.VISIBLE, video.findViewById(R.id.adapter_attachment_play).getVisibility());
        video.performClick();
        // The click on the video page starts the player, and its intent carries what VideoActivity
        // needs to play.
        Intent play = nextStarted(attachments);
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        VideoView videoView = player.findViewById(R.id.videoView);
        // The video URI string is a local file path once the download is done; comparing its bytes
        // with clip shows the file arrived whole.
        waitFor("the video to play", () -> shadowOf(videoView).getVideoURIString() != null);
        assertArrayEquals(clip, Files.readAllBytes(new File(shadowOf(videoView).getVideoURIString()).toPath()));
    }

    /** Job 27: a photo, a video and a picked file are uploaded, and the next search finds them. */
    @Test
    public void uploadsAddedAttachmentsForTheNextSearch() throws Exception {
        AttachmentsActivity attachments = openAttachments(1);
        takePhoto(attachments);
        recordVideo(attachments, new byte[]{1, 2, 3});
        pickFile(attachments, madeFile("report.pdf", 1000));
        // One server file plus the three added gives four, and the pager sits on the last added,
        // so the label is "4/4".
        assertEquals("4/4", fileIndex(attachments));

        upload(attachments);
        // The screen finishes itself once its uploads have ended.
        waitFor("the uploads", attachments::isFinishing);
        backToTestData(attachments);
        // On the returned result the test-data screen searches again, and four means every added
        // file reached the server.
        waitForCount(4);
        assertTrue(server.lastRequest("upload").contains("\"filename\":\"report.pdf\""));
        // The slash shows as \/ because the upload's JSON body writes it escaped.
        assertTrue(server.lastRequest("upload").contains("\"mimetype\":\"application\\/pdf\""));
    }

    /** Job 28: a deleted photo leaves the pages and is not uploaded. */
    @Test
    public void deletedPhotoIsNotUploaded() throws Exception {
        AttachmentsActivity attachments = openAttachments(1);
        // Only this first photo should stay; the delete below acts on the page shown, which is the
        // second photo.
        File kept = takePhoto(attachments);
        takePhoto(attachments);
        attachments.findViewById(R.id.attachments_button_delete).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // The server's file and the kept photo remain, so the label is "2/2".
        assertEquals("2/2", fileIndex(attachments));

        upload(attachments);
        waitFor("the upload", attachments::isFinishing);
        backToTestData(attachments);
        waitForCount(2);
        assertTrue(server.lastRequest("upload").contains("\"filename\":\"" + kept.getName() + "\""));
    }

    /** A file over 50 MB is refused, and so is one that takes the screen's files over 50 MB in all. */
    @Test
    public void refusesFilesOver50Megabytes() throws Exception {
        AttachmentsActivity attachments = openAttachments(1);
        // 51L << 20 is 51 × 1,048,576 = 53,477,376 bytes, over the 50 MB limit on its own.
        pickFile(attachments, madeFile("big.pdf", 51L << 20));
        assertEquals(app.getString(R.string.checkFileSize), alertMessage());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Its app hands it over in pieces, none available yet: its size is still the file's
        File cloud = madeFile("cloud.pdf", 51L << 20);
        // With 0 bytes in the first piece, nothing is available when the stream opens, so the size
        // cannot come from available bytes.
        handedOverInPieces(cloud, 0);
        pickFile(attachments, cloud);
        assertEquals(app.getString(R.string.checkFileSize), alertMessage());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // 30L << 20 = 31,457,280 bytes fits alone, so it is added and the label becomes "2/2".
        pickFile(attachments, madeFile("first.pdf", 30L << 20));
        assertEquals("2/2", fileIndex(attachments));
        // A second 30 MB file brings the total to 60 MB, over the limit, so it is refused and the
        // label stays "2/2".
        pickFile(attachments, madeFile("second.pdf", 30L << 20));
        assertEquals(app.getString(R.string.checkFileSize), alertMessage());
        assertEquals("2/2", fileIndex(attachments));
    }

    /** A picked file shows as an image, a video or its name, by its mime type. */
    @Test
    public void pickedFileShowsByItsMimeType() throws Exception {
        AttachmentsActivity attachments = openAttachments(1);
        // Created empty, then overwritten with a real 4 by 4 PNG so the app can decode it as an
        // image.
        File png = madeFile("part.png", 0);
        try (OutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickFile(attachments, png);
        // FileProvider takes the mime type from the file's extension, so 100 bytes named .mp4
        // count as a video.
        pickFile(attachments, madeFile("run.mp4", 100));
        pickFile(attachments, madeFile("report.pdf", 100));
        assertEquals("4/4", fileIndex(attachments));

        // Page 0 holds the server's image, so the picked files are on pages 1 to 3.
        View image = page(attachments, 1);
        assertNotNull(((ImageView) image.findViewById(R.id.adapter_attachment_image)).getDrawable());
        assertEquals(View.GONE, image.findViewById(R.id.adapter_attachment_play).getVisibility());
        assertEquals(View.VISIBLE, page(attachments, 2).findViewById(R.id.adapter_attachment_play).getVisibility());
        TextView name = page(attachments, 3).findViewById(R.id.adapter_attachment_file_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("report.pdf", name.getText().toString());
    }

    /** Low, medium and high re-encode the camera's photo ever larger; high asks the recorder for high quality. */
    @Test
    public void cameraQualitySettingApplies() throws Exception {
        AttachmentsActivity attachments = openAttachments(1);
        SharedPrefs prefs = SharedPrefs.getInstance(app);
        long[] sizes = new long[3];
        // Positions 0, 1 and 2 are low, medium and high. Each photo is re-encoded at that quality
        // and its stored size recorded.
        for (int position = 0; position < 3; position++) {
            prefs.setQualityPosition(position);
            sizes[position] = takePhoto(attachments).length();
        }
        // Strictly growing sizes, for example [a, b, c] with a < b < c, show that each step up
        // keeps more of the photo.
        assertTrue(Arrays.toString(sizes), sizes[0] < sizes[1] && sizes[1] < sizes[2]);
        // The loop left the setting on high, which must ask the recorder for quality 1.
        assertEquals(1, recordVideo(attachments, new byte[]{1}).getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
        prefs.setQualityPosition(1);
        // Medium must ask the recorder for quality 0.
        assertEquals(0, recordVideo(attachments, new byte[]{1}).getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
    }

    /** Without a network each attachment's upload is reported as failed. */
    @Test
    public void uploadWithoutNetworkReportsTheFailure() throws Exception {
        AttachmentsActivity attachments = openAttachments(1);
        takePhoto(attachments);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        upload(attachments);
        // Only the main looper is run: the failure toast is expected without waiting for the
        // screen to finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("1 of 1 attachments failed to upload."));
    }

    /** The access token expires once the first of two photos is sent: only the second is sent again. */
    @Test
    public void tokenExpiringDuringTheUploadSendsEachPhotoOnce() throws Exception {
        AttachmentsActivity attachments = openAttachments(1);
        takePhoto(attachments);
        File second = takePhoto(attachments);
        // An array, so the stream supplier lambda can change the flag.
        boolean[] expired = {false};
        // The second photo is read for its upload once the first one has reached the server
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.fromFile(second), () -> {
            try {
                while (!expired[0] && server.lastRequest("upload") == null) Thread.sleep(20);
                // Only the access token is replaced; the refresh token is kept so the app can get
                // a new one. The flag makes this happen once, even if the stream is opened again
                // on a retry.
                if (!expired[0]) LoginSession.getInstance().setSessionTokens("expired", LoginSession.getInstance().getRefreshToken(), "");
                expired[0] = true;
                return new FileInputStream(second);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        upload(attachments);
        waitFor("the uploads", attachments::isFinishing);
        backToTestData(attachments);
        // Three means the server's file plus one copy of each photo; a resent first photo would
        // make it four.
        waitForCount(3);
    }

    /** A picked file gone before the upload is reported as failed; the photo is still sent. */
    @Test
    public void pickedFileGoneBeforeTheUploadIsReported() throws Exception {
        AttachmentsActivity attachments = openAttachments(1);
        File picked = madeFile("report.pdf", 1000);
        pickFile(attachments, picked);
        takePhoto(attachments);
        // Removed after it was picked and before the upload, so reading it for the upload fails.
        assertTrue(picked.delete());
        upload(attachments);
        waitFor("the uploads", attachments::isFinishing);
        // Of the two uploads only the picked file fails; the photo still reaches the server, so
        // the count below is 2.
        assertTrue(ShadowToast.showedToast("1 of 2 attachments failed to upload."));
        backToTestData(attachments);
        waitForCount(2);
    }

    /** A picked file that its app hands over in pieces is uploaded whole. */
    @Test
    public void fileHandedOverInPiecesIsUploadedWhole() throws Exception {
        AttachmentsActivity attachments = openAttachments(1);
        File picked = madeFile("notes.pdf", 0);
        byte[] bytes = "%PDF-1.4 a short note, handed over in pieces".getBytes(StandardCharsets.UTF_8);
        Files.write(picked.toPath(), bytes);
        // 20 bytes form the first piece, so a single read of the stream returns at most those 20
        // bytes.
        handedOverInPieces(picked, 20);
        pickFile(attachments, picked);
        upload(attachments);
        waitFor("the upload", attachments::isFinishing);
        // The whole file's Base64 in the request shows the app kept reading past the first piece.
        assertTrue(server.lastRequest("upload").contains(Base64.getEncoder().encodeToString(bytes)));
    }

    /**
     * The document store refuses (403: no rights; 400: a bad request): each upload is reported as
     * failed without an alert, and the attachment count shows its own alert once.
     */
    @Test
    public void refusedUploadsAreReportedOnce() throws Exception {
        AttachmentsActivity attachments = openAttachments(1);
        takePhoto(attachments);
        takePhoto(attachments);
        // Statuses go to requests in order: the two photo uploads get 403 and 400, and the next
        // request gets 403. The array has three entries, so a fourth request would throw in the
        // handler.
        HttpsServer gateway = refusingGateway(403, 400, 403);
        try {
            // Points the app's gateway base URL at the refusing gateway instead of the test
            // server.
            SharedPrefs.getInstance(app).setBaseURLIONGateWay("https://localhost:" + gateway.getAddress().getPort() + "/gw");
            upload(attachments);
            waitFor("the uploads", attachments::isFinishing);
            assertTrue(ShadowToast.showedToast("2 of 2 attachments failed to upload."));
            // The uploads report their failure only through the toast, so no alert dialog may be
            // showing.
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            backToTestData(attachments);
            // The request after the return is answered 403, and the test-data screen shows the
            // forbidden-access alert for attachments.
            assertEquals(app.getString(R.string.forbiddenAccess_Attachments), alertMessage());
        } finally {
            // stop(0) closes the gateway without waiting for open exchanges.
            gateway.stop(0);
        }
    }

    /** The connection breaks while the server's video is downloaded: no part of it is kept as the video. */
    @Test
    public void videoCutShortIsNotKept() throws Exception {
        // Gives the screen a second file, a video, which its page fetches from the gateway.
        serverHolds("clip.mp4", "video/mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        AttachmentsActivity attachments = openAttachments(2);
        // A response length of 0 sends the body in chunks; the handler writes 4 bytes and throws
        // before ending the body, so the app's read breaks partway.
        HttpsServer gateway = gateway(exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[]{0, 0, 0, 24});
            exchange.getResponseBody().flush();
            throw new IOException("the connection breaks");
        });
        try {
            // Switched after openAttachments, so only the video's fetch goes to the breaking
            // gateway.
            SharedPrefs.getInstance(app).setBaseURLIONGateWay("https://localhost:" + gateway.getAddress().getPort() + "/gw");
            // Granting storage is what starts the video page's download.
            answerPermissions(attachments, true);
            Dialog progress = ShadowDialog.getLatestDialog();
            waitFor("the video's download", () -> !progress.isShowing());
            // No .mp4 may be left in the files directory after the failed download.
            assertEquals(0, app.getFilesDir().list((dir, name) -> name.endsWith(".mp4")).length);
        } finally {
            gateway.stop(0);
        }
    }

    /** First start, Settings left with Back, QI0001's order, its first sample, then Attachments. */
    private AttachmentsActivity openAttachments(int count) {
        // Stores the server settings before the launch, so the start finds a selected server.
        selectServer();
        MainActivity main = startApp();
        // The first start opens Settings; a cancelled result is what the app gets when the user
        // leaves with Back.
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_CANCELED, null);
        ListView orders = main.findViewById(R.id.order_inspections_list);
        waitFor("the order list", () -> orders.getAdapter() != null && orders.getAdapter().getCount() > 0);
        int row = 0;
        while (!((OrderInspection) orders.getAdapter().getItem(row)).orderNumber.equals("SFC000101")) row++;
        orders.performItemClick(null, row, 0);
        // Builds the details screen from the intent the order row's click started.
        OrderInspectionDetailsActivity details = Robolectric.buildActivity(OrderInspectionDetailsActivity.class, nextStarted(main)).setup().get();
        ((ListView) details.findViewById(R.id.activity_insp_order_list)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The details list's first row opens a dialog, and that dialog's first entry starts the
        // test-data screen for a result.
        testData = Robolectric.buildActivity(CharacteristicTestDataActivity.class, shadowOf(details).getNextStartedActivityForResult().intent).setup().get();
        // Waits until the test-data screen shows the expected count, so its first search has ended
        // before Attachments is clicked.
        waitForCount(count);
        testData.findViewById(R.id.activity_charac_attachments).performClick();
        // Kept for backToTestData, which must answer this same request.
        attachmentsStart = shadowOf(testData).getNextStartedActivityForResult();
        AttachmentsActivity attachments = Robolectric.buildActivity(AttachmentsActivity.class, attachmentsStart.intent).setup().get();
        // READ_EXTERNAL_STORAGE: from Android 13 on the system refuses it without asking
        answerPermissions(attachments, false);
        // The server's first image loads behind the progress dialog that a picked file shows too
        ImageView image = page(attachments, 0).findViewById(R.id.adapter_attachment_image);
        waitFor("the image", () -> image.getDrawable() != null);
        return attachments;
    }

    /**
     * The label reads "Attachments (n)" once the test-data screen has counted n files.
     */
    private void waitForCount(int count) {
        TextView label = testData.findViewById(R.id.activity_charac_attachments);
        waitFor("the attachment count " + count, () -> label.getText().toString().equals("Attachments (" + count + ")"));
    }

    /** The closed attachments screen's result goes back to the test-data screen, which searches again. */
    private void backToTestData(AttachmentsActivity attachments) {
        // Only the result code goes back, with no data intent.
        shadowOf(testData).receiveResult(attachmentsStart.intent, shadowOf(attachments).getResultCode(), null);
    }

    /** Another user's upload, straight to the document store. */
    private void serverHolds(String fileName, String mimeType, byte[] bytes) throws Exception {
        // Gets a token with the client credentials grant from the server's token URL, then posts a
        // generic document tied to the QI0001 order, carrying the file as Base64.
        String base = "https://localhost:" + server.getPort();
        String token = new JSONObject(post(base + "/as/token", "grant_type=client_credentials&client_id=qi&client_secret=secret", null)).getString("access_token");
        // %1$s appears twice, so each attribute's name and qual are the same text.
        String attr = "{\"name\":\"%1$s\",\"qual\":\"%1$s\",\"type\":\"1\",\"value\":\"%2$s\"}";
        post(base + "/gw/TENANT1/IDM/api/bc", "{\"item\":{\"entityName\":\"MDS_GenericDocument\",\"attrs\":{\"attr\":["
                + String.format(attr, "MDS_EntityType", "InforERPEnterpriseQualityInspectionOrder") + ","
                + String.format(attr, "MDS_id1", "QI0001") + "," + String.format(attr, "MDS_AccountingEntity", "infor.ln.100")
                + "]},\"resrs\":{\"res\":[{\"filename\":\"" + fileName + "\",\"mimetype\":\"" + mimeType + "\",\"base64\":\""
                + Base64.getEncoder().encodeToString(bytes) + "\"}]}}}", token);
    }

    /**
     * Fails the test on any status other than 200 and returns the response body. A null token
     * sends no Authorization header.
     */
    private static String post(String url, String body, String token) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Answers the activity's pending permission request as the system's permission screen does. */
    private void answerPermissions(Activity activity, boolean grant) {
        // The pending permission request is the next activity started for a result, and it must be
        // the system's permission action.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // A new int array holds zeros, which is PERMISSION_GRANTED, so granting needs no fill.
        // Granting also marks the permissions as held by the app, so later checks pass without
        // another request.
        int[] results = new int[names.length];
        if (grant) {
            shadowOf((Application) app).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Runs the main looper so the activity's permission callback happens before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a button of the latest dialog, which must be an AlertDialog, then lets its click
     * handling run.
     */
    private static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Camera button (the user allows the camera the first time), then image or video: the camera app's request. */
    private IntentForResult openCamera(AttachmentsActivity attachments, int button) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        attachments.findViewById(R.id.attachments_button_camera).performClick();
        IntentForResult next = shadowOf(attachments).peekNextStartedActivityForResult();
        // Peeks without taking the request, because only the first camera use asks for the
        // permission; any other pending request is left for the caller.
        if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
            answerPermissions(attachments, true);
        }
        // The camera dialog's negative button takes a photo and its positive button records a
        // video.
        clickButton(button);
        return shadowOf(attachments).getNextStartedActivityForResult();
    }

    /** "Capture Image": the camera app writes a photo where it was asked to. */
    private File takePhoto(AttachmentsActivity attachments) throws Exception {
        IntentForResult camera = openCamera(attachments, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app names the photo's destination; this writes there through the content resolver,
        // as a camera app would.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 120; y++) {
                // Each pixel gets an opaque colour that changes with x and y, so the JPEG is not a
                // flat image and its size follows the quality.
                photo.setPixel(x, y, 0xff000000 | (x * 7919 + y * 104729));
            }
        }
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(attachments).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The file is looked up directly under the files directory by the URI's last path segment.
        return new File(app.getFilesDir(), output.getLastPathSegment());
    }

    /** "Record Video": the camera app writes the video; its request is returned. */
    private Intent recordVideo(AttachmentsActivity attachments, byte[] video) throws Exception {
        IntentForResult camera = openCamera(attachments, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(video);
        }
        shadowOf(attachments).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The request is returned so a test can read the video quality it asked for.
        return camera.intent;
    }

    /** A file of the given size in the picker app's storage (its bytes are zeros). */
    private File madeFile(String name, long size) throws Exception {
        // Kept in its own picked folder under the files directory, away from the files the app
        // stores itself.
        File file = new File(app.getFilesDir(), "picked/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
            // setLength sizes the file without writing each byte, so a 51 MB file costs no write
            // loop.
            sparse.setLength(size);
        }
        return file;
    }

    /** The picker app hands the file over in pieces, as a cloud file's app does: only the piece being read is available. */
    private void handedOverInPieces(File file, int firstPiece) {
        // Registered for the same FileProvider URI that pickFile hands the app, so the app's reads
        // of that file get this stream.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(FileProvider.getUriForFile(app, AUTHORITY, file), () -> {
            try {
                InputStream in = new FileInputStream(file);
                // Each open reads the first piece into memory and then goes on with the rest of
                // the same file stream; a fresh pair is built per open.
                return new SequenceInputStream(new ByteArrayInputStream(in.readNBytes(firstPiece)), in);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** A document store that answers each request with the next of these statuses and a JSON error. */
    private static HttpsServer refusingGateway(int... statuses) throws Exception {
        // Counts requests, so the statuses are used in order.
        AtomicInteger next = new AtomicInteger();
        byte[] error = "{\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
        return gateway(exchange -> {
            // The request body is read whole before the status is sent.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(statuses[next.getAndIncrement()], error.length);
            exchange.getResponseBody().write(error);
            exchange.close();
        });
    }

    /** Files button: the picker app hands the file back. */
    private void pickFile(AttachmentsActivity attachments, File file) {
        attachments.findViewById(R.id.attachments_button_file_picker).performClick();
        // The Files button must start the system's open-document picker.
        IntentForResult picker = shadowOf(attachments).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri uri = FileProvider.getUriForFile(app, AUTHORITY, file);
        // The file comes back as a content URI with read and persistable grants, as a picker app
        // returns one.
        shadowOf(attachments).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // The app shows a progress dialog while it takes in the picked file; waiting until it
        // closes makes the file's page or its alert current.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the picked file", () -> !progress.isShowing());
    }

    private static void upload(AttachmentsActivity attachments) {
        // Runs pending main-looper work first so the options menu is up to date, and the upload
        // item must be visible before it is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem upload = shadowOf(attachments).getOptionsMenu().findItem(R.id.action_attachments_upload);
        assertTrue(upload.isVisible());
        attachments.onOptionsItemSelected(upload);
    }

    private static View page(AttachmentsActivity attachments, int position) {
        ViewPager pager = attachments.findViewById(R.id.attachments_viewPager_files);
        // Jumps without animation so the scroll position is final after the looper runs.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The pager keeps neighbouring pages as children too; the shown page is the one whose
            // left edge equals the scroll offset. For example, on page 1 of pages w pixels wide,
            // scrollX and that child's left are both w.
            if (child.getLeft() == pager.getScrollX()) return child;
        }
        throw new AssertionError("no page " + position);
    }

    private static String alertMessage() {
        // Waits until the latest dialog is a showing AlertDialog, then reads its message text.
        waitFor("the alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String fileIndex(AttachmentsActivity attachments) {
        // Text like "2/4": the shown page's number over the number of files.
        return ((TextView) attachments.findViewById(R.id.attachments_textView_fileIndex)).getText().toString();
    }
}
