package com.seltatro.rtvservice.notification.widget.item;

public class ImageWidget extends WidgetItem {

    public String title;
    public String caption;
    public String description;
    public String url;
    public int width;
    public int height;

    public static ImageWidget create(String tag, String title, String caption, String description, int width, int height) {
        ImageWidget imageWidget = new ImageWidget(tag);
        imageWidget.setTitle(title);
        imageWidget.setCaption(caption);
        imageWidget.setDescription(description);
        imageWidget.setWidth(width);
        imageWidget.setHeight(height);
        return imageWidget;
    }

    private ImageWidget(String tag) {
        super(tag);
        this.kind = 1;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCaption() {
        return this.caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void mergeFrom(WidgetItem from) {
        if (((ImageWidget) from).description != null) {
            this.description = ((ImageWidget) from).getDescription();
        }
        if (((ImageWidget) from).title != null) {
            this.title = ((ImageWidget) from).getTitle();
        }
        if (((ImageWidget) from).caption != null) {
            this.caption = ((ImageWidget) from).getCaption();
        }
        if (((ImageWidget) from).url != null) {
            this.url = ((ImageWidget) from).getUrl();
        }
        this.width = ((ImageWidget) from).getWidth();
        this.height = ((ImageWidget) from).getHeight();
    }

}
