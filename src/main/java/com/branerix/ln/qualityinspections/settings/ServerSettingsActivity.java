package com.branerix.ln.qualityinspections.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.branerix.authentication.AuthenticationManager;
import com.branerix.authentication.listeners.AuthenticationListener;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.network.BDERequest;
import com.branerix.ln.qualityinspections.network.BDEResponse;
import com.branerix.ln.qualityinspections.network.NetworkAdapter;
import com.branerix.ln.qualityinspections.network.OnNetworkResponseCallbacks;
import com.branerix.ln.qualityinspections.offline.QIDBOperations;
import com.branerix.ln.qualityinspections.offline.TableQuery;
import com.branerix.ln.qualityinspections.qrbarcodescan.BarcodeScanHelper;
import com.branerix.ln.qualityinspections.sharedpreferences.LoginSession;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The servers the app can sign in to (Servers table). A server is added from its settings text,
 * typed or pasted into the text field or scanned from a QR code; it can be edited, deleted,
 * tested and selected. Selecting a server writes it to SharedPrefs and returns RESULT_OK, and
 * closes the screen when it was started for a result (the launcher does so, request 127, while
 * no server is saved). Servers handed over by MDM are marked as managed and can only be
 * selected; when MDM gives a server list without allowing custom servers, none can be added.
 */
public class ServerSettingsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String PICTURE_FILE_NAME = "QI_server_scan.jpeg";

    private EditText serverSettingsText;
    private TextView testConnectionResult;
    private TextView noServersText;
    private ListView serverListView;
    private ServerListAdapter serverListAdapter;
    private final ArrayList<Server> servers = new ArrayList<>();
    /**
     * The listed server whose settings text is in the text field, or null while a new server is
     * entered.
     */
    private Server editingServer;
    private File pictureFile;
    /**
     * False when MDM hands over a server list and allows no custom servers: nothing can then be
     * added or edited.
     */
    private boolean customServersAllowed = true;

    /**
     * Receives the rows of the Servers table, read by QIDBOperations.getResults.
     */
    private final Handler serversHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == QIDBOperations.RESULTS_SERVERS) {
                servers.clear();
                for (Object server : (List<?>) msg.obj) {
                    servers.add((Server) server);
                }
                serverListAdapter.notifyDataSetChanged();
                noServersText.setVisibility(servers.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_settings);
        setScreenTitle(R.string.server_settings_title);

        pictureFile = new File(getFilesDir(), PICTURE_FILE_NAME);
        serverSettingsText = findViewById(R.id.server_settings_text);
        testConnectionResult = findViewById(R.id.server_settings_test_result);
        noServersText = findViewById(R.id.server_list_empty);
        serverListView = findViewById(R.id.server_list);
        findViewById(R.id.server_settings_scan).setOnClickListener(this);
        findViewById(R.id.server_settings_test).setOnClickListener(this);
        findViewById(R.id.server_settings_save).setOnClickListener(this);

        // Custom servers can be added unless MDM hands over a server list and does not allow more.
        SharedPrefs sharedPrefs = SharedPrefs.getInstance(this);
        if (sharedPrefs.isManagedServersPresent() && !sharedPrefs.isAllowCustomServerList()) {
            customServersAllowed = false;
            findViewById(R.id.add_server_layout).setVisibility(View.GONE);
        }

        serverListAdapter = new ServerListAdapter();
        serverListView.setAdapter(serverListAdapter);
        serverListView.setOnItemClickListener(this);
        loadServers();
    }

    /**
     * The rows arrive in serversHandler. Reads are queued behind earlier writes, so a list loaded
     * after a save shows the saved server.
     */
    private void loadServers() {
        TableQuery tableQuery = new TableQuery();
        tableQuery.tableName = "Servers";
        tableQuery.optionalObject = serversHandler;
        QIDBOperations.getInstance(this).getResults(tableQuery);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.server_settings_scan:
                BarcodeScanHelper.openCamera(this, pictureFile);
                break;
            case R.id.server_settings_test:
                testConnection();
                break;
            case R.id.server_settings_save:
                saveServer();
                break;
        }
    }

    /**
     * Selecting a server makes it the one the app signs in to.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Server server = servers.get(position);
        SettingsUtil.setServerDataInPreferences(this, server);
        // Only the chosen row keeps the selected flag.
        QIDBOperations db = QIDBOperations.getInstance(this);
        for (Server listedServer : servers) {
            boolean selected = listedServer == server;
            if (listedServer.selected != selected) {
                listedServer.selected = selected;
                db.updateServerDetails(listedServer);
            }
        }
        Utils.trackLogThread("Server selected: " + server.serverName);
        setResult(RESULT_OK);
        if (getCallingActivity() != null) {
            finish();
        } else {
            serverListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the server from the settings text in the text field. Returns null, after telling the
     * user why, when the field is empty or the text is not a valid server settings text.
     */
    private Server getServerFromText() {
        String settingsText = serverSettingsText.getText().toString().trim();
        if (TextUtils.isEmpty(settingsText)) {
            serverSettingsText.setError(getString(R.string.cui_servers_error_field_cannot_be_empty));
            return null;
        }
        Server server = null;
        if (SettingsUtil.validateServer(this, settingsText) == null) {
            server = SettingsUtil.parseJSONServerData(settingsText);
        }
        if (server == null) {
            Utils.showInvalidQRAlert(this);
        }
        return server;
    }

    /**
     * Adds the server of the settings text, or replaces the settings of the server being edited.
     */
    private void saveServer() {
        Server server = getServerFromText();
        if (server == null) {
            return;
        }
        QIDBOperations db = QIDBOperations.getInstance(this);
        if (editingServer != null) {
            server.serverId = editingServer.serverId;
            server.selected = editingServer.selected;
        } else {
            // parseJSONServerData sets no id, and rows are found by it: a new server gets a fresh one.
            server.serverId = UUID.randomUUID().toString();
            // A new server is only chosen by selecting it in the list.
            server.selected = false;
        }
        if (db.isServerPresent(server)) {
            db.updateServerDetails(server);
            // The settings of the server in use follow its edited row.
            if (SharedPrefs.getInstance(this).isSharedPreferencesSaved()
                    && server.serverId.equals(SettingsUtil.getServerFromPreferences(this).serverId)) {
                SettingsUtil.setServerDataInPreferences(this, server);
            }
        } else {
            db.saveServerDetails(server);
        }
        Utils.trackLogThread("Server saved: " + server.serverName);
        editingServer = null;
        serverSettingsText.setText("");
        testConnectionResult.setText("");
        loadServers();
    }

    private void editServer(Server server) {
        editingServer = server;
        serverSettingsText.setText(SettingsUtil.createQRCodeStringFromServer(server));
        testConnectionResult.setText("");
    }

    private void deleteServer(Server server) {
        try {
            QIDBOperations.getInstance(this).deleteServerDetails(server);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A deleted server can no longer be the one the app signs in to.
        if (SharedPrefs.getInstance(this).isSharedPreferencesSaved()
                && server.serverId != null
                && server.serverId.equals(SettingsUtil.getServerFromPreferences(this).serverId)) {
            SettingsUtil.clearServerFromPrefs(this);
        }
        if (editingServer == server) {
            editingServer = null;
            serverSettingsText.setText("");
        }
        Utils.trackLogThread("Server deleted: " + server.serverName);
        loadServers();
    }

    /**
     * Signs in to the server of the settings text with its client credentials, then sends it
     * the app's first request (the initial Show). The outcome is shown as text below the buttons;
     * NetworkAdapter hands this screen its error text instead of raising an alert.
     */
    private void testConnection() {
        final Server server = getServerFromText();
        if (server == null) {
            return;
        }
        testConnectionResult.setText("");
        showProgress();
        AuthenticationManager.getInstance(this).authenticate(this, server.baseUrlAuthorization + server.tokenPath,
                server.clientID, server.clientSecret, new AuthenticationListener() {
                    @Override
                    public void onAuthenticationCompletedSuccessfully(Context context, String accessToken, String refreshToken, String idToken) {
                        LoginSession.getInstance().setSessionTokens(accessToken, refreshToken, idToken);
                        new NetworkAdapter(ServerSettingsActivity.this).apiRequest(getTestConnectionRequest(server), testConnectionCallbacks);
                    }

                    @Override
                    public void onAuthenticationFailedWithError(Context context, String message) {
                        showTestConnectionFailed(message);
                    }

                    @Override
                    public void onAuthenticationCancelled(Context context) {
                        showTestConnectionFailed(null);
                    }

                    @Override
                    public void onAuthenticationCancelled(Context context, String message) {
                        showTestConnectionFailed(message);
                    }

                    @Override
                    public void onProgress(boolean progress) {

                    }
                });
    }

    /**
     * The initial Show request, sent to the gateway of the server under test instead of the saved
     * one.
     */
    private BDERequest getTestConnectionRequest(Server server) {
        BDERequest request = getInitialRequest();
        request.requestType = BDERequest.REQUEST_TEST_CONNECTION;
        request.requestURL = server.baseUrlIonGateway + "/" + server.tenantId + "/LN/c4ws/services/QualityInspection_WT";
        return request;
    }

    private final OnNetworkResponseCallbacks testConnectionCallbacks = new OnNetworkResponseCallbacks() {
        @Override
        public void onSuccess(BDERequest bdeRequest, BDEResponse bdeResponse) {
            dismissProgress();
            testConnectionResult.setText(getString(R.string.server_connection_successful));
        }

        @Override
        public void onCertAllow(BDERequest bdeRequest, BDEResponse bdeResponse, X509Certificate x509Certificate) {
            showTestConnectionFailed(getString(R.string.certificateIssue));
        }

        @Override
        public void onServerNotTrusted(BDERequest bdeRequest, BDEResponse bdeResponse, X509Certificate x509Certificate) {
            showTestConnectionFailed(getString(R.string.certificateIssue));
        }

        @Override
        public void onErrorCallback(BDERequest bdeRequest, BDEResponse bdeResponse, String errorMsg) {
            // No request means the device is offline.
            showTestConnectionFailed(bdeRequest == null ? getString(R.string.networkConnectionError) : errorMsg);
        }

        @Override
        public void onNullResponse(BDERequest bdeRequest, BDEResponse bdeResponse) {
            showTestConnectionFailed(getString(R.string.server_no_response));
        }

        @Override
        public void onAuthorizationFailed(BDERequest bdeRequest, BDEResponse bdeResponse) {
            showTestConnectionFailed(getString(R.string.server_authorization_failed));
        }
    };

    private void showTestConnectionFailed(String reason) {
        dismissProgress();
        testConnectionResult.setText(getString(R.string.server_connection_failed, TextUtils.isEmpty(reason) ? "" : reason));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION_CAMERA
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            BarcodeScanHelper.openCamera(this, pictureFile);
        }
    }

    /**
     * A scanned QR code holds a settings text: it goes into the text field and is saved at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_BAR_CODE || resultCode != RESULT_OK) {
            return;
        }
        String settingsText = BarcodeScanHelper.readCode(this, data, pictureFile);
        if (TextUtils.isEmpty(settingsText)) {
            return;
        }
        serverSettingsText.setText(settingsText);
        saveServer();
    }

    /**
     * One row per server: its name and URL, whether MDM manages it and whether it is selected.
     * Managed servers have no edit and delete buttons; nothing is edited where custom servers are
     * not allowed.
     */
    private class ServerListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public Server getItem(int position) {
            return servers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ServerSettingsActivity.this).inflate(R.layout.adapter_server_list, parent, false);
            }
            final Server server = getItem(position);
            ((TextView) convertView.findViewById(R.id.server_name)).setText(server.serverName);
            ((TextView) convertView.findViewById(R.id.server_url)).setText(server.serverURL);
            convertView.findViewById(R.id.server_managed).setVisibility(server.isMDMServer() ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.server_selected).setVisibility(server.selected ? View.VISIBLE : View.GONE);

            Button editButton = convertView.findViewById(R.id.server_edit);
            Button deleteButton = convertView.findViewById(R.id.server_delete);
            editButton.setVisibility(server.isMDMServer() || !customServersAllowed ? View.GONE : View.VISIBLE);
            deleteButton.setVisibility(server.isMDMServer() ? View.GONE : View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editServer(server);
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteServer(server);
                }
            });
            return convertView;
        }
    }
}
