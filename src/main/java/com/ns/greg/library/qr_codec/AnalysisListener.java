/*
 * Listener told either the decoded text with its bitmap, or of failure.
 */
package com.ns.greg.library.qr_codec;

import android.graphics.Bitmap;

public interface AnalysisListener {
    void onSuccess(String text, Bitmap bitmap);

    void onFailure();
}
