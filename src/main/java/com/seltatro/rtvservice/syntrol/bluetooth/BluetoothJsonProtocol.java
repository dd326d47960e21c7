/*
 * Turns the raw Bluetooth byte stream into JSON messages for a SyntrolSession, and writes the
 * session's outgoing messages back over the BluetoothLink. parseData holds back incomplete bytes,
 * splits the decoded text at each "};" and routes each message by its action. Register and connect
 * are handled before the session is online; unregister, config and other actions are handled
 * after. The client UUID seen first becomes the client name, and any later mismatch closes the
 * link.
 */
package com.seltatro.rtvservice.syntrol.bluetooth;

import android.util.Log;

import com.seltatro.logger.Logger;
import com.seltatro.rtvservice.syntrol.transfer.FileEntry;
import com.seltatro.rtvservice.syntrol.SyntrolSession;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothJsonProtocol extends SyntrolSession {
	private static final String TAG = BluetoothJsonProtocol.class.getSimpleName();

	public BluetoothJsonProtocol(BluetoothLink link, SessionListener host) {
		super(host);
		this.link = link;
	}

	/**
	 * Bytes of an incomplete UTF-8 character carried over from the previous parseData call.
	 */
	private volatile byte[] leftover;
	private int leftoverLength;
	private StringBuilder buffer = new StringBuilder();
	private long timeWindow = Long.MAX_VALUE;
	private long lastTime;
	private BluetoothLink link;

	public void parseData(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}

		leftoverLength = leftover == null ? 0 : leftover.length;
		byte[] joined = new byte[leftoverLength + data.length];
		if (leftoverLength > 0) {
			System.arraycopy(leftover, 0, joined, 0, leftoverLength);
		}
		System.arraycopy(data, 0, joined, leftoverLength, data.length);

		String str;
		try {
			// Only whole characters are decoded; a multibyte one cut off is held for the next call.
			int whole = wholeUtf8Length(joined);
			leftover = Arrays.copyOfRange(joined, whole, joined.length);
			str = new String(joined, 0, whole, "UTF-8");
			buffer.append(str);
			for (; ; ) {
				// The "}" is kept for the parser and the ";" is dropped. For the buffer
				// {"a":1};{"b", end is 6, str is {"a":1}, and the delete removes 8 characters,
				// leaving {"b" for the next pass.
				int end = buffer.indexOf("};");
				if (end <= 0) {
					break;
				}

				str = buffer.substring(0, end + 1);
				try {
					Log.d(TAG, str);
					JSONObject obj = new JSONObject(str);
					long time = obj.optLong("time");
					String uuid = obj.optString("client_uuid");
					String action = obj.optString("action");

					if (getClientName() == null) {
						setClientName(uuid);
					} else if (!uuid.equals(getClientName())) {
						// The return skips the rest of the buffer, but the finally still deletes
						// this message.
						disconnectLink();
						Log.d(TAG, "not equal uuid (" + uuid + "," + getClientName() + ")");
						return;
					}

					if (!isOnline()) {
						if ("register".equals(action)) {
							register(obj.optJSONObject("detail"));
							sendSync();
						} else if ("connect".equals(action)) {
							greetIfAllowed();
						}
					} else {
						if ("unregister".equals(action)) {
							leave();
						} else {
							if ("config".equals(action)) {
								onIdle(obj.optJSONObject("detail"));
							} else {
								// Only actions within timeWindow of the previous message's time
								// are handled; Long.MAX_VALUE lets every message through.
								if (time - lastTime < timeWindow){
									handleMessage(action, obj.optJSONObject("detail"));
								}
							}
						}
					}
					// Updated for every message that parses and passes the UUID check, including
					// register and config messages and skipped actions.
					lastTime = time;
				} catch (JSONException e) {
					Logger.e("parse read data error", e);
				} finally {
					// Also runs on a JSON error, so a malformed message is dropped instead of
					// stalling every later one.
					buffer.delete(0, end + 2);
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Keeps all the joined bytes so that the next call tries to decode them again.
			leftover = joined;
		}
	}

	@Override
	protected synchronized void onMessage(JSONObject msg) {
		// Queues msg, then drains the whole outbox, sending each message with ";" appended.
		getOutbox().offer(msg);
		while (!getOutbox().isEmpty()) {
			msg = getOutbox().poll();
			try {
				String str = msg.toString();
				str += ";";
				byte[] data = str.getBytes("UTF-8");
				link.send(data);
			} catch (Exception e) {
				disconnectLink();
				Logger.e("handleCmdWrite", e);
			}
		}
	}

	@Override
	public void onTransfer(FileEntry entry) {

	}

	@Override
	public void onFileAck(FileEntry entry) {
	}

	public void disconnectLink() {
		link.closeLink();
	}
}
