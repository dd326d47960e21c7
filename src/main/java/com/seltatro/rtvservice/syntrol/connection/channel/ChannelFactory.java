package com.seltatro.rtvservice.syntrol.connection.channel;

import android.content.Context;

import com.seltatro.rtvservice.syntrol.connection.api.ConnectionListener;

/**
 * Builds the server of each protocol: the command server advertises itself, the binary server
 * only carries file bytes. Returns null for a protocol it has no server for.
 */
public final class ChannelFactory {

    public static SocketServer create(Context context, SocketServer.ProtocolType protocol, ConnectionListener listener) {
        switch (protocol) {
            case COMMAND:
                return new CommandServer(context, protocol, listener);
            case BINARY:
                // The binary server does not advertise, so it has nothing to do on start or stop.
                return new SocketServer(context, protocol, listener) {
                    @Override
                    void onStart() {
                    }

                    @Override
                    void onStop() {
                    }
                };
        }
        return null;
    }
}
