/*
 * Results of NetworkAdapter calls: success, error with a message, empty response, or authorization
 * failure. Implementers must accept a null request and response, since the offline paths and video
 * downloads pass null.
 */
package com.branerix.ln.qualityinspections.network;

import java.security.cert.X509Certificate;

public interface OnNetworkResponseCallbacks {

    void onSuccess(BDERequest bdeRequest, BDEResponse bdeResponse);

    void onCertAllow(BDERequest bdeRequest, BDEResponse bdeResponse, X509Certificate x509Certificate);

    void onServerNotTrusted(BDERequest bdeRequest, BDEResponse bdeResponse, X509Certificate x509Certificate);

    void onErrorCallback(BDERequest bdeRequest, BDEResponse bdeResponse, String errorMsg);

    void onNullResponse(BDERequest bdeRequest, BDEResponse bdeResponse);

    void onAuthorizationFailed(BDERequest bdeRequest, BDEResponse bdeResponse);
}
