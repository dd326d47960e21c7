/*
 * A pop-up notice with title, subtitle, icon, background URL and two colors; pop packs all of them
 * under NoticeNotification's keys and queues the map through the owning notification.
 */
package com.seltatro.utils.notification;

import java.util.HashMap;
import java.util.Map;

public class NoticeItem extends NotificationItem {
	String title;
	String iconUrl;
	String subTitle;
	String bgUrl;
	int titleColor;
	int subTitleColor;

	public NoticeItem(BaseNotification notification) {
		super(notification);
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public void setSubTitleColor(int subTitleColor) {
		this.subTitleColor = subTitleColor;
	}

	public void setBgUrl(String bgUrl) {
		this.bgUrl = bgUrl;
	}

	@Override
	public boolean pop() {
		// Stays false only without an owner; otherwise it is send's result.
		boolean  result = false;
		if (notification != null) {
			Map<String, String> value = new HashMap<String, String>();
			value.put(NoticeNotification.FILED_ID, id);
			value.put(NoticeNotification.FILED_TITLE, title);
			value.put(NoticeNotification.FILED_SUBTITLE, subTitle);
			value.put(NoticeNotification.FILED_ICON, iconUrl);
			value.put(NoticeNotification.FILED_BG, bgUrl);
			// Colors go as signed decimal text, so 0xFFFFFFFF becomes "-1". Null strings drop out
			// at JSON conversion, but both colors are always present.
			value.put(NoticeNotification.FILED_TITLE_COLOR,
					String.valueOf(titleColor));
			value.put(NoticeNotification.FILED_SUBTITLE_COLOR,
					String.valueOf(subTitleColor));

			result = notification.send(value);
		}
		return result;
	}

}
