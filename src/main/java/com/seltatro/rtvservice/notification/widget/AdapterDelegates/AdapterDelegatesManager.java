/*
 * Routes a RecyclerView adapter's work to delegates keyed by view type. getItemViewType asks each
 * delegate in turn whether it takes a position, and creating and binding views then go to the
 * delegate registered for that type. A row no delegate claims, or a view type with no delegate,
 * throws IllegalArgumentException.
 */
package com.seltatro.rtvservice.notification.widget.AdapterDelegates;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Holds the delegates by their view type and hands each row to the delegate responsible for it.
 *
 * @param <T> type of the adapter's data source
 */
public class AdapterDelegatesManager<T> {

    private final SparseArray<AdapterDelegate<T>> delegates = new SparseArray<>();

    public AdapterDelegatesManager<T> addDelegate(AdapterDelegate<T> delegate) {
        // A delegate with the same view type replaces the earlier one.
        delegates.put(delegate.getItemViewType(), delegate);
        return this;
    }

    public int getItemViewType(T items, int position) {
        // Delegates are asked in SparseArray order, which is ascending view type, so the lowest
        // type that claims a row wins.
        for (int i = 0; i < delegates.size(); i++) {
            if (delegates.valueAt(i).isForViewType(items, position)) {
                return delegates.keyAt(i);
            }
        }
        throw new IllegalArgumentException("No delegate for the item at position " + position);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegate(viewType).onCreateViewHolder(parent);
    }

    public void onBindViewHolder(T items, int position, RecyclerView.ViewHolder viewHolder) {
        delegate(viewHolder.getItemViewType()).onBindViewHolder(items, position, viewHolder);
    }

    private AdapterDelegate<T> delegate(int viewType) {
        AdapterDelegate<T> delegate = delegates.get(viewType);
        if (delegate == null) {
            throw new IllegalArgumentException("No delegate for view type " + viewType);
        }
        return delegate;
    }
}
