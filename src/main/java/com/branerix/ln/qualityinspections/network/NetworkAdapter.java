/*
 * Sends the app's HTTPS API requests and downloads images and videos on AsyncTask background
 * threads, then reports each outcome on the main thread. apiRequest checks connectivity and starts
 * a NetworkAsync, which sends a BDERequest with the stored bearer token and fills a BDEResponse.
 * Its onPostExecute routes the result to a callback and, for most errors, through showErrorAlert,
 * which picks a message and may show an alert. loadImage and downloadVideo fetch an asset URL that
 * getAssetURL builds from a pID, save the bytes under the app's files directory, and report
 * through OnImageLoadedResponse or OnNetworkResponseCallbacks.
 */
package com.branerix.ln.qualityinspections.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.settings.CreateManagedFailedLogActivity;
import com.branerix.ln.qualityinspections.settings.ServerSettingsActivity;
import com.branerix.ln.qualityinspections.sharedpreferences.LoginSession;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class NetworkAdapter {

    /**
     * Used for connectivity checks, strings, toasts, alerts, starting activities and the files
     * directory. The certificate alert casts it to Activity.
     */
    private Context context;

    public NetworkAdapter(Context context) {
        this.context = context;
    }

    /**
     * Offline, no task starts: the callback, if any, gets onErrorCallback with all three arguments
     * null. A toast appears only when a logged-in user exists who is not in offline mode. Online
     * requests run on AsyncTask.SERIAL_EXECUTOR, so they execute one at a time in submission
     * order.
     */
    public void apiRequest(BDERequest bdeRequest, OnNetworkResponseCallbacks onNetworkResponseCallbacks) {
        if (Utils.isNetworkAvailable(context)) {
            new NetworkAsync(bdeRequest, onNetworkResponseCallbacks).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            if (onNetworkResponseCallbacks != null) {
                Utils.trackLogThread("Api Request Failed");
                onNetworkResponseCallbacks.onErrorCallback(null, null, null);
            }
            UserData userData = XMLParser.getInstance(context).getCurrentLoggedInUser();
            if (userData != null && !userData.isOffline) {
                Toast.makeText(context, context.getString(R.string.networkConnectionError), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The video is fetched by pID through getAssetURL, and urlString only names the saved file.
     * Offline, unlike apiRequest, the toast always shows.
     */
    public void downloadVideo(String urlString, String pID, OnNetworkResponseCallbacks onNetworkResponseCallbacks) {
        if (Utils.isNetworkAvailable(context)) {
            new DownloadVideoTask(urlString, pID, onNetworkResponseCallbacks).execute();
        } else {
            if (onNetworkResponseCallbacks != null) {
                Utils.trackLogThread("Video Download Failed");
                onNetworkResponseCallbacks.onErrorCallback(null, null, null);
            }
            Toast.makeText(context, context.getString(R.string.networkConnectionError), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offline, onImageLoadFailure is called without a null check, so onImageLoadedResponse must be
     * non-null then. Online failures arrive through onImageLoaded with a null bitmap instead.
     */
    public void loadImage(String urlString, String pID, OnImageLoadedResponse onImageLoadedResponse) {
        if (Utils.isNetworkAvailable(context)) {
            new LoadImageTask(urlString, pID, onImageLoadedResponse).execute();
        } else {
            Toast.makeText(context, context.getString(R.string.networkConnectionError), Toast.LENGTH_SHORT).show();
            Utils.trackLogThread("Image Loading Failed");
            onImageLoadedResponse.onImageLoadFailure();
        }
    }


    /**
     * Created only by apiRequest through the private constructor, one instance per request, since
     * an AsyncTask can be executed only once.
     */
    public class NetworkAsync extends AsyncTask<Void, Void, Void> {

        private BDERequest bdeRequest;
        private BDEResponse bdeResponse;
        private OnNetworkResponseCallbacks onNetworkResponseCallbacks;
        /**
         * Set only on SSLHandshakeException. It makes onPostExecute show the certificate alert and
         * skip all status handling.
         */
        private boolean isSSLError = false;

        private NetworkAsync(BDERequest bdeRequest, OnNetworkResponseCallbacks onNetworkResponseCallbacks) {
            this.bdeRequest = bdeRequest;
            this.onNetworkResponseCallbacks = onNetworkResponseCallbacks;
            this.bdeResponse = new BDEResponse();
        }

        /**
         * Any exception other than a handshake failure is only printed. That leaves bdeResponse
         * with isSuccess false, code 0 and response null, which onPostExecute treats as an empty
         * response.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {

                URL url = new URL(bdeRequest.requestURL);
                // The cast needs an https requestURL. An http URL opens a plain HttpURLConnection,
                // the ClassCastException is caught below, and the call ends as an empty response.
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setRequestMethod(bdeRequest.requestMethod);
                // The token is read on the background thread at send time, so the value stored
                // when the task actually runs is the one sent.
                httpsURLConnection.addRequestProperty("Authorization", "Bearer " + LoginSession.getInstance().getAccessToken());
                // Language and country joined by a hyphen, e.g. en and US give en-US.
                httpsURLConnection.addRequestProperty("inforCurrentLanguage", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
                httpsURLConnection.addRequestProperty("Content-Type", bdeRequest.requestContentType);
                httpsURLConnection.addRequestProperty("Accept", bdeRequest.acceptContentType);
                // The access token is kept out of the log
                Map<String, List<String>> loggedProperties = new HashMap<>(httpsURLConnection.getRequestProperties());
                loggedProperties.remove("Authorization");
                Utils.trackLogThread("Request properties - " + loggedProperties.toString());
                Utils.trackLogThread("Requested Url - " + url);
                Utils.trackLogThread("Request method - " + bdeRequest.requestMethod);

                // Output is enabled only for a non-empty body, so a GET with no body sends none.
                // getBytes encodes the body with the platform default charset.
                if (!TextUtils.isEmpty(bdeRequest.requestBody)) {
                    httpsURLConnection.setDoOutput(true);
                    DataOutputStream dataOutputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
                    dataOutputStream.write(bdeRequest.requestBody.getBytes());
                    dataOutputStream.flush();
                    dataOutputStream.close();
                    Utils.trackLogThread("Request Body -    " + bdeRequest.requestBody);
                }
                // Only 200 to 299 counts as success. Other statuses read the body from
                // getErrorStream, where the server's error text is.
                if (httpsURLConnection.getResponseCode() < 300 &&
                        httpsURLConnection.getResponseCode() >= 200 ) {
                    bdeResponse.isSuccess = true;
                    bdeResponse.code = httpsURLConnection.getResponseCode();
                    bdeResponse.response = Utils.getStringFromStream(httpsURLConnection.getInputStream());
                } else {
                    bdeResponse.isSuccess = false;
                    bdeResponse.code = httpsURLConnection.getResponseCode();
                    bdeResponse.response = Utils.getStringFromStream(httpsURLConnection.getErrorStream());
                }
            } catch (SSLHandshakeException e) {
                e.printStackTrace();
                isSSLError = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread and reports nothing at all when no callback was given, not even
         * the certificate alert. Failures are checked in a fixed order: SSL, empty body, 401, 400,
         * then the rest. For example, a 401 with an empty body goes to onNullResponse, not
         * onAuthorizationFailed.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (onNetworkResponseCallbacks != null) {
                if (bdeResponse.isSuccess) {
                    Utils.trackLogThread("Success Response   " + bdeResponse.code);
                    onNetworkResponseCallbacks.onSuccess(bdeRequest, bdeResponse);
                } else {
                    if (isSSLError) {
                        // The callback is told before the alert appears. Tapping OK, reported as
                        // pos, calls finishAffinity, which closes this activity and those below it
                        // in its task.
                        onNetworkResponseCallbacks.onErrorCallback(bdeRequest, bdeResponse, context.getString(R.string.certificateIssue));
                        Utils.trackLogThread("SSL Error   " + bdeResponse.code);

                        Utils.showAlert(context, context.getString(R.string.warning),
                                context.getString(R.string.certificateIssue),
                                context.getString(R.string.ok), "", "",
                                new BaseActivity.AlertDialogClickListener() {
                                    @Override
                                    public void onDialogButtonClick(String positiveButtonTapped) {
                                        if (positiveButtonTapped.equals("pos")) {
                                            ((Activity) context).finishAffinity();
                                        }
                                    }
                                });
                        return;
                    }
                    Utils.trackLogThread("error onPostExecute: Code&Resp " + bdeResponse.code + " " + bdeResponse.response);
                    if (TextUtils.isEmpty(bdeResponse.response)) {
                        onNetworkResponseCallbacks.onNullResponse(bdeRequest, bdeResponse);
                    } else if (bdeResponse.code == 401) {
                        onNetworkResponseCallbacks.onAuthorizationFailed(bdeRequest, bdeResponse);
                    } else if (bdeResponse.code == 400) {
                        // A 400 counts as an authorization failure only when no access token is
                        // stored. Otherwise it is an error like any other.
                        if (TextUtils.isEmpty(LoginSession.getInstance().getAccessToken()))
                            onNetworkResponseCallbacks.onAuthorizationFailed(bdeRequest, bdeResponse);
                        else
                            showErrorAlert(bdeRequest, bdeResponse, onNetworkResponseCallbacks);
                    } else {
                        // requestType is read only here, so it must be non-null for requests that
                        // keep showError true and reach this branch. A 403 on an attachments
                        // request gets its own alert and message instead of the generic forbidden
                        // text.
                        if (bdeRequest.showError) {
                            if (bdeRequest.requestType.equalsIgnoreCase(BDERequest.REQUEST_ATTACHMENTS) && bdeResponse.code == 403) {
                                Utils.showAlert(context, "", context.getString(R.string.forbiddenAccess_Attachments), context.getString(R.string.ok), "", "", null);
                                onNetworkResponseCallbacks.onErrorCallback(bdeRequest, bdeResponse, context.getString(R.string.forbiddenAccess_Attachments));
                                return;
                            }
                        }
                        // Reached for any other non-2xx status with a body, and for an attachments
                        // 403 when showError is false.
                        showErrorAlert(bdeRequest, bdeResponse, onNetworkResponseCallbacks);
                    }
                }
            }
        }
    }

    /**
     * Downloads one image, saves it as a JPEG named from the UUID of urlString, and hands the
     * decoded bitmap to the listener. bdeResponse.code is set only for statuses 200 and 202.
     */
    private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

        private BDEResponse bdeResponse;
        private OnImageLoadedResponse onImageLoadedResponse;
        private String urlString;
        private String pID;

        private LoadImageTask(String urlString, String pID, OnImageLoadedResponse onImageLoadedResponse) {
            this.urlString = urlString;
            this.pID = pID;
            this.onImageLoadedResponse = onImageLoadedResponse;
            this.bdeResponse = new BDEResponse();
        }

        /**
         * A 202 returns no bitmap but passes code 202 on. Any other status, or an exception, gives
         * a null bitmap with code 0. No timeouts are set, so the platform defaults apply.
         */
        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                URL url = new URL(getAssetURL(pID));
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.addRequestProperty("Authorization", "Bearer " + LoginSession.getInstance().getAccessToken());
                httpURLConnection.setRequestMethod(BDERequest.METHOD_GET);
                httpURLConnection.addRequestProperty("Content-Type", "application/octet-stream;charset=utf-8");

                if (httpURLConnection.getResponseCode() == 202) {
                    bdeResponse.code = httpURLConnection.getResponseCode();
                    httpURLConnection.disconnect();
                } else if (httpURLConnection.getResponseCode() == 200) {
                    bdeResponse.code = httpURLConnection.getResponseCode();
                    // The same urlString always maps to the same file name, so a new download
                    // overwrites the earlier copy.
                    File file = context.getFilesDir();
                    String saveFileName = Utils.generateUUIDFromString(urlString) + ".jpeg";
                    file = new File(file, saveFileName);
                    // Copies in 5 KB chunks. read returns the number of bytes actually read, and
                    // only those are written, so the last short chunk is not padded.
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream(), 5 * 1024);
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    byte[] data = new byte[5 * 1024];
                    int i = 0;
                    while ((i = bufferedInputStream.read(data)) != -1) {
                        fileOutputStream.write(data, 0, i);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // decodeFile returns null when the bytes are not a decodable image, so a 200
                    // can still yield a null bitmap.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    httpURLConnection.disconnect();
                    // Runs after each saved file, so the limit is checked every time the cache
                    // grows.
                    Utils.checkLimitAndDeleteOldest(context);
                    return bitmap;
                } else
                    return null;
            } catch (Exception e) {
                e.printStackTrace();
                // A copy cut short leaves no partial image to be taken for the cached copy.
                new File(context.getFilesDir(), Utils.generateUUIDFromString(urlString) + ".jpeg").delete();
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // With no listener, only the code is logged. This method never calls
            // onImageLoadFailure, so online failures reach the listener as a null bitmap.
            if (onImageLoadedResponse != null) {
                onImageLoadedResponse.onImageLoaded(bitmap, bdeResponse);
            } else {
                Utils.trackLogThread("failed to load image" + bdeResponse.code);
            }
        }
    }

    /**
     * Downloads one video with 60-second connect and read timeouts and saves it as an MP4 named
     * from the UUID of url. Success needs a 200 and a copy that finishes without an exception.
     */
    private class DownloadVideoTask extends AsyncTask<Void, Void, Void> {

        private String url, pID;
        private OnNetworkResponseCallbacks onNetworkResponseCallbacks;
        BDEResponse bdeResponse;

        private DownloadVideoTask(String url, String pID, OnNetworkResponseCallbacks onNetworkResponseCallbacks) {
            this.url = url;
            this.pID = pID;
            this.onNetworkResponseCallbacks = onNetworkResponseCallbacks;
            bdeResponse = new BDEResponse();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                File file;
                URL inUrl = new URL(getAssetURL(pID));
                HttpURLConnection httpURLConnection = (HttpURLConnection) inUrl.openConnection();
                httpURLConnection.addRequestProperty("Authorization", "Bearer " + LoginSession.getInstance().getAccessToken());
                httpURLConnection.setRequestMethod(BDERequest.METHOD_GET);
                httpURLConnection.addRequestProperty("Content-Type", "application/octet-stream;charset=utf-8");
                httpURLConnection.setConnectTimeout(60000);
                httpURLConnection.setReadTimeout(60000);

                String saveFileName = Utils.generateUUIDFromString(url) + ".mp4";
                // getInputStream is called before the status check and throws for statuses of 400
                // and above. Those failures reach the catch block, not the else branch.
                InputStream inputStream = httpURLConnection.getInputStream();
                if (httpURLConnection.getResponseCode() == 200) {
                    bdeResponse.isSuccess = true;
                    file = context.getFilesDir();
                    file = new File(file, saveFileName);

                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 5 * 1024);

                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    byte[] data = new byte[5 * 1024];
                    int i = 0;
                    while ((i = bufferedInputStream.read(data)) != -1) {
                        fileOutputStream.write(data, 0, i);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    Utils.checkLimitAndDeleteOldest(context);
                } else {
                    // Reached only for non-200 statuses below 400, for example 204.
                    bdeResponse.isSuccess = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A copy cut short fails, and leaves no partial video to be taken for the cached
                // copy.
                bdeResponse.isSuccess = false;
                new File(context.getFilesDir(), Utils.generateUUIDFromString(url) + ".mp4").delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (onNetworkResponseCallbacks != null) {
                if (bdeResponse.isSuccess) {
                    // Both arguments are null, so onSuccess must not rely on them for video
                    // downloads.
                    onNetworkResponseCallbacks.onSuccess(null, null);
                } else {
                    Utils.trackLogThread("Video File Download Failed");
                    onNetworkResponseCallbacks.onErrorCallback(null, null, null);
                }
            }
        }
    }


    /**
     * Turns a status into a message, and an alert when the request has showError set. The callback
     * always gets onErrorCallback, except for the early returns below.
     */
    private void showErrorAlert(final BDERequest bdeRequest, final BDEResponse bdeResponse, final OnNetworkResponseCallbacks onNetworkResponseCallbacks) {
        // The message comes from the status: a 404 gives the not-found text, and a 400 with a
        // stored token falls to default, which parses the server's message from the body.
        String alertMsg = "";
        switch (bdeResponse.code) {
            case 403:
                alertMsg = context.getString(R.string.forbiddenAccess);
                break;
            case 404:
                alertMsg = context.getString(R.string.serviceNotFound);
                break;
            case 408:
            case 504:
                alertMsg = context.getString(R.string.errorTimeout);
                break;
            case 500:
                // A 500 uses the server's parsed message when there is one, falling back to a
                // generic internal-server text. A message equal to the createmanged string opens
                // CreateManagedFailedLogActivity instead of showing an alert.
                alertMsg = XMLParser.getInstance(context).getErrorMessage(bdeResponse.response);
                if (TextUtils.isEmpty(alertMsg)) {
                    alertMsg = context.getString(R.string.internalServer);
                } else if (alertMsg.equalsIgnoreCase(context.getString(R.string.createmanged))) {
                    context.startActivity(new Intent(context, CreateManagedFailedLogActivity.class));
                    onNetworkResponseCallbacks.onErrorCallback(bdeRequest, bdeResponse, alertMsg);
                    return;
                }
                break;
            case 503:
                alertMsg = context.getString(R.string.serverUnavailable);
                break;
            default:
                // Any unlisted status, 400 included, shows only a message parsed from the body. If
                // none can be parsed, the caller gets onNullResponse and no alert.
                alertMsg = XMLParser.getInstance(context).getErrorMessage(bdeResponse.response);
                if (TextUtils.isEmpty(alertMsg)) {
                    onNetworkResponseCallbacks.onNullResponse(bdeRequest, bdeResponse);
                    return;
                }
        }

        // No alert in Server settings, which shows the message itself, nor for a request with
        // showError false.
        if (context instanceof ServerSettingsActivity || !bdeRequest.showError) {
            onNetworkResponseCallbacks.onErrorCallback(bdeRequest, bdeResponse, alertMsg);
        } else {
            Utils.showAlert(context, "", alertMsg, context.getString(R.string.ok), null, null, null);
            onNetworkResponseCallbacks.onErrorCallback(bdeRequest, bdeResponse, alertMsg);
        }
    }

    /**
     * Joins the stored gateway base URL, a slash, the tenant id, a fixed items path around
     * assetId, and a fixed query string. assetId is inserted as given, without URL encoding.
     */
    public String getAssetURL(String assetId) {
        return SharedPrefs.getInstance(context).getBaseURLIONGateWay() + "/" + SharedPrefs.getInstance(context).getTenantId() + "/IDM/api/items/" + assetId + "/resource/stream?%24webdav=false";
    }
}
