/*
 * Paints a fading circle under the finger of an image button and delays the click listener until
 * that circle reaches its target radius. It handles every touch. onTouchEvent sets the centre, the
 * target and the state; onDraw draws while 0 < radius < target and re-invalidates in state 1; and
 * a Runnable posted on release grows the radius, fades the paint and then calls the listener.
 */
package com.garmetra.airbox.main.v2.widget.ripple;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.garmetra.airbox.R;

public class RippleImgButton extends androidx.appcompat.widget.AppCompatImageButton {
    /**
     * Built in init; left null when the view is created in edit mode.
     */
    private Handler handler;

    private float duration = 150.0f;
    private float speed = 2.0f;
    private float radius = 0.0f;
    private float endRadius = 0.0f;
    private float startX = 0.0f;
    private float startY = 0.0f;
    private float rippleX = 0.0f;
    private float rippleY = 0.0f;
    private long clickedTime;
    private int width = 0;
    private int height = 0;
    private int touchAction; //1:down or released ripple, 2:move, 3:cancel
    private Paint paint = new Paint();
    private OnClickListener clickListener = null;
    /**
     * Handed to the listener because inside the anonymous Runnable this refers to the Runnable.
     */
    private RippleImgButton thisRippleView = this;

    public RippleImgButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RippleImgButton(Context context) {
        this(context, null);
    }

    public RippleImgButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }

        handler = new Handler();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.m_airbox_blue));
        paint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (radius > 0 && radius < endRadius) {
            canvas.drawCircle(rippleX, rippleY, radius, paint);
            if (touchAction == 1) {
                invalidate();
            }
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Coordinates are taken before the 500 ms check, so even a refused event moves the ripple
        // centre.
        rippleX = event.getX();
        rippleY = event.getY();

        if(System.currentTimeMillis() < clickedTime + 500){
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // On press the parent is barred from intercepting, so later moves reach this view
                // even inside a scrolling container.
                getParent().requestDisallowInterceptTouchEvent(true);
                touchAction = 1;
                // Target radius is the greatest distance from touch to edge. For a 48x48 view
                // touched at (10,30) the distances are 38, 10, 30 and 18, giving 38, and the press
                // circle begins at 38/4 = 9.5.
                endRadius = Math.max(width - rippleX, rippleX);
                endRadius = Math.max(endRadius, rippleY);
                endRadius = Math.max(endRadius, height - rippleY);
                paint.setAlpha(90);
                radius = endRadius / 4;
                startX = event.getX();
                startY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (rippleX < 0 || rippleX > width || rippleY < 0 || rippleY > height) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    touchAction = 3;
                    radius = 0;
                    invalidate();
                } else {
                    // Inside the bounds the state becomes 2, and onDraw then draws the press
                    // circle once without re-invalidating.
                    touchAction = 2;
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                touchAction = 3;
                radius = 0;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A release is ignored if the finger left the bounds, or moved more than the
                // view's own width or height since the press.
                if (touchAction == 3 || Math.abs(rippleX - startX) > width || Math.abs(rippleY - startY) > height) {
                    break;
                }

                clickedTime = System.currentTimeMillis();
                getParent().requestDisallowInterceptTouchEvent(false);

                touchAction = 1;
                radius = 1;
                endRadius = Math.max(width - rippleX, rippleX);
                endRadius = Math.max(endRadius, rippleY);
                endRadius = Math.max(endRadius, height - rippleY);
                // The step per run is endRadius/15. For endRadius 38 that is about 2.53, so the
                // radius climbs from 1 past 38 in 15 runs.
                speed = endRadius / duration * 10;
                // The first run comes after 10 ms, then one every 1 ms through postDelayed on the
                // same handler.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (radius < endRadius) {
                            radius += speed;
                            // For example, at radius 19 of 38 the fade gives 90 - 45 = 45, and it
                            // nears 0 as the radius nears the target.
                            paint.setAlpha(90 - (int) (radius / endRadius * 90));
                            handler.postDelayed(this, 1);
                        } else {
                            // Reached only once the radius is at or beyond the target, which also
                            // ends the chain of posts.
                            if(clickListener != null){
                                clickListener.onClick(thisRippleView);
                            }
                        }
                    }
                }, 10);

                invalidate();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The listener is held here rather than by the superclass, and it is invoked only at the
        // end of the ripple.
        clickListener = listener;
    }
}
