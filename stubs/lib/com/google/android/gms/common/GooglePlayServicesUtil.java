/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (play-services-base is not
 * taken: under Robolectric it answers 9, SERVICE_INVALID, see README). The services the app uses are the stand-ins
 * in stubs/lib, which are always there, so they are available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
