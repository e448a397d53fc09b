/*
 * Receiver for a decoded barcode result with its image, and for viewfinder redraws.
 */
package com.ns.greg.library.qr_codec.capture;

import android.graphics.Bitmap;

import com.google.zxing.Result;

interface Capture {
    void handleDecode(Result result, Bitmap barcode);

    void drawViewfinder();
}
