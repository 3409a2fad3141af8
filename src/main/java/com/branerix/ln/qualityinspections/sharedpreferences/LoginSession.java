/*
 * Holds one process-wide session object: getInstance creates it lazily, setSessionTokens
 * overwrites the three token strings together, and the getters read them back as empty strings
 * until the first set. A Message can also be parked here and read back later by another caller.
 */
package com.branerix.ln.qualityinspections.sharedpreferences;

import android.os.Message;

public class LoginSession {
    public static final int SYNC_AND_PROCEED = 0;
    public static final int DISCARD_AND_PROCEED = 1;
    public static final int GET_FRESH_DATA = 2;
    public static final int LOGOUT_AND_LOGIN = 3;
    public static final int FLOW_OFFLINE = 4;
    public static final int FLOW_ONLINE = 5;
    private static LoginSession loginSession = null;
    private String accessToken = "";
    private String refreshToken = "";
    private String expiresIn = "";
    private Message message;

    /**
     * Synchronized so that two threads calling at once can't both see null and build separate
     * instances.
     */
    public static synchronized LoginSession getInstance() {
        if (loginSession == null) {
            loginSession = new LoginSession();
        }
        return loginSession;
    }

    private LoginSession() {
        super();
    }

    public void setSessionTokens(String accessToken, String refreshToken, String expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public Message getMessageForEventHandling() {
        return message;
    }

    public void setMessageForEventHandling(Message message) {
        this.message = message;
    }
}
