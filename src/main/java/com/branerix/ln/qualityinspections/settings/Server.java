package com.branerix.ln.qualityinspections.settings;

/**
 * One server entry of the Servers table. SettingsUtil builds it from a settings text or from the
 * stored preferences; whoever saves a new server assigns serverId.
 */
public class Server {
    public String serverId;
    public String serverName;
    public String serverURL;
    public String oAuthURL;
    public String tenantId;
    public String environmentVariable;
    public String clientID;
    public String clientSecret;
    public String baseUrlIonGateway;
    public String baseUrlAuthorization;
    public String authorizationPath;
    public String tokenPath;
    public String revokePath;
    public String callbackUrl;
    public String scopes;
    public String qrAppAuthVersion;
    public String qrCodeString;
    public String clientName;
    public boolean mdmServer;
    public boolean selected;

    public boolean isMDMServer() {
        return mdmServer;
    }

    // serverURL holds the authorization base URL, so it is matched against the
    // baseUrlAuthorization column.
    public String getServerURL() {
        return serverURL;
    }
}
