package com.seltatro.rtvservice.syntrol.bluetooth;

/**
 * send writes outbound bytes; onData receives inbound bytes.
 */
public interface BluetoothLink {
    void send(byte[] data);

    void closeLink();

    void onData(byte[] data);
}
