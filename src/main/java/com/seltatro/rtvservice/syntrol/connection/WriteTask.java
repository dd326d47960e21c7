package com.seltatro.rtvservice.syntrol.connection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * One queued write. The buffer keeps its position, so a partial write is resumed on the next
 * writable event and a finished task writes nothing more.
 */
public class WriteTask {

    private ByteBuffer data;

    public void setData(byte[] data) {
        // The array is not copied, so changes to it before the write change what is sent.
        this.data = data == null ? null : ByteBuffer.wrap(data);
    }

    /**
     * Returns true once every byte has been written; a task without data is done at once.
     */
    public boolean write(SocketChannel channel) throws IOException {
        if (data == null) {
            return true;
        }
        // A non-blocking channel may take only part of the data; the position keeps the rest for
        // the next call. Writing 10 of 25 bytes leaves 15.
        channel.write(data);
        return !data.hasRemaining();
    }
}
