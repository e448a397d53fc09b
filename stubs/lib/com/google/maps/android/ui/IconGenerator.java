/*
 * Stand-in for android-maps-utils' com.google.maps.android.ui.IconGenerator (the library is not taken, see README).
 * It renders marker icons: the content view (set by the app) on the background drawable, with the text written into
 * the content's view with id amu_text. That id is the app's resource R.id.amu_text (the library's R is not built).
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

public class IconGenerator {
    private final Context context;
    private final FrameLayout container;
    private TextView textView;

    public IconGenerator(Context context) {
        this.context = context;
        this.container = new FrameLayout(context);
    }

    public void setContentView(View contentView) {
        container.removeAllViews();
        container.addView(contentView);
        int textId = context.getResources().getIdentifier("amu_text", "id", context.getPackageName());
        View text = textId == 0 ? null : contentView.findViewById(textId);
        textView = text instanceof TextView ? (TextView) text : null;
    }

    public void setTextAppearance(int resId) {
        if (textView != null) TextViewCompat.setTextAppearance(textView, resId);
    }

    public void setBackground(Drawable background) {
        container.setBackground(background);
    }

    /** The icon: the content with this text on the background, as small as they fit in (at least 1 x 1). */
    public Bitmap makeIcon(CharSequence text) {
        if (textView != null) textView.setText(text);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(unspecified, unspecified);
        int width = Math.max(1, container.getMeasuredWidth());
        int height = Math.max(1, container.getMeasuredHeight());
        container.layout(0, 0, width, height);
        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(icon));
        return icon;
    }
}
