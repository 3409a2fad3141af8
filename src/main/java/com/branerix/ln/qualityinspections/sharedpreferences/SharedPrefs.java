/*
 * Persists app settings, server and auth configuration, list filters, the PIN and the current user
 * in one private preferences file, through a single lazily built instance. Each getter reads one
 * fixed key with its own default (null, empty string, false, true, 0, "{}" or "[]"), and most
 * setters take a fresh editor into the shared field and write just that key, either with commit,
 * which writes synchronously, or with apply, which updates memory at once and writes to disk
 * later. The save and get pair keeps a value in a file of its own, and the inspections request is
 * stored through it as Gson JSON.
 */
package com.branerix.ln.qualityinspections.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionsRequest;
import com.branerix.ln.qualityinspections.settings.passcode.PasscodeHelper;

import org.json.JSONArray;

public class SharedPrefs {

    /**
     * The one shared instance, built from the first Context handed to getInstance and never
     * replaced.
     */
    private static SharedPrefs sharedPrefs = null;
    /**
     * Backs every typed getter and setter; only save and get open other files.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Each typed setter overwrites this with a fresh editor before writing, so it only ever refers
     * to the most recent one.
     */
    private SharedPreferences.Editor mSharedPreferencesEditor;
    /**
     * After construction, only save and get use this, to open a preferences file per key.
     */
    private Context context;

    /**
     * getInstance never calls this constructor; only the Context one below opens the preferences
     * file.
     */
    private SharedPrefs() {

    }

    private SharedPrefs(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app, and the same name gives the same
        // store on every launch.
        mSharedPreferences = context.getSharedPreferences("QUALITY_INSPECTIONS_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * The context argument matters only on the first call: if one screen calls first and another
     * screen later, both get the instance built from the first screen's context.
     */
    public static synchronized SharedPrefs getInstance(Context context) {
        if (sharedPrefs == null) {
            sharedPrefs = new SharedPrefs(context);
        }
        return sharedPrefs;
    }

    public boolean isSharedPreferencesSaved() {
        // False until setIsSharedPreferencesSaved has stored a value.
        return mSharedPreferences.getBoolean("SAVED", false);
    }

    public void setIsSharedPreferencesSaved(boolean value) {
        // edit() gives a new editor; commit then writes to disk on the calling thread and returns
        // a success flag that is dropped here.
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("SAVED", value);
        mSharedPreferencesEditor.commit();
    }

    public String getClientID() {
        // Null when no client ID has been stored, unlike getters such as getCompanyCode that
        // default to an empty string.
        return mSharedPreferences.getString("CLIENT_ID", null);
    }

    public void setClientID(String clientID) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("CLIENT_ID", clientID);
        mSharedPreferencesEditor.commit();
    }

    public String getClientSecret() {
        return mSharedPreferences.getString("CLIENT_SECRET", null);
    }

    public void setClientSecret(String clientSecret) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("CLIENT_SECRET", clientSecret);
        mSharedPreferencesEditor.commit();
    }

    public String getBaseURLIONGateWay() {
        return mSharedPreferences.getString("BASEURL_ION_GATEWAY", null);
    }

    public void setBaseURLIONGateWay(String baseURL) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("BASEURL_ION_GATEWAY", baseURL);
        mSharedPreferencesEditor.commit();
    }

    public String getBaseURLAuthorization() {
        return mSharedPreferences.getString("BASEURL_AUTHORIZATION", null);
    }

    public void setBaseURLAuthorization(String baseURL) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("BASEURL_AUTHORIZATION", baseURL);
        mSharedPreferencesEditor.commit();
    }

    public String getServerId() {
        return mSharedPreferences.getString("SERVER_ID", null);
    }

    public void setServerId(String serverId) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("SERVER_ID", serverId);
        // apply updates the in-memory values at once, so a following getServerId sees the new ID,
        // while the disk write happens later and reports no failure.
        mSharedPreferencesEditor.apply();
    }

    public boolean isManagedServersPresent() {
        return mSharedPreferences.getBoolean("MANAGED_SERVERS", false);
    }

    public void setManagedServersPresent(boolean hasServerList) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("MANAGED_SERVERS", hasServerList);
        mSharedPreferencesEditor.apply();
    }

    public boolean isAllowCustomServerList() {
        return mSharedPreferences.getBoolean("ALLOW_CUSTOM_SERVER_LIST", false);
    }

    public void setAllowCustomServerList(boolean value) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("ALLOW_CUSTOM_SERVER_LIST", value);
        mSharedPreferencesEditor.apply();
    }

    public boolean isMDMServer() {
        return mSharedPreferences.getBoolean("MDM_SERVER", false);
    }

    public void setMDMServer(boolean isMDMServer) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("MDM_SERVER", isMDMServer);
        mSharedPreferencesEditor.apply();
    }

    public boolean isForceAnalyticsSet() {
        // Independent of the ANALYTICS key; both default to false and are written separately, this
        // one with apply and setAnalytics with commit.
        return mSharedPreferences.getBoolean("FORCE_ANALYTICS", false);
    }

    public void setForceAnalytics(boolean val) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("FORCE_ANALYTICS", val);
        mSharedPreferencesEditor.apply();
    }

    public boolean isAnalyticsSet() {
        return mSharedPreferences.getBoolean("ANALYTICS", false);
    }

    public void setAnalytics(boolean value) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("ANALYTICS", value);
        mSharedPreferencesEditor.commit();
    }

    public String getAnalyticsUser() {
        return mSharedPreferences.getString("ANALYTICS_USER", null);
    }

    public void setAnalyticsUser(String user) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("ANALYTICS_USER", user);
        mSharedPreferencesEditor.apply();
    }

    /**
     * Returns the stored user string. It is null if setPasscodeAskedForUser was never called.
     */
    public String getPasscodeAskedForUser() {
        return mSharedPreferences.getString("PIN_USER", null);
    }

    public void setPasscodeAskedForUser(String user) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("PIN_USER", user);
        mSharedPreferencesEditor.apply();
    }

    public void setCompanyCode(String companyCode) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        // The stored value is the result of Utils.getCompany, not the argument itself, so
        // getCompanyCode can return something other than what was passed in.
        String id = Utils.getCompany(companyCode);
        mSharedPreferencesEditor.putString("COMPANY_CODE", id);
        mSharedPreferencesEditor.commit();
    }

    public String getCompanyCode() {
        // Empty string, not null, when no code has been stored.
        return mSharedPreferences.getString("COMPANY_CODE", "");
    }

    public void setCompanyDesc(String desc) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("COMP_DESC", desc);
        mSharedPreferencesEditor.apply();
    }

    public String getCompanyDesc() {
        return mSharedPreferences.getString("COMP_DESC", null);
    }

    /**
     * The site string is stored as given; getSite returns "{}" only while nothing is stored.
     */
    public void saveSite(String site) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("SITE", site);
        mSharedPreferencesEditor.commit();
    }

    public String getSite() {
        // The default is the text of an empty JSON object, so a caller can parse the result
        // without a null check.
        return mSharedPreferences.getString("SITE", "{}");
    }

    public void setIsSiteImpl(boolean val) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("IS_SITE_IMPL", val);
        mSharedPreferencesEditor.commit();
    }

    public boolean isSiteImpl() {
        return mSharedPreferences.getBoolean("IS_SITE_IMPL", false);
    }

    public void setIsGenerateDocumentNumberChecked(boolean val) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        // Stored under IS_GENERATE_DOC_IMPL, the same key isGenerateDocumentNumberChecked reads.
        mSharedPreferencesEditor.putBoolean("IS_GENERATE_DOC_IMPL", val);
        mSharedPreferencesEditor.commit();
    }

    public boolean isGenerateDocumentNumberChecked() {
        return mSharedPreferences.getBoolean("IS_GENERATE_DOC_IMPL", false);
    }

    public boolean isDebugEnabled() {
        return mSharedPreferences.getBoolean("DEBUG_ENABLED", false);
    }

    public void setDebugEnabled(boolean value) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("DEBUG_ENABLED", value);
        mSharedPreferencesEditor.commit();
    }

    public boolean isNextAcceptEnabled() {
        // Defaults to true, so the option counts as enabled until setNextAcceptEnabled(false) is
        // stored; the completed-orders flag below works the same way.
        return mSharedPreferences.getBoolean("NEXT_ACCEPT_ENABLED", true);
    }

    public void setNextAcceptEnabled(boolean value) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("NEXT_ACCEPT_ENABLED", value);
        mSharedPreferencesEditor.commit();
    }

    public boolean isCompletedOrdersEnabled() {
        return mSharedPreferences.getBoolean("IS_COMPLETED_ENABLED", true);
    }

    public void setCompletedOrdersEnabled(boolean value) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("IS_COMPLETED_ENABLED", value);
        mSharedPreferencesEditor.commit();
    }

    public boolean isConfirmed() {
        // Reads DEBUG_CONFIRMED, a key separate from DEBUG_ENABLED, so the confirmation and the
        // debug switch are stored independently.
        return mSharedPreferences.getBoolean("DEBUG_CONFIRMED", false);
    }

    public void setConfirmed(boolean value) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("DEBUG_CONFIRMED", value);
        mSharedPreferencesEditor.commit();
    }

    public int getQualityPosition() {
        // Stores a position as an int; 0 is returned until setQualityPosition is called.
        return mSharedPreferences.getInt("IMAGE_QUALITY", 0);
    }

    public void setQualityPosition(int value) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putInt("IMAGE_QUALITY", value);
        mSharedPreferencesEditor.commit();
    }

    public String getAuthorizationPath() {
        // The authorization, token and revoke paths each default to null when never stored.
        return mSharedPreferences.getString("AUTH_PATH", null);
    }

    public void setAuthorizationPath(String path) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("AUTH_PATH", path);
        mSharedPreferencesEditor.commit();
    }

    public String getTokenPath() {
        return mSharedPreferences.getString("TOKEN_PATH", null);
    }

    public void setTokenPath(String path) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("TOKEN_PATH", path);
        mSharedPreferencesEditor.commit();
    }

    public String getRevokePath() {
        return mSharedPreferences.getString("REVOKE_PATH", null);
    }

    public void setRevokePath(String path) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("REVOKE_PATH", path);
        mSharedPreferencesEditor.commit();
    }

    public String getEnvironmentVariable() {
        // Defaults to an empty string, as do getScopes and getQrAppAuthVersion, while the path and
        // URL getters default to null.
        return mSharedPreferences.getString("ENVIRONMENT_VARIABLE", "");
    }

    public void setEnvironmentVariable(String value) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("ENVIRONMENT_VARIABLE", value);
        mSharedPreferencesEditor.commit();
    }

    public String getScopes() {
        return mSharedPreferences.getString("SCOPES", "");
    }

    public void setScopes(String value) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("SCOPES", value);
        mSharedPreferencesEditor.commit();
    }

    public String getCallBackURL() {
        return mSharedPreferences.getString("CALLBACK_URL", null);
    }

    public void setCallBackURL(String baseURL) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("CALLBACK_URL", baseURL);
        mSharedPreferencesEditor.commit();
    }

    public String getTenantId() {
        return mSharedPreferences.getString("TENANT", null);
    }

    public void setTenantId(String tenantId) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("TENANT", tenantId);
        mSharedPreferencesEditor.commit();
    }

    public String getQrAppAuthVersion() {
        return mSharedPreferences.getString("QR_APP_AUTH_VERSION", "");
    }

    public void setQrAppAuthVersion(String qrAppAuthVersion) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("QR_APP_AUTH_VERSION", qrAppAuthVersion);
        mSharedPreferencesEditor.commit();
    }

    public int getDisplayPeriodValue() {
        // 0 until a period value is stored.
        return mSharedPreferences.getInt("DISPLAY_PERIOD", 0);
    }

    public void setDisplayPeriodValue(int value) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putInt("DISPLAY_PERIOD", value);
        mSharedPreferencesEditor.commit();
    }

    public boolean isShowOnlyMe() {
        // Reads the SHOW_ONLY_ASSIGNED key and defaults to true when nothing is stored.
        return mSharedPreferences.getBoolean("SHOW_ONLY_ASSIGNED", true);
    }

    public void setShowOnlyMe(boolean val) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("SHOW_ONLY_ASSIGNED", val);
        mSharedPreferencesEditor.commit();
    }

    public void setInsertDefault(boolean insert) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("INSERT_DEFAULT", insert);
        mSharedPreferencesEditor.commit();
    }

    public boolean shouldInsertDefault() {
        // Defaults to true, so it reads as true until setInsertDefault stores a value.
        return mSharedPreferences.getBoolean("INSERT_DEFAULT", true);
    }

    public String getWarehouses() {
        // The default is the text of an empty JSONArray, "[]", so callers can build a JSONArray
        // from it even before anything was saved; getWorkcenters and getOrigins do the same.
        return mSharedPreferences.getString("WAREHOUSES", new JSONArray().toString());
    }

    public void saveWarehouses(JSONArray array) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        // Stores the array's compact JSON text; the array must not be null, because toString is
        // called on it.
        mSharedPreferencesEditor.putString("WAREHOUSES", array.toString());
        mSharedPreferencesEditor.commit();
    }

    public String getWorkcenters() {
        return mSharedPreferences.getString("WORKCENTERS", new JSONArray().toString());
    }

    public void saveWorkcenters(JSONArray array) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("WORKCENTERS", array.toString());
        mSharedPreferencesEditor.commit();
    }

    public String getOrigins() {
        return mSharedPreferences.getString("ORIGINS", new JSONArray().toString());
    }

    public void saveOrigins(JSONArray array) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("ORIGINS", array.toString());
        mSharedPreferencesEditor.commit();
    }

    public boolean isSettingsConfigured() {
        // False until setSettingsConfigured stores a value.
        return mSharedPreferences.getBoolean("SETTINGS_CONFIGURED", false);
    }

    public void setSettingsConfigured(boolean isConfigured) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("SETTINGS_CONFIGURED", isConfigured);
        mSharedPreferencesEditor.commit();
    }

    public String getPin() {
        // Returns the string PasscodeHelper produced from the PIN characters, or null if no PIN
        // was stored or it was cleared with setPin(null).
        return mSharedPreferences.getString("IS_PIN_SET", null);
    }

    public void setPin(char[] pin) {
        try {
            mSharedPreferencesEditor = mSharedPreferences.edit();
            // Writing a null string removes the key, per SharedPreferences.Editor, so getPin reads
            // null again afterwards.
            if (pin != null)
                mSharedPreferencesEditor.putString("IS_PIN_SET", PasscodeHelper.getStringFromPin(pin));
            else
                mSharedPreferencesEditor.putString("IS_PIN_SET", null);
            // Reached only if getStringFromPin did not throw; on an exception nothing is committed
            // and the stored PIN stays as it was.
            mSharedPreferencesEditor.commit();
        } catch (Exception e) {
            // Failures are only printed; the caller gets no sign that the PIN was not saved.
            e.printStackTrace();
        }
    }

    public void setHasUserDetailsSaved(boolean value) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("USER_DETAILS_SAVED", value);
        mSharedPreferencesEditor.commit();
    }

    public boolean hasUserDetailsSaved() {
        // False until setHasUserDetailsSaved stores a value.
        return mSharedPreferences.getBoolean("USER_DETAILS_SAVED", false);
    }

    public void saveCurrentLoggedInUserId(String userId) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("CURRENT_USER_ID", userId);
        mSharedPreferencesEditor.commit();
    }

    public String getCurrentLoggedInUserId() {
        // Empty string, not null, when no user ID was saved.
        return mSharedPreferences.getString("CURRENT_USER_ID", "");
    }

    public boolean isOfflineEnabled() {
        // False until setOfflineEnabled stores a value.
        return mSharedPreferences.getBoolean("OFFLINE_ENABLED", false);
    }

    public void setOfflineEnabled(boolean value) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putBoolean("OFFLINE_ENABLED", value);
        mSharedPreferencesEditor.commit();
    }

    public void setQrCode(String qrCode) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("QR_CODE", qrCode);
        // Written with apply, so getQrCode sees the QR text at once, while it reaches disk later.
        mSharedPreferencesEditor.apply();
    }

    public String getQrCode() {
        return mSharedPreferences.getString("QR_CODE", "");
    }

    public void setClientName(String clientName) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("CLIENT_NAME", clientName);
        mSharedPreferencesEditor.apply();
    }

    public String getClientName() {
        return mSharedPreferences.getString("CLIENT_NAME", "");
    }

    public String getUserGUID() {
        // Null when no GUID was saved, unlike getCurrentLoggedInUserId, which defaults to an empty
        // string.
        return mSharedPreferences.getString("USER_GUID", null);
    }

    public void saveUserGUID(String value) {
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mSharedPreferencesEditor.putString("USER_GUID", value);
        mSharedPreferencesEditor.commit();
    }

    public void saveInspectionsRequestData(InspectionsRequest request) {
        // Gson turns the request's fields into a JSON string, which is kept through save in a
        // preferences file of its own.
        String data = new Gson().toJson(request);
        save("INSPECTIONS_REQUEST", data);
    }

    public InspectionsRequest getInspectionsRequestData() {
        String json = get("INSPECTIONS_REQUEST");
        // get returns an empty string when nothing was saved, and Gson's fromJson returns null for
        // empty input, so the result is null in that case.
        return new Gson().fromJson(json, InspectionsRequest.class);
    }

    // Each key is stored in its own preferences file named after the key
    public void save(String key, String value) {
        // Android hands back the same SharedPreferences object for a given name within one
        // process, so get sees a value as soon as apply below has run, before it reaches disk.
        SharedPreferences keyPreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor keyPreferencesEditor = keyPreferences.edit();
        keyPreferencesEditor.putString(key, value);
        keyPreferencesEditor.apply();
    }

    public String get(String key) {
        SharedPreferences keyPreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        // Empty string when the key's file has no entry, which is the case
        // getInspectionsRequestData turns into null.
        return keyPreferences.getString(key, "");
    }

}
