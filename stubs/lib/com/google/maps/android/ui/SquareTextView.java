/*
 * Stand-in for android-maps-utils' com.google.maps.android.ui.SquareTextView (the library is not taken, see README):
 * a TextView as wide as it is high, its text in the middle, for the number on a map marker.
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

public class SquareTextView extends TextView {
    private int offsetLeft;
    private int offsetTop;

    public SquareTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int side = Math.max(width, height);
        offsetLeft = (side - width) / 2;
        offsetTop = (side - height) / 2;
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.translate(offsetLeft, offsetTop);
        super.onDraw(canvas);
    }
}
