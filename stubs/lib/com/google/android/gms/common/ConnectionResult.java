/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (play-services-base is not
 * taken, see README): the Play services status codes the app tells apart.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private ConnectionResult() {
    }
}
