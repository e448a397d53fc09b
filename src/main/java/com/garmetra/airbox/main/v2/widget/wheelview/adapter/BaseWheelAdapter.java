package com.garmetra.airbox.main.v2.widget.wheelview.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the wheel adapters: the number of items and a view for each. Java, so that getItemsCount()
 * is overridden as a function and read as itemsCount.
 */
public abstract class BaseWheelAdapter {
    public abstract int getItemsCount();

    public abstract View getItemView(int index, View convertView, ViewGroup parent);

    /** The view of the item under the wheel's centre. */
    public abstract View getCurrentItemView(int index, View convertView, ViewGroup parent);

    /** The view shown where the wheel has no item. */
    public View getEmptyItem(View convertView, ViewGroup parent) {
        return null;
    }
}
