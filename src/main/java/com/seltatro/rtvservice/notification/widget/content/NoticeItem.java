/*
 * A notice entry carrying a title, a subtitle, an icon URL and two colors, built only through
 * createItem because the constructor is private. Every instance starts with priority 1. copy
 * merges another notice into this one: it fills in text fields that are still null and always
 * takes over both colors.
 */
package com.seltatro.rtvservice.notification.widget.content;

public class NoticeItem extends DisplayItem {
    public String title;
    public String subTitle;
    public String iconUrl;
    public int titleColor;
    public int subTitleColor;

    public static NoticeItem createItem(String id, String title, String subTitle, String iconUrl,
                                        int tColor, int stColor) {
        NoticeItem item = new NoticeItem(id);
        item.setTitle(title);
        item.setSubTitle(subTitle);
        item.setIconUrl(iconUrl);
        item.setTitleColor(tColor);
        item.setSubTitleColor(stColor);

        return item;
    }

    private NoticeItem(String id) {
        super(id);
        // The inherited priority is fixed at 1 for every notice, so all notices rank the same
        // wherever DisplayItem priorities are compared.
        priority = 1;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getSubTitleColor() {
        return subTitleColor;
    }

    public void setSubTitleColor(int subTitleColor) {
        this.subTitleColor = subTitleColor;
    }

    @Override
    public void copy(DisplayItem item) {
        if(iconUrl == null)
            iconUrl = ((NoticeItem)item).getIconUrl();
        if(title == null)
            title = ((NoticeItem)item).getTitle();
        if(subTitle == null)
            subTitle = ((NoticeItem)item).getSubTitle();
        titleColor = ((NoticeItem) item).getTitleColor();
        subTitleColor = ((NoticeItem) item).getSubTitleColor();
    }

}
