/*
 * Builds and queues download notifications whose opt field is "start", "update" or "finish", all
 * sharing one id per download. The id is the hash of "download:" plus title plus icon URL, so
 * createDownloadTaskId, obtainDownloadItem's fallback and startDownload produce the same value for
 * the same title and icon.
 */
package com.seltatro.utils.notification;

import android.text.TextUtils;

import com.seltatro.utils.Util;

public class DownloadNotification extends BaseNotification {

	public DownloadNotification(String tag) {
		super(tag);
	}

	public static final String FILED_TITLE = "title";
	public static final String FILED_SUBTITLE = "sub_title";
	public static final String FILED_ICON = "icon_url";
	public static final String FILED_OPT = "opt";
	public static final String FILED_ID = "id";

	private static final String PREFIX = "download:";

	public static String createDownloadTaskId(String title, String iconUrl) {
		return Util.EncodeMD5(PREFIX + title + iconUrl);
	}

	public DownloadItem obtainDownloadItem(String id, String title,
			String subTitle, String iconUrl, String opt) {
		DownloadItem item = new DownloadItem(this);
		// A null or empty id falls back to the derived hash, so callers may pass none.
		if (!TextUtils.isEmpty(id)) {
			item.id = id;
		} else {
			item.id = createItemId(PREFIX, title + iconUrl);
		}
		item.title = title;
		item.subTitle = subTitle;
		item.iconUrl = iconUrl;
		item.opt = opt;
		return item;
	}

	/**
	 * Returns the id to pass to updateDownloadProgress and finishDownload, or null when pop
	 * reports false.
	 */
	public String startDownload(String title, String iconUrl) {
		DownloadItem item = obtainDownloadItem(
				createItemId(PREFIX, title + iconUrl), title, null, iconUrl,
				"start");
		if (item.pop()) {
			return item.id;
		} else {
			return null;
		}
	}

	/**
	 * The total becomes a decimal string passed in the icon URL slot, so it also feeds the id
	 * hash.
	 */
	public String startDownload(String title, int total) {
		return startDownload(title, String.valueOf(total));
	}

	public boolean updateDownloadProgress(String id, int progress,
			String title, String iconUrl) {
		// The percent sign is appended after String.format runs, so the format string holds no
		// bare percent; progress 42 gives "正在下载(42%)...".
		return updateDownloadProgress(id, title,
				String.format("正在下载(%d", progress) + "%)...", iconUrl);
	}

	public boolean updateDownloadProgress(String id, String title,
			String subTitle, String iconUrl) {
		return obtainDownloadItem(id, title, subTitle, iconUrl, "update").pop();
	}

	/**
	 * Title, subtitle and icon are null, so after JSON conversion only id and opt "finish" reach
	 * the service.
	 */
	public boolean finishDownload(String id) {
		return obtainDownloadItem(id, null, null, null, "finish").pop();
	}
}
