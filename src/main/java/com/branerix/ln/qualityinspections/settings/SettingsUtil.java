/*
 * Converts server sign-in settings between three forms: a JSON text with short keys read from a QR
 * code, a Server object, and the values kept in SharedPrefs. parseJSONServerData and
 * createQRCodeStringFromServer convert between text and Server using the same keys.
 * setServerDataInPreferences and getServerFromPreferences convert between Server and prefs, and
 * clearServerFromPrefs blanks the stored values. validateServer accepts scanned text only when it
 * contains the expected client name.
 */
package com.branerix.ln.qualityinspections.settings;

import android.content.Context;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsUtil {

    public static final int DURATION = 3000;

    /**
     * Checked by validateServer and always written as "cn" by createQRCodeStringFromServer, so a
     * generated QR text passes validation.
     */
    private static final String EXPECTED_CLIENT_NAME = "LN Quality Inspections Android";

    /**
     * Copies every Server field to prefs and sets the saved flag last, so the flag turns true only
     * after all values are written.
     */
    public static void setServerDataInPreferences(final Context context, final Server server) {

        SharedPrefs sharedPrefs = SharedPrefs.getInstance(context);
        sharedPrefs.setServerId(server.serverId);
        sharedPrefs.setEnvironmentVariable(server.environmentVariable);
        sharedPrefs.setClientID(server.clientID);
        sharedPrefs.setClientSecret(server.clientSecret);
        sharedPrefs.setBaseURLIONGateWay(server.baseUrlIonGateway);
        sharedPrefs.setBaseURLAuthorization(server.baseUrlAuthorization);
        sharedPrefs.setAuthorizationPath(server.authorizationPath);
        sharedPrefs.setTokenPath(server.tokenPath);
        sharedPrefs.setRevokePath(server.revokePath);
        sharedPrefs.setCallBackURL(server.callbackUrl);
        sharedPrefs.setTenantId(server.tenantId);
        sharedPrefs.setMDMServer(server.mdmServer);
        sharedPrefs.setScopes(server.scopes);
        sharedPrefs.setQrAppAuthVersion(server.qrAppAuthVersion);
        sharedPrefs.setClientName(server.clientName);
        sharedPrefs.setQrCode(server.qrCodeString);

        sharedPrefs.setIsSharedPreferencesSaved(true);
    }

    /**
     * Clears the saved flag first, then sets each value to an empty string and the MDM flag to
     * false.
     */
    public static void clearServerFromPrefs(final Context context) {

        SharedPrefs sharedPrefs = SharedPrefs.getInstance(context);
        sharedPrefs.setIsSharedPreferencesSaved(false);
        sharedPrefs.setEnvironmentVariable("");
        sharedPrefs.setClientID("");
        sharedPrefs.setClientSecret("");
        sharedPrefs.setBaseURLIONGateWay("");
        sharedPrefs.setBaseURLAuthorization("");
        sharedPrefs.setAuthorizationPath("");
        sharedPrefs.setTokenPath("");
        sharedPrefs.setRevokePath("");
        sharedPrefs.setCallBackURL("");
        sharedPrefs.setTenantId("");
        sharedPrefs.setQrAppAuthVersion("");
        sharedPrefs.setScopes("");
        sharedPrefs.setServerId("");
        sharedPrefs.setMDMServer(false);
        sharedPrefs.setQrCode("");
        sharedPrefs.setClientName("");
    }

    /**
     * Method will parse JSONObject to create the Server for app authentication
     *
     * @param jsonObjServer JSON String
     * @return Server object containing all mandatory fields, or null if the JSON could not be parsed
     */
    public static Server parseJSONServerData(final String jsonObjServer) {
        // Stays null if the text is not JSON or any required key is missing, because getString
        // then throws JSONException and the catch skips building the Server.
        Server newServer = null;
        try {
            JSONObject oAuthData = new JSONObject(jsonObjServer);

            final String clientId = oAuthData.getString("ci");
            final String clientSecret = oAuthData.getString("cs");
            final String baseUrlIONGateway = oAuthData.getString("iu");
            final String baseUrlAuthorization = oAuthData.getString("pu");
            final String authorizationPath = oAuthData.getString("oa");
            final String tokenPath = oAuthData.getString("ot");
            final String revokePath = oAuthData.getString("or");
            final String callbackUrl = oAuthData.getString("ru");
            final String tenantId = oAuthData.getString("ti");
            final String environmentVariable = oAuthData.getString("ev");
            final String qrAppAuthVersion = oAuthData.getString("v");
            final String clientName = oAuthData.getString("cn");
            final String scopes;

            // Scopes are joined with single spaces and trimmed; for example, ["openid","email"]
            // becomes "openid email", and an empty array gives an empty string.
            if (oAuthData.has("sc")) {
                JSONArray jarr = oAuthData.getJSONArray("sc");
                StringBuilder scopesBuilder = new StringBuilder();
                for (int i = 0; i < jarr.length(); i++) {
                    scopesBuilder.append(jarr.getString(i)).append(" ");
                }
                scopes = scopesBuilder.toString().trim();
            } else {
                //scopes are missing, take default scope
                scopes = "openid profile";
            }

            newServer = new Server();
            // serverName, serverURL and oAuthURL are taken from the tenant id, the authorization
            // base URL and the authorization path, the same mapping getServerFromPreferences uses.
            newServer.serverName = tenantId;
            newServer.serverURL = baseUrlAuthorization;
            newServer.oAuthURL = authorizationPath;
            newServer.tenantId = tenantId;
            newServer.mdmServer = false;
            newServer.selected = true;

            newServer.environmentVariable = environmentVariable;
            newServer.clientID = clientId;
            newServer.clientSecret = clientSecret;
            newServer.baseUrlIonGateway = baseUrlIONGateway;
            newServer.baseUrlAuthorization = baseUrlAuthorization;
            newServer.authorizationPath = authorizationPath;
            newServer.tokenPath = tokenPath;
            newServer.revokePath = revokePath;
            newServer.callbackUrl = callbackUrl;
            newServer.tenantId = tenantId;
            newServer.scopes = scopes;
            newServer.qrAppAuthVersion = qrAppAuthVersion;
            // Keeps the raw input text so setServerDataInPreferences can store it with setQrCode.
            newServer.qrCodeString = jsonObjServer;
            newServer.clientName = clientName;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newServer;
    }

    public static Server getServerFromPreferences(final Context context) {
        SharedPrefs sharedPrefs = SharedPrefs.getInstance(context);
        // Rebuilds a Server from prefs with the same derived fields as parseJSONServerData; the
        // selected flag is not set here.
        Server server = new Server();
        server.environmentVariable = sharedPrefs.getEnvironmentVariable();
        server.scopes = sharedPrefs.getScopes();
        server.clientID = sharedPrefs.getClientID();
        server.clientSecret = sharedPrefs.getClientSecret();
        server.baseUrlIonGateway = sharedPrefs.getBaseURLIONGateWay();
        server.baseUrlAuthorization = sharedPrefs.getBaseURLAuthorization();
        server.authorizationPath = sharedPrefs.getAuthorizationPath();
        server.tokenPath = sharedPrefs.getTokenPath();
        server.revokePath = sharedPrefs.getRevokePath();
        server.callbackUrl = sharedPrefs.getCallBackURL();
        server.tenantId = sharedPrefs.getTenantId();
        server.qrAppAuthVersion = sharedPrefs.getQrAppAuthVersion();
        server.serverName = sharedPrefs.getTenantId();
        server.serverURL = sharedPrefs.getBaseURLAuthorization();
        server.mdmServer = sharedPrefs.isMDMServer();
        server.serverId = sharedPrefs.getServerId();
        server.clientName = sharedPrefs.getClientName();
        server.qrCodeString = sharedPrefs.getQrCode();

        server.serverName = sharedPrefs.getTenantId();
        server.serverURL = sharedPrefs.getBaseURLAuthorization();
        server.oAuthURL = sharedPrefs.getAuthorizationPath();
        return server;
    }

    public static String validateServer(final Context context, final String QRdata) {
        String errorInQR = null; // No Error in QR
        // A substring check on the raw text, not a parse: null means valid, otherwise the
        // localized invalid-QR message is returned.
        if (!QRdata.contains(EXPECTED_CLIENT_NAME)) {
            errorInQR = context.getString(R.string.invalid_qr);
        }
        return errorInQR;
    }

    public static String createQRCodeStringFromServer(final Server server) {
        JSONObject object = new JSONObject();
        try {
            object.put("ci", server.clientID);
            object.put("cs", server.clientSecret);
            object.put("iu", server.baseUrlIonGateway);
            object.put("pu", server.baseUrlAuthorization);
            object.put("oa", server.authorizationPath);
            object.put("ot", server.tokenPath);
            object.put("or", server.revokePath);
            object.put("ru", server.callbackUrl);
            object.put("ti", server.tenantId);
            object.put("ev", server.environmentVariable);
            object.put("v", server.qrAppAuthVersion);
            object.put("cn", EXPECTED_CLIENT_NAME);
            // Splits on single spaces, so "openid profile" gives two entries and an empty string
            // gives one empty entry. If scopes is null, the catch returns the object with the keys
            // put so far.
            String[] scopes = server.scopes.split(" ");
            JSONArray jsonArray = new JSONArray();
            for (String scope : scopes) {
                jsonArray.put(scope);
            }
            object.put("sc", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object.toString();
    }

}
