package com.seltatro.rtvservice.syntrol.bluetooth;

/**
 * send writes outbound bytes; onData receives inbound bytes; onLost tells that the controller went away.
 */
public interface BluetoothLink {
    void send(byte[] data);

    void closeLink();

    void onData(byte[] data);

    void onLost();
}
