/*
 * Base delegate that keeps the view type given to its constructor and reports it from
 * getItemViewType; subclasses supply matching, creation and binding.
 */
package com.seltatro.rtvservice.notification.widget.AdapterDelegates;

abstract public class AbsAdapterDelegate<T> implements AdapterDelegate<T> {


    protected int viewType;


    public AbsAdapterDelegate(int viewType){
        this.viewType = viewType;
    }
    @Override
    public int getItemViewType() {
        return viewType;
    }


}
