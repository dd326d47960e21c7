/*
 * Creates and fills notice rows for ImageWidget items: title and subtitle with their colors, an
 * optional background from assets or a resource ID, and an icon from assets, a resource ID or a
 * URL that Picasso loads. Each of these is set on every bind, so a recycled holder keeps nothing
 * from the row it showed before.
 */
package com.seltatro.rtvservice.notification.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.seltatro.rtvservice.notification.widget.AdapterDelegates.AbsAdapterDelegate;
import me.grantland.widget.AutofitHelper;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.rtvservice.notification.widget.item.ImageWidget;
import com.seltatro.rtvservice.notification.widget.item.WidgetItem;
import com.seltatro.utils.Constant;

import java.util.List;

/**
 * Binds ImageWidget notice rows.
 */
public class NoticeDelegate extends AbsAdapterDelegate<List<WidgetItem>> {
	private Context context;

	public NoticeDelegate(Context context, int viewType) {
		super(viewType);
		this.context = context;
	}

	@Override
	public boolean isForViewType(List<WidgetItem> items, int position) {
		return items.get(position) instanceof ImageWidget;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(SyntrolResource.getLayoutResIDByName(context, "notice_notification"), parent, false);
		NoticeViewHolder vh = new NoticeViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(List<WidgetItem> items, int position, RecyclerView.ViewHolder holder) {
		final NoticeViewHolder vh = (NoticeViewHolder) holder;
		ImageWidget notice = (ImageWidget)items.get(position);
		vh.title.setText(notice.getTitle());
		// The colors are the ints parsed in the binder call, or white where that parsing failed.
		vh.title.setTextColor(notice.getTitleColor());
		vh.subTitle.setText(notice.getSubTitle());
		vh.subTitle.setTextColor(notice.getSubTitleColor());
		// Only asset and resource-ID backgrounds are applied. Other URLs get the holder's default
		// one, not what a recycled row set before.
		vh.itemView.setBackground(vh.background);
		if(!TextUtils.isEmpty(notice.getBackgroundUrl())){
			if(notice.getBackgroundUrl().startsWith("assets://")){
				vh.itemView.setBackground(new BitmapDrawable(context.getResources(),
						SyntrolResource.getBitmapFromAssets(context, notice.getBackgroundUrl().replace("assets://", ""), -1, -1)));
			}else if(TextUtils.isDigitsOnly(notice.getBackgroundUrl())){
				vh.itemView.setBackgroundResource(Integer.valueOf(notice.getBackgroundUrl()));
			}
		}
		
		// The icon URL takes the same three forms as in the download rows. An empty value
		// shows the default icon.
		if(!TextUtils.isEmpty(notice.getIconUrl())){
			if(notice.getIconUrl().startsWith("assets://")){
				vh.icon.setImageBitmap(SyntrolResource.getBitmapFromAssets(context,
						notice.getIconUrl().replace("assets://", ""), 140, 140));
			}else if(TextUtils.isDigitsOnly(notice.getIconUrl())){
				vh.icon.setImageResource(Integer.valueOf(notice.getIconUrl()));
			}else{
				// The default icon shows while the remote image loads, so a recycled row doesn't
				// keep its old icon during the load.
				vh.icon.setImageBitmap(SyntrolResource.getBitmapFromAssets(
						context, "bg_default_icon.png", 140, 140));
				// There is no tag check as in download rows, so the icon is requested on every
				// bind.
				Picasso.with(context)
			    .load(notice.getIconUrl())
			    .into(vh.icon, new Callback() {
			       @Override
			       public void onSuccess() {}
			       @Override
			       public void onError() {
			    	   vh.icon.setImageBitmap(SyntrolResource.getBitmapFromAssets(
									context, "bg_default_icon.png", 140, 140));
			       }
			    });
			}
		}else{
			vh.icon.setImageBitmap(SyntrolResource.getBitmapFromAssets(
					context, "bg_default_icon.png", 140, 140));
		}
	}

	/**
	 * Holds the notice row's views. Text sizes scale with the ratio and shrink to fit, down to 1
	 * px.
	 */
	static class NoticeViewHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public TextView subTitle;
		public ImageView icon;
		/** The default background, decoded once for the holder. */
		public Drawable background;

		public NoticeViewHolder(View itemView) {
			super(itemView);
			// Assigned inside the call, so the same drawable is applied now and can be restored by
			// onBindViewHolder without decoding again.
			itemView.setBackground(background = new BitmapDrawable(itemView.getResources(),
					SyntrolResource.getBitmapFromAssets(itemView.getContext(), "bg_notification.png", -1, -1)));
			title = (TextView) itemView.findViewById(SyntrolResource.getIdResIDByName(itemView.getContext(), "textView_notice_notification_title"));
			AutofitHelper.create(title).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.getRatio() * Constant.textSize).setMinTextSize(1.0f);
			subTitle = (TextView) itemView.findViewById(SyntrolResource.getIdResIDByName(itemView.getContext(), "textView_notice_notification_subtitle"));
			AutofitHelper.create(subTitle).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.getRatio() * Constant.subTextSize).setMinTextSize(1.0f);
			icon = (ImageView) itemView.findViewById(SyntrolResource.getIdResIDByName(itemView.getContext(), "imageView_notice_notification_icon"));
		}
	}

}
