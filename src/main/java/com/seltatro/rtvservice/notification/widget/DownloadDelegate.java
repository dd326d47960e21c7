/*
 * Lets the delegating adapter create and fill download rows. isForViewType claims TextWidget
 * positions, onCreateViewHolder inflates and styles a row once per holder, and onBindViewHolder
 * copies the title, icon and subtitle in on each bind.
 */
package com.seltatro.rtvservice.notification.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltatro.rtvservice.notification.widget.AdapterDelegates.AbsAdapterDelegate;
import me.grantland.widget.AutofitHelper;
import com.seltatro.android.view.SlidingProgress;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.rtvservice.notification.widget.item.TextWidget;
import com.seltatro.rtvservice.notification.widget.item.WidgetItem;
import com.seltatro.utils.Constant;
import com.seltatro.utils.downloadmanager.cache.IconBitmapHelper;

import java.util.List;

/**
 * Binds TextWidget download rows: the title text, the icon and the progress text (the subtitle).
 */
public class DownloadDelegate extends AbsAdapterDelegate<List<WidgetItem>> {
	private Context context;

	public DownloadDelegate(Context context, int viewType) {
		super(viewType);
		this.context = context;
	}

	@Override
	public boolean isForViewType(List<WidgetItem> items, int position) {
		// Chosen by item class alone, so every TextWidget gets this layout.
		return items.get(position) instanceof TextWidget;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(SyntrolResource.getLayoutResIDByName(context, "download_notification"), parent, false);
		DownloadViewHolder vh = new DownloadViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(List<WidgetItem> items, int position, RecyclerView.ViewHolder holder) {
		DownloadViewHolder vh = (DownloadViewHolder) holder;
		TextWidget download = (TextWidget)items.get(position);
		vh.title.setText(download.getTitle());
		
		// The icon URL is stored as the ImageView's tag, so binds that only change progress don't
		// load the same icon again. An empty URL changes nothing, and a recycled holder then keeps
		// the icon and tag it already had.
		if (!TextUtils.isEmpty(download.getIconUrl())
				&& !download.getIconUrl().equals(vh.icon.getTag())) {
			if (download.getIconUrl().startsWith("assets://")) {
				vh.icon.setImageBitmap(SyntrolResource.getBitmapFromAssets(
						context, download.getIconUrl().replace("assets://", ""),
						140, 140));
			} else if (TextUtils.isDigitsOnly(download.getIconUrl())) {
				// A digits-only value is used as a drawable resource ID; a value beyond int range
				// makes Integer.valueOf throw.
				vh.icon.setImageResource(Integer.valueOf(download.getIconUrl()));
			} else {
				// Any other value is a remote URL. The default icon shows at once, and
				// IconBitmapHelper loads the URL into the view with the default bitmap as its
				// fallback.
				vh.icon.setImageBitmap(SyntrolResource.getBitmapFromAssets(
						context, "bg_default_icon.png", 140, 140));
				IconBitmapHelper.getInstance().setImageView(
						context,
						download.getIconUrl(),
						vh.icon,
						SyntrolResource.getBitmapFromAssets(context,
								"bg_default_icon.png", 140, 140));
			}

			vh.icon.setTag(download.getIconUrl());
		}
		
		// Set on every bind, unlike the icon, so new progress text always shows.
		vh.progress.setText(download.getSubTitle());
	}

	/**
	 * Finds and styles the row's views once per holder, so binding only fills in data.
	 */
	static class DownloadViewHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public TextView progress;
		public ImageView icon;
		public SlidingProgress progressBar;

		public DownloadViewHolder(View itemView) {
			super(itemView);
			// The background is decoded from bg_notification.png for each new holder.
			itemView.setBackground(new BitmapDrawable(itemView.getResources(),
					SyntrolResource.getBitmapFromAssets(itemView.getContext(), "bg_notification.png", -1, -1)));
			title = (TextView) itemView.findViewById(SyntrolResource.getIdResIDByName(itemView.getContext(), "textView_download_notification_title"));
			// The text shrinks to fit, from the ratio-scaled size down to 1 px.
			AutofitHelper.create(title).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.getRatio() * Constant.textSize).setMinTextSize(1.0f);
			progress = (TextView) itemView.findViewById(SyntrolResource.getIdResIDByName(itemView.getContext(), "textView_download_notification_progress"));
			AutofitHelper.create(progress).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.getRatio() * Constant.subTextSize).setMinTextSize(1.0f);
			icon = (ImageView) itemView.findViewById(SyntrolResource.getIdResIDByName(itemView.getContext(), "imageView_download_notification_icon"));
			progressBar = (SlidingProgress) itemView.findViewById(SyntrolResource.getIdResIDByName(itemView.getContext(), "progressBar_download_notification_progress"));
			// The sliding progress bar gets white cubes 30 scaled pixels wide.
			progressBar.setCubeColor(itemView.getResources().getColor(android.R.color.white));
			progressBar.setCubeWidth((int)(30*Constant.getRatio()));
		}
	}

}
