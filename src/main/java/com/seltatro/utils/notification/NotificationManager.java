/*
 * Maps a tag to a new NoticeNotification or DownloadNotification, and keeps a list of download
 * task strings without duplicates.
 */
package com.seltatro.utils.notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationManager {
	private List<String> downloadList = new ArrayList<String>();
	public static final String NOTICE_NOTIFICATION = "notice_notification";
	public static final String DOWNLOAD_NOTIFICATION = "download_notification";

	public static BaseNotification getNotification(String tag) {
		BaseNotification notification = null;
		// A null tag throws NullPointerException here; an unknown tag returns null. Each call
		// returns a fresh, unregistered instance.
		if (tag.equals(NOTICE_NOTIFICATION)) {
			notification = new NoticeNotification(tag);
		} else if (tag.equals(DOWNLOAD_NOTIFICATION)) {
			notification = new DownloadNotification(tag);
		}
		return notification;
	}

	/**
	 * Linear scan with equals; a config already present is ignored, so repeated calls keep one
	 * copy.
	 */
	public void addDownloadTask(String config) {
		boolean isExist = false;
		for (String item : downloadList) {
			if (item.equals(config)) {
				isExist = true;
				break;
			}
		}
		if (!isExist) {
			downloadList.add(config);
		}
	}
}
