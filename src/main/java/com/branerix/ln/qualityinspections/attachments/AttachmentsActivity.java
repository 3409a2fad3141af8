/*
 * Lets the user view, add, delete and send the attachments of one inspection order, whose id comes
 * from the intent extra intent_insp_order_id. Existing attachments come either from the local
 * Attachments table (offline users) or from XMLParser's copy of the order (online users). New ones
 * come from the camera, as a photo or video written to app-internal files, or from the document
 * picker. Every attachment goes into the list of a LocalAttachmentsAdapter that backs a ViewPager.
 * Online, Upload sends each local attachment as base64 in its own request and closes the screen
 * once enough responses are counted; offline, Done writes the new ones to the local database. The
 * adapter is created only once there is something to show, so most handlers check it for null, and
 * the current user's offline flag is read again wherever it changes behavior.
 */
package com.branerix.ln.qualityinspections.attachments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.branerix.ln.qualityinspections.AnalyticsService;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.network.BDERequest;
import com.branerix.ln.qualityinspections.network.BDEResponse;
import com.branerix.ln.qualityinspections.network.NetworkAdapter;
import com.branerix.ln.qualityinspections.network.OnNetworkResponseCallbacks;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.offline.QIDBOperations;
import com.branerix.ln.qualityinspections.offline.TableQuery;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as the click listener for the arrow, picker, camera and delete buttons and as the pager's
 * page listener, so that the index label and delete controls follow the page on screen.
 */
public class AttachmentsActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    /**
     * Target file of the latest photo capture, created just before the camera app is launched and
     * read back when its result arrives; null until the first photo request.
     */
    private File capturedImageFile;
    /**
     * Target file of the latest video capture, set the same way and read by processVideoResult and
     * loadVideoInAdapter; null until the first video request.
     */
    private File recordedVideoFile;
    /**
     * Upload bookkeeping: totalCount is the number of responses expected and currentCount the
     * number counted so far; checkCountAndResetAdapter sets both back to 0 when they meet.
     */
    int totalCount = 0;
    int currentCount = 0;
    /**
     * Null until attachments are loaded or the first one is added. Its list is what the pager
     * shows and what upload, delete, save and deleteTempFiles walk, so changes to that list must
     * be followed by resetting the pager.
     */
    private LocalAttachmentsAdapter localAttachmentsAdapter;
    private QIDBOperations qidbOperations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachments);

        Utils.trackLogThread("AttachmentsActivity Created");
        AnalyticsService.getInstance().trackPage("Attachments Upload Screen - Android", getLifecycle());

        // getSupportActionBar returns null when the theme has no action bar; the catch keeps that
        // NullPointerException from stopping onCreate before the permission check and view setup.
        try {
            setScreenTitle(R.string.attachments);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shared database helper used here for the offline load, the duplicate check and save on
        // Done, and the row delete in deleteAttachment.
        qidbOperations = QIDBOperations.getInstance(this);

        // initViews runs exactly once: here if the permission is already held, otherwise from the
        // result of that request.
        if (ActivityCompat.checkSelfPermission(AttachmentsActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_STORAGE_ON_LOAD);

        } else {

            initViews();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the menu on every resume makes onCreateOptionsMenu read the offline flag
        // again, so Done or Upload matches the user's current mode.
        invalidateOptionsMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {

            Utils.trackLogThread("onRequestPermissionsResult: " + permissions.length + "  " + requestCode);

            // A request the user dismisses can come back with an empty grantResults; reading
            // grantResults[0] then throws, and the outer catch ends the callback without opening
            // anything.
            switch (requestCode) {
                case REQUEST_CODE_PERMISSION_STORAGE:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        openFileManager();

                    } else {

                        showPermissionAlert();
                    }

                    break;
                case REQUEST_CODE_PERMISSION_CAMERA:

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        // Running the check again now finds CAMERA granted and goes on to
                        // openCamera, so the user does not have to tap the camera button a second
                        // time.
                        checkCameraPermission();

                    } else {

                        showPermissionAlert();
                    }

                    break;
                case REQUEST_CODE_PERMISSION_STORAGE_ON_LOAD: {
                    // Views are wired whether or not READ_EXTERNAL_STORAGE was granted. Only the
                    // file picker asks again, with its own request.
                    initViews();

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPermissionAlert() {
        // Shown when a needed permission is refused; OK only closes the dialog and offers no way
        // to the system settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.grantNecessaryPermission).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void initViews() {
        // All of these buttons share this activity as listener, and onClick tells them apart by
        // view id.
        findViewById(R.id.attachments_imageButton_previous).setOnClickListener(this);
        findViewById(R.id.attachments_imageButton_next).setOnClickListener(this);
        findViewById(R.id.attachments_button_file_picker).setOnClickListener(this);
        findViewById(R.id.attachments_button_camera).setOnClickListener(this);


        // Every view tied to an attachment starts hidden; updatePages and onPageSelected reveal
        // them once a list exists.
        findViewById(R.id.attachments_raletiveLayout_files).setVisibility(View.GONE);

        ImageButton deleteButton = (ImageButton) findViewById(R.id.attachments_button_delete);

        deleteButton.setVisibility(View.GONE);

        adjustBottomLinearLayout(View.GONE);

        deleteButton.setOnClickListener(this);

        viewPager = findViewById(R.id.attachments_viewPager_files);
        viewPager.addOnPageChangeListener(this);

        // The offline flag picks the source: the local Attachments table, read asynchronously, or
        // the attachments XMLParser holds for this order.
        UserData userData = XMLParser.getInstance(AttachmentsActivity.this).getCurrentLoggedInUser();
        boolean isOfflineMode = userData.isOffline;

        if(isOfflineMode) {

            TableQuery query = new TableQuery();
            query.tableName = "Attachments";
            query.where = "userId=? AND inspectionOrderID=?";
            query.selectionArgs = new String[]{userData.userId, getIntent().getStringExtra("intent_insp_order_id")};
            // The query carries a handler bound to the main looper; the results arrive later in
            // GetAttachmentsHandler, which builds the adapter there rather than here.
            query.optionalObject = new GetAttachmentsHandler(Looper.getMainLooper());
            qidbOperations.getResults(query);

        } else {

            ArrayList<Attachment> attachmentsList = XMLParser.getInstance(AttachmentsActivity.this).getAttachmentsForOrder(getIntent().getStringExtra("intent_insp_order_id"));

            // A null or empty list leaves localAttachmentsAdapter null, so the pager stays without
            // an adapter until the first capture or pick calls createAdapter.
            if (attachmentsList != null && attachmentsList.size() > 0) {

                Utils.trackLogThread("attachments list: " + attachmentsList.size());
                localAttachmentsAdapter = new LocalAttachmentsAdapter(AttachmentsActivity.this);
                localAttachmentsAdapter.getAttachments().addAll(attachmentsList);
                viewPager.setAdapter(localAttachmentsAdapter);
                // With isNewFile false the pager stays on page 0; updatePages labels, say, three
                // attachments as 3/3, and onPageSelected(0) then overwrites that with 1/3 and sets
                // the delete controls for the first attachment.
                updatePages(localAttachmentsAdapter.getAttachments(), false);
                onPageSelected(0);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        try {

            switch (item.getItemId()) {
                case android.R.id.home:
                    Utils.trackLogThread("Clicked Home");
                    // Home and back both clear captured temp files before leaving; deleteTempFiles
                    // itself returns at once in offline mode, so offline the files are kept.
                    deleteTempFiles();
                    finish();
                    break;

                case R.id.action_attachments_upload:
                    Utils.trackLogThread("Clicked Upload Attachments");
                    AnalyticsService.getInstance().trackPageEvent("Clicked on upload attachments - Android");
                    uploadAttachments();
                    break;

                case R.id.action_done:

                    Utils.trackLogThread("Clicked Save Attachments");
                    AnalyticsService.getInstance().trackPageEvent("Clicked on save attachments - Android");

                    UserData userData = XMLParser.getInstance(AttachmentsActivity.this).getCurrentLoggedInUser();
                    boolean isOfflineMode = userData.isOffline;

                    // Done is visible only offline (see onCreateOptionsMenu); for an online user
                    // this case does nothing and sending goes through Upload.
                    if(isOfflineMode) {

                        TableQuery query = new TableQuery();
                        query.tableName = "Attachments";
                        query.where = "userId=? AND fileName=?";

                        ArrayList<Attachment> attachmentList = localAttachmentsAdapter.getAttachments();
                        Iterator<Attachment> iterator = attachmentList.iterator();

                        // Skip attachments already stored for this user
                        while(iterator.hasNext()) {

                            Attachment tempAttachment = iterator.next();

                            // One query object is reused for every lookup, with only its arguments
                            // replaced. The match is by user and file name alone, so a name
                            // already stored for this user under any order is removed from the
                            // list returned by getAttachments before saving.
                            query.selectionArgs = new String[]{userData.userId, tempAttachment.fileName};

                            long recordCount = qidbOperations.getDataCount(query);
                            if (recordCount > 0) {
                                iterator.remove();
                            }
                        }

                        // Only the attachments left after the duplicate check are written, tagged
                        // with this order's id; RESULT_OK tells the calling screen that its data
                        // changed.
                        qidbOperations.saveAttachments(attachmentList, getIntent().getStringExtra("intent_insp_order_id"));

                        setResult(RESULT_OK);
                        finish();
                    }

                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void adjustBottomLinearLayout(int visibility) {
        LinearLayout linearLayout = findViewById(R.id.attachments_linearLayout_buttons);

        // With the third slot hidden, last_line disappears and the weight sum drops from 3 to 2,
        // so the remaining weighted children share the row instead of leaving a gap.
        if (visibility == View.GONE) {

            findViewById(R.id.last_line).setVisibility(View.GONE);
            linearLayout.setWeightSum(2.0f);

        } else {

            findViewById(R.id.last_line).setVisibility(View.VISIBLE);
            linearLayout.setWeightSum(3.0f);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            getMenuInflater().inflate(R.menu.menu_attachments, menu);

            UserData userData = XMLParser.getInstance(AttachmentsActivity.this).getCurrentLoggedInUser();
            boolean isOfflineMode = userData.isOffline;

            // Offline users save locally with Done; online users send with Upload. Exactly one of
            // the two items is visible at a time.
            if(isOfflineMode) {
                menu.findItem(R.id.action_done).setVisible(true);
                menu.findItem(R.id.action_attachments_upload).setVisible(false);
            } else {
                menu.findItem(R.id.action_done).setVisible(false);
                menu.findItem(R.id.action_attachments_upload).setVisible(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void deleteTempFiles() {

        try {
            UserData userData = XMLParser.getInstance(AttachmentsActivity.this).getCurrentLoggedInUser();
            boolean isOfflineMode = userData.isOffline;

            // Offline, nothing is deleted, so the files named by imagePath in saved rows stay
            // readable; GetAttachmentsHandler rebuilds video thumbnails from those paths.
            if(isOfflineMode)
                return;

            Utils.resetFileSize();

            // The adapter is read without a null check; when it is null the exception goes to the
            // catch and no file is deleted.
            for (Attachment attachment : localAttachmentsAdapter.getAttachments()) {

                if (attachment.isLocal) {

                    // Only the file name is joined to getFilesDir, where camera captures are
                    // written. delete returns false when no file of that name exists there, and
                    // that result is only logged.
                    File file = getFilesDir();
                    File deleteFile = new File(file, attachment.fileName);

                    boolean isFileDeleted = deleteFile.delete();

                    Utils.trackLogThread(isFileDeleted + " " + attachment.fileName);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        Utils.trackLogThread("Clicked Back");
        deleteTempFiles();
        super.onBackPressed();
    }

    private void deleteAttachment() {
        try {

            if (localAttachmentsAdapter != null) {

                // The attachment removed is the one on the visible page.
                int position = viewPager.getCurrentItem();

                ArrayList<Attachment> attachmentList = localAttachmentsAdapter.getAttachments();

                Attachment attachment = attachmentList.get(position);

                Utils.calculateSize(attachment.fileSize);


                // The matching Attachments row is deleted for this user, order and file name in
                // either mode, before the item leaves the in-memory list.
                TableQuery query = new TableQuery();
                query.tableName = "Attachments";
                query.where = "userId=? AND inspectionOrderID=? AND fileName=?";
                query.selectionArgs = new String[]{XMLParser.getInstance(AttachmentsActivity.this).getCurrentLoggedInUser().userId, getIntent().getStringExtra("intent_insp_order_id"), attachment.fileName};

                qidbOperations.deleteFromTable(query);

                attachmentList.remove(position);

                // Setting the adapter again makes the pager rebuild its pages after the removal.
                // updatePages with isNewFile true moves to the last page when more than one
                // remains, and onPageSelected with the last index updates the label and delete
                // controls; removing page 1 of 3, for example, leaves two and shows 2/2.
                viewPager.setAdapter(localAttachmentsAdapter);

                updatePages(localAttachmentsAdapter.getAttachments(), true);

                onPageSelected(localAttachmentsAdapter.getAttachments().size() - 1);

                // RESULT_OK is set right away, so the caller sees the change even if the user then
                // leaves with back.
                setResult(RESULT_OK);

                Utils.trackLogThread("deleted attachments size " + attachmentList.size());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadAttachments() {
        try {

            if (localAttachmentsAdapter != null) {
                ArrayList<Attachment> fileslist = localAttachmentsAdapter.getAttachments();
                Iterator<Attachment> iterator = fileslist.iterator();
                // A one-element array lets the anonymous callbacks below increase a shared
                // counter. Each failure shows a running toast such as 2 of 5 failed, with the
                // second number taken from totalCount.
                final int[] failedCount = {0};

                // totalCount is how many responses must arrive before the screen closes.
                // checkCountAndResetAdapter adds one to currentCount on each success, null
                // response or error, and for an attachment that cannot be opened.
                totalCount = Utils.getTotalAttachmentsCount(localAttachmentsAdapter.getAttachments());

                if (totalCount > 0) {
                    showProgress();
                }

                while (iterator.hasNext()) {

                    Attachment tempAttachment = iterator.next();

                    // Only attachments marked isLocal are read and sent; the others are skipped
                    // and send no request.
                    if (tempAttachment.isLocal) {

                        InputStream attStream;
                        try {
                            attStream = getContentResolver().openInputStream(tempAttachment.uri);
                        } catch (Exception e) {
                            // An attachment that can no longer be opened counts as failed, and the
                            // others are still sent.
                            e.printStackTrace();
                            failedCount[0] += 1;
                            Toast.makeText(AttachmentsActivity.this, failedCount[0] + " " + getString(R.string.ofString) + " " + totalCount + " " + getString(R.string.attachFailedToUpload), Toast.LENGTH_LONG).show();
                            checkCountAndResetAdapter();
                            continue;
                        }

                        // The whole file is read and encoded into memory on the main thread, since
                        // this runs from the menu click, before the request is built.
                        tempAttachment.base64 = Utils.getBase64String(attStream);

                        // Each attachment gets its own NetworkAdapter and request, so responses
                        // may arrive in any order; the success, null-response and error paths each
                        // end in checkCountAndResetAdapter.
                        new NetworkAdapter(AttachmentsActivity.this).apiRequest(getUploadRequest(tempAttachment, getIntent().getStringExtra("intent_insp_order_id")), new OnNetworkResponseCallbacks() {

                            @Override
                            public void onSuccess(BDERequest bdeRequest, BDEResponse bdeResponse) {

                                Utils.trackLogThread("onSuccess uploadAttachments    " + bdeResponse.code);

                                checkCountAndResetAdapter();
                            }

                            @Override
                            public void onNullResponse(BDERequest bdeRequest, BDEResponse bdeResponse) {
                                failedCount[0] += 1;

                                if (failedCount[0] > 0) {
                                    Toast.makeText(AttachmentsActivity.this, failedCount[0] + " " + getString(R.string.ofString) + " " + totalCount + " " + getString(R.string.attachFailedToUpload), Toast.LENGTH_LONG).show();
                                }

                                checkCountAndResetAdapter();
                            }

                            @Override
                            public void onAuthorizationFailed(BDERequest bdeRequest, BDEResponse bdeResponse) {
                                Utils.trackLogThread("onAuthorizationFailed " + bdeResponse.code);
                                // After a new token arrives, only this attachment is sent again.
                                // Without one it counts as failed.
                                final OnNetworkResponseCallbacks callbacks = this;
                                refreshAccessToken(new OnTokenRefresh() {
                                    @Override
                                    public void onTokenReceived() {
                                        // The same request object goes out again with these same
                                        // callbacks, so a second authorization failure would start
                                        // another token refresh.
                                        new NetworkAdapter(AttachmentsActivity.this).apiRequest(bdeRequest, callbacks);
                                    }

                                    @Override
                                    public void onTokenReceiveFailed() {
                                        // A failed refresh goes through onErrorCallback with no
                                        // message, so the attachment is counted as failed and
                                        // still moves the count toward totalCount.
                                        callbacks.onErrorCallback(bdeRequest, bdeResponse, null);
                                    }
                                });
                            }

                            @Override
                            public void onErrorCallback(BDERequest bdeRequest, BDEResponse bdeResponse, String errorMessage) {

                                // Without a network NetworkAdapter passes no response.
                                Utils.trackLogThread("onErrorCallback " + (bdeResponse != null ? bdeResponse.code : errorMessage));
                                failedCount[0] += 1;
                                if (failedCount[0] > 0) {

                                    Toast.makeText(AttachmentsActivity.this, failedCount[0] + " " + getString(R.string.ofString) + " " + totalCount + " " + getString(R.string.attachFailedToUpload), Toast.LENGTH_LONG).show();
                                }

                                checkCountAndResetAdapter();
                            }

                            @Override
                            public void onCertAllow(BDERequest bdeRequest, BDEResponse bdeResponse, X509Certificate x509Certificate) {

                            }

                            @Override
                            public void onServerNotTrusted(BDERequest bdeRequest, BDEResponse bdeResponse, X509Certificate x509Certificate) {

                            }
                        });

                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkCountAndResetAdapter() {
        try {

            // Example: if Utils.getTotalAttachmentsCount returned 3, the third call makes
            // currentCount 3 and closes the screen. Both counters are cleared first, so a later
            // upload would start from zero.
            currentCount++;

            if (currentCount == totalCount) {

                totalCount = 0;
                currentCount = 0;
                dismissProgress();

                // Captured temp files are removed once all counted responses are in, whether each
                // upload succeeded or failed, and the caller gets RESULT_OK either way.
                deleteTempFiles();
                setResult(RESULT_OK);
                finish();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.attachments_imageButton_next:

                Utils.trackLogThread("Clicked Next");
                AnalyticsService.getInstance().trackPageEvent("Clicked Next - Android");

                if (localAttachmentsAdapter != null) {
                    // Moves forward one page and clamps to the last index: with 3 pages, page 0
                    // goes to 1, page 1 goes to 2 through the else branch, and page 2 stays at 2.
                    int current = viewPager.getCurrentItem() + 1;
                    if (current != localAttachmentsAdapter.getCount() - 1 && current < localAttachmentsAdapter.getCount()) {
                        viewPager.setCurrentItem(current);
                    } else {
                        int last = localAttachmentsAdapter.getCount() - 1;
                        viewPager.setCurrentItem(last);
                    }
                }
                break;

            case R.id.attachments_imageButton_previous:

                Utils.trackLogThread("Clicked Previous");
                AnalyticsService.getInstance().trackPageEvent("Clicked Previous - Android");

                if (localAttachmentsAdapter != null) {
                    // Moves back one page and clamps at 0: page 2 goes to 1, while pages 1 and 0
                    // both go to 0 through the else branch.
                    int current = viewPager.getCurrentItem() - 1;
                    if (current != 0 && current >= 0) {
                        viewPager.setCurrentItem(current);
                    } else {
                        viewPager.setCurrentItem(0);
                    }
                }
                break;

            case R.id.attachments_button_camera:

                Utils.trackLogThread("Clicked Camera");
                AnalyticsService.getInstance().trackPageEvent("Clicked Camera icon - Android");
                checkCameraPermission();

                break;
            case R.id.attachments_button_file_picker:

                Utils.trackLogThread("Clicked file picker");
                AnalyticsService.getInstance().trackPageEvent("Clicked Attach action - Android");
                openFileManager();

                break;
            case R.id.attachments_button_delete:

                Utils.trackLogThread("Clicked Delete");
                AnalyticsService.getInstance().trackPageEvent("Clicked Delete action - Android");

                // Utils.showAlert reports the pressed button by tag; only pos deletes, and any
                // other tag leaves the attachment in place.
                Utils.showAlert(AttachmentsActivity.this, "", getString(R.string.deleteAttachmentMessage), getString(R.string.yes), getString(R.string.no), "", new AlertDialogClickListener() {
                    @Override
                    public void onDialogButtonClick(String tag) {
                        switch (tag) {
                            case "pos":
                                deleteAttachment();
                                break;
                        }
                    }
                });

                break;
        }
    }

    private void loadVideoInAdapter() {
        try {

            Attachment attachment;
            String mimeType;

            // The MIME type is derived from the file extension, for example QI_ plus digits .mp4
            // gives mp4 and then video/mp4.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(recordedVideoFile).toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

            attachment = new Attachment();
            attachment.isLocal = true;
            attachment.fileType = mimeType;
            attachment.fileName = recordedVideoFile.getName();
            // The size is the value returned by Utils.getFileSize, cast to int to fit the
            // attachment's field.
            attachment.fileSize = (int) Utils.getFileSize(recordedVideoFile.length());
            attachment.uri = Uri.fromFile(recordedVideoFile);
            attachment.imagePath = recordedVideoFile.getAbsolutePath();
            // The thumbnail is taken from the local file path, so the file must already be
            // complete when this runs; processVideoResult waits for readable bytes first.
            attachment.videoThumbnail = Utils.getFrameFromVideoLocal(recordedVideoFile.getAbsolutePath());
            // The video tag is what GetAttachmentsHandler matches, ignoring case, to rebuild the
            // thumbnail when offline rows are read back.
            attachment.attachmentType = "video";

            createAdapter(attachment);
            Utils.trackLogThread("Video attachment");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkCameraPermission() {

        Utils.trackLogThread("Checking Camera Permission");

        try {

            // Without CAMERA the request's answer goes to onRequestPermissionsResult, which calls
            // this method again; with it the camera choice dialog opens directly.
            if (ContextCompat.checkSelfPermission(AttachmentsActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CAMERA);
            } else if (ContextCompat.checkSelfPermission(AttachmentsActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openCamera() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(getString(R.string.openCamera));
        builder.setCancelable(false);

        // The positive button records a video and the negative one takes a photo; each creates its
        // target file first and hands the camera app a content URI for it.
        builder.setPositiveButton(getString(R.string.recordVideo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // Each file name is QI_ followed by the current time in milliseconds, which
                    // keeps successive captures apart.
                    String filename = "QI_" + System.currentTimeMillis() + ".mp4";
                    recordedVideoFile = new File(getFilesDir(), filename);

                    Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    videoCaptureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The file sits in private internal storage, so the camera app gets a
                    // FileProvider content URI with write permission rather than a file path.
                    videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(AttachmentsActivity.this, "com.branerix.LN.QualityInspections.provider", recordedVideoFile));

                    SharedPrefs prefs = SharedPrefs.getInstance(AttachmentsActivity.this);

                    // Quality setting 0 or 1 asks MediaStore for low quality (0), setting 2 asks
                    // for high quality (1), and any other value leaves the extra out so the camera
                    // app's default applies.
                    if(prefs.getQualityPosition() == 0||prefs.getQualityPosition() == 1){
                        videoCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    } else if(prefs.getQualityPosition() == 2) {
                        videoCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    }

                    // The result comes back in onActivityResult under REQUEST_CODE_RECORD_VIDEO
                    // and is handled by processVideoResult, which reads recordedVideoFile.
                    startActivityForResult(videoCaptureIntent, REQUEST_CODE_RECORD_VIDEO);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.captureImage), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String filename = "QI_" + System.currentTimeMillis() + ".jpeg";
                    capturedImageFile = new File(getFilesDir(), filename);

                    Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    imageCaptureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(AttachmentsActivity.this, "com.branerix.LN.QualityInspections.provider", capturedImageFile));
                    startActivityForResult(imageCaptureIntent, REQUEST_CODE_CAPTURE_IMAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        // This later call overrides the earlier setCancelable(false), so the dialog can be closed
        // with back or an outside tap without choosing.
        builder.setCancelable(true);
        builder.show();

    }

    private void openFileManager() {

        //for Android 13

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_PICK_FILE);

        } else {

            if (ActivityCompat.checkSelfPermission(AttachmentsActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // This request is answered in onRequestPermissionsResult, which opens the
                // picker once the permission is granted.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_STORAGE);

            } else {

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("*/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Pages are zero-based and the label is one-based: position 2 of 5 shows 3/5.
        int item = position + 1;

        try {
            ((TextView) findViewById(R.id.attachments_textView_fileIndex)).setText(item + "/" + localAttachmentsAdapter.getAttachments().size());
            // With a null adapter or an empty list this lookup throws, and the catch leaves the
            // label and controls as they were.
            Attachment attachment = localAttachmentsAdapter.getAttachments().get(position);

            // Attachments not marked local cannot be deleted here, so their pages hide the delete
            // controls and shrink the button row.
            if (!attachment.isLocal) {

                adjustBottomLinearLayout(View.GONE);
                showHideDelete(View.GONE);
            } else {
                adjustBottomLinearLayout(View.VISIBLE);

                showHideDelete(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        Utils.trackLogThread("request code " + requestCode);

        // Only RESULT_OK goes on; a cancelled capture or pick is ignored, and the target file
        // field keeps its last value.
        switch (requestCode) {
            case REQUEST_CODE_CAPTURE_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    processImageResult();
                }
                break;
            case REQUEST_CODE_RECORD_VIDEO:
                if (resultCode == Activity.RESULT_OK) {

                    processVideoResult();
                }
                break;
            case REQUEST_CODE_PICK_FILE:
                if (resultCode == Activity.RESULT_OK) {

                    processPickedFile(data);
                }
                break;
        }
    }

    private void processPickedFile(Intent data) {

        if (data != null && data.getData() != null) {

            showProgress();
            // Reading, size checks and preview generation run on a new worker thread, while pager
            // and dialog work is posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    final Uri file = data.getData();

                    try {

                        ContentResolver cr = getContentResolver();
                        final InputStream inputStream = cr.openInputStream(file);
                        // The size is the one its provider reports. available() would give only
                        // the bytes readable without blocking, which may be few or none.
                        final long fileSize = Utils.getFileSizeFromURI(file, cr);
                        long fileSizeInMb = Utils.getFileSize(fileSize);

                        Utils.trackLogThread("file Size in MB " + fileSizeInMb);

                        // Files above 50 as measured by Utils.getFileSize are refused outright;
                        // smaller ones then go through Utils.isLimitExceeded before being
                        // accepted.
                        if (fileSizeInMb <= 50L) {

                            boolean isLimitExceeded = Utils.isLimitExceeded(Utils.getFileSize(fileSize));

                            if (isLimitExceeded) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgress();
                                        Utils.calculateSize((int) Utils.getFileSize(fileSize));
                                        Utils.showAlert(AttachmentsActivity.this, "", getString(R.string.checkFileSize), getString(R.string.ok), null, null, null);
                                    }
                                });


                            } else {

                                final Attachment attachment;

                                // The MIME type reported by the provider, passed through
                                // Utils.getFileType, picks the preview: one containing video, one
                                // containing image, or a generic preview for anything else.
                                String mimeType = cr.getType(file);
                                mimeType = Utils.getFileType(mimeType);

                                attachment = new Attachment();
                                attachment.fileType = mimeType;

                                if (mimeType.contains("video")) {
                                    generateVideoPreview(inputStream, attachment, file);
                                } else if (mimeType.contains("image")) {
                                    generateImagePreview(inputStream, attachment, file, false);
                                } else {
                                    generateUnknownPreview(inputStream, attachment, file);
                                }


                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgress();
                                        // The adapter is created or extended only on the UI
                                        // thread, after the preview was built on the worker
                                        // thread.
                                        createAdapter(attachment);
                                    }
                                });
                            }

                        } else {

                            dismissProgress();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.showAlert(AttachmentsActivity.this, "", getString(R.string.checkFileSize), getString(R.string.ok), null, null, null);

                                    if (localAttachmentsAdapter != null) {
                                        // With an adapter present the pages are refreshed after
                                        // the rejection; isNewFile true moves to the last page
                                        // when more than one attachment exists.
                                        updatePages(localAttachmentsAdapter.getAttachments(), true);

                                    }
                                }
                            });
                        }
                        // The stream opened at the start is closed here after either size branch
                        // finishes.
                        inputStream.close();

                    } catch (Exception e) {

                        dismissProgress();
                        e.printStackTrace();
                    }
                }

            }).start();
        }
    }

    private void processImageResult() {

        if (capturedImageFile != null) {

            // A photo gets only the Utils.isLimitExceeded check; unlike picked files and videos it
            // has no fixed 50 cap.
            boolean isLimitExceeded = Utils.isLimitExceeded(Utils.getFileSize(capturedImageFile.length()));

            if (isLimitExceeded) {
                Utils.calculateSize((int) Utils.getFileSize(capturedImageFile.length()));
                Utils.trackLogThread("total size of files " + capturedImageFile.length());
                Utils.showAlert(AttachmentsActivity.this, "", getString(R.string.checkFileSize), getString(R.string.ok), null, null, null);

                // A photo over the limit is deleted from internal storage at once and never
                // reaches the adapter.
                capturedImageFile.delete();
            } else {
                FileInputStream fis;
                try {

                    fis = new FileInputStream(capturedImageFile);
                    // An available() of 0 is taken to mean the camera app has not yet written the
                    // photo, so imageSaved checks again every 2500 ms until bytes appear.
                    if (fis.available() == 0) {
                        imageSaved(fis, 2500, new OnImageSaved() {
                            @Override
                            public void onSaved(FileInputStream fis) {
                                loadImageInAdapter(fis);
                            }
                        });
                    } else {
                        loadImageInAdapter(fis);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private void loadImageInAdapter(FileInputStream fis) {
        try {

            Attachment attachment;
            String mimeType;

            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(capturedImageFile).toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

            attachment = new Attachment();
            attachment.fileType = mimeType;

            // The remaining fields are left to generateImagePreview, called here with true, while
            // the picker path passes false.
            generateImagePreview(fis, attachment, Uri.fromFile(capturedImageFile), true);

            createAdapter(attachment);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by imageSaved and videoSaved with the most recently opened stream once bytes can be
     * read.
     */
    public interface OnImageSaved {
        void onSaved(FileInputStream fis);
    }

    // Re-checks after the delay until the camera app has written the image file
    private void imageSaved(final FileInputStream fis, final int delayMillis, final OnImageSaved onImageSaved) throws FileNotFoundException {

        showProgress();
        // new Handler() binds to the calling thread's looper; both callers run on the main thread
        // from onActivityResult, so every round and onSaved run there too.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fresh stream is opened on every round, and the one checked is closed. Only
                    // the latest one is passed to onSaved.
                    FileInputStream stream = new FileInputStream(capturedImageFile);

                    if (fis.available() == 0) {
                        // Not ready yet: this round schedules another with the new stream, and
                        // each new round calls showProgress again.
                        imageSaved(stream, delayMillis, onImageSaved);
                    } else {
                        dismissProgress();

                        if (onImageSaved != null) {
                            onImageSaved.onSaved(stream);
                        }
                    }
                    fis.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }, delayMillis);

    }

    private void processVideoResult() {
        if (recordedVideoFile != null) {

            // Videos get two checks: the fixed 50 cap on Utils.getFileSize, then
            // Utils.isLimitExceeded. A video failing either check is deleted and the user is
            // alerted.
            if (Utils.getFileSize(recordedVideoFile.length()) <= 50L) {
                try {
                    boolean isLimitExceeded = Utils.isLimitExceeded(Utils.getFileSize(recordedVideoFile.length()));
                    if (isLimitExceeded) {
                        Utils.calculateSize((int) Utils.getFileSize(recordedVideoFile.length()));
                        Utils.trackLogThread("recorded video length " + recordedVideoFile.length());
                        Utils.showAlert(AttachmentsActivity.this, "", getString(R.string.checkFileSize), getString(R.string.ok), null, null, null);
                        recordedVideoFile.delete();
                    } else {
                        final FileInputStream fis;

                        fis = new FileInputStream(recordedVideoFile);

                        if (fis.available() == 0) {

                            videoSaved(fis, 2500, new OnImageSaved() {
                                @Override
                                public void onSaved(FileInputStream fis) {
                                    // loadVideoInAdapter reads recordedVideoFile by path, so the
                                    // stream handed to this callback is only closed.
                                    try {
                                        fis.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    loadVideoInAdapter();
                                }
                            });

                        } else {
                            fis.close();
                            loadVideoInAdapter();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Utils.showAlert(AttachmentsActivity.this, "", getString(R.string.checkFileSize), getString(R.string.ok), null, null, null);
                recordedVideoFile.delete();
            }
        }
    }

    // Re-checks after the delay until the camera app has written the video file
    private void videoSaved(final FileInputStream fis, final int delayMillis, final OnImageSaved onImageSaved) {

        showProgress();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    FileInputStream stream = new FileInputStream(recordedVideoFile);
                    if (fis.available() == 0) {
                        videoSaved(stream, delayMillis, onImageSaved);

                    } else {
                        dismissProgress();

                        if (onImageSaved != null) {
                            onImageSaved.onSaved(stream);
                        }
                    }
                    fis.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, delayMillis);

    }

    private void createAdapter(Attachment attachment) {

        // The first attachment creates the adapter and attaches it to the pager; later ones are
        // appended and the pager is reset so the new page appears.
        if (localAttachmentsAdapter == null) {
            localAttachmentsAdapter = new LocalAttachmentsAdapter(AttachmentsActivity.this);

            if (attachment != null) {
                localAttachmentsAdapter.getAttachments().add(attachment);
            }

            viewPager.setAdapter(localAttachmentsAdapter);
            // initViews has already added this activity as page listener, so after this call the
            // same listener is registered twice.
            viewPager.addOnPageChangeListener(this);
        } else {
            if (attachment != null) {
                localAttachmentsAdapter.getAttachments().add(attachment);
            }

            viewPager.setAdapter(localAttachmentsAdapter);
            localAttachmentsAdapter.notifyDataSetChanged();
        }

        // isNewFile true makes updatePages jump to the newly added last page when more than one
        // attachment exists.
        updatePages(localAttachmentsAdapter.getAttachments(), true);
    }

    private void updatePages(ArrayList<Attachment> attachments, boolean isNewFile) {
        try {
            if (!attachments.isEmpty()) {
                findViewById(R.id.attachments_raletiveLayout_files).setVisibility(View.VISIBLE);
                // A single attachment makes the navigation area INVISIBLE rather than GONE,
                // keeping its space in the layout while hiding the arrows and index.
                if (attachments.size() == 1) {
                    findViewById(R.id.attachments_raletiveLayout_files).setVisibility(View.INVISIBLE);
                } else {
                    // Only a new file forces the jump to the last page and shows the arrows and
                    // index. The label is set to n/n either way, for example 4/4, and a later
                    // onPageSelected may overwrite it.
                    if (isNewFile) {
                        viewPager.setCurrentItem(attachments.size() - 1);
                        findViewById(R.id.attachments_imageButton_previous).setVisibility(View.VISIBLE);
                        findViewById(R.id.attachments_imageButton_next).setVisibility(View.VISIBLE);
                        findViewById(R.id.attachments_textView_fileIndex).setVisibility(View.VISIBLE);
                    }
                    ((TextView) findViewById(R.id.attachments_textView_fileIndex)).setText(attachments.size() + "/" + attachments.size());
                }

                // A non-empty list always shows the delete controls here, even for non-local
                // attachments; onPageSelected hides them again when the current page is not local.
                adjustBottomLinearLayout(View.VISIBLE);

                showHideDelete(View.VISIBLE);

            } else {

                adjustBottomLinearLayout(View.GONE);

                showHideDelete(View.GONE);

                findViewById(R.id.attachments_raletiveLayout_files).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The button and its surrounding layout are always shown or hidden together.
     */
    private void showHideDelete(int visibility) {
        findViewById(R.id.attachments_button_delete).setVisibility(visibility);
        findViewById(R.id.attachments_delete_layout).setVisibility(visibility);
    }

    /**
     * Receives the offline query results; bound to the main looper in initViews, so handleMessage
     * can touch the pager directly.
     */
    private class GetAttachmentsHandler extends Handler {

        private GetAttachmentsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            try {

                // Only RESULTS_ATTACHMENTS is handled. Other codes, and empty lists, leave the screen
                // without an adapter.
                if(msg.what == QIDBOperations.RESULTS_ATTACHMENTS) {
                    // The cast is unchecked: msg.obj holds whatever QIDBOperations put there for
                    // this code.
                    ArrayList<Attachment> attachmentsList = (ArrayList<Attachment>) msg.obj;

                    if(attachmentsList != null && attachmentsList.size() > 0) {

                        for(Attachment attachment : attachmentsList) {

                            // Video rows get their thumbnail rebuilt from imagePath, the local
                            // path that loadVideoInAdapter stored.
                            if(attachment.attachmentType.equalsIgnoreCase("video")){

                                attachment.videoThumbnail = Utils.getFrameFromVideoLocal(attachment.imagePath);
                            }
                        }

                        // A new adapter replaces any existing one, and the pager starts at the
                        // first attachment, as in the online branch of initViews.
                        localAttachmentsAdapter = new LocalAttachmentsAdapter(AttachmentsActivity.this);
                        localAttachmentsAdapter.getAttachments().addAll(attachmentsList);
                        viewPager.setAdapter(localAttachmentsAdapter);
                        updatePages(localAttachmentsAdapter.getAttachments(), false);
                        onPageSelected(0);

                        Utils.trackLogThread("attachments size "+attachmentsList.size());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
