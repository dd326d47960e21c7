/*
 * Base for the service side of the Bluetooth controller link, owning a BluetoothConnection and a
 * BluetoothJsonProtocol. startBluetooth creates both, passing this peer to each. Bytes that reach
 * onData go to the protocol's parser, while send and closeLink implement BluetoothLink by
 * forwarding to the connection or stopping it. When the controller is lost, onLost makes the
 * current protocol session leave and puts a new one in its place. Subclasses supply start.
 */
package com.seltatro.rtvservice.syntrol;

import android.content.Context;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.connection.api.ConnectionListenerAdapter;
import com.seltatro.rtvservice.syntrol.bluetooth.BluetoothLink;
import com.seltatro.rtvservice.syntrol.bluetooth.BluetoothJsonProtocol;
import com.seltatro.rtvservice.syntrol.bluetooth.BluetoothConnection;
import com.seltatro.rtvservice.syntrol.device.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyntrolPeer extends ConnectionListenerAdapter implements SyntrolSession.SessionListener, BluetoothLink {

    private static final String logTag = SyntrolPeer.class.getSimpleName();
    private final Context context;
    private BluetoothConnection bluetooth;
    private BluetoothJsonProtocol bluetoothSession;

    public SyntrolPeer(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return this.context;
    }

    public abstract void start();

    public void startBluetooth() {
        // Does nothing while a connection exists, so repeated calls keep the current connection
        // and protocol.
        if (this.bluetooth == null) {
            this.bluetoothSession = new BluetoothJsonProtocol(this, this);
            this.bluetooth = new BluetoothConnection(getContext(), this);
            this.bluetooth.start();
        }
    }

    public void stopBluetooth() {
        // Only the connection is dropped. bluetoothSession stays, and a later startBluetooth
        // replaces it with a new one.
        if (this.bluetooth != null) {
            this.bluetooth.stop();
            this.bluetooth = null;
        }
    }

    @Override
    public void onData(byte[] data) {
        // Bytes that arrive before startBluetooth has created a protocol are dropped.
        if (bluetoothSession != null) {
            bluetoothSession.parseData(data);
        }
    }

    /** The controller's session leaves, and the next controller gets a new one. */
    @Override
    public void onLost() {
        if (bluetoothSession != null) {
            bluetoothSession.leave();
            bluetoothSession = new BluetoothJsonProtocol(this, this);
        }
    }

    @Override
    public void send(byte[] buffer) {
        // With no running connection, the buffer is discarded without any error.
        if (bluetooth != null) {
            this.bluetooth.send(buffer);
        }
    }

    @Override
    public void closeLink() {
        stopBluetooth();
    }

    public void close() {
        stopBluetooth();
    }

    public JSONObject buildDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        // Each put has its own try, so a failure on one key still leaves the other keys in the
        // result. The bluetooth key is present only while a connection exists.
        try {
            deviceInfo.put("devicename", DeviceUtils.getDeviceName(getContext()));
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage(), e);
        }
        try {
            if (bluetooth != null) {
                deviceInfo.put("bluetooth", bluetooth.getInfo());
            }
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage(), e);
        }
        try {
            deviceInfo.put("netid", DeviceUtils.getWifiSsid(getContext()));
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage(), e);
        }
        try {
            deviceInfo.put("debug", false);
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage(), e);
        }
        return deviceInfo;
    }

}
