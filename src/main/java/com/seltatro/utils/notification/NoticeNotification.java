/*
 * Creates notices with white title and subtitle colors by default and queues them; the public
 * popNotice overloads narrow down to one private form that sets the colors and pops. The id hashes
 * "notice" with title and icon, so the same title and icon give the same id whatever the subtitle.
 */
package com.seltatro.utils.notification;

public class NoticeNotification extends BaseNotification {

	public static final String FILED_TITLE = "title";
	public static final String FILED_SUBTITLE = "sub_title";
	public static final String FILED_ICON = "icon_url";
	public static final String FILED_BG = "bg_url";
	public static final String FILED_TITLE_COLOR = "title_color";
	public static final String FILED_SUBTITLE_COLOR = "sub_title_color";
	public static final String FILED_ID = "id";

	private static final int DEFAULT_COLOR = 0xFFFFFFFF;// white

	public NoticeNotification(String tag) {
		super(tag);
	}

	public NoticeItem obtainNotificationItem(String title, String subTitle,
			String iconURL) {
		NoticeItem item = new NoticeItem(this);
		// Concatenation turns a null icon into "null": title "Hi" with no icon hashes
		// "noticeHinull".
		item.id = createItemId("notice", title + iconURL);
		item.title = title;
		item.subTitle = subTitle;
		item.iconUrl = iconURL;
		item.setTitleColor(DEFAULT_COLOR);
		item.setSubTitleColor(DEFAULT_COLOR);
		return item;
	}

	private boolean popNotice(String title, String subTitle, String iconURL,
			int titleColor, int subTitleColor) {
		NoticeItem item = obtainNotificationItem(title, subTitle, iconURL);
		// Overrides the white defaults set in obtainNotificationItem.
		item.setTitleColor(titleColor);
		item.setSubTitleColor(subTitleColor);
		return item.pop();
	}

	public boolean popNotice(String title, String subTitle, String iconURL) {
		return popNotice(title, subTitle, iconURL, DEFAULT_COLOR, DEFAULT_COLOR);
	}

	public boolean popNotice(String title, String subTitle, int iconRes) {
		// A resource number is sent as decimal text in the icon field, e.g. 123 becomes "123".
		return popNotice(title, subTitle, String.valueOf(iconRes));
	}

	public boolean popNotice(String title, String subTitle) {
		// null cannot be an int, so this resolves to the String icon overload.
		return popNotice(title, subTitle, null);
	}

	public boolean popNotice(String title) {
		return popNotice(title, null, null);
	}

}
