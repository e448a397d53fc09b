/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps is not
 * taken, see README): the image of a marker, made by BitmapDescriptorFactory.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
