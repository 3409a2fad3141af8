/*
 * Shows one video in a VideoView, taking its source from the launching Intent. onCreate calls
 * playVideo. playVideo either plays a local URI at once, or looks for a cached copy in the app's
 * files directory and, if there is none, asks NetworkAdapter to download it with this activity as
 * the callback target. The network callbacks close the progress indicator. onSuccess re-runs
 * playVideo so the cache lookup happens again, and an authorization failure refreshes the token
 * and repeats the same download.
 */
package com.branerix.ln.qualityinspections.attachments;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.QIConstants;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.network.BDERequest;
import com.branerix.ln.qualityinspections.network.BDEResponse;
import com.branerix.ln.qualityinspections.network.NetworkAdapter;
import com.branerix.ln.qualityinspections.network.OnNetworkResponseCallbacks;

import java.io.File;
import java.security.cert.X509Certificate;

public class VideoActivity extends BaseActivity implements OnNetworkResponseCallbacks {
    /**
     * The key text begins with a space, so senders must use this constant rather than retyping the
     * string; the same key carries either a local URI or a remote URL, chosen by IS_LOCAL.
     */
    public static final String VIDEO_URI = " video_uri";
    public static final String PID = "PID";
    public static final String VIDEO_NAME = "video_name";
    /**
     * onCreate calls when activity start
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        Utils.trackLogThread("VideoActivity Created");

        // An exception escaping playVideo is only printed, and the activity stays open with an
        // empty player.
        try {
            playVideo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        Plays the Video from VideoView, downloading it first if it is not stored yet
     */
    private void playVideo() {
        try {
            Intent intent = getIntent();
            Uri uri = null;
            // A missing IS_LOCAL extra counts as false, so the remote path with its cache lookup
            // is taken.
            boolean isLocal = intent.getBooleanExtra(QIConstants.IS_LOCAL, false);
            boolean isDownloaded = false;
            if (!isLocal) {
                File myDir = getFilesDir();
                String videoUrl = getIntent().getStringExtra(VIDEO_URI);
                // The cache file name depends only on the URL, so the same URL maps to the same
                // file on every visit (UUID from URL + ".mp4").
                String uuid = Utils.generateUUIDFromString(videoUrl);
                String fileName = uuid + QIConstants.EXTENSION_VIDEO_FILE;

                if (myDir.exists()) {
                    // The name match ignores case; if listFiles returns null the loop throws and
                    // the catch below ends the attempt with neither playback nor download.
                    for (File file : myDir.listFiles()) {
                        if (file.getName().equalsIgnoreCase(fileName)) {
                            uri = Uri.parse(file.getAbsolutePath());
                            isDownloaded = true;
                            break;
                        }
                    }
                }


                // The progress indicator shown here stays up until one of the network callbacks
                // dismisses it.
                if (!isDownloaded) {
                    showProgress();
                    NetworkAdapter networkAdapter = new NetworkAdapter(this);
                    networkAdapter.downloadVideo(getIntent().getStringExtra(VIDEO_URI), getIntent().getStringExtra(PID), this);
                } else {
                    start(uri);
                }
            } else {
                uri = Uri.parse(getIntent().getStringExtra(VIDEO_URI));
                start(uri);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void start(Uri uri) {
        try {
            final VideoView videoView = (VideoView) findViewById(R.id.videoView);
            MediaController mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(uri);
            // Playback is started from the prepared listener, once the player has loaded the
            // media.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                }
            });

            videoView.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to previous activity (if there is any)
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSuccess(BDERequest request, BDEResponse response) {
        dismissProgress();
        // Re-running playVideo repeats the files-directory lookup, so playback uses the stored
        // file if the download put it there.
        playVideo();
    }

    @Override
    public void onNullResponse(BDERequest request, BDEResponse response) {
        dismissProgress();
        // A null response closes the progress indicator and offers to send logs, with no retry.
        showSendLogAlert();
    }

    @Override
    public void onAuthorizationFailed(BDERequest request, BDEResponse response) {
        // After a new token arrives, the same download is repeated with the same URL and PID; if
        // the refresh fails, only the progress indicator is closed.
        refreshAccessToken(new OnTokenRefresh() {
            @Override
            public void onTokenReceived() {
                // call again same API
                showProgress();
                NetworkAdapter networkAdapter = new NetworkAdapter(VideoActivity.this);
                networkAdapter.downloadVideo(getIntent().getStringExtra(VIDEO_URI), getIntent().getStringExtra(PID), VideoActivity.this);
            }

            @Override
            public void onTokenReceiveFailed() {
                dismissProgress();
            }
        });
    }

    @Override
    public void onErrorCallback(BDERequest request, BDEResponse response, String errorMessage) {
        dismissProgress();
    }

    @Override
    public void onCertAllow(BDERequest request, BDEResponse response, X509Certificate certificate) {

    }

    @Override
    public void onServerNotTrusted(BDERequest request, BDEResponse response, X509Certificate certificate) {

    }

}
