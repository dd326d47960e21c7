package com.seltatro.rtvservice.notification.widget.AdapterDelegates;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * T is the adapter's whole data source, not one element, so a delegate looks up its own item by
 * position. getItemViewType must return a value unique among the delegates used together, because
 * creation is dispatched by view type alone.
 */
public interface AdapterDelegate<T>  {
    /**
     * Should return whether this delegate is responsible for the {@link T} element.
     *
     * @param items    Adapter's data source
     * @param position Position of the item whether to check
     * @return true, if this delegate is responsible for the item on given position
     */
    boolean isForViewType(@NonNull T items, int position);

    /**
     * Called if an appropriate delegate found and
     * your delegate is now responsible for the item on given position
     *
     * @param parent ViewGroup-Parent, needed for e.g. to inflate the layout
     * @return RecyclerView.ViewHolder, created by this delegate
     */
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent);

    /**
     * Called if an appropriate delegate found and
     * The purpose of this method is to fill the ViewHolder,
     * which was created in onCreateViewHolder
     *
     * @param items      Adapter's data source
     * @param position   position in data source
     * @param viewHolder ViewHolder, which this delegate should bind to
     */
    void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder viewHolder);


    /**
     * @return The type of delegate.
     */
    int getItemViewType();


}
