/*
 * Reads bytes from a ready socket channel on the selector thread and passes them on to the
 * ConnectionListener. readPacket copies each read into a SocketEvent and queues it with the
 * BaseHandler's add. process receives each queued event and forwards it to onReceive.
 */
package com.seltatro.rtvservice.syntrol.connection.channel;

import com.seltatro.android.service.BaseHandler;
import com.seltatro.rtvservice.syntrol.connection.SocketEvent;
import com.seltatro.rtvservice.syntrol.connection.api.ConnectionListener;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class ReadHandler extends BaseHandler {

    private static final String TAG = ReadHandler.class.getSimpleName();
    /**
     * One 8 KiB buffer is reused for every read, so one call returns at most 8192 bytes, and
     * readPacket must not run on two threads at once.
     */
    private final ByteBuffer buffer;
    private final ConnectionListener listener;

    @Override
    public void process(Object obj) {
        dispatch((SocketEvent)obj);
    }

    protected ReadHandler(ConnectionListener listener) {
        this.listener = listener;
        buffer = ByteBuffer.allocate(8*1024);
    }

    protected void readPacket(SocketServer.ProtocolType protocol, SelectionKey key) throws IOException {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        ((Buffer) buffer).clear();
        int numRead;
        try {
            numRead = socketChannel.read(buffer);
        } catch (IOException e) {
            // A reset is passed on like the end of stream below.
            throw e;
        }

        // An exception here makes SocketServer's loop close the channel and report onError.
        if (numRead == -1) {
            throw new IOException("remote client has closed");
        }
        ((Buffer) buffer).flip();
        // For a 300-byte read this is a 300-byte copy, so the event keeps its data after the
        // buffer is cleared for the next read.
        byte[] data = new byte[numRead];
        buffer.get(data);
        SocketEvent event = new SocketEvent(protocol, socketChannel);
        event.setData(data);
        this.add(event);
    }

    public void dispatch(SocketEvent event) {
            listener.onReceive(event);
    }
}
