/*
 * Stand-in for com.github.pengrad:mapscaleview's MapScaleView (no registry serves it, see README). Written from the
 * app's calls: a scale bar for a map (256 dp wide world at zoom 0). update(zoom, latitude) picks the longest round
 * distance (1, 2 or 5 times a power of ten) whose bar fits the view's width, in m/km, or ft/mi when set to miles,
 * and draws it as a line with its label.
 */
package com.github.pengrad.mapscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapScaleView extends View {
    private static final double EARTH_CIRCUMFERENCE_METERS = 40075016.686;
    private static final double METERS_PER_MILE = 1609.344;
    private static final double METERS_PER_FOOT = 0.3048;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean miles;
    private float barLength;
    private String label = "";

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(2 * density);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setIsMiles(boolean miles) {
        this.miles = miles;
    }

    public void update(float zoom, double latitude) {
        double metersPerPixel = EARTH_CIRCUMFERENCE_METERS * Math.cos(Math.toRadians(latitude))
                / (256 * density * Math.pow(2, zoom));
        double maxMeters = metersPerPixel * (getWidth() > 0 ? getWidth() : 100 * density);
        double bigUnit = miles ? METERS_PER_MILE : 1000;
        boolean big = maxMeters >= bigUnit;
        double unit = big ? bigUnit : miles ? METERS_PER_FOOT : 1;
        double max = maxMeters / unit;
        double power = Math.pow(10, Math.floor(Math.log10(max)));
        double value = max >= 5 * power ? 5 * power : max >= 2 * power ? 2 * power : power;
        barLength = (float) (value * unit / metersPerPixel);
        String number = value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
        label = number + " " + (miles ? (big ? "mi" : "ft") : (big ? "km" : "m"));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (paint.getTextSize() + 6 * density);
        setMeasuredDimension(resolveSize((int) (100 * density), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float lineY = getHeight() - paint.getStrokeWidth();
        canvas.drawText(label, 0, paint.getTextSize(), paint);
        canvas.drawLine(0, lineY, barLength, lineY, paint);
    }
}
