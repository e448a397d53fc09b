/*
 * Stand-in for the qr_codec library's com.ns.greg.library.qr_codec.capture.CaptureFragment (the
 * library is not served by any registry): shows the camera preview inside a frame of the bound
 * colour, decodes each preview frame with zxing's QRCodeReader and reports the text of a found QR
 * code, with its picture, to the AnalysisListener; onFailure when the camera cannot be opened.
 */
package com.ns.greg.library.qr_codec.capture;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ns.greg.library.qr_codec.AnalysisListener;
import com.ns.greg.library.qr_codec.camera.CameraManager;

public class CaptureFragment extends Fragment implements Capture, Camera.PreviewCallback {
    private static final String BOUND_STYLE = "bound.style";
    private static final String BOUND_COLOR = "bound.color";

    private final QRCodeReader reader = new QRCodeReader();
    private CameraManager cameraManager;
    private SurfaceView surfaceView;
    private AnalysisListener analysisListener;

    /**
     * boundStyle 0 draws no frame; any other style frames the preview in boundColor.
     */
    public static CaptureFragment newInstance(int boundStyle, @ColorRes int boundColor) {
        Bundle args = new Bundle();
        args.putInt(BOUND_STYLE, boundStyle);
        args.putInt(BOUND_COLOR, boundColor);
        CaptureFragment fragment = new CaptureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setAnalysisListener(AnalysisListener listener) {
        analysisListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        surfaceView = new SurfaceView(inflater.getContext());
        root.addView(surfaceView);
        Bundle args = getArguments();
        if (args != null && args.getInt(BOUND_STYLE) != 0) {
            int border = (int) (4 * getResources().getDisplayMetrics().density);
            root.setPadding(border, border, border, border);
            root.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), args.getInt(BOUND_COLOR)));
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        cameraManager = new CameraManager(requireContext());
        try {
            cameraManager.openDriver(surfaceView.getHolder(), metrics.widthPixels, metrics.heightPixels, this);
        } catch (Exception e) {
            cameraManager = null;
            if (analysisListener != null) {
                analysisListener.onFailure();
            }
        }
    }

    @Override
    public void onPause() {
        if (cameraManager != null) {
            cameraManager.closeDriver();
            cameraManager = null;
        }
        super.onPause();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point size = cameraManager == null ? null : cameraManager.getCameraResolution();
        if (size == null || data == null || data.length < size.x * size.y) {
            return;
        }
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, size.x, size.y, 0, 0, size.x, size.y, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            handleDecode(result, barcode);
        } catch (ReaderException e) {
            // no QR code in this frame: wait for the next one
        } finally {
            reader.reset();
        }
    }

    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        drawViewfinder();
        if (analysisListener != null) {
            analysisListener.onSuccess(result.getText(), barcode);
        }
    }

    @Override
    public void drawViewfinder() {
        if (surfaceView != null) {
            surfaceView.invalidate();
        }
    }
}
