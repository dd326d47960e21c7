/*
 * A Bluetooth server for one controller at a time. start listens through an AcceptThread;
 * connected swaps it for a ConnectedThread that reads the socket and passes each chunk to the
 * link. When reading ends the link hears onLost and listening starts again. state, acceptThread
 * and connectedThread are shared between these threads and changed only under this object's lock;
 * stop closes both and leaves state at STATE_NONE.
 */
package com.seltatro.rtvservice.syntrol.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RFCOMM server for one controller at a time: listens through AcceptThread, then reads the
 * connected socket and hands the bytes to the link. When the controller goes away it listens
 * again.
 */
public class BluetoothConnection implements BluetoothConstant {
    private static final String TAG = BluetoothConnection.class.getSimpleName();
    private final BluetoothAdapter adapter;
    private final BluetoothLink link;
    private AcceptThread acceptThread;
    private ConnectedThread connectedThread;
    /**
     * Goes to STATE_LISTEN in start, STATE_CONNECTED in connected and STATE_NONE in stop; send
     * writes only while connected.
     */
    private int state = STATE_NONE;

    public BluetoothConnection(Context context, BluetoothLink link) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.link = link;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void start() {
        // The current connection is closed and cleared first, so when its reader ends,
        // connectionLost finds it replaced and does not restart.
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        state = STATE_LISTEN;
        // An existing AcceptThread is kept, so calling start while listening opens no second
        // listener.
        if (acceptThread == null) {
            acceptThread = new AcceptThread(this);
            acceptThread.start();
        }
    }

    public synchronized void stop() {
        state = STATE_NONE;
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    /**
     * Called by AcceptThread under this object's lock; only one controller is served, so the
     * listening socket is closed.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        Log.d(TAG, "connected " + device);
        // The older reader is closed; its connectionLost then sees the newer thread and does
        // nothing.
        if (connectedThread != null) {
            connectedThread.cancel();
        }
        state = STATE_CONNECTED;
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
    }

    public void send(byte[] data) {
        ConnectedThread t;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
            // The thread is read under the lock but written to outside it; if it closes in
            // between, the write fails and is only logged.
            t = connectedThread;
        }
        t.write(data);
    }

    public JSONObject getInfo() throws JSONException {
        JSONObject info = new JSONObject();
        info.put("name", adapter.getName());
        info.put("address", adapter.getAddress());
        return info;
    }

    private synchronized void connectionLost(ConnectedThread thread) {
        // A stop or a newer connection has already replaced this thread.
        if (thread == connectedThread) {
            connectedThread = null;
            // start opens a new AcceptThread, since connected had dropped the old one.
            start();
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private InputStream input;
        private OutputStream output;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            // When the streams cannot be had they stay null, and run ends at its first read and
            // reports the loss.
            try {
                input = socket.getInputStream();
                output = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "socket streams", e);
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                int n;
                while ((n = input.read(buffer)) != -1) {
                    // Each read is copied to its exact length, so the link never sees stale bytes
                    // of the reused buffer: 10 bytes read give a 10-byte array.
                    link.onData(Arrays.copyOf(buffer, n));
                }
            } catch (Exception e) {
                Log.d(TAG, "connection lost", e);
            }
            // Reached at end of stream, on a read error or after cancel; the link hears onLost in
            // each case, even when this thread was replaced on purpose.
            link.onLost();
            connectionLost(this);
        }

        void write(byte[] data) {
            try {
                output.write(data);
                output.flush();
            } catch (IOException e) {
                Log.e(TAG, "write", e);
            }
        }

        /**
         * Closing the socket makes a blocked read in run fail, which ends the thread.
         */
        void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
        }
    }
}
