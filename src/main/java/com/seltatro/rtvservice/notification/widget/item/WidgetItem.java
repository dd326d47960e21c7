/*
 * Base of the widget items: each has a tag fixed at construction, a kind that subclasses set, and
 * mergeFrom for updates.
 */
package com.seltatro.rtvservice.notification.widget.item;

public abstract class WidgetItem {

    protected String tag;
    protected int kind;

    public WidgetItem(String tag) {
        this.kind = 0;
        this.tag = tag;
    }

    public int getKind() {
        return this.kind;
    }

    public String getTag() {
        return this.tag;
    }

    public abstract void mergeFrom(WidgetItem widgetItem);

}
