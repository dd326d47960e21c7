/*
 * Holds a text widget's title, subtitle and icon URL and merges updates into itself. Instances
 * come only from create, which tags the widget and leaves kind at 0.
 */
package com.seltatro.rtvservice.notification.widget.item;

public class TextWidget extends WidgetItem {

    public String title;
    public String subTitle;
    public String iconUrl;

    public static TextWidget create(String tag, String title, String subTitle, String iconUrl) {
        TextWidget textWidget = new TextWidget(tag);
        textWidget.setTitle(title);
        textWidget.setSubTitle(subTitle);
        textWidget.setIconUrl(iconUrl);
        return textWidget;
    }

    private TextWidget(String tag) {
        super(tag);
        // Repeats the 0 already set by WidgetItem, which marks a text widget. ImageWidget uses 1
        // instead.
        this.kind = 0;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return this.subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    @Override
    public void mergeFrom(WidgetItem from) {
        // from must be a TextWidget, or the cast throws ClassCastException. Only its non-null
        // fields replace this widget's values, so an update with just subTitle set changes nothing
        // else.
        if (((TextWidget) from).iconUrl != null) {
            this.iconUrl = ((TextWidget) from).getIconUrl();
        }
        if (((TextWidget) from).title != null) {
            this.title = ((TextWidget) from).getTitle();
        }
        if (((TextWidget) from).subTitle != null) {
            this.subTitle = ((TextWidget) from).getSubTitle();
        }
    }
}
