/*
 * Runs one command-channel session. The constructor turns on TCP_NODELAY and sends the greeting.
 * onBytesReceived decodes UTF-8 input, splits it into JSON messages ending in "};" and drives
 * registration, greeting and message handling through SyntrolSession. ConnectionManager may attach
 * a binary channel for file data: incoming chunks go to a FileTransfer opened under the local
 * volume directory, while outgoing files are read in 1024-byte pieces by a FileSendTask on its own
 * thread. All writes leave through the dispatcher's onSend rather than directly on a channel, and
 * close disconnects the session and closes both channels.
 */
package com.seltatro.rtvservice.syntrol.connection;

import android.util.Log;

import com.seltatro.logger.Logger;
import com.seltatro.rtvservice.disk.DiskManager;
import com.seltatro.rtvservice.syntrol.SyntrolSession;
import com.seltatro.rtvservice.syntrol.transfer.FileEntry;
import com.seltatro.rtvservice.syntrol.connection.api.ConnectionListenerAdapter;
import com.seltatro.rtvservice.syntrol.connection.channel.SocketServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * socket连接
 * <p>
 */
public class SocketConnection extends SyntrolSession {

    private static final String TAG = SocketConnection.class.getSimpleName();
    private final SocketChannel socket;
    /**
     * Binary channel attached by ConnectionManager; null until the client opens one.
     */
    private SocketChannel remoteChannel;
    /**
     * Decoded text not yet split into complete messages.
     */
    private StringBuilder buffer;
    /**
     * Trailing bytes of a UTF-8 sequence that a read cut off; null or empty when there are none.
     */
    private volatile byte[] pendingBytes;
    private int pendingLength;
    /**
     * Time field of the last parsed message, used for the latency test.
     */
    private long lastTime;
    /**
     * Starts at Long.MAX_VALUE and nothing here lowers it, so the latency test passes for any gap
     * below that value.
     */
    private long maxLatency;

    /**
     * The one incoming file at a time; while it is set, acceptFile answers 3.
     */
    private FileTransfer fileTransfer;
    private ConnectionListenerAdapter dispatcher;

    public SocketConnection(SocketChannel socket, ConnectionListenerAdapter dispatcher, SessionListener listener) {
        super(listener);
        this.dispatcher = dispatcher;
        this.socket = socket;
        this.maxLatency = Long.MAX_VALUE;
        try {
            // Sends small command messages without Nagle delay; a failure is only logged.
            this.socket.socket().setTcpNoDelay(true);
        } catch (Exception e) {
            Log.e(TAG, "set socket no delay failed", e);
        }
        buffer = new StringBuilder();
        // The greeting goes out in the constructor, before ConnectionManager adds the session to
        // its list.
        sendGreeting();
    }

    protected SocketChannel getSocket() {
        return socket;
    }

    protected void setRemoteChannel(SocketChannel c) {
        remoteChannel = c;
    }

    protected SocketChannel getRemoteChannel() {
        return remoteChannel;
    }

    protected void onBytesReceived(byte[] received) {
        if (received == null || received.length == 0) {
            return;
        }

        // pendingBytes holds the start of a multi-byte character that the previous read cut off.
        pendingLength = (pendingBytes == null ? 0 : pendingBytes.length);
        // Example: a previous read kept 2 bytes of a 3-byte character and 4 new bytes arrive, so
        // buf holds 6 bytes with the kept 2 first.
        byte[] buf = new byte[received.length + pendingLength];
        if (pendingLength > 0) {
            System.arraycopy(pendingBytes, 0, buf, 0, pendingLength);
        }
        System.arraycopy(received, 0, buf, pendingLength, received.length);
        try {
            // Only whole characters are decoded; a cut one is held for the next read.
            int whole = wholeUtf8Length(buf);
            // If every character is whole this becomes an empty array, and the next call then sees
            // a pending length of 0.
            pendingBytes = Arrays.copyOfRange(buf, whole, buf.length);
            String data = new String(buf, 0, whole, "UTF-8");
            buffer.append(data);
            int index = -1;
            // A delimiter at index 0 is not taken. Example: buffer {"a":1};{"b" gives index 6, the
            // message {"a":1}, and deleting 8 characters leaves {"b".
            while ((index = buffer.indexOf("};")) > 0) {
                data = buffer.substring(0, index + 1);
                try {
                    JSONObject message = new JSONObject(data);
                    long clientTime = message.optLong("time");
                    String uuid = message.optString("client_uuid");
                    String action = message.optString("action");

                    // The first message fixes the client name from client_uuid; a later different
                    // uuid closes the session and stops processing of any data still buffered.
                    if (getClientName() == null) {
                        setClientName(uuid);
                    } else if (!uuid.equals(getClientName())) {
                        close();
                        Log.d(TAG, "not equal uuid (" + uuid + "," + getClientName() + ")");
                        return;
                    }

                    // Online sessions handle unregister, config or, within the latency limit, any
                    // other action; offline sessions act only on register and connect.
                    if (isOnline()) {
                        if ("unregister".equals(action)) {
                            leave();
                        } else if ("config".equals(action)) {
                            onIdle(message.optJSONObject("detail"));
                        } else if (clientTime - lastTime < maxLatency) {
                            //如果时间小于最大延时则认为数据有效
                            handleMessage(action, message.optJSONObject("detail"));
                        }
                    } else {
                        if ("register".equals(action)) {
                            register(message.optJSONObject("detail"));
                            // A sync follows straight after a successful register.
                            sendSync();
                        } else if ("connect".equals(action)) {
                            greetIfAllowed();
                        }
                    }
                    // Updated for every message that parses, including ones with no handler.
                    lastTime = clientTime;
                } catch (JSONException e) {
                    Logger.e("parse read data error", e);
                } finally {
                    // The message is removed even when it fails to parse, so a bad message cannot
                    // stall the loop.
                    buffer.delete(0, index + 2);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // All bytes are kept pending, to be retried with the next read.
            pendingBytes = buf;
        }
    }

    /**
     * Appends the chunk and counts it. Status 161 is reported after a write failure and status 160
     * once offset reaches total; either way the transfer is closed and cleared. Chunks that arrive
     * with no transfer are dropped.
     */
    protected void writeFileChunk(byte[] chunk) {
        if (fileTransfer != null) {
            synchronized (fileTransfer) {
                try {
                    fileTransfer.write(chunk);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    super.notifyTransferStatus(161, fileTransfer.info);
                    fileTransfer.close();
                    fileTransfer = null;
                    return;
                }

                if (fileTransfer.offset >= fileTransfer.total) {
                    super.notifyTransferStatus(160, fileTransfer.info);
                    fileTransfer.close();
                    fileTransfer = null;
                }
            }
        }
    }

    @Override
    protected void onMessage(JSONObject message) {
        send(SocketServer.ProtocolType.COMMAND, message);
    }

    protected void send(SocketServer.ProtocolType protocol, Object message) {
        try {
            if (protocol.equals(SocketServer.ProtocolType.COMMAND)) {
                WriteTask task = new WriteTask();
                // The trailing ";" after a JSON object ending in "}" gives the same "};" delimiter
                // the receiving side splits on.
                String msg = message.toString() + ";";
                task.setData(msg.getBytes("UTF-8"));
                dispatcher.onSend(new SocketEvent(protocol, socket), task);
            } else if (protocol.equals(SocketServer.ProtocolType.BINARY)) {
                WriteTask task = new WriteTask();
                dispatcher.onSend(new SocketEvent(protocol, socket), task);
            }
        } catch (Exception e) {
            // Any send failure closes the whole session.
            Log.e(TAG, "send data failed", e);
            close();
        }
    }

    @Override
    public int acceptFile(String folder, String name, long fileSize, String updateTime) {
        if (remoteChannel == null) {
            return 2;
        } else if (remoteChannel.isConnectionPending()) {
            return 1;
        } else if (fileTransfer != null) {
            return 3;
        } else if (remoteChannel.isConnected()) {
            super.acceptFile(folder, name, fileSize, updateTime);
            // a target that cannot be opened leaves no transfer, and the peer is told of the error
            return fileTransfer != null ? 0 : 4;
        } else {
            return 4;
        }
    }

    @Override
    public void onTransfer(FileEntry info) {
        // Replaces any current transfer; if the open fails, the transfer is left null.
        fileTransfer = new FileTransfer(info);
        try {
            fileTransfer.open();
        } catch (FileNotFoundException e) {
            fileTransfer.close();
            fileTransfer = null;
        }
    }

    @Override
    public void onFileAck(FileEntry file) {
        // Each acknowledged file is sent on a new thread.
        new Thread(new FileSendTask(this, file)).start();
    }

    /**
     * offset counts the bytes written so far, and total comes from the entry's size.
     */
    private final class FileTransfer {
        long offset;
        long total;
        FileOutputStream output;
        FileEntry info;

        public FileTransfer(FileEntry info) {
            this.info = info;
        }

        void open() throws FileNotFoundException {
            offset = 0;
            total = info.getSize();
            String base = DiskManager.getInstance().getLocalVolume().getDirectory().getPath();
            // The folder and name come from the file entry, so a folder such as ".." can resolve
            // outside base; the check below rejects that as FileNotFoundException.
            String f = base + "/" + info.getFolder() + "/" + info.getName();
            File target = new File(f);
            if (!isInsideDirectory(new File(base), target)) {
                throw new FileNotFoundException(f);
            }
            output = new FileOutputStream(target);
        }

        private boolean isInsideDirectory(File dir, File target) {
            String root;
            String path;
            try {
                root = dir.getCanonicalPath();
                path = target.getCanonicalPath();
            } catch (IOException e) {
                return false;
            }
            // The separator is added so that base /mnt/a does not accept /mnt/ab/f; a target equal
            // to base itself is also rejected.
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return path.startsWith(prefix);
        }

        void write(byte[] chunk) throws IOException {
            output.write(chunk);
            offset += chunk.length;
        }

        /**
         * Can be called more than once, since output is set to null after closing.
         */
        void close() {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                output = null;
            }
        }
    }

    /**
     * Streams one file over the binary channel, then asks the session to remove the transfer.
     */
    private class FileSendTask implements Runnable {
        private WeakReference<SocketConnection> clientRef;
        private FileEntry file;

        public FileSendTask(SocketConnection client, FileEntry file) {
            clientRef = new WeakReference<SocketConnection>(client);
            this.file = file;
        }

        @Override
        public void run() {
            FileInputStream fin = null;
            FileChannel fch = null;
            try {
                fin = new FileInputStream(file.getFile());
                fch = fin.getChannel();

                // The buffer is reused, so each read copies its position() bytes into a new array
                // for its own WriteTask. Example: a 2500-byte file goes out as 1024, 1024 and 452
                // bytes.
                ByteBuffer buffer = ByteBuffer.allocate(1024);
                while (true) {
                    int rb = fch.read(buffer);
                    if (rb == -1) {
                        break;
                    }
                    byte[] bytes = new byte[buffer.position()];
                    ((Buffer) buffer).rewind();
                    buffer.get(bytes);
                    ((Buffer) buffer).clear();
                    WriteTask task = new WriteTask();
                    task.setData(bytes);
                    // remoteChannel is read on each pass, so chunks go to whichever binary channel
                    // is attached at that moment.
                    dispatcher.onSend(new SocketEvent(SocketServer.ProtocolType.BINARY, remoteChannel), task);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (fch != null) {
                    try {
                        fch.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            // Runs after the streams are closed, including after an IOException, so the transfer
            // is removed either way.
            SocketConnection conn = clientRef.get();
            if (null != conn) {
                conn.removeTransfer(file);
            }
        }
    }

    /**
     * A null channel is skipped, and close errors are only printed.
     */
    private void closeQuietly(SocketChannel c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void close() {
        Log.d(TAG, "disconnect");
        // The session is disconnected before either channel is closed; the binary channel is
        // closed as well.
        super.disconnect();
        closeQuietly(socket);
        closeQuietly(remoteChannel);
    }
}
