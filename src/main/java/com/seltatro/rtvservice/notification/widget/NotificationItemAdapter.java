/*
 * Holds the overlay's rows in one list capped at MAX_ITEM and hands creation and binding to
 * NoticeDelegate and DownloadDelegate through the delegates manager. add places rows by kind, and
 * the remove overloads drop rows by kind, by tag, or the last row. Each change sends the matching
 * notify call.
 */
package com.seltatro.rtvservice.notification.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.seltatro.rtvservice.notification.widget.AdapterDelegates.ListDelegationAdapter;
import com.seltatro.rtvservice.notification.widget.item.WidgetItem;
import com.seltatro.utils.Constant;

import java.util.ArrayList;
import java.util.List;

public class NotificationItemAdapter extends
		ListDelegationAdapter<List<WidgetItem>> {
	private static final String logTag = NotificationItemAdapter.class
			.getSimpleName();
	public static final int TYPE_NOTICE = 0;
	public static final int TYPE_DOWNLOAD = 1;
	public static final int MAX_ITEM = 2;
	
	Context context;

	public NotificationItemAdapter(Context context) {
		this.context = context;
		setItems(new ArrayList<WidgetItem>());
		delegatesManager.addDelegate(new NoticeDelegate(context, TYPE_NOTICE));
		delegatesManager
				.addDelegate(new DownloadDelegate(context, TYPE_DOWNLOAD));
	}

	public void add(WidgetItem item) {
		// A full list loses its last row first, so it never holds more than MAX_ITEM rows.
		if(items.size() >= MAX_ITEM){
			remove();	
		}
		int index = items.size();
		// index ends at the last row whose kind is at least the new kind, or at the end if there
		// is none. Example: adding kind 0 to [kind 1] inserts at 0, and adding kind 1 to [kind 0]
		// appends.
		for(int i = 0; i < items.size(); i++){
			if(item.getKind() <=  items.get(i).getKind()){
				index = i;
			}
		}
		items.add(index, item);
		notifyItemInserted(index);
	}

	public void update(WidgetItem item) {
		int index = 0;
		for (int i = 0; i < items.size(); i++) {
			if (item.getTag().equals(items.get(i).getTag())) {
				index = i;
				items.get(index).mergeFrom(item);
				break;
			}
		}
		// If no tag matches, index stays 0, so row 0 is notified without any merge.
		notifyItemChanged(index);
	}

	public void remove() {
		remove(null);
	}

	/**
	 * Removes every row of this kind; after a removal at i the row that moves into i is checked
	 * too.
	 */
	public void remove(int type){
		for(int i = 0; i < items.size(); i++){
			if(items.get(i).getKind() == type){
				items.remove(i);
				notifyItemRemoved(i--);
			}
		}
	}
	
	public void remove(String tag) {
		// A null tag means the last row. An unknown tag leaves index at -1, and nothing is
		// removed.
		int index = items.size() - 1;
		if (tag != null) {
			index = -1;
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).getTag().equals(tag)) {
					index = i;
					break;
				}
			}
		}
		if (index >= 0) {
			items.remove(index);
			notifyItemRemoved(index);
		}
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
        // Each bind fixes the row size at 600 by 220, scaled by the ratio; the width matches the
        // window's.
        holder.itemView.getLayoutParams().width = (int) (600 * Constant.getRatio()); 
        holder.itemView.getLayoutParams().height = (int) (220 * Constant.getRatio()); 
	}
}
