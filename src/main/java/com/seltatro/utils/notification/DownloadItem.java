/*
 * One download notification: pop copies id, title, subtitle, icon URL and opt into a map under
 * DownloadNotification's keys and queues it through the owning notification.
 */
package com.seltatro.utils.notification;

import java.util.HashMap;
import java.util.Map;

public class DownloadItem extends NotificationItem {
	String title;
	String iconUrl;
	String subTitle;
	String opt;

	public DownloadItem(BaseNotification notification) {
		super(notification);
	}

	@Override
	public boolean pop() {
		// Stays false only when the item has no owner; otherwise it is whatever send returns. Null
		// fields go into the map as null and are dropped when the map becomes a JSONObject.
		boolean result = false;
		if (notification != null) {
			Map<String, String> value = new HashMap<String, String>();
			value.put(DownloadNotification.FILED_ID, id);
			value.put(DownloadNotification.FILED_TITLE, title);
			value.put(DownloadNotification.FILED_SUBTITLE, subTitle);
			value.put(DownloadNotification.FILED_ICON, iconUrl);
			value.put(DownloadNotification.FILED_OPT, opt);
			result = notification.send(value);
		}
		return result;
	}
}
