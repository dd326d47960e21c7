/*
 * RecyclerView adapter base that passes view-type lookup, holder creation and binding to its own
 * AdapterDelegatesManager. The whole data source goes to the manager together with a position, not
 * a single item. Subclasses decide how items are counted.
 */
package com.seltatro.rtvservice.notification.widget.AdapterDelegates;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Adapter that hands view creation and binding to an {@link AdapterDelegatesManager}.
 *
 * @param <T> type of the adapter's data source
 */
abstract public class AbsDelegationAdapter<T> extends RecyclerView.Adapter {

    /**
     * Null until setItems is called; subclasses must handle that in getItemCount.
     */
    protected T items ;
    protected AdapterDelegatesManager<T> delegatesManager;

    public AbsDelegationAdapter(){
        delegatesManager = new AdapterDelegatesManager<>();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        delegatesManager.onBindViewHolder(items, position, holder);
    }

    @Override
    public int getItemViewType(int position) {
        return delegatesManager.getItemViewType(items, position);
    }

    public T getItems() {
        return items;
    }

    /**
     * Only replaces the reference and does not notify the RecyclerView, so callers must call a
     * notify method themselves.
     */
    public void setItems(T items) {
        this.items = items;
    }
}
