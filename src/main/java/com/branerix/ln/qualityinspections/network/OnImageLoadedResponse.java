/*
 * Receives a downloaded bitmap, possibly null, or an offline failure.
 */
package com.branerix.ln.qualityinspections.network;

import android.graphics.Bitmap;

public interface OnImageLoadedResponse {
    void onImageLoaded(Bitmap bitmap, BDEResponse bdeResponse);

    void onImageLoadFailure();

}
