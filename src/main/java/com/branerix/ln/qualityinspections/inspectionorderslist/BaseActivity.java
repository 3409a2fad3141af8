/*
 * Base activity for the app's screens, shared by the classes that extend it. It watches for lost
 * network connections and opens a lost-connection screen, shows one progress dialog and a debug
 * snackbar, and builds request objects and their bodies for the SOAP inspection service, the
 * company list service and a document store. It also turns picked images, videos and other files
 * into Attachment records, and loads cached or downloaded media into image views. Most request
 * builders pair a requestType tag with getSoapURL and a body built from SharedPrefs values such as
 * the company code, the saved period request and the selected warehouses, workcenters and origins.
 * Many methods catch every exception and print it, then return an empty or partly built string
 * instead of failing. Downloaded media is cached in getFilesDir under a name made from its URL,
 * and that name is worked out again later to find the file.
 */
package com.branerix.ln.qualityinspections.inspectionorderslist;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.branerix.authentication.AuthenticationManager;
import com.branerix.authentication.listeners.AuthenticationListener;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.attachments.Attachment;
import com.branerix.ln.qualityinspections.helper.EncryptionUtils;
import com.branerix.ln.qualityinspections.helper.QIConstants;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.network.BDERequest;
import com.branerix.ln.qualityinspections.network.BDEResponse;
import com.branerix.ln.qualityinspections.network.NetworkAdapter;
import com.branerix.ln.qualityinspections.network.OnImageLoadedResponse;
import com.branerix.ln.qualityinspections.network.OnNetworkResponseCallbacks;
import com.branerix.ln.qualityinspections.network.PeriodResponseValues;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.offline.NetworkLostDialogActivity;
import com.branerix.ln.qualityinspections.offline.QIApplication;
import com.branerix.ln.qualityinspections.offline.QIDBOperations;
import com.branerix.ln.qualityinspections.offline.TableQuery;
import com.branerix.ln.qualityinspections.orderinspectionslist.OrderInspection;
import com.branerix.ln.qualityinspections.settings.Company;
import com.branerix.ln.qualityinspections.settings.Dependency;
import com.branerix.ln.qualityinspections.settings.QOrigin;
import com.branerix.ln.qualityinspections.settings.SettingsInfo;
import com.branerix.ln.qualityinspections.settings.passcode.PasscodeHelper;
import com.branerix.ln.qualityinspections.settings.passcode.PinScreenDialog;
import com.branerix.ln.qualityinspections.sharedpreferences.LoginSession;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;
import com.branerix.ln.qualityinspections.testresults.InspectionOrderTestData;
import com.branerix.ln.qualityinspections.testresults.LotSerial;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.branerix.ln.qualityinspections.helper.Utils.checkImageFileName;
import static com.branerix.ln.qualityinspections.helper.Utils.checkVideoFileName;
import static com.branerix.ln.qualityinspections.helper.Utils.generateUUIDFromString;
import static com.branerix.ln.qualityinspections.helper.Utils.getFileSize;
import static com.branerix.ln.qualityinspections.helper.Utils.getFrameFromVideoLocal;
import static com.branerix.ln.qualityinspections.helper.Utils.ignoreSpecialCharacters;
import static com.branerix.ln.qualityinspections.helper.Utils.rotateImage;
import static com.branerix.ln.qualityinspections.helper.Utils.trackLogThread;

/**
 * Implementing QIConstants lets this class and every subclass use its constants without qualifying
 * them. Each activity instance holds its own progress dialog, snackbar, anchor view and permission
 * listener in the fields below. The network listener is static and is shared by all of them.
 */
public class BaseActivity extends AppCompatActivity implements QIConstants {

    private static final String TAG = "BaseActivity";
    /**
     * Request code for the storage read permission asked for by the send-log alert. When
     * onRequestPermissionsResult sees this code and the permission was granted, it emails the log.
     */
    private static final int REQUEST_CODE_PERMISSION = 111;
    /**
     * Request code for the storage write permission asked for by downloadVideo. When it is
     * granted, onRequestPermissionsResult calls the stored listener. When it is denied, the
     * activity finishes.
     */
    private static final int PERMISSION_CODE_STORAGE = 60;
    /**
     * File name inside getFilesDir. createLogFile writes to it and sendEmail attaches it through
     * FileProvider, so both must use this same name.
     */
    public static final String LOGFILENAME = "com.branerix.LN.QualityInspections_logcat.txt";
    /**
     * Created lazily by the first showProgress call and then reused. Repeated show calls therefore
     * reuse one overlay instead of stacking new dialogs.
     */
    private Dialog dialog;
    /**
     * Holds the last debug snackbar so that dismissLogLayout can close it from onResume.
     */
    private Snackbar snackbar;
    /**
     * Root view the debug snackbar is anchored to. Its bottom margin is changed while the snackbar
     * is shown.
     */
    private View view;
    /**
     * Set by downloadVideo before it asks for storage permission. onRequestPermissionsResult calls
     * it once that permission is granted.
     */
    private Listener listener;

    /**
     * Static, so it lives across activity instances. A new registration replaces the old one, so
     * only the last listener registered gets availability notices from any activity's callback.
     */
    public static NetworkConnectionListener connectionListener;

    /**
     * Public so it can be handed to ConnectivityManager. Both handlers catch every exception, so a
     * failure while logging or starting an activity cannot escape into the system callback.
     */
    public ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            try {
                trackLogThread("onAvailable: network " + network.toString());
                // The listener is optional and may never be set, so it is null-checked before each
                // notice.
                if (connectionListener != null)
                    connectionListener.onNetworkAvailable();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLost(Network network) {
            try {
                trackLogThread("onLost: network " + network.toString());
                // A lost connection is ignored while the app is in the background or on the splash
                // screen. This keeps the lost-connection screen from opening over those states.
                if (QIApplication.IS_APP_BACKGROUND) return;
                if (QIApplication.IS_SPLASH) return;

                // The screen opens only when offline mode is off and a user id is stored. Offline
                // users can keep working without a network, and with no user logged in no screen
                // is opened.
                if (!SharedPrefs.getInstance(BaseActivity.this).isOfflineEnabled()
                        && !TextUtils.isEmpty(SharedPrefs.getInstance(BaseActivity.this).getCurrentLoggedInUserId())) {

                    // A new lost-connection activity is started for each loss event that passes
                    // the checks above.
                    Intent intent = new Intent(BaseActivity.this, NetworkLostDialogActivity.class);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Recreates the screen when the day/night mode changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The mask keeps only the night-mode bits. Both YES and NO lead to recreate, so any
        // configuration change delivered here recreates the activity unless the night value is
        // undefined.
        switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                recreate();
                break;
        }
    }

    /**
     * Decides which period the inspection list asks for and saves it. getShowRequestBody,
     * getCompleteOrderInspRequestBody and getReInspectOrderRequestBody read the saved value back
     * through getInspectionsRequestData, so this must run before those requests are built.
     */
    public void setRequestPeriod(InspectionsRequest request) {
        InspectionsRequest currentYearRequest;
        // With no request given, a default is built: the current calendar year, a period type
        // taken from the display-period preference, and the period number for that type.
        if (request == null) {
            currentYearRequest = new InspectionsRequest();
            currentYearRequest.requestYear = Calendar.getInstance().get(Calendar.YEAR);
            currentYearRequest.requestPeriodType = Utils.getPeriodType(SharedPrefs.getInstance(this).getDisplayPeriodValue());
            // The period number depends on the type chosen just above, so these two steps must
            // stay in this order.
            currentYearRequest.requestPeriodNumber = Utils.getPeriodNumber(currentYearRequest.requestPeriodType);
            SharedPrefs.getInstance(this).saveInspectionsRequestData(currentYearRequest);
            trackLogThread("period request: period type " + currentYearRequest.requestPeriodType + ", period number: " + currentYearRequest.requestPeriodNumber);
        } else {
            // A request from the caller is saved as given, without checks, and replaces any period
            // saved earlier.
            currentYearRequest = request;
            SharedPrefs.getInstance(this).saveInspectionsRequestData(currentYearRequest);
            trackLogThread("current period request : period type " + currentYearRequest.requestPeriodType + ", period number " + currentYearRequest.requestPeriodNumber);
        }
    }

    /**
     * Replaces the shared listener for all activities. Passing null stops availability notices.
     */
    public static void setNetworkConnectionListener(NetworkConnectionListener connectionListener) {
        BaseActivity.connectionListener = connectionListener;
    }

    /**
     * Restarts the app-lock timer after user activity. It does so only when the logged-in user has
     * a PIN, a lock time other than "0", and offline mode on. For example, with a PIN set,
     * lockTime "5" and offline true, startTimer("5") is called. With lockTime "0", or with no PIN,
     * nothing happens.
     */
    public void onTouchRestartTimer() {
        try {
            QIApplication application = ((QIApplication) getApplication());
            // The user comes from XMLParser. If it is null or has a null lockTime, the resulting
            // exception is caught and the timer is left as it was.
            UserData userData = XMLParser.getInstance(this).getCurrentLoggedInUser();
            if (!TextUtils.isEmpty(userData.userPin)) {
                if (!userData.lockTime.equalsIgnoreCase("0")) {
                    if (userData.isOffline) {
                        application.startTimer(userData.lockTime);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the pin screen to set a new pin for the offline switch.
     */
    public void shouldSetPin() {
        try {
            // The "offline_switch" tag goes to the dialog, which decides what it means. The
            // new-pin configuration comes from PasscodeHelper.
            PinScreenDialog dialogFragment = new PinScreenDialog("offline_switch");
            PinScreenDialog.showFragment(dialogFragment, PasscodeHelper.getNewPinConfiguration(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if any of four tables holds an unsynced row for the current user. Lot/serial
     * rows count only when both sample and samplePart are something other than "0". For example,
     * one unsynced attachment is enough to return true even if the other three tables are clean.
     */
    public boolean isUnSyncExists() {
        try {
            TableQuery inspectionOrderTestData = new TableQuery();
            inspectionOrderTestData.tableName = "InspectionOrderTestData";
            // The flag is compared as the string "0", because selection arguments are passed as
            // text.
            inspectionOrderTestData.where = "isSynced=? AND userId=?";
            inspectionOrderTestData.selectionArgs = new String[]{"0", SharedPrefs.getInstance(this).getCurrentLoggedInUserId()};

            TableQuery lotSerials = new TableQuery();
            lotSerials.tableName = "LotSerials";
            // Rows whose sample or samplePart is "0" are left out, so they never make this method
            // report pending work.
            lotSerials.where = "isSynced=? AND userId=? AND sample!=? AND samplePart!=?";
            lotSerials.selectionArgs = new String[]{"0", SharedPrefs.getInstance(this).getCurrentLoggedInUserId(), "0", "0"};

            TableQuery attachments = new TableQuery();
            attachments.tableName = "Attachments";
            // The Attachments table uses its own flag column, isSyncAttachments, instead of
            // isSynced.
            attachments.where = "isSyncAttachments=? AND userId=?";
            attachments.selectionArgs = new String[]{"0", SharedPrefs.getInstance(this).getCurrentLoggedInUserId()};

            TableQuery orderInspection = new TableQuery();
            orderInspection.tableName = "OrderInspections";
            orderInspection.where = "isSynced=? AND userId=?";
            orderInspection.selectionArgs = new String[]{"0", SharedPrefs.getInstance(this).getCurrentLoggedInUserId()};

            // All four queries run before the results are combined, so every table is read even
            // when the first one already has a match.
            boolean unSyncedTestResult = QIDBOperations.getInstance(this).hasAnyData(inspectionOrderTestData);
            boolean unSyncedLotSerialResult = QIDBOperations.getInstance(this).hasAnyData(lotSerials);
            boolean unSyncedAttachmentsResult = QIDBOperations.getInstance(this).hasAnyData(attachments);
            boolean unSyncedOrderInspections = QIDBOperations.getInstance(this).hasAnyData(orderInspection);

            return unSyncedTestResult || unSyncedLotSerialResult || unSyncedAttachmentsResult || unSyncedOrderInspections;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure reports false, so a caller treats a database error as having nothing to
        // sync.
        return false;
    }

    /**
     * Copies the saved period and current settings into the logged-in user record and writes it to
     * the database. Numbers and choices are stored as strings through "" + value; for example,
     * quality position 1 becomes "1". Any failure is caught and printed, so the stored record may
     * stay unchanged.
     */
    public void updateUserDetails() {
        try {
            QIDBOperations db = QIDBOperations.getInstance(this);
            UserData userData = XMLParser.getInstance(this).getCurrentLoggedInUser();
            PeriodResponseValues values = XMLParser.getInstance(this).getPeriodResponseValues();
            // The period number and year come from the last parsed period response, not from the
            // saved period request.
            userData.periodNumber = "" + values.periodNumber;
            userData.periodYear = "" + values.year;

            SharedPrefs sharedPrefs = SharedPrefs.getInstance(this);
            // The user id is overwritten from SharedPrefs, so the database update targets the user
            // who is logged in now.
            userData.userId = sharedPrefs.getCurrentLoggedInUserId();
            userData.cameraQualityChoice = "" + sharedPrefs.getQualityPosition();
            userData.displayPeriodChoice = "" + sharedPrefs.getDisplayPeriodValue();
            userData.userCompId = sharedPrefs.getCompanyCode();
            userData.userCompDesc = sharedPrefs.getCompanyDesc();
            userData.isSiteImpl = sharedPrefs.isSiteImpl();
            userData.isInsertDefault = sharedPrefs.shouldInsertDefault();
            userData.isAssgToMe = sharedPrefs.isShowOnlyMe();
            userData.isTapNext = sharedPrefs.isNextAcceptEnabled();
            userData.isIncludeCompletedOrders = sharedPrefs.isCompletedOrdersEnabled();
            userData.userPin = sharedPrefs.getPin();
            userData.isOffline = sharedPrefs.isOfflineEnabled();
            // Fields not assigned above keep whatever getCurrentLoggedInUser returned.
            db.updateUserDetails(userData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an alert that syncing the data failed.
     */
    public void showFailedSyncAlert() {
        try {
            // Empty strings are passed for the title and for the unused buttons, and a null
            // listener is passed, so pressing OK only closes the alert.
            Utils.showAlert(this, "", getString(R.string.errorSyncDataGoOffline), getString(R.string.ok), "", "", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows three choices: sync and proceed, discard and proceed, or dismiss. Each button passes
     * its result key straight to syncListener, so the caller decides what each one does. With a
     * null listener every button only closes the alert.
     */
    public void showUnsyncedAlert(SyncListener syncListener) {
        Utils.showAlert(this, "", getString(R.string.syncTestData), getString(R.string.syncAndProceed), getString(R.string.discardAndProceed), getString(R.string.dismiss), new AlertDialogClickListener() {
            @Override
            public void onDialogButtonClick(String result) {
                switch (result) {
                    case AlertDialogClickListener.POSITIVE_BUTTON:
                        if (syncListener != null) syncListener.onSync(result);
                        break;
                    case AlertDialogClickListener.NEGATIVE_BUTTON:
                        if (syncListener != null) syncListener.onSync(result);
                        break;
                    case AlertDialogClickListener.NEUTRAL_BUTTON:
                        if (syncListener != null) syncListener.onSync(result);
                        break;
                }
            }
        });
    }

    /**
     * Shows the shared full-screen progress overlay. It cannot be cancelled with the back button,
     * so it stays until dismissProgress runs. Unlike dismissProgress, it does not post to the UI
     * thread, so callers must already be on it.
     */
    public void showProgress() {
        trackLogThread("progress started");
        try {
            if (dialog == null) {
                dialog = new Dialog(this, R.style.Theme_Transparent);
                dialog.setContentView(R.layout.progress_bar_layout);
                dialog.setCancelable(false);
            }
            // Checking isShowing keeps a second call from showing the same dialog twice.
            if (!dialog.isShowing())
                dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Search URL built from the gateway base and tenant id. Its offset 0 and limit 20 ask for the
     * first page of up to twenty items.
     */
    private String getDownloadUrl() {
        String url = SharedPrefs.getInstance(this).getBaseURLIONGateWay() + "/" + SharedPrefs.getInstance(this).getTenantId() + "/IDM/api/items/search?$offset=0&$limit=20";
        trackLogThread(url);
        return url;
    }

    /**
     * Builds the upload request for one attachment tied to inspection id pID. Errors are not shown
     * to the user (showError false), and JSON is sent and expected back. requestType is not set
     * here, so the log line prints its default value.
     */
    public BDERequest getUploadRequest(Attachment attachment, String pID) {
        BDERequest request = new BDERequest();
        request.showError = false;
        request.requestContentType = "application/json";
        request.acceptContentType = "application/json";
        request.requestURL = getUploadUrl();
        request.requestBody = getUploadRequestBody(attachment, pID);
        trackLogThread(" Upload request: " + request.requestContentType + " - " + request.requestType);
        return request;
    }

    private String getUploadUrl() {
        String url = SharedPrefs.getInstance(this).getBaseURLIONGateWay() + "/" + SharedPrefs.getInstance(this).getTenantId() + "/IDM/api/bc?$checkout=false";
        trackLogThread(url);
        return url;
    }

    /**
     * Builds the JSON upload body: item holds entityName, attrs.attr (three typed attributes),
     * resrs.res (the file) and an acl. The file entry carries the attachment's name, base64
     * content and MIME type. The attributes mark the document type, link it to pID, and name the
     * accounting entity, which is a fixed prefix followed by the company id.
     */
    private String getUploadRequestBody(Attachment attachment, String pID) {
        try {
            JSONArray res = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("filename", attachment.fileName);
            object.put("base64", attachment.base64);
            object.put("mimetype", attachment.fileType);
            // put with index 0 places the file object as the first and only element of the array.
            res.put(0, object);

            JSONObject file = new JSONObject();
            file.put("res", res);

            JSONObject mdsEntityType = new JSONObject();
            mdsEntityType.put("name", "MDS_EntityType");
            mdsEntityType.put("qual", "MDS_EntityType");
            mdsEntityType.put("type", "1");
            mdsEntityType.put("value", "InforERPEnterpriseQualityInspectionOrder");

            JSONObject mdsId1 = new JSONObject();
            mdsId1.put("name", "MDS_id1");
            mdsId1.put("qual", "MDS_id1");
            mdsId1.put("type", "1");
            // pID is the value getDownloadRequestBody later matches against MDS_id1, so uploads
            // and downloads must use the same id.
            mdsId1.put("value", pID);

            JSONObject accountingEntity = new JSONObject();
            accountingEntity.put("name", "MDS_AccountingEntity");
            accountingEntity.put("qual", "MDS_AccountingEntity");
            accountingEntity.put("type", "1");
            // getCompanyFromSharedPrefs returns a Company with default fields when no company code
            // is stored, and that default id then ends up in the value.
            accountingEntity.put("value", "infor.ln." + getCompanyFromSharedPrefs().companyID);

            // The three attributes go in at fixed indices 0, 1 and 2, so their order in the
            // request is fixed.
            JSONArray attrs = new JSONArray();
            attrs.put(0, mdsEntityType);
            attrs.put(1, mdsId1);
            attrs.put(2, accountingEntity);

            JSONObject acl = new JSONObject();
            acl.put("desc", "Open for all users to read and edit");
            acl.put("name", "Public");


            JSONObject attr = new JSONObject();
            attr.put("attr", attrs);

            JSONObject resrs = new JSONObject();
            resrs.put("res", res);

            JSONObject item = new JSONObject();
            item.put("entityName", "MDS_GenericDocument");
            item.put("attrs", attr);
            item.put("resrs", resrs);
            item.put("acl", acl);

            JSONObject mut = new JSONObject();
            mut.put("item", item);
            trackLogThread("attachments upload request " + mut.toString());
            return mut.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When building the body fails, an empty JSON object "{}" is sent instead.
        return new JSONObject().toString();
    }

    /**
     * The request body is a plain-text query expression, not JSON, while the response is expected
     * as JSON. The "attachments" requestType tag tells the response handling what kind of call
     * this was.
     */
    public BDERequest getDownloadRequest(String pid) {
        BDERequest request = new BDERequest();
        request.requestType = "attachments";
        request.requestContentType = "text/plain";
        request.acceptContentType = "application/json";
        request.requestURL = getDownloadUrl();
        request.requestBody = getDownloadRequestBody(pid);
        trackLogThread("download request: " + request.requestContentType + " - " + request.requestType);
        return request;
    }


    private String getDownloadRequestBody(String pid) {
        try {
            String body = "/MDS_GenericDocument[@MDS_EntityType=\""
                    + "InforERPEnterpriseQualityInspectionOrder"
                    + "\" AND @MDS_AccountingEntity= \""
                    + "infor.ln."
                    + getCompanyFromSharedPrefs().companyID
                    + "\" AND @MDS_id1= \""
                    + pid
                    + "\"]";

            trackLogThread("attachments download request: " + body);
            return body;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject().toString();
    }

    /**
     * Gets a new access token from the stored refresh token. On success the three new tokens are
     * saved to LoginSession before the listener is told, so a retry started from onTokenReceived
     * already uses them. A failure and both kinds of cancel all report onTokenReceiveFailed.
     * Progress events are ignored.
     */
    public void refreshAccessToken(OnTokenRefresh listener) {
        trackLogThread("Refresh Access Token Called");
        AuthenticationManager.getInstance(this).requestForNewTokenFromRefreshToken(this, LoginSession.getInstance().getRefreshToken(), new AuthenticationListener() {
            @Override
            public void onAuthenticationCompletedSuccessfully(Context context, String accesstoken, String refreshtoken, String idToken) {
                // The tokens must be saved first, because callers such as loadVideo start their
                // retry from inside the listener.
                LoginSession.getInstance().setSessionTokens(accesstoken, refreshtoken, idToken);
                if (listener != null) listener.onTokenReceived();
            }

            @Override
            public void onAuthenticationFailedWithError(Context context, String message) {
                if (listener != null) listener.onTokenReceiveFailed();
            }

            @Override
            public void onAuthenticationCancelled(Context context) {
                if (listener != null) listener.onTokenReceiveFailed();
            }

            @Override
            public void onAuthenticationCancelled(Context context, String message) {
                if (listener != null) listener.onTokenReceiveFailed();
            }

            @Override
            public void onProgress(boolean progress) {

            }
        });
    }

    /**
     * The site is saved as a JSON string. A SelectedSite element is returned only when site_id
     * exists and is not empty, after running it through ignoreSpecialCharacters. For example,
     * {"site_id":"S1"} gives an indented <SelectedSite>S1</SelectedSite>. An empty or malformed
     * string is caught and gives "".
     */
    private String addSelectedSite() {
        try {
            JSONObject object = new JSONObject(SharedPrefs.getInstance(this).getSite());
            if (object.has("site_id") && !TextUtils.isEmpty(object.getString("site_id")))
                return "                        <SelectedSite>" + ignoreSpecialCharacters(object.getString("site_id")) + "</SelectedSite>";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * One endpoint serves every QualityInspection_WT operation. The operation element in each body
     * (Show, Change, Complete and so on) decides what the server does.
     */
    private String getSoapURL() {
        return SharedPrefs.getInstance(this).getBaseURLIONGateWay() + "/" + SharedPrefs.getInstance(this).getTenantId() + "/LN/c4ws/services/QualityInspection_WT";
    }

    /**
     * Sets title for current screen
     */
    public void setScreenTitle(int titleID) {
        try {
            // getSupportActionBar returns null when the theme has no action bar. The exception
            // that follows is caught, so the title is simply not set.
            getSupportActionBar().setTitle(getResources().getString(titleID));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread so that network callbacks running on other threads can call it. The
     * null check covers calls made before showProgress ever created the dialog.
     */
    public void dismissProgress() {
        trackLogThread("Progress Dismissed");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
    }

    protected void dismissLogLayout() {
        // Does nothing when no snackbar has been made yet in this activity.
        if (snackbar != null)
            snackbar.dismiss();
    }

    /**
     * Shows a snackbar that stays until dismissed. It is anchored to rootLayout when the layout
     * has one, and otherwise to the window content. Its stop-debug action calls the given
     * listener, or sends the log email when the listener is null, as it is from onResume.
     */
    protected void showLogLayout(OnDebugStoppedListener debugStoppedListener) {
        trackLogThread("Log Layout started");
        try {
            if (findViewById(R.id.rootLayout) != null)
                view = findViewById(R.id.rootLayout);
            else
                view = findViewById(android.R.id.content);

            // With LENGTH_INDEFINITE the bar stays until the action is tapped or dismiss is
            // called.
            snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE).setAction(R.string.stopDebug, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (debugStoppedListener != null)
                        debugStoppedListener.onDebugStopped();
                    else
                        sendEmail();
                }
            }).addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);

                    // The anchor is looked up again because the view field may have been replaced
                    // since the snackbar was made.
                    view = findViewById(R.id.rootLayout) != null ? findViewById(R.id.rootLayout) : findViewById(android.R.id.content);

                    // Only RelativeLayout, LinearLayout and ScrollView roots get their margins
                    // changed; other root types are left as they are. All four margins are set to
                    // zero when the bar goes away.
                    if (view instanceof RelativeLayout) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        view.setLayoutParams(params);
                    } else if (view instanceof LinearLayout) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        view.setLayoutParams(params);
                    } else if (view instanceof ScrollView) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        view.setLayoutParams(params);
                    }
                }

                @Override
                public void onShown(Snackbar sb) {
                    super.onShown(sb);
                    // While the bar is visible, the root gets a bottom margin equal to the
                    // snackbar's height at the moment it appears. This keeps the bottom of the
                    // content from being hidden under the bar.
                    view = findViewById(R.id.rootLayout) != null ? findViewById(R.id.rootLayout) : findViewById(android.R.id.content);
                    if (view instanceof RelativeLayout) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                        params.setMargins(0, 0, 0, sb.getView().getHeight());
                        view.setLayoutParams(params);
                    } else if (view instanceof LinearLayout) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                        params.setMargins(0, 0, 0, sb.getView().getHeight());
                        view.setLayoutParams(params);
                    } else if (view instanceof ScrollView) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                        params.setMargins(0, 0, 0, sb.getView().getHeight());
                        view.setLayoutParams(params);
                    }
                }
            });
            // The bar's background and action text colours are set here, before show is called.
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.color_snack_bar));
            snackbar.setActionTextColor(ContextCompat.getColor(this, android.R.color.white));
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a fresh log file, then turns debug mode off so the next onResume removes the debug
     * snackbar. It then opens a chooser to send the log as a plain-text email attachment. Any
     * failure, such as having no activity that can send email, is caught and printed.
     */
    public void sendEmail() {
        try {
            // The log file must be written before the FileProvider URI below points to it.
            createLogFile();
            SharedPrefs.getInstance(this).setDebugEnabled(false);
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.appName) + " Debug Log - Android");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Version Name : 2025.04.00\n\nVersion Code : 6008\n\nApplication ID : com.branerix.LN.QualityInspections");
            // FileProvider turns the private file into a content URI that another app can read.
            // The authority must match the provider declared for the app, and the file must sit in
            // a path that provider shares.
            Uri uri = FileProvider.getUriForFile(this, "com.branerix.LN.QualityInspections.provider", new File(getFilesDir(), LOGFILENAME));
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Positive button: if storage read permission is not granted, it is
     * requested and nothing is sent from here. If it is granted, the log is emailed straight away.
     * Negative and neutral do nothing.
     */
    public void showSendLogAlert() {
        trackLogThread("send log alert shown");
        Utils.showAlert(this, "", getString(R.string.serverNotFound), getString(R.string.sendLog), getString(R.string.cancel), "", new AlertDialogClickListener() {
            @Override
            public void onDialogButtonClick(String result) {
                switch (result) {
                    case AlertDialogClickListener.POSITIVE_BUTTON:
                        // When read permission is missing, onRequestPermissionsResult gets
                        // REQUEST_CODE_PERMISSION and sends the email there once the user grants
                        // it.
                        if (ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            BaseActivity.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
                        else
                            sendEmail();
                        break;
                    case AlertDialogClickListener.NEGATIVE_BUTTON:
                        break;
                    case AlertDialogClickListener.NEUTRAL_BUTTON:
                        break;
                }
            }
        });
    }

    /**
     * Checks the debug flag on every resume, so the snackbar follows the saved setting as the user
     * moves between screens. sendEmail clears the flag, which hides the bar the next time a screen
     * resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (SharedPrefs.getInstance(this).isDebugEnabled())
            showLogLayout(null);
        else
            dismissLogLayout();
    }

    /**
     * Dumps the logcat, encrypts it and writes it to the log file.
     */
    private void createLogFile() {
        // Only IOException is caught here. Other exceptions pass up to sendEmail, where they are
        // caught, and the email is then not sent.
        trackLogThread("Entered the Create log file method");
        InputStream in = null;
        try {
            // The -d flag makes logcat dump its current buffer and exit. Without it the loop below
            // would keep waiting for new lines.
            String[] cmd = {
                    "logcat", "-d"
            };

            // Passing the command as an array runs logcat directly, without shell parsing.
            Process process = Runtime.getRuntime().exec(cmd);
            in = process.getInputStream();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            StringBuilder output = new StringBuilder();
            String line;
            String seperator = "\n";
            // Each line is joined with "\n", so the text ends with a trailing newline. The whole
            // dump is kept in memory before it is passed through EncryptionUtils.encrypt.
            while ((line = bufferedReader.readLine()) != null) {
                output.append(line).append(seperator);
            }
            String message = output.toString();
            message = EncryptionUtils.encrypt(message);

            File file = new File(getFilesDir(), LOGFILENAME);
            if (!file.exists())
                file.createNewFile();

            // FileOutputStream without the append flag truncates the file, so each call replaces
            // the previous log instead of adding to it.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputStreamWriter.write(message);
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The logcat stream is closed in finally, so it is released even when reading or
            // writing fails.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        trackLogThread("Exit the Create Log File Method");
    }

    /**
     * Copies or re-encodes a picked image into getFilesDir, then fills in the attachment's path,
     * name, URI, size, type and local flag. The file name comes from checkImageFileName using the
     * URI's last segment and the attachment's current fileType. fileType is replaced by the
     * detected MIME type only at the end. Any failure is caught and printed, which can leave the
     * attachment partly filled.
     */
    public void generateImagePreview(InputStream inputStream, Attachment attachment, Uri data, boolean isCompressed) {
        try {
            File tempFile = new File(getFilesDir(), checkImageFileName(data.getLastPathSegment(), attachment.fileType));

            // Without compression the bytes are copied unchanged in 5 KB chunks, so the saved file
            // matches the source exactly.
            if (!isCompressed) {
                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                byte buf[] = new byte[5 * 1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, len);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
            } else {
                // For compression the stream is decoded into a full bitmap in memory before it is
                // re-encoded as JPEG.
                Bitmap unCompressedBitmap = BitmapFactory.decodeStream(inputStream);
                Bitmap attachmentBitmap = null;
                ExifInterface exifInterface = new ExifInterface(tempFile.getAbsolutePath());
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // Rotations of 90, 180 and 270 degrees are applied. Any other orientation value,
                // including undefined, keeps the decoded bitmap as it is.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        attachmentBitmap = rotateImage(unCompressedBitmap, 90f);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        attachmentBitmap = rotateImage(unCompressedBitmap, 180f);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        attachmentBitmap = rotateImage(unCompressedBitmap, 270f);
                        break;
                    default:
                        attachmentBitmap = unCompressedBitmap;
                        break;
                }

                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                // The quality preference maps to JPEG quality: position 0 gives 10, 1 gives 40,
                // and 2 gives 100. For example, position 1 saves at quality 40.
                if (SharedPrefs.getInstance(this).getQualityPosition() == 0) {
                    attachmentBitmap.compress(Bitmap.CompressFormat.JPEG, 10, fileOutputStream);
                } else if (SharedPrefs.getInstance(this).getQualityPosition() == 1) {
                    attachmentBitmap.compress(Bitmap.CompressFormat.JPEG, 40, fileOutputStream);
                } else if (SharedPrefs.getInstance(this).getQualityPosition() == 2) {
                    attachmentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            FileInputStream fileInputStream = new FileInputStream(tempFile);
            // On a freshly opened local file stream, available() reports the file's byte count.
            // getFileSize converts that count, and the result is cast to int.
            attachment.fileSize = (int) getFileSize(fileInputStream.available());
            fileInputStream.close();
            attachment.imagePath = tempFile.getAbsolutePath();
            attachment.fileName = tempFile.getName();
            attachment.uri = Uri.fromFile(tempFile);
            attachment.isLocal = true;
            attachment.attachmentType = "image";

            String mimeType = "";
            // Content URIs get their type from the ContentResolver. Any other URI has its type
            // guessed from the extension in its string, lowercased first.
            if (data.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                mimeType = getContentResolver().getType(data);
            } else {
                String extension = MimeTypeMap.getFileExtensionFromUrl(data.toString());
                // getMimeTypeFromExtension returns null for an unknown or missing extension, and
                // fileType then becomes null.
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }

            attachment.fileType = mimeType;
            trackLogThread("Image Preview: " + attachment.fileName + ", " + attachment.fileSize + ", " + attachment.fileType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a picked video into getFilesDir under the name from checkVideoFileName. It then fills
     * in the attachment, including a thumbnail taken from the local file and a size based on the
     * file's length. Any failure is caught and printed, which can leave the attachment partly
     * filled.
     */
    public void generateVideoPreview(InputStream inputStream, Attachment videoAttachment, Uri data) {
        try {
            String fileName = checkVideoFileName(data.getLastPathSegment(), videoAttachment.fileType);
            File tempFile = new File(getFilesDir(), fileName);

            // A file that already has this name is kept and reused without being overwritten, so
            // picking a video with the same name again skips the copy.
            if (!tempFile.exists()) {
                tempFile.createNewFile();
                // Copies through a 5120-byte buffered stream and buffer, writing only the count
                // returned by each read.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 5120);
                byte buffer[] = new byte[5120];
                FileOutputStream out = new FileOutputStream(tempFile);
                int len;
                while ((len = bufferedInputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                out.close();
            }

            videoAttachment.isLocal = true;
            videoAttachment.attachmentType = "video";
            videoAttachment.imagePath = tempFile.getAbsolutePath();
            videoAttachment.videoThumbnail = Utils.getFrameFromVideoLocal(tempFile.getAbsolutePath());
            videoAttachment.fileName = tempFile.getName();
            // The size comes from File.length on the saved copy rather than from the stream, so it
            // is correct whether or not the copy ran this time.
            videoAttachment.fileSize = (int) Utils.getFileSize(tempFile.length());
            videoAttachment.uri = Uri.fromFile(tempFile);
            String mimeType = "";
            if (data.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                mimeType = getContentResolver().getType(data);
            } else {
                String extension = MimeTypeMap.getFileExtensionFromUrl(data.toString());
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }

            videoAttachment.fileType = mimeType;
            trackLogThread("Video Preview: " + videoAttachment.fileName + ", " + videoAttachment.fileSize + ", " + videoAttachment.fileType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not copy the file. The attachment keeps the original URI, with size, name and type read
     * through the ContentResolver. Persistable read permission is taken so the URI can still be
     * read after a restart. Exceptions are not caught here, so they reach the caller.
     * takePersistableUriPermission throws SecurityException for a URI that was not granted as
     * persistable.
     */
    public void generateUnknownPreview(InputStream inputStream, Attachment attachment, Uri uri) throws IOException {
        attachment.isLocal = true;
        attachment.attachmentType = "unknown";
        attachment.fileSize = (int) Utils.getFileSize(Utils.getFileSizeFromURI(uri, getContentResolver()));
        attachment.fileName = Utils.getFileNameFromURI(uri, getContentResolver());
        attachment.fileType = getContentResolver().getType(uri);
        attachment.uri = uri;
        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        trackLogThread("Unknown Preview: " + attachment.fileName + ", " + attachment.fileSize + ", " + attachment.fileType);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        trackLogThread("request code : " + requestCode);
        // Codes other than the two handled here go straight to the superclass call at the end.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendEmail();
                }
                break;
            case PERMISSION_CODE_STORAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Calls the listener stored by the last downloadVideo call, which is where
                    // that flow continues after a grant.
                    listener.onPermissionGranted();
                } else {
                    // Refusing write permission for a video download closes the activity.
                    finish();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Stores the listener first so the permission-result handler can call it. When permission is
     * already granted, loadVideo runs at once. When it is missing, only the permission request is
     * made, and the listener is called later on grant, not loadVideo.
     */
    public void downloadVideo(ImageView imageView, Attachment attachment, Listener listener) {
        this.listener = listener;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CODE_STORAGE);
        } else {
            loadVideo(imageView, attachment);
        }
    }

    /**
     * A null uri marks a remote video. Its thumbnail comes from a cached .mp4 in getFilesDir, or
     * the video is downloaded first. A non-null uri marks a local attachment, and its stored
     * thumbnail is shown. Token expiry refreshes the token and runs this method again, which
     * checks the cache once more.
     */
    public void loadVideo(ImageView imageView, Attachment attachment) {
        if (attachment.uri == null) {
            Bitmap videoThumbnail = null;
            boolean isPresent = false;
            File directory = getFilesDir();
            // The cache name is made from the URL with generateUUIDFromString. The lookup after a
            // download works out the name the same way, so the two must match.
            String videoName = generateUUIDFromString(attachment.url) + ".mp4";
            if (directory.exists()) {
                // File names are compared ignoring case.
                for (File file : directory.listFiles()) {
                    if (file.getName().equalsIgnoreCase(videoName)) {
                        videoThumbnail = getFrameFromVideoLocal(file.getAbsolutePath());
                        isPresent = true;
                        break;
                    }
                }
            }
            if (isPresent) {
                imageView.setImageBitmap(videoThumbnail);
            } else {
                // Progress stays visible until one of the callbacks below dismisses it or the
                // token retry takes over.
                showProgress();
                NetworkAdapter adapter = new NetworkAdapter(this);
                adapter.downloadVideo(attachment.url, attachment.pID, new OnNetworkResponseCallbacks() {
                    @Override
                    public void onSuccess(BDERequest request, BDEResponse response) {
                        dismissProgress();
                        // After a successful download the file is searched for again under the
                        // same name. If it is not found, the image view keeps its current content.
                        String videoName = generateUUIDFromString(attachment.url) + ".mp4";
                        for (File file : getFilesDir().listFiles()) {
                            if (file.getName().equalsIgnoreCase(videoName)) {
                                imageView.setImageBitmap(getFrameFromVideoLocal(file.getAbsolutePath()));
                                break;
                            }
                        }
                    }

                    @Override
                    public void onAuthorizationFailed(BDERequest request, BDEResponse response) {
                        refreshAccessToken(new OnTokenRefresh() {
                            @Override
                            public void onTokenReceived() {
                                // The retry shows progress again, which reuses the one dialog
                                // because showProgress checks isShowing.
                                loadVideo(imageView, attachment);
                            }

                            @Override
                            public void onTokenReceiveFailed() {
                                dismissProgress();
                                trackLogThread("Token Refresh Falied");
                            }
                        });
                    }

                    @Override
                    public void onErrorCallback(BDERequest request, BDEResponse response, String error) {
                        dismissProgress();
                    }

                    @Override
                    public void onNullResponse(BDERequest bdeRequest, BDEResponse bdeResponse) {
                        // A null response also offers to send the debug log, unlike the other
                        // error callbacks, which only hide the progress.
                        dismissProgress();
                        showSendLogAlert();
                    }

                    @Override
                    public void onServerNotTrusted(BDERequest request, BDEResponse response, X509Certificate cert) {
                        dismissProgress();
                    }

                    @Override
                    public void onCertAllow(BDERequest request, BDEResponse response, X509Certificate cert) {
                        dismissProgress();
                    }
                });
            }
        } else {
            imageView.setImageBitmap(attachment.videoThumbnail);
        }
    }

    /**
     * Shows an attachment image from a cached .jpeg in getFilesDir when one exists, named from the
     * URL by generateUUIDFromString. Otherwise it asks NetworkAdapter for the image. Exceptions
     * during the cache lookup or request setup are caught and printed.
     */
    public void loadImage(ImageView imageView, String url, String pID) {
        try {
            String name = generateUUIDFromString(url) + ".jpeg";
            Uri uri = null;
            boolean isPresent = false;
            File directory = getFilesDir();
            if (directory.exists()) {
                for (File file : directory.listFiles()) {
                    if (file.getName().equalsIgnoreCase(name)) {
                        // The absolute path is parsed as a URI with no scheme, and setImageURI
                        // loads it from that path.
                        uri = Uri.parse(file.getAbsolutePath());
                        isPresent = true;
                        break;
                    }
                }
            }
            if (isPresent) {
                imageView.setImageURI(uri);
            } else {
                showProgress();
                NetworkAdapter adapter = new NetworkAdapter(this);
                adapter.loadImage(url, pID, new OnImageLoadedResponse() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, BDEResponse response) {
                        // A 202 response runs the whole method again, so the cache is checked
                        // first and the request is repeated if the file still is not there. A 200
                        // response hides the progress and shows the bitmap if one arrived.
                        if (response.code == 202) {
                            loadImage(imageView, url, pID);
                        } else if (response.code == 200) {
                            dismissProgress();
                            if (bitmap != null)
                                imageView.setImageBitmap(bitmap);
                        }
                        trackLogThread("Image Loaded  " + response.code);
                    }

                    @Override
                    public void onImageLoadFailure() {
                        // The failure alert uses fixed English text and a single OK button.
                        Utils.showAlert(BaseActivity.this, "", "Couldn't load image", getString(R.string.ok), null, null, null);
                        trackLogThread("image load failed");
                        dismissProgress();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each builder below follows the same pattern: a requestType tag that tells the response
     * handling what the call was, the shared SOAP endpoint, a body from a helper, and POST. The
     * initial request is the smallest Show call, sending only the company and the show-all flag.
     */
    public BDERequest getInitialRequest() {
        BDERequest initialRequest = new BDERequest();
        initialRequest.requestType = "initial_request";
        initialRequest.requestURL = getSoapURL();
        initialRequest.requestBody = getInitialRequestBody();
        initialRequest.requestMethod = "POST";
        return initialRequest;
    }

    /**
     * The body reads the saved period request and the current filter selections, so
     * setRequestPeriod must already have saved a period.
     */
    public BDERequest getInspectionOrdersRequest() {
        BDERequest bdeRequest = new BDERequest();
        bdeRequest.requestType = "orders_request";
        bdeRequest.requestURL = getSoapURL();
        bdeRequest.requestBody = getShowRequestBody();
        bdeRequest.requestMethod = "POST";
        return bdeRequest;
    }

    public BDERequest getSitesRequest() {
        BDERequest bdeRequest = new BDERequest();
        bdeRequest.requestType = "sites_request";
        bdeRequest.requestURL = getSoapURL();
        bdeRequest.requestBody = getSitesRequestBody();
        bdeRequest.requestMethod = "POST";
        return bdeRequest;
    }

    public BDERequest getOriginsRequest() {
        BDERequest bdeRequest = new BDERequest();
        bdeRequest.requestType = "origins_request";
        bdeRequest.requestURL = getSoapURL();
        bdeRequest.requestBody = getOriginsRequestBody();
        bdeRequest.requestMethod = "POST";
        return bdeRequest;
    }

    /**
     * Warehouses and workcenters share one request body. Only the requestType tag differs, so the
     * response handling tells them apart by that tag.
     */
    public BDERequest getWarehouses(SettingsInfo info) {
        BDERequest bdeRequest = new BDERequest();
        bdeRequest.requestType = "warehouse_request";
        bdeRequest.requestURL = getSoapURL();
        bdeRequest.requestBody = getWarehousesOrWorkcentersRequestBody(info);
        bdeRequest.requestMethod = "POST";
        return bdeRequest;
    }

    public BDERequest getWorkcenter(SettingsInfo info) {
        BDERequest bdeRequest = new BDERequest();
        bdeRequest.requestType = "workcenter_request";
        bdeRequest.requestURL = getSoapURL();
        bdeRequest.requestBody = getWarehousesOrWorkcentersRequestBody(info);
        bdeRequest.requestMethod = "POST";
        return bdeRequest;
    }

    /**
     * The body includes the saved period, so this depends on setRequestPeriod having run earlier.
     */
    public BDERequest getCompleteRequest(OrderInspection inspection) {
        BDERequest bdeRequest = new BDERequest();
        bdeRequest.requestType = "complete_request";
        bdeRequest.requestURL = getSoapURL();
        bdeRequest.requestBody = getCompleteOrderInspRequestBody(inspection);
        bdeRequest.requestMethod = "POST";
        return bdeRequest;
    }

    /**
     * The process body carries only the company and the inspection's identifying fields, with no
     * period.
     */
    public BDERequest getProcessRequest(OrderInspection inspection) {
        BDERequest bdeRequest = new BDERequest();
        bdeRequest.requestType = "process_request";
        bdeRequest.requestURL = getSoapURL();
        bdeRequest.requestBody = getProcessOrderInspRequestBody(inspection);
        bdeRequest.requestMethod = "POST";
        return bdeRequest;
    }

    /**
     * The body adds the saved period, the assigned-to-me setting, and the inspection's own
     * warehouse and workcenter.
     */
    public BDERequest getReInspectRequest(OrderInspection inspection) {
        BDERequest bdeRequest = new BDERequest();
        bdeRequest.requestType = "reinspect_request";
        bdeRequest.requestURL = getSoapURL();
        bdeRequest.requestBody = getReInspectOrderRequestBody(inspection);
        bdeRequest.requestMethod = "POST";
        return bdeRequest;
    }

    /**
     * Sends either a lot/serial change or a result change. getChangeRequestBody picks the message
     * based on whether serials has any entries.
     */
    public BDERequest getChangeRequest(InspectionOrder inspectionOrder, InspectionOrderLine orderLine, InspectionOrderTestData testData, ArrayList<LotSerial> serials) {
        BDERequest bdeRequest = new BDERequest();
        bdeRequest.requestType = "change_request";
        bdeRequest.requestURL = getSoapURL();
        bdeRequest.requestBody = getChangeRequestBody(inspectionOrder, orderLine, testData, serials);
        bdeRequest.requestMethod = "POST";
        return bdeRequest;
    }

    public BDERequest getResetResultRequest(InspectionOrder inspectionOrder, InspectionOrderTestData testData) {
        BDERequest bdeRequest = new BDERequest();
        bdeRequest.requestType = "reset_request";
        bdeRequest.requestURL = getSoapURL();
        bdeRequest.requestBody = getResetRequestBody(inspectionOrder, testData);
        bdeRequest.requestMethod = "POST";
        return bdeRequest;
    }

    /**
     * Syncs one stored lot/serial row on its own. The inspection order id is taken from the row
     * itself.
     */
    public BDERequest getLotSerialSyncRequest(LotSerial serial) {
        BDERequest bdeRequest = new BDERequest();
        bdeRequest.requestType = "lot_serial_sync_request";
        bdeRequest.requestURL = getSoapURL();
        bdeRequest.requestBody = getLotSerialSyncMessage(serial);
        bdeRequest.requestMethod = "POST";
        return bdeRequest;
    }

    /**
     * Uses the separate Company service URL instead of getSoapURL, with the company list body.
     */
    public BDERequest getCompanies() {
        BDERequest bdeRequest = new BDERequest();
        bdeRequest.requestType = "Company";
        bdeRequest.requestURL = getCompanyUrl();
        bdeRequest.requestBody = getCompaniesRequest();
        bdeRequest.requestMethod = "POST";
        return bdeRequest;
    }


    public String getCompanyUrl() {
        return SharedPrefs.getInstance(this).getBaseURLIONGateWay() + "/" + SharedPrefs.getInstance(this).getTenantId() + "/LN/c4ws/services/Company";
    }

    /**
     * Builds the reset message. The result to clear is identified by order id, line number, sample
     * and sample part, and no value elements are sent. Fields are added through StringBuilder, so
     * a null field appears as the text "null".
     */
    private String getResetRequestBody(InspectionOrder inspectionOrder, InspectionOrderTestData testData) {
        StringBuilder body = new StringBuilder();
        try {
            body.append("<?xml version=\"1.0\"?>\n" +
                    "<soapenv:Envelope xmlns:qual=\"http://www.branerix.com/businessinterface/QualityInspection_WT\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "<soapenv:Header>\n");
            body.append("           <qual:Activation>\n");
            body.append(checkCompany());
            body.append("           </qual:Activation>\n");
            body.append("           </soapenv:Header>\n");
            body.append("     <soapenv:Body>\n");
            body.append(" <qual:ResetResult>\n");
            body.append("         <ResetResultRequest>\n");
            body.append("            <DataArea>\n");
            body.append(" <QualityInspection_WT>\n");

            body.append("                  <InspectionOrder>\n");
            body.append("                         <InspectionOrderID>").append(inspectionOrder.inspectionOrderId).append("</InspectionOrderID>\n");

            body.append("                     <InspectionOrderTestData>\n");
            body.append("                        <LineNumber>").append(testData.lineNumber).append("</LineNumber>\n");
            body.append("                        <Sample>").append(testData.sample).append("</Sample>\n");
            body.append("                        <SamplePart>").append(testData.samplePart).append("</SamplePart>\n");
            body.append("                     </InspectionOrderTestData>\n");
            body.append("                  </InspectionOrder>\n");

            body.append("               </QualityInspection_WT>\n");
            body.append("            </DataArea>\n");
            body.append("         </ResetResultRequest>\n");
            body.append("      </qual:ResetResult>\n");
            body.append("   </soapenv:Body>\n");
            body.append("</soapenv:Envelope>");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * A non-empty serials list sends only LotSerial elements. A null or empty list sends the
     * measured or chosen result instead. If building fails, an empty string is returned.
     */
    private String getChangeRequestBody(InspectionOrder inspectionOrder, InspectionOrderLine orderLine, InspectionOrderTestData testData, ArrayList<LotSerial> serials) {
        try {
            if (serials != null && !serials.isEmpty()) {
                return getLotSerialSoapMessage(inspectionOrder, testData, serials);
            } else {
                return getChangeSoapMessage(inspectionOrder, orderLine, testData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds a Change message for one test result. The identifying fields are followed by the
     * result element for the line's result type and, when present, the document number.
     */
    private String getChangeSoapMessage(InspectionOrder inspectionOrder, InspectionOrderLine orderLine, InspectionOrderTestData testData) {
        StringBuilder body = new StringBuilder();
        try {

            body.append("<?xml version=\"1.0\"?>\n" +
                    "<soapenv:Envelope xmlns:qual=\"http://www.branerix.com/businessinterface/QualityInspection_WT\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "<soapenv:Header>\n");
            body.append("           <qual:Activation>\n");
            body.append(checkCompany());
            body.append("           </qual:Activation>\n");
            body.append("           </soapenv:Header>\n");
            body.append("     <soapenv:Body>\n");
            body.append("        <qual:Change>\n");
            body.append("           <ChangeRequest>\n");
            // LocalTime="true" in the ControlArea is sent with every Change, Complete, Process and
            // ReInspection body in this class.
            body.append("               <ControlArea LocalTime=\"true\"/>\n");
            body.append("               <DataArea>\n");
            body.append("                   <QualityInspection_WT>\n");

            body.append("                       <InspectionOrder>\n");
            body.append("                         <InspectionOrderID>").append(inspectionOrder.inspectionOrderId).append("</InspectionOrderID>\n");
            body.append("                              <InspectionOrderTestData>\n");
            body.append("                                 <LineNumber>").append(testData.lineNumber).append("</LineNumber>\n");
            body.append("                                 <Sample>").append(testData.sample).append("</Sample>\n");
            body.append("                                 <SamplePart>").append(testData.samplePart).append("</SamplePart>\n");
            body.append(checkResultType(orderLine, testData));
            // The document number entered with the result (TestDataDialogFragment), typed text.
            if (!TextUtils.isEmpty(testData.documentNumber)) {
                body.append("                                 <DocumentNumber>").append(TextUtils.htmlEncode(testData.documentNumber)).append("</DocumentNumber>\n");
            }
            body.append("                              </InspectionOrderTestData>\n");
            body.append("                       </InspectionOrder>\n");
            body.append("                   </QualityInspection_WT>\n");
            body.append("               </DataArea>\n");
            body.append("           </ChangeRequest>\n");
            body.append("       </qual:Change>\n");
            body.append("   </soapenv:Body>\n");
            body.append("</soapenv:Envelope>");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }


    /**
     * Lists each serial as its own LotSerial element directly under InspectionOrder, without an
     * InspectionOrderTestData wrapper.
     */
    private String getLotSerialSoapMessage(InspectionOrder inspectionOrder, InspectionOrderTestData testData, ArrayList<LotSerial> serials) {
        StringBuilder body = new StringBuilder();
        try {
            body.append("<?xml version=\"1.0\"?>\n" +
                    "<soapenv:Envelope xmlns:qual=\"http://www.branerix.com/businessinterface/QualityInspection_WT\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "<soapenv:Header>\n");

            body.append("           <qual:Activation>\n");
            body.append(checkCompany());
            body.append("           </qual:Activation>\n");
            body.append("           </soapenv:Header>\n");
            body.append("     <soapenv:Body>\n");

            body.append("        <qual:Change>\n");
            body.append("           <ChangeRequest>\n");
            body.append("               <ControlArea LocalTime=\"true\"/>\n");
            body.append("               <DataArea>\n");
            body.append("                   <QualityInspection_WT>\n");
            body.append("                       <InspectionOrder>\n");
            body.append("                         <InspectionOrderID>").append(inspectionOrder.inspectionOrderId).append("</InspectionOrderID>\n");
            body.append(checkLotSerial(serials, testData));
            body.append("                       </InspectionOrder>\n");


            body.append("                   </QualityInspection_WT>\n");
            body.append("               </DataArea>\n");
            body.append("           </ChangeRequest>\n");
            body.append("       </qual:Change>\n");
            body.append("   </soapenv:Body>\n");
            body.append("</soapenv:Envelope>");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * Public, and used by getLotSerialSyncRequest. It wraps a single LotSerial in the same Change
     * envelope as getLotSerialSoapMessage.
     */
    public String getLotSerialSyncMessage(LotSerial serial) {
        StringBuilder body = new StringBuilder();
        try {
            body.append("<?xml version=\"1.0\"?>\n" +
                    "<soapenv:Envelope xmlns:qual=\"http://www.branerix.com/businessinterface/QualityInspection_WT\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "<soapenv:Header>\n");

            body.append("           <qual:Activation>\n");
            body.append(checkCompany());
            body.append("           </qual:Activation>\n");
            body.append("           </soapenv:Header>\n");
            body.append("     <soapenv:Body>\n");

            body.append("        <qual:Change>\n");
            body.append("           <ChangeRequest>\n");
            body.append("               <ControlArea LocalTime=\"true\"/>\n");
            body.append("               <DataArea>\n");
            body.append("                   <QualityInspection_WT>\n");
            body.append("                       <InspectionOrder>\n");
            body.append("                         <InspectionOrderID>").append(serial.inspectionOrderId).append("</InspectionOrderID>\n");
            body.append(getLotSerialSoap(serial));
            body.append("                       </InspectionOrder>\n");


            body.append("                   </QualityInspection_WT>\n");
            body.append("               </DataArea>\n");
            body.append("           </ChangeRequest>\n");
            body.append("       </qual:Change>\n");
            body.append("   </soapenv:Body>\n");
            body.append("</soapenv:Envelope>");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * Writes only the fields that are not empty. For example, sample "2", samplePart "", lot "L7"
     * and serialNumber null give just Sample and Lot. If every field is empty, an empty LotSerial
     * element is still written.
     */
    private String getLotSerialSoap(LotSerial serial) {
        StringBuilder body = new StringBuilder();
        try {
            body.append("                                 <LotSerial>\n");
            if (!TextUtils.isEmpty(serial.sample))
                body.append("                                   <Sample>").append(serial.sample).append("</Sample>\n");
            if (!TextUtils.isEmpty(serial.samplePart))
                body.append("                                   <SamplePart>").append(serial.samplePart).append("</SamplePart>\n");
            if (!TextUtils.isEmpty(serial.lot))
                body.append("                                   <Lot>").append(serial.lot).append("</Lot>\n");
            if (!TextUtils.isEmpty(serial.serialNumber))
                body.append("                                   <SerialNumber>").append(serial.serialNumber).append("</SerialNumber>\n");
            body.append("                                 </LotSerial>\n");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }


    /**
     * Applies the same empty-field rule to each serial in list order, so the request keeps the
     * caller's order.
     */
    private String checkLotSerial(ArrayList<LotSerial> serials, InspectionOrderTestData testData) {
        StringBuilder body = new StringBuilder();
        try {

            for (LotSerial serial : serials) {
                body.append("                                 <LotSerial>\n");
                if (!TextUtils.isEmpty(serial.sample))
                    body.append("                                   <Sample>").append(serial.sample).append("</Sample>\n");
                if (!TextUtils.isEmpty(serial.samplePart))
                    body.append("                                   <SamplePart>").append(serial.samplePart).append("</SamplePart>\n");
                if (!TextUtils.isEmpty(serial.lot))
                    body.append("                                   <Lot>").append(serial.lot).append("</Lot>\n");
                if (!TextUtils.isEmpty(serial.serialNumber))
                    body.append("                                   <SerialNumber>").append(serial.serialNumber).append("</SerialNumber>\n");
                body.append("                                 </LotSerial>\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * Returns the result element for the line's result type. "quantitative" gives a
     * MeasurementValue with Value and UOM, where a null UOM becomes an empty element.
     * "qualitative" gives an Option element. Any other string gives "", so only the identifying
     * fields are sent. A null resultType makes the string switch throw, which is caught and also
     * gives "".
     */
    private String checkResultType(InspectionOrderLine orderLine, InspectionOrderTestData testData) {
        StringBuilder body = new StringBuilder();
        try {

            switch (orderLine.resultType) {
                case "quantitative":
                    // For example, measuredValue 4.2 with uom null gives <Value>4.2</Value> and
                    // <UOM></UOM>.
                    body.append("                            <MeasurementValue>\n" +
                            "                                     <Value>").append(testData.measuredValue).append("</Value>\n" +
                            "                                     <UOM>").append(testData.uom == null ? "" : testData.uom).append("</UOM>\n" +
                            "                                 </MeasurementValue>\n");

                    break;
                case "qualitative":
                    body.append("                            <Option>").append(testData.option).append("</Option>");

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * Builds a Show request for warehouses or workcenters. It uses the company code, the
     * completed-orders flag, and the site from info when info has a site id.
     */
    private String getWarehousesOrWorkcentersRequestBody(SettingsInfo info) {
        StringBuilder body = new StringBuilder();
        try {
            body.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:qual=\"http://www.branerix.com/businessinterface/QualityInspection_WT\">\n" +
                    "    <soapenv:Header>\n" +
                    "        <qual:Activation>\n" +
                    "            <company>").append(SharedPrefs.getInstance(this).getCompanyCode()).append("</company>\n" +
                    "        </qual:Activation>\n" +
                    "    </soapenv:Header>\n" +
                    "    <soapenv:Body>\n" +
                    "        <qual:Show>\n" +
                    "            <ShowRequest>\n" +
                    "                <ControlArea></ControlArea>\n" +
                    "                <DataArea>\n" +
                    "                    <QualityInspection_WT>\n" +
                    "<ShowAllInspectionOrderLines>").append(SharedPrefs.getInstance(this).isCompletedOrdersEnabled()).append("</ShowAllInspectionOrderLines>\n").append(checkSite(info)).append("<ShowAllInspectionOrderLines>")
                    .append(SharedPrefs.getInstance(this).isCompletedOrdersEnabled()).append("</ShowAllInspectionOrderLines>\n").append("                    </QualityInspection_WT>\n" +
                            "                </DataArea>\n" +
                            "            </ShowRequest>\n" +
                            "        </qual:Show>\n" +
                            "    </soapenv:Body>\n" +
                            "</soapenv:Envelope>");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return body.toString();
    }

    private String getCurrentlySelectedOrigins(SettingsInfo info) {
        StringBuilder sb = new StringBuilder();
        for (QOrigin origin : info.origins) {
            sb.append("<SelectedOrigin>").append(origin.orgId).append("</SelectedOrigin>\n");
        }
        return sb.toString();
    }

    /**
     * A Show request with only the company code and the completed-orders flag: no period, site or
     * other selections.
     */
    private String getOriginsRequestBody() {

        StringBuilder body = new StringBuilder();
        try {
            body.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:qual=\"http://www.branerix.com/businessinterface/QualityInspection_WT\">\n" +
                    "    <soapenv:Header>\n" +
                    "        <qual:Activation>\n" +
                    "            <company>").append(SharedPrefs.getInstance(this).getCompanyCode()).append("</company>\n" +
                    "        </qual:Activation>\n" +
                    "    </soapenv:Header>\n" +
                    "    <soapenv:Body>\n" +
                    "        <qual:Show>\n" +
                    "            <ShowRequest>\n" +
                    "                <ControlArea></ControlArea>\n" +
                    "                <DataArea>\n" +
                    "                    <QualityInspection_WT>\n" +
                    "<ShowAllInspectionOrderLines>").append(SharedPrefs.getInstance(this).isCompletedOrdersEnabled()).append("</ShowAllInspectionOrderLines>\n" +
                    "                    </QualityInspection_WT>\n" +
                    "                </DataArea>\n" +
                    "            </ShowRequest>\n" +
                    "        </qual:Show>\n" +
                    "    </soapenv:Body>\n" +
                    "</soapenv:Envelope>");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return body.toString();
    }

    /**
     * Builds the same body as getOriginsRequestBody; the sites and origins requests differ only in
     * their requestType tag.
     */
    private String getSitesRequestBody() {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:qual=\"http://www.branerix.com/businessinterface/QualityInspection_WT\">\n" +
                "    <soapenv:Header>\n" +
                "        <qual:Activation>\n" +
                "            <company>" + SharedPrefs.getInstance(this).getCompanyCode() + "</company>\n" +
                "        </qual:Activation>\n" +
                "    </soapenv:Header>\n" +
                "    <soapenv:Body>\n" +
                "        <qual:Show>\n" +
                "            <ShowRequest>\n" +
                "                <ControlArea></ControlArea>\n" +
                "                <DataArea>\n" +
                "                    <QualityInspection_WT>\n" +
                "<ShowAllInspectionOrderLines>" + SharedPrefs.getInstance(this).isCompletedOrdersEnabled() + "</ShowAllInspectionOrderLines>\n" +
                "                    </QualityInspection_WT>\n" +
                "                </DataArea>\n" +
                "            </ShowRequest>\n" +
                "        </qual:Show>\n" +
                "    </soapenv:Body>\n" +
                "</soapenv:Envelope>";
    }

    /**
     * Builds a Complete request. The saved period type, number and year come first, followed by
     * the inspection's origin, order, line, sequence, operation and warehouse-inspection fields.
     * WorkStation is sent as an empty element.
     */
    private String getCompleteOrderInspRequestBody(OrderInspection inspection) {
        InspectionsRequest inspectionsRequest = SharedPrefs.getInstance(this).getInspectionsRequestData();
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:qual=\"http://www.branerix.com/businessinterface/QualityInspection_WT\">\n" +
                "    <soapenv:Header>\n" +
                "        <qual:Activation>\n" +
                "            <company>" + SharedPrefs.getInstance(this).getCompanyCode() + "</company>\n" +
                "        </qual:Activation>\n" +
                "    </soapenv:Header>\n" +
                "    <soapenv:Body>\n" +
                "        <qual:Complete>\n" +
                "            <CompleteRequest>\n" +
                "                <ControlArea LocalTime=\"true\"/>\n" +
                "                <DataArea>\n" +
                "                    <QualityInspection_WT>\n" +
                "                            <PeriodType>" + inspectionsRequest.requestPeriodType + "</PeriodType>\n" +
                "                            <PeriodNumber>" + inspectionsRequest.requestPeriodNumber + "</PeriodNumber>\n" +
                "                            <PeriodYear>" + inspectionsRequest.requestYear + "</PeriodYear>\n" +
                "                        <OrderInspection>\n" +
                "                            <OrderOrigin>" + inspection.orderOrigin + "</OrderOrigin>\n" +
                "                            <OrderNumber>" + inspection.orderNumber + "</OrderNumber>\n" +
                "                            <OriginOrderLine>" + inspection.originOrderLine + "</OriginOrderLine>\n" +
                "                            <OriginOrderSequence>" + inspection.originOrderSequence + "</OriginOrderSequence>\n" +
                "                            <Operation>" + inspection.operation + "</Operation>\n" +
                "                            <WorkStation/>\n" +
                "                        <WarehouseInspection>" + inspection.warehouseInspection + "</WarehouseInspection>\n" +
                "                            <WarehouseInspectionLine>" + inspection.warehouseInspectionLine + "</WarehouseInspectionLine>\n" +
                "                            <WarehouseInspectionLine>" + inspection.warehouseInspectionLine + "</WarehouseInspectionLine>\n" +
                "                        </OrderInspection>\n" +
                "                    </QualityInspection_WT>\n" +
                "                </DataArea>\n" +
                "            </CompleteRequest>\n" +
                "        </qual:Complete>\n" +
                "    </soapenv:Body>\n" +
                "</soapenv:Envelope>";
    }

    /**
     * Builds a Process request with the same identifying fields as the Complete request but
     * without the period fields.
     */
    private String getProcessOrderInspRequestBody(OrderInspection inspection) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:qual=\"http://www.branerix.com/businessinterface/QualityInspection_WT\">\n" +
                "    <soapenv:Header>\n" +
                "        <qual:Activation>\n" +
                "            <company>" + SharedPrefs.getInstance(this).getCompanyCode() + "</company>\n" +
                "        </qual:Activation>\n" +
                "    </soapenv:Header>\n" +
                "    <soapenv:Body>\n" +
                "        <qual:Process>\n" +
                "            <ProcessRequest>\n" +
                "                <ControlArea LocalTime=\"true\"/>\n" +
                "                <DataArea>\n" +
                "                    <QualityInspection_WT>\n" +
                "                        <OrderInspection>\n" +
                "                            <OrderOrigin>" + inspection.orderOrigin + "</OrderOrigin>\n" +
                "                            <OrderNumber>" + inspection.orderNumber + "</OrderNumber>\n" +
                "                            <OriginOrderLine>" + inspection.originOrderLine + "</OriginOrderLine>\n" +
                "                            <OriginOrderSequence>" + inspection.originOrderSequence + "</OriginOrderSequence>\n" +
                "                            <Operation>" + inspection.operation + "</Operation>\n" +
                "                            <WorkStation/>\n" +
                "                        <WarehouseInspection>" + inspection.warehouseInspection + "</WarehouseInspection>\n" +
                "                            <WarehouseInspectionLine>" + inspection.warehouseInspectionLine + "</WarehouseInspectionLine>\n" +
                "                        </OrderInspection>\n" +
                "                    </QualityInspection_WT>\n" +
                "                </DataArea>\n" +
                "            </ProcessRequest>\n" +
                "        </qual:Process>\n" +
                "    </soapenv:Body>\n" +
                "</soapenv:Envelope>";
    }

    /**
     * Builds a ReInspection request. The period values come from getInspectionsRequestData and the
     * assigned-to-me flag from SharedPrefs. The warehouse and workcenter come from the inspection
     * rather than from the saved selections.
     */
    private String getReInspectOrderRequestBody(OrderInspection inspection) {
        InspectionsRequest inspectionsRequest = SharedPrefs.getInstance(this).getInspectionsRequestData();
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:qual=\"http://www.branerix.com/businessinterface/QualityInspection_WT\">\n" +
                "    <soapenv:Header>\n" +
                "        <qual:Activation>\n" +
                "            <company>" + SharedPrefs.getInstance(this).getCompanyCode() + "</company>\n" +
                "        </qual:Activation>\n" +
                "    </soapenv:Header>\n" +
                "    <soapenv:Body>\n" +
                "        <qual:ReInspection>\n" +
                "            <ReInspectionRequest>\n" +
                "                <ControlArea LocalTime=\"true\"/>\n" +
                "                <DataArea>\n" +
                "                    <QualityInspection_WT>\n" +
                "                      <PeriodType>" + inspectionsRequest.requestPeriodType + "</PeriodType>\n" +
                "                      <PeriodNumber>" + inspectionsRequest.requestPeriodNumber + "</PeriodNumber>\n" +
                "                      <PeriodYear>" + inspectionsRequest.requestYear + "</PeriodYear>\n" +
                "                       <AssignedToMe>" + SharedPrefs.getInstance(this).isShowOnlyMe() + "</AssignedToMe>" +
                "                             <SelectedWarehouse>" + inspection.warehouse + "</SelectedWarehouse>" +
                "                              <SelectedWorkcenter>" + inspection.workcenter + "</SelectedWorkcenter>" +
                "                             <OrderInspection>\n" +
                "                            <OrderOrigin>" + inspection.orderOrigin + "</OrderOrigin>\n" +
                "                            <OrderNumber>" + inspection.orderNumber + "</OrderNumber>\n" +
                "                            <OriginOrderLine>" + inspection.originOrderLine + "</OriginOrderLine>\n" +
                "                            <OriginOrderSequence>" + inspection.originOrderSequence + "</OriginOrderSequence>\n" +
                "                            <Operation>" + inspection.operation + "</Operation>\n" +
                "                            <WorkStation/>\n" +
                "                            <WarehouseInspection>" + inspection.warehouseInspection + "</WarehouseInspection>\n" +
                "                            <WarehouseInspectionLine>" + inspection.warehouseInspectionLine + "</WarehouseInspectionLine>\n" +
                "                        </OrderInspection>\n" +
                "                    </QualityInspection_WT>\n" +
                "                </DataArea>\n" +
                "            </ReInspectionRequest>\n" +
                "        </qual:ReInspection>\n" +
                "    </soapenv:Body>\n" +
                "</soapenv:Envelope>";
    }

    /**
     * Builds the smallest Show body: the company header and the completed-orders flag, with no
     * period or selections.
     */
    private String getInitialRequestBody() {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:qual=\"http://www.branerix.com/businessinterface/QualityInspection_WT\">\n" +
                "    <soapenv:Header>\n" +
                "        <qual:Activation>\n" +
                checkCompany() +
                "        </qual:Activation>\n" +
                "    </soapenv:Header>\n" +
                "    <soapenv:Body>\n" +
                "        <qual:Show>\n" +
                "            <ShowRequest>\n" +
                "                <ControlArea></ControlArea>\n" +
                "                <DataArea>\n" +
                "                    <QualityInspection_WT>\n" +
                "<ShowAllInspectionOrderLines>" + SharedPrefs.getInstance(this).isCompletedOrdersEnabled() + "</ShowAllInspectionOrderLines>\n" +
                "                    </QualityInspection_WT>\n" +
                "                </DataArea>\n" +
                "            </ShowRequest>\n" +
                "        </qual:Show>\n" +
                "    </soapenv:Body>\n" +
                "</soapenv:Envelope>";
    }

    /**
     * Builds the full order-list Show request. After the period and flags come site, company,
     * warehouses, workcenters and origins, each read from SharedPrefs. A selection with nothing
     * saved adds no elements. For example, two saved warehouses W1 and W2 give two
     * SelectedWarehouse lines. Any failure is caught, and the builder's content so far is
     * returned.
     */
    public String getShowRequestBody() {
        StringBuilder body = new StringBuilder();
        try {
            InspectionsRequest inspectionsRequest = SharedPrefs.getInstance(this).getInspectionsRequestData();

            body.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:qual=\"http://www.branerix.com/businessinterface/QualityInspection_WT\">\n" +
                    "    <soapenv:Header>\n" +
                    "        <qual:Activation>\n").append(checkCompany()).append("        </qual:Activation>\n" +
                    "    </soapenv:Header>\n" +
                    "    <soapenv:Body>\n" +
                    "        <qual:Show>\n" +
                    "            <ShowRequest>\n" +
                    "               <ControlArea LocalTime=\"true\"/>\n" +
                    "                <DataArea>\n" +
                    "                    <QualityInspection_WT>\n" +
                    "                        <PeriodType>").append(inspectionsRequest.requestPeriodType).append("</PeriodType>\n" +
                    "                        <PeriodNumber>").append(inspectionsRequest.requestPeriodNumber).append("</PeriodNumber>\n" +
                    "                        <PeriodYear>").append(inspectionsRequest.requestYear).append("</PeriodYear>\n" +
                    "<AssignedToMe>").append(SharedPrefs.getInstance(this).isShowOnlyMe()).append("</AssignedToMe>\n" +
                    "<ShowAllInspectionOrderLines>").append(SharedPrefs.getInstance(this).isCompletedOrdersEnabled()).append("</ShowAllInspectionOrderLines>\n" +
                    addSelectedSite() +
                    addSelectedCompany() +
                    addWarehouse() +
                    addWorkcenter() +
                    addOrigins() +
                    "                    </QualityInspection_WT>\n" +
                    "                </DataArea>\n" +
                    "            </ShowRequest>\n" +
                    "        </qual:Show>\n" +
                    "    </soapenv:Body>\n" +
                    "</soapenv:Envelope>");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * Supplies the company element for the Activation header of most SOAP bodies here, from the
     * saved company code.
     */
    private String checkCompany() {
        try {
            return "            <company>" + SharedPrefs.getInstance(this).getCompanyCode() + "</company>\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Gives a SelectedSite element only when info is present and its site id is not empty.
     * Otherwise it gives "".
     */
    private String checkSite(SettingsInfo info) {
        if (info != null) {
            String site = info.site.siteId;
            if (!TextUtils.isEmpty(site)) {
                return "                        <SelectedSite>" + site + "</SelectedSite>";
            }
        }
        return "";
    }

    /**
     * Sends the same saved company code used in the header, as a SelectedCompany filter element.
     */
    private String addSelectedCompany() {
        try {

            return "                        <SelectedCompany>" + SharedPrefs.getInstance(this).getCompanyCode() + "</SelectedCompany>";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Origins are saved as a JSON array string, and each object's key_or_id becomes one
     * SelectedOrigin element. A malformed string, or an object without the key, throws. That
     * exception is caught, and the elements built before it are returned.
     */
    private String addOrigins() {
        StringBuilder body = new StringBuilder();
        try {
            String originsArray = SharedPrefs.getInstance(this).getOrigins();
            JSONArray array = new JSONArray(originsArray);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                body.append("<SelectedOrigin>").append(ignoreSpecialCharacters(obj.getString("key_or_id"))).append("</SelectedOrigin>\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * Same pattern as addOrigins, using each object's wh_id. For example, [{"wh_id":"W1"}] gives
     * one SelectedWarehouse element.
     */
    private String addWarehouse() {
        StringBuilder body = new StringBuilder();
        try {
            String warehouses = SharedPrefs.getInstance(this).getWarehouses();
            JSONArray array = new JSONArray(warehouses);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                body.append("<SelectedWarehouse>").append(ignoreSpecialCharacters(obj.getString("wh_id"))).append("</SelectedWarehouse>\n");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * Always returns a Company object, never null. Its fields are filled only when a company code
     * is saved; otherwise they keep the Company defaults, which the upload and download bodies
     * then use.
     */
    public Company getCompanyFromSharedPrefs() {
        Company company = new Company();
        try {
            SharedPrefs sharedPrefs = SharedPrefs.getInstance(this);
            String companyId = sharedPrefs.getCompanyCode();
            if (!TextUtils.isEmpty(companyId)) {
                company.companyID = companyId;
                company.isSiteImpl = sharedPrefs.isSiteImpl();
                company.companyDesc = sharedPrefs.getCompanyDesc();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        trackLogThread("Company: " + company.companyID);
        return company;
    }

    /**
     * Same pattern as addOrigins, using each object's wc_id for SelectedWorkcenter elements.
     */
    private String addWorkcenter() {
        StringBuilder body = new StringBuilder();
        try {
            String workcenters = SharedPrefs.getInstance(this).getWorkcenters();
            JSONArray array = new JSONArray(workcenters);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                body.append("<SelectedWorkcenter>").append(ignoreSpecialCharacters(obj.getString("wc_id"))).append("</SelectedWorkcenter>\n");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * The view only supplies the window token, so any view in the same window can be passed.
     */
    public void hideKeyboardFrom(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reads the bundled dependencies.txt asset. Each trimmed line is split on '*' into name,
     * version and licence fields; for example, "libA*1.0*licence" gives one entry. A line with
     * fewer than three fields, including an empty one, throws an index exception. That exception
     * ends the reading, and the entries parsed before it are returned.
     */
    public ArrayList<Dependency> getDependencies() {
        ArrayList<Dependency> dependencies = new ArrayList<>();
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open("dependencies.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                Dependency dependency = new Dependency();
                line = line.trim();
                // The asterisk is escaped because split takes a regular expression, where an
                // unescaped * is a quantifier.
                String[] fields = line.split("\\*");
                dependency.libName = fields[0];
                dependency.libVersion = fields[1];
                dependency.libLicenseUrl = fields[2];
                dependencies.add(dependency);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return dependencies;
    }

    /**
     * A List request to the Company service that selects number, description, type and site-active
     * flag, filtered to companies of type logistic or both. Its Activation header has no company
     * element, unlike the QualityInspection_WT bodies.
     */
    public String getCompaniesRequest() {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:com=\"http://www.branerix.com/businessinterface/Company\">\n" +
                "    <soapenv:Header>\n" +
                " <com:Activation>\n" +
                " </com:Activation>\n" +
                "    </soapenv:Header>\n" +
                "    <soapenv:Body>\n" +
                "        <com:List>\n" +
                "            <ListRequest>\n" +
                "                <ControlArea>\n" +
                "                    <Selection>\n" +
                "                        <selectionAttribute>Company.CompanyNumber</selectionAttribute>\n" +
                "                        <selectionAttribute>Company.CompanyDescription</selectionAttribute>\n" +
                "                        <selectionAttribute>Company.CompanyType</selectionAttribute>\n" +
                "                        <selectionAttribute>Company.IsSitesActive</selectionAttribute>\n" +
                "                    </Selection>\n" +
                "                    <Filter>\n" +
                "                        <LogicalExpression>\n" +
                "                            <logicalOperator>or</logicalOperator>\n" +
                "                            <ComparisonExpression>\n" +
                "                                <comparisonOperator>eq</comparisonOperator>\n" +
                "                                <attributeName>Company.CompanyType</attributeName>\n" +
                "                                <instanceValue>logistic</instanceValue>\n" +
                "                            </ComparisonExpression>\n" +
                "                            <ComparisonExpression>\n" +
                "                                <comparisonOperator>eq</comparisonOperator>\n" +
                "                                <attributeName>Company.CompanyType</attributeName>\n" +
                "                                <instanceValue>both</instanceValue>\n" +
                "                            </ComparisonExpression>\n" +
                "                        </LogicalExpression>\n" +
                "                    </Filter>\n" +
                "                </ControlArea>\n" +
                "            </ListRequest>\n" +
                "        </com:List>\n" +
                "    </soapenv:Body>\n" +
                "</soapenv:Envelope>";
    }

    /**
     * Called after storage write permission is granted in the downloadVideo flow.
     */
    public interface Listener {
        void onPermissionGranted();
    }

    /**
     * The three constants are the result strings passed to onDialogButtonClick, and the switch
     * blocks in this class compare against them.
     */
    public interface AlertDialogClickListener {

        String POSITIVE_BUTTON = "pos";
        String NEGATIVE_BUTTON = "neg";
        String NEUTRAL_BUTTON = "neu";

        void onDialogButtonClick(String result);
    }

    /**
     * Receives one of the AlertDialogClickListener button keys from showUnsyncedAlert.
     */
    public interface SyncListener {
        void onSync(String result);
    }

    /**
     * Told by refreshAccessToken whether new tokens were saved to LoginSession.
     */
    public interface OnTokenRefresh {
        void onTokenReceived();

        void onTokenReceiveFailed();
    }

    /**
     * Registered through setNetworkConnectionListener. onNetworkAvailable is called from
     * networkCallback.onAvailable.
     */
    public interface NetworkConnectionListener {
        void onNetworkAvailable();

        void onNetworkLost();
    }

    /**
     * Passed to showLogLayout. When present, it replaces the default action of emailing the log
     * when stop debug is tapped.
     */
    public interface OnDebugStoppedListener {
        void onDebugStopped();
    }
}
