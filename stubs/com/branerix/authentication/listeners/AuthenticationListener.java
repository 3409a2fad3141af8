// Stand-in for the sign-in library's listener (com.branerix.authentication), which can't be had here.
package com.branerix.authentication.listeners;

import android.content.Context;

/**
 * Results of a sign-in or token refresh, always delivered on the main thread.
 */
public interface AuthenticationListener {
    void onAuthenticationCompletedSuccessfully(Context context, String accessToken, String refreshToken, String idToken);

    void onAuthenticationFailedWithError(Context context, String message);

    void onAuthenticationCancelled(Context context);

    void onAuthenticationCancelled(Context context, String message);

    void onProgress(boolean progress);
}
