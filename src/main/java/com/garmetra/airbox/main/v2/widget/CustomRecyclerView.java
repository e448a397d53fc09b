package com.garmetra.airbox.main.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView whose scrolling can be switched off (while the list is being rebuilt). Java, so
 * that callers may use both isScrollable and setScrollable(..).
 */
public class CustomRecyclerView extends RecyclerView {
    private boolean scrollable = true;

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Rows still get their touches while scrolling is off.
        return scrollable && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return scrollable && super.onTouchEvent(e);
    }
}
