/*
 * Stand-in for the qr_codec library's camera driver (the library is not served by any registry):
 * opens the back camera through android.hardware.Camera, sets it up with the library's own
 * CameraConfigurationManager and hands every preview frame to a callback. Used by CaptureFragment.
 */
package com.ns.greg.library.qr_codec.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.ns.greg.library.qr_codec.camera.open.CameraFacing;
import com.ns.greg.library.qr_codec.camera.open.OpenCamera;

import java.io.IOException;

public final class CameraManager {
    private final CameraConfigurationManager configManager;
    private OpenCamera openCamera;

    public CameraManager(Context context) {
        configManager = new CameraConfigurationManager(context);
    }

    /**
     * Opens the first back camera (else the first camera), sizes its preview for a screen of
     * width x height and starts the preview with the callback. Throws when there is no camera.
     */
    public synchronized void openDriver(SurfaceHolder holder, int width, int height,
                                        Camera.PreviewCallback callback) throws IOException {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            throw new IOException("No camera");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int index = 0;
        for (int i = count - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                index = i;
            }
        }
        Camera.getCameraInfo(index, info);
        Camera camera = Camera.open(index);
        if (camera == null) {
            throw new IOException("Camera " + index + " cannot be opened");
        }
        openCamera = new OpenCamera(camera, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? CameraFacing.FRONT : CameraFacing.BACK, info.orientation);
        configManager.initFromCameraParameters(openCamera, width, height);
        configManager.setDesiredCameraParameters(openCamera, false);
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(callback);
        camera.startPreview();
    }

    public synchronized void closeDriver() {
        if (openCamera != null) {
            Camera camera = openCamera.getCamera();
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            openCamera = null;
        }
    }

    public Point getCameraResolution() {
        return configManager.getCameraResolution();
    }
}
