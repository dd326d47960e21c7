/*
 * Queues key/value maps and delivers them as JSON strings to a bound notification service.
 * register binds to the service by action, limited to the caller's own package, and starts the
 * Sender handler. The connection callbacks store or clear the binder in sender and resume or pause
 * the handler. Sender.process turns each queued map into a JSONObject and calls send on the binder
 * with mTag. After a remote failure it clears sender and calls reRegister to bind again, and
 * unregister forgets the Context so that later rebind attempts do nothing.
 */
package com.seltatro.utils.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.seltatro.android.service.BaseHandler;
import com.seltatro.android.service.BaseServiceConnection;
import com.seltatro.utils.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseNotification extends BaseServiceConnection {
	private Context mContext;
	private final Sender mSender;
	protected String mTag;
	protected INotificationSender sender;

	public String tag() {
		return getClass().getSimpleName();
	}

	public BaseNotification(String tag) {
		this.mTag = tag;
		mSender = new Sender(this);
	}

	@Override
	public void register(Context context) {
		// Kept so reRegister can bind again later with the same Context.
		mContext = context;
		Intent intent = new Intent("com.seltatro.rtvservice.SERVICE_NOTIFICATION");
		intent.setPackage(context.getPackageName());
		context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		mSender.start();
	}

	/**
	 * Returns false without trying when no Context is held, that is before register or after
	 * unregister; any exception from binding is swallowed and also yields false.
	 */
	public boolean reRegister() {
		boolean result = false;
		if (mContext != null) {
			try {
				register(mContext);
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}

	@Override
	public void unregister(Context context) {
		try {
			context.unbindService(this);
		} catch (Exception e) {
			Log.w(tag(), "unbind service failed", e);
		}
		// Clearing the Context turns reRegister, and so the Sender's retry path, into a no-op from
		// here on.
		mContext = null;
		mSender.exit();
	}

	@SuppressWarnings("unused")
	private boolean test() {
		boolean result = false;

		if (sender != null) {
			try {
				result = sender.test();
			} catch (RemoteException e) {
				Log.e(tag(), "send notification failed");
				sender = null;
			}
		}
		return result;
	}

	/**
	 * Only queues the map; delivery happens later on the Sender, so true means accepted, not
	 * delivered. A null map is dropped, yet true is still returned.
	 */
	protected boolean send(Map<String, String> value) {
		if (value != null) {
			mSender.add(value);
		}
		return true;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(tag(), "onServiceConnected");
		// Returns the local Stub itself when the service lives in this process, otherwise a Proxy
		// that marshals calls over the binder.
		sender = INotificationSender.Stub.asInterface(service);
		mSender.resume();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d(tag(), "onServiceDisconnected");
		sender = null;
		mSender.pause();
	}

	/**
	 * Hashes the plain concatenation, so ("a", "bc") and ("ab", "c") give the same id.
	 */
	protected String createItemId(String id, String content) {
		return Util.EncodeMD5(id + content);
	}

	/**
	 * Static nested class that holds its owner explicitly; it reads and clears the owner's sender
	 * field.
	 */
	static final class Sender extends BaseHandler<Map<String, String>> {
		private static final String TAG = Sender.class.getSimpleName();
		private BaseNotification notification;

		@Override
		public void process(Map<String, String> value) {
			JSONObject data = new JSONObject();
			// A key whose value cannot be stored is logged and left out; the rest of the map is
			// still sent.
			for (String key : value.keySet()) {
				try {
					data.put(key, value.get(key));
				} catch (JSONException e) {
					Log.e(TAG, "value cannot put into json");
				}
			}

			if (notification != null) {
				if (notification.sender != null) {
					try {
						// The owner's mTag travels with every message, alongside the JSON text.
						notification.sender.send(notification.mTag, data.toString());
					} catch (RemoteException e) {
						Log.e(TAG, "send notification failed");
						// The map that failed is not queued again; clearing sender leads into the
						// rebind step below.
						notification.sender = null;
					}
				}
				// Also true when no binder was connected at all, so each map processed while
				// disconnected starts another bind attempt.
				if (notification.sender == null) {
					notification.reRegister();
				}
			}
		}

		public Sender(BaseNotification notification) {
			this.notification = notification;
		}
	}
}
