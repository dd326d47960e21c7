package com.seltatro.rtvservice.notification.widget.item;

public class TextWidget extends WidgetItem {

    public String body;
    public String link;
    public String title;

    public static TextWidget create(String tag, String body, String link, String title) {
        TextWidget textWidget = new TextWidget(tag);
        textWidget.setBody(body);
        textWidget.setLink(link);
        textWidget.setTitle(title);
        return textWidget;
    }

    private TextWidget(String tag) {
        super(tag);
        this.kind = 0;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLink() {
        return this.link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public void mergeFrom(WidgetItem from) {
        if (((TextWidget) from).title != null) {
            this.title = ((TextWidget) from).getTitle();
        }
        if (((TextWidget) from).body != null) {
            this.body = ((TextWidget) from).getBody();
        }
        if (((TextWidget) from).link != null) {
            this.link = ((TextWidget) from).getLink();
        }
    }
}
