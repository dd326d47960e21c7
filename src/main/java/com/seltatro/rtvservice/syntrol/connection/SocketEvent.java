/*
 * Carries one channel event between the servers, ConnectionManager and the sessions: the protocol,
 * the SocketChannel it concerns and, for received data, the bytes; data stays null unless setData
 * is called.
 */
package com.seltatro.rtvservice.syntrol.connection;

import com.seltatro.rtvservice.syntrol.connection.channel.SocketServer;

import java.net.InetAddress;
import java.nio.channels.SocketChannel;

/**
 * Socket通道事件
 * <p>
 */
public class SocketEvent {

    private SocketServer.ProtocolType protocol;
    private SocketChannel channel;
    private byte[] data = null;

    public SocketEvent(SocketServer.ProtocolType protocol, SocketChannel channel) {
        this.protocol = protocol;
        this.channel = channel;
    }

    public SocketServer.ProtocolType getProtocol() {
        return protocol;
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public InetAddress getRemoteAddress() {
        // Socket.getInetAddress returns null when the socket is not connected.
        return channel.socket().getInetAddress();
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
