/*
 * Gives each ConnectionListener callback an empty body, so a subclass overrides only the events it
 * needs. It also adds an onSend hook that receives the write task, which ConnectionListener does
 * not declare.
 */
package com.seltatro.rtvservice.syntrol.connection.api;

import com.seltatro.rtvservice.syntrol.connection.SocketEvent;
import com.seltatro.rtvservice.syntrol.connection.WriteTask;

import java.nio.channels.SocketChannel;

public abstract class ConnectionListenerAdapter implements ConnectionListener {

	@Override
	public void onConnect(SocketEvent event) {
	}

	@Override
	public void onReceive(SocketEvent event) {
	}

	/**
	 * Method onSend.
	 * 
	 * @param task
	 *            WriteTask
	 */
	public void onSend(SocketEvent event, WriteTask task) {
	}

	@Override
	public void onError(SocketChannel socketChannel, Exception e) {
	}

}
