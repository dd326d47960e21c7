package com.seltatro.rtvservice.syntrol.connection;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/** A phone on loopback speaking the command protocol: JSON messages ending in "};". */
public class Phone {
    private final Socket socket;
    private final String uuid;
    private final StringBuilder received = new StringBuilder();
    private long time;

    public Phone(int port, String uuid) throws IOException {
        this.uuid = uuid;
        socket = new Socket("127.0.0.1", port);
        // A missing reply throws a read timeout after 15 s instead of hanging the test.
        socket.setSoTimeout(15000);
    }

    public void send(String action, String detail) throws IOException {
        // time starts at 1 and grows by one with each message.
        String message = "{\"time\":" + (++time) + ",\"client_uuid\":\"" + uuid + "\",\"action\":\"" + action
                + "\",\"detail\":" + detail + "};";
        sendRaw(message);
    }

    public void sendRaw(String text) throws IOException {
        socket.getOutputStream().write(text.getBytes("UTF-8"));
        socket.getOutputStream().flush();
    }

    /** The detail of the next message with this action, skipping others (the TV syncs often). */
    public JSONObject next(String action) throws Exception {
        while (true) {
            JSONObject message = next();
            if (message == null) {
                throw new AssertionError("closed while waiting for " + action);
            }
            if (action.equals(message.getString("action"))) {
                return message.getJSONObject("detail");
            }
        }
    }

    /** The next message the TV sent, or null when it closed the connection. */
    public JSONObject next() throws Exception {
        InputStream in = socket.getInputStream();
        byte[] buf = new byte[4096];
        int end;
        // A message may span several reads, and one read may hold several messages; the leftover
        // stays in received.
        while ((end = received.indexOf("};")) < 0) {
            int n = in.read(buf);
            // -1 means the TV closed its side.
            if (n < 0) {
                return null;
            }
            received.append(new String(buf, 0, n, "UTF-8"));
        }
        JSONObject message = new JSONObject(received.substring(0, end + 1));
        received.delete(0, end + 2);
        return message;
    }

    /** Waits until the TV closes the connection, skipping what it sends before (a read times out otherwise). */
    public void awaitClosed() throws Exception {
        // The loop discards everything the TV sends until the connection closes.
        while (next() != null) {
        }
    }

    /** Drops the connection with a reset, as a phone leaving the network does. */
    public void reset() throws IOException {
        // A zero linger makes close send a reset instead of an orderly shutdown.
        socket.setSoLinger(true, 0);
        socket.close();
    }

    public void close() throws IOException {
        socket.close();
    }
}
