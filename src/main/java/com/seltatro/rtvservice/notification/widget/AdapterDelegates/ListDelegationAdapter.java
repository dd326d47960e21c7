/*
 * List-backed delegation adapter whose item count is the list size, or zero while no list has been
 * set.
 */
package com.seltatro.rtvservice.notification.widget.AdapterDelegates;

import java.util.List;

public class ListDelegationAdapter<T extends List<?>> extends AbsDelegationAdapter<T> {


    @Override
    public int getItemCount() {
        return super.items==null?0:super.items.size();
    }
}
