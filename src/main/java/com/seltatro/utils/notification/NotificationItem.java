/*
 * Base for queued notifications: holds an id and the owning notification that pop sends through.
 */
package com.seltatro.utils.notification;

public abstract class NotificationItem {
	protected String id;
	protected BaseNotification notification;

	public NotificationItem(BaseNotification notification) {
		this.notification = notification;
	}

	public abstract boolean pop();
}
