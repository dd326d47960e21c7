/*
 * Holds an image widget's title and subtitle with their colours, an icon URL and a background URL,
 * and merges a newer widget's values into itself. Instances come only from create, which gives
 * kind the value 1 through the private constructor. mergeFrom lets an update overwrite the text
 * and URLs it carries and keep everything else.
 */
package com.seltatro.rtvservice.notification.widget.item;

public class ImageWidget extends WidgetItem {

    public String title;
    public String subTitle;
    public String iconUrl;
    public String backgroundUrl;
    public int titleColor;
    public int subTitleColor;

    /**
     * create leaves backgroundUrl null. It can be set afterwards through setBackgroundUrl or taken
     * from another widget in mergeFrom.
     */
    public static ImageWidget create(String tag, String title, String subTitle, String iconUrl, int titleColor, int subTitleColor) {
        ImageWidget imageWidget = new ImageWidget(tag);
        imageWidget.setTitle(title);
        imageWidget.setSubTitle(subTitle);
        imageWidget.setIconUrl(iconUrl);
        imageWidget.setTitleColor(titleColor);
        imageWidget.setSubTitleColor(subTitleColor);
        return imageWidget;
    }

    private ImageWidget(String tag) {
        super(tag);
        // Replaces the 0 set by WidgetItem, so getKind tells image widgets (1) apart from text
        // widgets (0).
        this.kind = 1;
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

    public String getIconUrl() {
        return this.iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getBackgroundUrl() {
        return this.backgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public int getTitleColor() {
        return this.titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getSubTitleColor() {
        return this.subTitleColor;
    }

    public void setSubTitleColor(int subTitleColor) {
        this.subTitleColor = subTitleColor;
    }

    @Override
    public void mergeFrom(WidgetItem from) {
        // from must be an ImageWidget, or the cast throws ClassCastException. A null string in
        // from keeps this widget's value, so an update that carries only a new title leaves the
        // icon, subtitle and background as they were.
        if (((ImageWidget) from).iconUrl != null) {
            this.iconUrl = ((ImageWidget) from).getIconUrl();
        }
        if (((ImageWidget) from).title != null) {
            this.title = ((ImageWidget) from).getTitle();
        }
        if (((ImageWidget) from).subTitle != null) {
            this.subTitle = ((ImageWidget) from).getSubTitle();
        }
        if (((ImageWidget) from).backgroundUrl != null) {
            this.backgroundUrl = ((ImageWidget) from).getBackgroundUrl();
        }
        // The colours are ints with no null marker, so they are always copied. An update built
        // with colour 0 sets 0 here.
        this.titleColor = ((ImageWidget) from).getTitleColor();
        this.subTitleColor = ((ImageWidget) from).getSubTitleColor();
    }

}
