/*
 * Stand-in for the qr_codec library's com.ns.greg.library.qr_codec.camera.open.OpenCamera (the
 * library is not served by any registry): an opened android.hardware.Camera with its facing and
 * sensor orientation, as CameraConfigurationManager reads them.
 */
package com.ns.greg.library.qr_codec.camera.open;

import android.hardware.Camera;

public final class OpenCamera {
    private final Camera camera;
    private final CameraFacing facing;
    private final int orientation;

    public OpenCamera(Camera camera, CameraFacing facing, int orientation) {
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }

    public Camera getCamera() {
        return camera;
    }

    public CameraFacing getFacing() {
        return facing;
    }

    public int getOrientation() {
        return orientation;
    }
}
