package com.ns.greg.library.qr_codec.camera.open;

/**
 * Compared against FRONT to mirror the orientation calculations for front cameras.
 */
public enum CameraFacing {
    /**
     * Facing the back of the device.
     */
    BACK,

    /**
     * Facing the front of the device.
     */
    FRONT
}
