// Stand-in for the sign-in library (com.branerix.authentication), which can't be had here.
// It gets real tokens from the token URL with a form-encoded POST (client_credentials for the
// first sign-in, refresh_token afterwards).
package com.branerix.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.branerix.authentication.listeners.AuthenticationListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class AuthenticationManager {
    private static final String PREFERENCES = "authentication_stub";
    private static final String KEY_TOKEN_URL = "token_url";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_CLIENT_SECRET = "client_secret";

    private static AuthenticationManager sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized AuthenticationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AuthenticationManager();
        }
        return sInstance;
    }

    /**
     * The first sign-in: asks tokenUrl for tokens with the client credentials, and remembers
     * them for later refreshes.
     */
    public void authenticate(Activity activity, String tokenUrl, String clientId, String clientSecret,
                             AuthenticationListener listener) {
        preferences(activity).edit()
                .putString(KEY_TOKEN_URL, tokenUrl)
                .putString(KEY_CLIENT_ID, clientId)
                .putString(KEY_CLIENT_SECRET, clientSecret)
                .apply();
        requestTokens(activity, tokenUrl, "grant_type=client_credentials"
                + "&client_id=" + encode(clientId)
                + "&client_secret=" + encode(clientSecret), listener);
    }

    /**
     * Asks the remembered token URL for new tokens in exchange for refreshToken.
     */
    public void requestForNewTokenFromRefreshToken(Activity activity, String refreshToken,
                                                   AuthenticationListener listener) {
        SharedPreferences preferences = preferences(activity);
        requestTokens(activity, preferences.getString(KEY_TOKEN_URL, null), "grant_type=refresh_token"
                + "&refresh_token=" + encode(refreshToken)
                + "&client_id=" + encode(preferences.getString(KEY_CLIENT_ID, null))
                + "&client_secret=" + encode(preferences.getString(KEY_CLIENT_SECRET, null)), listener);
    }

    public boolean isPrivateModeAuthentication(Context context) {
        return false;
    }

    /**
     * Forgets the token URL and client credentials.
     */
    public void clearAll(Context context) {
        preferences(context).edit().clear().apply();
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * POSTs body to tokenUrl on a background thread; the listener hears the result on the main
     * thread.
     */
    private void requestTokens(final Activity activity, final String tokenUrl, final String body,
                               final AuthenticationListener listener) {
        mMainHandler.post(() -> listener.onProgress(true));
        new Thread(() -> {
            String accessToken = null;
            String refreshToken = null;
            String idToken = null;
            String error = null;
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(tokenUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Accept", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                String answer = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                connection.disconnect();
                if (code != HttpsURLConnection.HTTP_OK) {
                    error = "HTTP " + code + ": " + answer;
                } else {
                    JSONObject json = new JSONObject(answer);
                    accessToken = json.getString("access_token");
                    refreshToken = json.optString("refresh_token", null);
                    idToken = json.optString("id_token", null);
                }
            } catch (Exception e) {
                error = e.toString();
            }
            final String access = accessToken;
            final String refresh = refreshToken;
            final String id = idToken;
            final String message = error;
            mMainHandler.post(() -> {
                listener.onProgress(false);
                if (message == null) {
                    listener.onAuthenticationCompletedSuccessfully(activity, access, refresh, id);
                } else {
                    listener.onAuthenticationFailedWithError(activity, message);
                }
            });
        }).start();
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
