/*
 * Listens on an RFCOMM server socket registered under the service's UUID and hands an accepted
 * Bluetooth socket to the shared BluetoothConnection. The constructor opens the listener. run
 * blocks in accept until the manager reports STATE_CONNECTED or accept fails. cancel closes the
 * listener from another thread, so the blocked accept throws and run ends.
 */
package com.seltatro.rtvservice.syntrol.bluetooth;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolService;

import java.io.IOException;
import java.util.UUID;

class AcceptThread extends Thread implements BluetoothConstant{
    private static final String TAG = AcceptThread.class.getSimpleName();
    private final BluetoothConnection manager;
    private final BluetoothServerSocket serverSocket;

    public AcceptThread(BluetoothConnection manager) {
        this.manager = manager;
        BluetoothServerSocket tmp = null;
        try {
            // A failed listen (the adapter is off) leaves serverSocket null: run and cancel do nothing.
            tmp = this.manager.getAdapter().listenUsingRfcommWithServiceRecord("syntrol",
                    UUID.fromString(SyntrolService.getInstance().getUUID()));
        } catch (IOException e) { }
        serverSocket = tmp;
    }

    @Override
    public void run() {
        BluetoothSocket socket;
        // The state is read again before each accept, so once the manager reports STATE_CONNECTED
        // no further socket is taken.
        while (serverSocket != null && manager.getState() != STATE_CONNECTED) {
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                Log.e(TAG, "", e);
                break;
            }

            if (socket != null) {
                // The state is read and acted on under the manager's lock, so code that also locks
                // the manager cannot change it between the check and the hand-off.
                synchronized (manager) {
                    switch (manager.getState()) {
                        case STATE_LISTEN:
                        case STATE_CONNECTING:
                            manager.connected(socket, socket.getRemoteDevice());
                            break;
                        // When no listening is wanted or a link is already up, the extra socket is
                        // closed and the current link is kept.
                        case STATE_NONE:
                        case STATE_CONNECTED:
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        break;
                    }
                }
            }
        }

    }

    public void cancel() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) { }
    }

}
