/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer (play-services-maps is not taken,
 * see README). The stand-in maps need no set-up, so initialising always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
