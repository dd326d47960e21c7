package com.seltatro.rtvservice.syntrol.connection.api;

import com.seltatro.rtvservice.syntrol.connection.SocketEvent;

import java.nio.channels.SocketChannel;

/**
 * Callbacks are invoked from the selector thread (connect, error) and from the read handler thread
 * (receive), so implementations must tolerate concurrent calls.
 */
public interface ConnectionListener {

	/**
	 * Method onConnect.
	 * 
	 * @param event
	 *            the accepted connection
	 */
	public void onConnect(SocketEvent event);

	/**
	 * Method onReceive.
	 * 
	 * @param event
	 *            packet
	 */
	public void onReceive(SocketEvent event);

	/**
	 * Method onError.
	 * 
	 * @param socketChannel
	 *            socketChannel
	 * @param e
	 *            exception
	 */
	public void onError(SocketChannel socketChannel, Exception e);

}
