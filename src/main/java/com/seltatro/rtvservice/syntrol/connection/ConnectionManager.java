/*
 * Runs the local socket side of the service. start first closes any earlier state, then a new
 * thread creates a COMMAND and a BINARY server through ChannelFactory, starts them and reports the
 * device info to SyntrolService. Server callbacks arrive through the ConnectionListener methods: a
 * COMMAND connect creates a SocketConnection, and a BINARY connect is attached to the command
 * client from the same remote host. Received bytes are routed to the matching client by channel,
 * and outgoing writes from clients come back through onSend to be queued on the server of the same
 * protocol. Sessions to drop are gathered in staleClients and later taken out of clients by
 * removeClosed.
 */
package com.seltatro.rtvservice.syntrol.connection;

import android.content.Context;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolPeer;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.syntrol.SyntrolSession;
import com.seltatro.rtvservice.syntrol.bluetooth.BluetoothJsonProtocol;
import com.seltatro.rtvservice.syntrol.connection.api.ConnectionListener;
import com.seltatro.rtvservice.syntrol.connection.channel.ChannelFactory;
import com.seltatro.rtvservice.syntrol.connection.channel.SocketServer;
import com.seltatro.rtvservice.syntrol.device.DeviceUtils;

import java.net.InetAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 本机基于socket的会话管理
 * <p>
 */
public class ConnectionManager extends SyntrolPeer implements ConnectionListener, Runnable {

    private static final String TAG = ConnectionManager.class.getSimpleName();

    /**
     * Servers created by run; close, buildDeviceInfo and onSend read or clear it while holding the
     * list's own lock.
     */
    private final List<SocketServer> channels;
    /**
     * Live command sessions; every lookup by channel, address or client name loops over this list
     * under its lock.
     */
    private final List<SocketConnection> clients;
    /**
     * Defers removals so clients is never changed while a loop over it runs; removeClosed empties
     * it.
     */
    private final List<SocketConnection> staleClients;

    public ConnectionManager(Context context) {
        super(context);
        channels = new ArrayList<SocketServer>();
        clients = new ArrayList<SocketConnection>();
        staleClients = new ArrayList<SocketConnection>();
    }

    @Override
    public void start() {
        // Stops servers and drops sessions left by an earlier start, so calling start again never
        // leaves two sets of listeners.
        close();
        // Server setup runs on its own thread, so start returns before the servers are listening.
        new Thread(this).start();
    }

    @Override
    public void run() {
        // A null result from the factory is skipped, and that protocol's port is then absent from
        // the device info.
        SocketServer server = ChannelFactory.create(getContext(), SocketServer.ProtocolType.COMMAND, this);
        if (server != null) {
            channels.add(server);
        }
        server = ChannelFactory.create(getContext(), SocketServer.ProtocolType.BINARY, this);
        if (server != null) {
            channels.add(server);
        }
        synchronized (channels) {
            //start channels.
            SocketServer srv = null;
            // A server whose start returns false is stopped but stays in the list; buildDeviceInfo
            // reports only running servers, so its port is left out.
            for (int i = 0, s = channels.size(); i < s; i++) {
                srv = channels.get(i);
                if (!srv.start()) {
                    srv.stop();
                }
            }
        }

        // Sent after the servers are started so the reported cport and bport match the servers
        // actually running.
        SyntrolService.getInstance().onReset(buildDeviceInfo().toString());
    }

    @Override
    public void close() {
        synchronized (clients) {
            // Every client is marked stale and removeClosed then empties clients; the sessions are
            // only dropped from the list here, not closed.
            for (SocketConnection conn : clients) {
                staleClients.add(conn);
            }
            removeClosed();
        }
        synchronized (channels) {
            for (SocketServer server : channels) {
                server.stop();
            }
            // Cleared so the next run starts from an empty server list.
            channels.clear();
        }
        super.close();
    }

    @Override
    public JSONObject buildDeviceInfo() {
        final JSONObject device = super.buildDeviceInfo();
        try {
            InetAddress host = DeviceUtils.getLocalAddress(getContext());
            // The host key is omitted when no local address is found.
            if (host != null) {
                device.put("host", host.getHostAddress());
            }
            device.put("type", "socket");
            synchronized (channels) {
                for (SocketServer server : channels) {
                    if (server.isRunning()) {
                        if (server.getProtocol().equals(SocketServer.ProtocolType.COMMAND)) {
                            device.put("cport", server.getPort());
                        } else if (server.getProtocol().equals(SocketServer.ProtocolType.BINARY)) {
                            device.put("bport", server.getPort());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get port failed", e);
        }
        return device;
    }

    @Override
    public void onConnect(SocketEvent event) {
        Log.d(TAG, "onConnected from " + event.getChannel().socket().getInetAddress().getHostName() + ":" + event.getChannel().socket().getPort());
        switch (event.getProtocol()) {
            case COMMAND:
                // Each command connection gets its own session, with this manager as both
                // dispatcher and listener; the constructor sends the greeting at once.
                SocketConnection c = new SocketConnection(event.getChannel(), this, this);
                synchronized (clients) {
                    clients.add(c);
                }
                break;
            case BINARY:
                c = null;
                synchronized (clients) {
                    // The binary channel goes to the first command client whose remote IP equals
                    // this one's, so with two clients on one host the earlier one in the list
                    // wins.
                    for (SocketConnection conn : clients) {
                        if (conn.getSocket().socket() != null
                                && conn.getSocket().socket().getInetAddress().getHostAddress().equals(event.getRemoteAddress().getHostAddress())) {
                            c = conn;
                            c.setRemoteChannel(event.getChannel());
                            break;
                        }
                    }
                    // A binary channel with no command client on the same host is closed, so file
                    // data is accepted only after the command connection exists.
                    if (c == null) {
                        try {
                            event.getChannel().close();
                        } catch (Exception e) {
                            Log.e(TAG, "close invalid binary socket failed", e);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onReceive(SocketEvent event) {
        SocketConnection conn = null;
        switch (event.getProtocol()) {
            case COMMAND:
                synchronized (clients) {
                    conn = null;
                    // Matches the command channel of each session against the event's channel.
                    for (SocketConnection c : clients) {
                        if (c.getSocket().equals(event.getChannel())) {
                            conn = c;
                            break;
                        }
                    }
                    if (conn != null) {
                        // Decoding runs while the clients lock is held, so sessions are not
                        // removed during it.
                        conn.onBytesReceived(event.getData());
                    }
                }
                break;
            case BINARY:
                synchronized (clients) {
                    conn = null;
                    for (SocketConnection c : clients) {
                        // a client may not have opened its binary channel yet
                        if (event.getChannel().equals(c.getRemoteChannel())) {
                            conn = c;
                            break;
                        }
                    }
                    if (conn != null) {
                        // A binary chunk goes to the file this session is currently receiving.
                        conn.writeFileChunk(event.getData());
                    }
                }
                break;
        }
    }

    @Override
    public void onSend(SocketEvent event, WriteTask task) {
        synchronized (channels) {
            for (SocketServer server : channels) {
                // Each server of the event's protocol queues the task for the given channel;
                // sessions pass their own channel in the event.
                if (server.getProtocol().equals(event.getProtocol())) {
                    server.queueWrite(event.getChannel(), task);
                }
            }
        }
    }

    @Override
    public void onError(SocketChannel channel, Exception e) {
        synchronized (clients) {
            for (SocketConnection conn : clients) {
                if (conn.getSocket() == channel) {
                    conn.close();
                }
            }
            removeClosed();
        }
    }

    @Override
    public boolean canGreet(SyntrolSession session) {
        boolean allow = true;
        Log.d(TAG, "onConnected:" + session);
        if (session instanceof SocketConnection) {
            synchronized (clients) {
                SocketConnection c = (SocketConnection) session;
                for (SocketConnection other : clients) {
                    if (other != c) {
                        if (c.getClientName().equals(other.getClientName())) {
                            other.close();
                            allow = false;
                        }
                    }
                }
                if (!allow) {
                    removeClosed();
                }
            }
        } else if (session instanceof BluetoothJsonProtocol) {

        }
        return allow;
    }

    @Override
    public void onDisconnected(SyntrolSession session) {
        if (session instanceof SocketConnection) {
            // A socket session is only queued here; it leaves clients at the next removeClosed. A
            // Bluetooth session has its link disconnected at once.
            staleClients.add((SocketConnection) session);
        } else if (session instanceof BluetoothJsonProtocol) {
            ((BluetoothJsonProtocol) session).disconnectLink();
        }
    }

    /**
     * Removes each queued session from clients using equals, then clears the queue; the lock is
     * reentrant, so callers that already hold clients can call it.
     */
    private void removeClosed() {
        synchronized (clients) {
            for (SocketConnection c : staleClients) {
                clients.remove(c);
            }
            staleClients.clear();
        }
    }
}
