/*
 * Carries a channel, a request type and interest ops from queueWrite to SocketServer's selector
 * thread, which applies them before its next select.
 */
package com.seltatro.rtvservice.syntrol.connection.channel;

import java.nio.channels.SocketChannel;

public class ChangeRequest {
	public SocketChannel channel;
	public int type;
	public int ops;

	public ChangeRequest(SocketChannel soc, int type, int ops) {
		this.channel = soc;
		this.type = type;
		this.ops = ops;
	}

}
