package com.garmetra.airbox.tools.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base of the app's list adapters: its rows are {@link BaseRecyclerViewHolder}s, and it tells a
 * listener when the list wants more rows.
 */
public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter<BaseRecyclerViewHolder> {

    private AdapterLoadMoreListener loadMoreListener;

    public AdapterLoadMoreListener getLoadMoreListener() {
        return loadMoreListener;
    }

    public void setLoadMoreListener(AdapterLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /** The items the adapter shows. */
    public abstract List<?> getCollection();

    public interface AdapterLoadMoreListener {
        void onLoadMore();
    }
}
