/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps
 * is not taken, see README): makes marker images from the app's bitmaps.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
