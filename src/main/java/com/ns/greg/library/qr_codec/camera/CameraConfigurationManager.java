/*
 * Works out the camera preview size and the display rotation from the current display orientation,
 * the camera's mounting angle and facing, and a given view size, then applies them to the camera.
 * initFromCameraParameters must run before setDesiredCameraParameters, because the latter reads
 * the resolution and rotation the former stores. The getters return null until then.
 */
package com.ns.greg.library.qr_codec.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.ns.greg.library.qr_codec.camera.open.CameraFacing;
import com.ns.greg.library.qr_codec.camera.open.OpenCamera;
import com.ns.greg.library.qr_codec.utils.CameraConfigurationUtils;

public final class CameraConfigurationManager {
    private final Context context;
    private Point screenResolution;
    private Point cameraResolution;
    /**
     * Clockwise degrees in 0..359 from display to camera, set in initFromCameraParameters and
     * applied in setDesiredCameraParameters.
     */
    private int cwRotationFromDisplayToCamera;

    public CameraConfigurationManager(Context context) {
        this.context = context;
    }

    void initFromCameraParameters(OpenCamera openCamera, int width, int height) {
        final Camera.Parameters parameters = openCamera.getCamera().getParameters();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int rotation = manager.getDefaultDisplay().getRotation();
        final int layoutDegrees;
        switch (rotation) {
            case Surface.ROTATION_0:
                layoutDegrees = 0;
                break;
            case Surface.ROTATION_90:
                layoutDegrees = 90;
                break;
            case Surface.ROTATION_180:
                layoutDegrees = 180;
                break;
            case Surface.ROTATION_270:
                layoutDegrees = 270;
                break;
            default:
                // Any other multiple of 90 is normalised into 0..359, e.g. -90 gives (360-90)%360
                // = 270; non-multiples of 90 are rejected.
                if (rotation % 90 == 0) {
                    layoutDegrees = (360 + rotation) % 360;
                    break;
                } else {
                    throw new IllegalArgumentException("Bad rotation: " + rotation);
                }
        }

        Log.i("CameraConfiguration", "Display at: " + layoutDegrees);
        int cameraOrientation = openCamera.getOrientation();
        Log.i("CameraConfiguration", "Camera at: " + cameraOrientation);
        if (openCamera.getFacing() == CameraFacing.FRONT) {
            // A front camera's orientation is mirrored: 270 becomes 90, and 0 stays 0 thanks to
            // the modulo.
            cameraOrientation = (360 - cameraOrientation) % 360;
            Log.i("CameraConfiguration", "Front camera overriden to: " + cameraOrientation);
        }
        // Adding 360 before the modulo keeps the result non-negative, e.g. a camera at 90 with the
        // display at 270 gives (360+90-270)%360 = 180.
        cwRotationFromDisplayToCamera = (360 + cameraOrientation - layoutDegrees) % 360;
        Log.i("CameraConfiguration", "Final display orientation: " + cwRotationFromDisplayToCamera);

        int cwRotationFromDisplayToCamera2;
        if (openCamera.getFacing() == CameraFacing.FRONT) {
            Log.i("CameraConfiguration", "Compensating rotation for front camera");
            cwRotationFromDisplayToCamera2 = (360 - cwRotationFromDisplayToCamera) % 360;
        } else {
            cwRotationFromDisplayToCamera2 = cwRotationFromDisplayToCamera;
        }
        Log.i("CameraConfiguration", "Clockwise rotation from display to camera: " + cwRotationFromDisplayToCamera2);

        // The screen resolution is the width and height passed in, not a size read from the
        // display.
        screenResolution = new Point(width, height);
        Log.i("CameraConfiguration", "Screen resolution in current orientation: " + screenResolution);
        cameraResolution = CameraConfigurationUtils.findBestPreviewSizeValue(parameters, screenResolution);
        if (cameraResolution == null) {
            // Fallback when no preview size is chosen: both sides are rounded down to a multiple
            // of 8, e.g. 1080x1917 becomes 1080x1912.
            cameraResolution = new Point((screenResolution.x >> 3) << 3, (screenResolution.y >> 3) << 3);
        }
        Log.i("CameraConfiguration", "Camera resolution: " + cameraResolution);
    }

    /**
     * Null parameters leave the camera unconfigured. Otherwise safeMode only adds a log line, and
     * the preview size and orientation are set in either mode.
     */
    void setDesiredCameraParameters(OpenCamera openCamera, boolean safeMode) {
        Camera theCamera = openCamera.getCamera();
        Camera.Parameters parameters = theCamera.getParameters();
        if (parameters == null) {
            Log.w("CameraConfiguration", "Device error: no camera parameters are available. Proceeding without configuration.");
            return;
        }
        Log.i("CameraConfiguration", "Initial camera parameters: " + parameters.flatten());
        if (safeMode) {
            Log.w("CameraConfiguration", "In camera config safe mode -- most settings will not be honored");
        }
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        theCamera.setParameters(parameters);
        // Uses the rotation computed in initFromCameraParameters, so that method must have run
        // first.
        theCamera.setDisplayOrientation(cwRotationFromDisplayToCamera);
    }

    Point getCameraResolution() {
        return cameraResolution;
    }

    Point getScreenResolution() {
        return screenResolution;
    }
}
