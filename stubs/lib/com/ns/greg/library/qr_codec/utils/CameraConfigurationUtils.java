/*
 * Stand-in for the qr_codec library's com.ns.greg.library.qr_codec.utils.CameraConfigurationUtils
 * (the library is not served by any registry): picks the camera preview size for a screen.
 */
package com.ns.greg.library.qr_codec.utils;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

public final class CameraConfigurationUtils {
    private CameraConfigurationUtils() {
    }

    /**
     * The supported preview size whose aspect ratio is nearest the screen's (both taken in
     * landscape), the larger one on a tie; null when the camera lists no sizes.
     */
    public static Point findBestPreviewSizeValue(Camera.Parameters parameters, Point screenResolution) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        double screenRatio = (double) Math.max(screenResolution.x, screenResolution.y)
                / Math.max(1, Math.min(screenResolution.x, screenResolution.y));
        Camera.Size best = null;
        double bestDistortion = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) Math.max(size.width, size.height) / Math.max(1, Math.min(size.width, size.height));
            double distortion = Math.abs(ratio - screenRatio);
            if (best == null || distortion < bestDistortion
                    || (distortion == bestDistortion && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDistortion = distortion;
            }
        }
        return new Point(best.width, best.height);
    }
}
