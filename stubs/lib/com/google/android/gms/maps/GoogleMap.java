/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (play-services-maps is not taken: its
 * map never becomes ready under Robolectric, see README). Written from the app's callers, it keeps real state: the
 * camera, markers, circles, UI settings, the info-window adapter and the listeners. Its view (the MapView's inner
 * view with id 1) draws the circles, the markers and the open info window on a plain background, without tiles,
 * and turns touches into the map's events:
 * - a tap on an open info window calls OnInfoWindowClickListener; a tap on a marker calls OnMarkerClickListener,
 *   and when that does not consume it, opens the marker's info window and centres the camera on it; a tap elsewhere
 *   closes the info window and calls OnMapClickListener;
 * - a press on a draggable marker that then moves drags the marker (OnMarkerDragListener start, drag, end);
 * - any other drag moves the camera while scroll gestures are on (move started, move, idle).
 * Camera moves are told at once; animateCamera lands after its duration on the main looper, or is cancelled by the
 * next camera change. The map counts as loaded as soon as the main looper runs.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class GoogleMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** Gives the view of a marker's info window: getInfoWindow, else getInfoContents, else the title. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Returns true when it has handled the tap, so the map does not open the info window itself. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    // the reasons OnCameraMoveStartedListener is given
    private static final int REASON_GESTURE = 1;
    /**
     * Only these two reasons are used, and they stay private here, whereas Google Maps exposes
     * REASON_GESTURE, REASON_API_ANIMATION and REASON_DEVELOPER_ANIMATION as public constants of
     * OnCameraMoveStartedListener.
     */
    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final int BACKGROUND = Color.rgb(0xE8, 0xEA, 0xE4);
    private static final float CIRCLE_STROKE_WIDTH = 10f;

    final Handler main = new Handler(Looper.getMainLooper());
    /** Set when its MapView is destroyed. */
    boolean destroyed;
    final View view;
    private final Runnable redraw;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Circle> circles = new CopyOnWriteArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    private boolean myLocationEnabled;

    private OnMapLoadedCallback mapLoadedCallback;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraMoveListener cameraMoveListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerDragListener markerDragListener;

    private Runnable animation;
    private CancelableCallback animationCallback;

    // the gesture under way
    private Marker pressed;
    private Marker dragged;
    private boolean panning;
    private float downX, downY, lastX, lastY, dragDx, dragDy;

    GoogleMap(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawMap(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return touch(event);
            }
        };
        redraw = view::postInvalidate;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Returns whether the style is valid JSON; the stand-in draws no map features to style. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style == null) return true;
        try {
            new JSONArray(style.getJson());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Throws SecurityException without a location permission, as the app expects. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my-location layer needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The callback is called once, from the main looper. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        main.post(() -> {
            if (callback != null && mapLoadedCallback == callback) {
                mapLoadedCallback = null;
                callback.onMapLoaded();
            }
        });
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles, redraw);
        circles.add(circle);
        redraw.run();
        return circle;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        cameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        setCamera(update.target, update.zoom);
        cameraIdle();
    }

    /** The camera lands after durationMs on the main looper; a camera change before that cancels it. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (destroyed) return;
        cancelAnimation();
        cameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        animationCallback = callback;
        // The camera jumps to the target in one step when the delay ends, so onCameraMove fires
        // once, where Google Maps moves through intermediate positions and calls onCameraMove
        // repeatedly during the animation.
        animation = () -> {
            animation = null;
            animationCallback = null;
            setCamera(update.target, update.zoom);
            if (callback != null) callback.onFinish();
            cameraIdle();
        };
        main.postDelayed(animation, durationMs);
    }

    private void cancelAnimation() {
        if (animation == null) return;
        main.removeCallbacks(animation);
        CancelableCallback callback = animationCallback;
        animation = null;
        animationCallback = null;
        if (callback != null) callback.onCancel();
    }

    private void setCamera(LatLng newTarget, float newZoom) {
        target = newTarget;
        zoom = newZoom;
        redraw.run();
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    private void cameraMoveStarted(int reason) {
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
    }

    private void cameraIdle() {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    private void drawMap(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        Projection projection = getProjection();
        for (Circle circle : circles) {
            Point center = projection.toScreenLocation(circle.getCenter());
            float radius = (float) (circle.getRadius() / projection.metersPerPixel(circle.getCenter().latitude));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(center.x, center.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            // Every circle is outlined 10 px wide, whatever stroke width its options gave, where
            // Google Maps draws each circle with its own stroke width.
            paint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(center.x, center.y, radius, paint);
        }
        Marker open = null;
        for (Marker marker : markers) {
            Rect bounds = iconBounds(projection, marker);
            Bitmap icon = marker.getIconBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, bounds.left, bounds.top, null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.RED);
                canvas.drawOval(new RectF(bounds), paint);
            }
            if (marker.isInfoWindowShown()) open = marker;
        }
        View infoWindow = open == null ? null : infoWindow(open);
        if (infoWindow != null) {
            Rect bounds = infoWindowBounds(projection, open, infoWindow);
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            infoWindow.draw(canvas);
            canvas.restore();
        }
    }

    /** A marker's icon stands on its position, centred above it; without an icon it is a red dot. */
    private Rect iconBounds(Projection projection, Marker marker) {
        Point point = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = marker.getIconBitmap();
        int defaultSize = Math.round(20 * view.getResources().getDisplayMetrics().density);
        int width = icon != null ? icon.getWidth() : defaultSize;
        int height = icon != null ? icon.getHeight() : defaultSize;
        return new Rect(point.x - width / 2, point.y - height, point.x - width / 2 + width, point.y);
    }

    /** The info window's view, measured and laid out, or null when there is nothing to show. */
    private View infoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            // A view from getInfoContents is drawn bare, as if it were the whole window, where
            // Google Maps puts it inside its default info-window frame.
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null && marker.getTitle() != null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            title.setTextColor(Color.BLACK);
            title.setBackgroundColor(Color.WHITE);
            int padding = Math.round(8 * view.getResources().getDisplayMetrics().density);
            title.setPadding(padding, padding, padding, padding);
            window = title;
        }
        if (window != null) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            window.measure(unspecified, unspecified);
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
        return window;
    }

    private Rect infoWindowBounds(Projection projection, Marker marker, View window) {
        Rect icon = iconBounds(projection, marker);
        int left = icon.centerX() - window.getWidth() / 2;
        return new Rect(left, icon.top - window.getHeight(), left + window.getWidth(), icon.top);
    }

    private Marker markerAt(Projection projection, float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (iconBounds(projection, marker).contains((int) x, (int) y)) return marker;
        }
        return null;
    }

    private boolean touch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        Projection projection = getProjection();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                pressed = markerAt(projection, x, y);
                dragged = null;
                panning = false;
                ViewParent parent = view.getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged == null && !panning
                        && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    // A draggable marker starts dragging as soon as the finger moves past the
                    // touch slop, where Google Maps starts a marker drag only on a long press.
                    if (pressed != null && pressed.isDraggable()) {
                        dragged = pressed;
                        Point start = projection.toScreenLocation(dragged.getPosition());
                        dragDx = start.x - downX;
                        dragDy = start.y - downY;
                        if (markerDragListener != null) markerDragListener.onMarkerDragStart(dragged);
                    } else if (uiSettings.isScrollGesturesEnabled()) {
                        panning = true;
                        cancelAnimation();
                        cameraMoveStarted(REASON_GESTURE);
                    }
                }
                if (dragged != null) {
                    dragged.setPosition(projection.fromScreen(x + dragDx, y + dragDy));
                    if (markerDragListener != null) markerDragListener.onMarkerDrag(dragged);
                } else if (panning) {
                    Point center = new Point(view.getWidth() / 2, view.getHeight() / 2);
                    setCamera(projection.fromScreen(center.x + lastX - x, center.y + lastY - y), zoom);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null) {
                    if (markerDragListener != null) markerDragListener.onMarkerDragEnd(dragged);
                } else if (panning) {
                    cameraIdle();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap(projection, x, y);
                }
                pressed = null;
                dragged = null;
                panning = false;
                return true;
            // Pointer-down and pointer-up of a second finger fall through here, so this stub has
            // no pinch zoom, rotation or tilt, which Google Maps gives when those gestures are on.
            default:
                return false;
        }
    }

    private void tap(Projection projection, float x, float y) {
        Marker open = null;
        for (Marker marker : markers) {
            if (marker.isInfoWindowShown()) open = marker;
        }
        View window = open == null ? null : infoWindow(open);
        if (window != null && infoWindowBounds(projection, open, window).contains((int) x, (int) y)) {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(open);
            return;
        }
        Marker marker = markerAt(projection, x, y);
        if (marker != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
                moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
            }
            return;
        }
        if (open != null) open.hideInfoWindow();
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreen(x, y));
    }
}
