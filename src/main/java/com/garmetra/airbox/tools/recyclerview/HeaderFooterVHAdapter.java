package com.garmetra.airbox.tools.recyclerview;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter with an optional header row (position 0) and footer row (after the body). Row p
 * binds item p of the collection, so the header shows the first item. An auto-load adapter shows
 * {@link #getCurrentItemCount()} rows of a long list and grows that count as the user scrolls;
 * a list shorter than {@link #AUTO_LOAD_PAGE} is shown whole, and never fewer rows than
 * {@link #getInitItemCount()} (a row past the list binds a null item). The owner's scroll listener asks
 * {@link #getLoadMoreListener()} for more rows.
 */
public abstract class HeaderFooterVHAdapter<H extends BaseRecyclerViewHolder, B extends BaseRecyclerViewHolder,
        F extends BaseRecyclerViewHolder, T> extends BaseRecyclerViewAdapter {

    public static final int AUTO_LOAD_PAGE = 15;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_BODY = 1;
    private static final int TYPE_FOOTER = 2;

    protected final Context context;
    private final boolean hasHeader;
    private final boolean hasFooter;
    private List<T> collection;
    private int currentItemCount;
    private boolean loading;

    public HeaderFooterVHAdapter(boolean hasHeader, boolean hasFooter, Context context, List<T> list) {
        this.hasHeader = hasHeader;
        this.hasFooter = hasFooter;
        this.context = context;
        this.collection = new ArrayList<>(list);
        this.currentItemCount = getInitItemCount();
        fitCurrentItemCount();
    }

    protected abstract H onCreateHeaderViewHolderImp(ViewGroup parent);

    protected abstract B onCreateBodyViewHolderImp(ViewGroup parent);

    protected abstract F onCreateFooterViewHolderImp(ViewGroup parent);

    protected abstract void onBindHeaderViewHolderImp(H holder, int position, T item);

    protected abstract void onBindBodyViewHolderImp(B holder, int position, T item);

    protected abstract void onBindFooterViewHolderImp(F holder, int position, T item);

    /** Rows shown at first by an auto-load adapter. */
    public abstract int getInitItemCount();

    public abstract boolean isAutoLoadEnable();

    public boolean hasHeader() {
        return hasHeader;
    }

    @Override
    public List<T> getCollection() {
        return collection;
    }

    public int getCollectionSize() {
        return collection.size();
    }

    public int getCurrentItemCount() {
        return currentItemCount;
    }

    public void setCurrentItemCount(int currentItemCount) {
        this.currentItemCount = currentItemCount;
    }

    public void addCurrentItemCount(int count) {
        currentItemCount += count;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setIsLoading() {
        loading = true;
    }

    public void setIsLoaded() {
        loading = false;
    }

    public void addItem(T item) {
        collection.add(item);
        fitCurrentItemCount();
        notifyDataSetChanged();
    }

    public void removeItem(int index) {
        if (BaseAdapterHelper.INSTANCE.checkIsLegalIndex(collection, index)) {
            collection.remove(index);
            notifyDataSetChanged();
        }
    }

    public void updateListWithNotify(List<T> list) {
        updateListWithoutNotify(list);
        notifyDataSetChanged();
    }

    public void updateListWithoutNotify(List<T> list) {
        collection = new ArrayList<>(list);
        fitCurrentItemCount();
    }

    private void fitCurrentItemCount() {
        if (currentItemCount < AUTO_LOAD_PAGE && collection.size() < AUTO_LOAD_PAGE) {
            currentItemCount = collection.size();
        }
    }

    private int getBodyCount() {
        int size = collection.size();
        return isAutoLoadEnable() ? Math.max(getInitItemCount(), Math.min(currentItemCount, size)) : size;
    }

    @Override
    public int getItemCount() {
        return getBodyCount() + (hasFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (hasHeader && position == 0) {
            return TYPE_HEADER;
        }
        if (hasFooter && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_BODY;
    }

    @NonNull
    @Override
    public BaseRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                return onCreateHeaderViewHolderImp(parent);
            case TYPE_FOOTER:
                return onCreateFooterViewHolderImp(parent);
            default:
                return onCreateBodyViewHolderImp(parent);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull BaseRecyclerViewHolder holder, int position) {
        T item = BaseAdapterHelper.INSTANCE.getListItem(collection, position);
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                onBindHeaderViewHolderImp((H) holder, position, item);
                break;
            case TYPE_FOOTER:
                onBindFooterViewHolderImp((F) holder, position, item);
                break;
            default:
                onBindBodyViewHolderImp((B) holder, position, item);
                break;
        }
    }
}
