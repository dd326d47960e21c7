/*
 * Numeric states that BluetoothConnection keeps in its state field and reports through getState.
 */
package com.seltatro.rtvservice.syntrol.bluetooth;

/**
 * States of BluetoothConnection.
 */
public interface BluetoothConstant {
    int STATE_NONE = 0;
    int STATE_LISTEN = 1;
    int STATE_CONNECTING = 2;
    int STATE_CONNECTED = 3;
}
