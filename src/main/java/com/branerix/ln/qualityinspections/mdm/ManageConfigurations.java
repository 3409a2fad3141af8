package com.branerix.ln.qualityinspections.mdm;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.offline.QIApplication;
import com.branerix.ln.qualityinspections.offline.QIDBOperations;
import com.branerix.ln.qualityinspections.offline.TableQuery;
import com.branerix.ln.qualityinspections.settings.Server;
import com.branerix.ln.qualityinspections.settings.SettingsUtil;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Applies the app restrictions set by the organisation's device management (res/xml/
 * app_restrictions.xml). Missing restrictions take their defaults, so removing one undoes it.
 * - managed_servers: a JSON array of server settings texts (a single settings object is also
 *   taken). Each valid one is kept in the Servers table as an MDM server; MDM servers no longer
 *   listed are deleted. SharedPrefs MANAGED_SERVERS tells whether any is present.
 * - allow_custom_servers (default true): SharedPrefs ALLOW_CUSTOM_SERVER_LIST.
 * - force_analytics (default false): SharedPrefs FORCE_ANALYTICS, which locks the analytics
 *   switch; while it is on, SharedPrefs ANALYTICS is set to the analytics restriction
 *   (default true).
 */
public class ManageConfigurations {

    /**
     * Implemented by the screen showing the analytics switch, to follow a forced value.
     */
    public interface OnForceAnalyticsChange {
        void switchAnalyticsToggle(boolean status);
    }

    // The managed servers text applied last in this process. Servers are saved in the background,
    // so the same list is not applied twice.
    private static String appliedServers;

    public void manageConfigurations(Context context) {
        try {
            RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            Bundle restrictions = restrictionsManager != null ? restrictionsManager.getApplicationRestrictions() : null;
            if (restrictions == null) {
                restrictions = new Bundle();
            }
            Utils.trackLogThread("Managed configurations: " + restrictions.keySet());
            SharedPrefs sharedPrefs = SharedPrefs.getInstance(context);

            String servers = restrictions.getString("managed_servers", "");
            if (!servers.equals(appliedServers)) {
                sharedPrefs.setManagedServersPresent(applyManagedServers(context, servers));
                appliedServers = servers;
            }

            sharedPrefs.setAllowCustomServerList(restrictions.getBoolean("allow_custom_servers", true));

            boolean forceAnalytics = restrictions.getBoolean("force_analytics", false);
            sharedPrefs.setForceAnalytics(forceAnalytics);
            if (forceAnalytics) {
                boolean analytics = restrictions.getBoolean("analytics", true);
                if (analytics) {
                    MDMUtils.enableCrashlytics(context);
                } else {
                    MDMUtils.disableCrashlytics();
                }
                sharedPrefs.setAnalytics(analytics);
            }

            // The screen showing the analytics switch is told, so it shows the value and locks or
            // unlocks the switch.
            Object screen = context instanceof OnForceAnalyticsChange ? context
                    : context.getApplicationContext() instanceof QIApplication ? ((QIApplication) context.getApplicationContext()).getActivity() : null;
            if (screen instanceof OnForceAnalyticsChange) {
                ((OnForceAnalyticsChange) screen).switchAnalyticsToggle(sharedPrefs.isAnalyticsSet());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves or updates every valid listed server as an MDM server and deletes the MDM servers not
     * listed. Returns whether any listed server is valid.
     */
    private boolean applyManagedServers(Context context, String serversText) {
        ArrayList<Server> servers = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(serversText)) {
                String text = serversText.trim();
                JSONArray array = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
                for (int i = 0; i < array.length(); i++) {
                    String settingsText = array.get(i).toString();
                    Server server = SettingsUtil.validateServer(context, settingsText) == null ? SettingsUtil.parseJSONServerData(settingsText) : null;
                    if (server == null) {
                        Utils.trackLogThread("Managed server " + i + " is not valid");
                        continue;
                    }
                    server.mdmServer = true;
                    // MDM servers are matched by their authorization URL, so the id is derived from
                    // it and stays the same when the server's settings change.
                    server.serverId = UUID.nameUUIDFromBytes(("mdm:" + server.baseUrlAuthorization).getBytes(StandardCharsets.UTF_8)).toString();
                    servers.add(server);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        QIDBOperations dbOperations = QIDBOperations.getInstance(context);
        SharedPrefs sharedPrefs = SharedPrefs.getInstance(context);
        TableQuery staleQuery = new TableQuery();
        staleQuery.tableName = "Servers";
        StringBuilder where = new StringBuilder("mdmServer=?");
        String[] args = new String[servers.size() + 1];
        args[0] = "1";
        for (int i = 0; i < servers.size(); i++) {
            where.append(i == 0 ? " AND serverId NOT IN (?" : ",?");
            args[i + 1] = servers.get(i).serverId;
        }
        staleQuery.where = servers.isEmpty() ? where.toString() : where.append(")").toString();
        staleQuery.selectionArgs = args;
        dbOperations.deleteFromTable(staleQuery);

        boolean managedInUse = sharedPrefs.isSharedPreferencesSaved() && sharedPrefs.isMDMServer();
        boolean inUseListed = false;
        for (Server server : servers) {
            // The selected server keeps its selection, and its stored settings follow the change.
            server.selected = managedInUse && server.baseUrlAuthorization.equals(sharedPrefs.getBaseURLAuthorization());
            inUseListed |= server.selected;
            if (dbOperations.isServerPresent(server)) {
                dbOperations.updateServerDetails(server);
            } else {
                dbOperations.saveServerDetails(server);
            }
            if (server.selected) {
                SettingsUtil.setServerDataInPreferences(context, server);
            }
        }
        // A managed server in use that is no longer listed can no longer be the one the app signs
        // in to, as for a deleted server.
        if (managedInUse && !inUseListed) {
            SettingsUtil.clearServerFromPrefs(context);
        }
        Utils.trackLogThread("Managed servers: " + servers.size());
        return !servers.isEmpty();
    }
}
