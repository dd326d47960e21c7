/*
 * Runs a non-blocking TCP server on one selector thread. start binds a free port, registers for
 * accepts and launches the loop. Accepted channels go to ConnectionListener.onConnect, and their
 * reads go to the ReadHandler. Other threads write through queueWrite, which stores tasks per
 * channel and queues a ChangeRequest; the loop applies these requests before each select.
 * Subclasses hook onStart and onStop.
 */
package com.seltatro.rtvservice.syntrol.connection.channel;

import android.content.Context;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.connection.SocketEvent;
import com.seltatro.rtvservice.syntrol.connection.WriteTask;
import com.seltatro.rtvservice.syntrol.connection.api.ConnectionListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public abstract class SocketServer {

	private static final String TAG = SocketServer.class.getSimpleName();
	private boolean running = false;
	private final Context context;
	private final ConnectionListener listener;

	public Context getContext() {
		return context;
	}

	public ProtocolType getProtocol() {
		return protocol;
	}

	public enum ProtocolType {
		COMMAND, BINARY;
	}

	private final ProtocolType protocol;
	private ServerSocketChannel serverChannel;

	protected SocketServer(Context context, ProtocolType protocol, ConnectionListener listener) {
		this.context = context;
		this.protocol = protocol;
		this.listener = listener;
		this.pendingWrites = new HashMap<>();
		changeRequests = new ArrayList<ChangeRequest>();
		readHandler = new ReadHandler(listener);
		readHandler.start();
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Returns 0 while stopped or before start has bound a port.
	 */
	public int getPort() {
		if(serverChannel!=null && running) {
			return serverChannel.socket().getLocalPort();
		} else {
			return 0;
		}
	}

	/**
	 * Returns false if opening, binding or registering fails. Either way, the finally block calls
	 * onStart or onStop to match the final running state.
	 */
	public boolean start() {
		try {
			selector = Selector.open();
			serverChannel = ServerSocketChannel.open();
			serverChannel.configureBlocking(false);
			serverChannel.socket().bind(new InetSocketAddress(findFreePort()));

			serverChannel.register(selector, SelectionKey.OP_ACCEPT);
			running = true;

			Thread selectorThread = new Thread(selectorLoop);
			selectorThread.setPriority(Thread.MIN_PRIORITY);
			selectorThread.start();
			readHandler.resume();
			return true;
		} catch (Exception e) {
			running = false;
			readHandler.pause();
			return false;
		} finally {
			if(running) {
				onStart();
			} else {
				onStop();
			}
		}
	}

	/**
	 * Clearing running and nulling serverChannel both end the loop's while condition. Closing the
	 * selector wakes a select that is blocked.
	 */
	public void stop() {
		running = false;
		if(serverChannel!=null) {
			try {
				serverChannel.close();
			} catch (IOException e) {
				Log.e(TAG, "close socket error", e);
			} finally {
				serverChannel = null;
			}
		}
		if(selector!=null) {
			try {
				selector.close();
			} catch (IOException e) {
				Log.e(TAG, "close selector error", e);
			} finally {
				selector = null;
			}
		}
		if(readHandler!=null) {
			readHandler.exit();
			readHandler = null;
		}

		onStop();
	}

	abstract void onStart();
	abstract void onStop();

	/**
	 * onConnect runs before the channel is registered for reads, so no onReceive for this channel
	 * can come first.
	 */
	void acceptConnection(SelectionKey key) throws IOException {
		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
		SocketChannel socketChannel = serverSocketChannel.accept();
		socketChannel.configureBlocking(false);
		SocketEvent event = wrap(socketChannel);
		listener.onConnect(event);
		socketChannel.register(selector, SelectionKey.OP_READ);
	}

	SocketEvent wrap(SocketChannel socketChannel) {
		return new SocketEvent(protocol, socketChannel);
	}

	void read(SelectionKey key) throws IOException {
		readHandler.readPacket(protocol, key);
	}

	/**
	 * Tasks are written in order, and one that returns false stays at the head until the next
	 * writable event. While writes are pending, the key watches only OP_WRITE, as set by
	 * queueWrite, so reads wait until the queue empties.
	 */
	void write(SelectionKey key) throws IOException {
		SocketChannel socketChannel = (SocketChannel) key.channel();
		synchronized (pendingWrites) {
			List<WriteTask> queue = pendingWrites.get(socketChannel);
			while (!queue.isEmpty()) {
				WriteTask task = queue.get(0);
				if(!task.write(socketChannel)) {
					break;
				}
				queue.remove(0);
			}

			if (queue.isEmpty()) {
				key.interestOps(SelectionKey.OP_READ);
			}
		}
	}

	private Selector selector;

	private Runnable selectorLoop = new Runnable() {
		@Override
		public void run() {
			while (serverChannel != null && running) {
				SelectionKey key = null;
				try {
					// Process any pending changes
					synchronized (changeRequests) {
						// Requests are applied here, on the selector thread, because queueWrite
						// runs on other threads and only wakes the selector.
						Iterator<ChangeRequest> changes = changeRequests.iterator();
						while (changes.hasNext()) {
							ChangeRequest change = changes.next();
							changes.remove();
							switch (change.type) {
							// type 2: change the interest ops of the channel
							case 2:
								SelectionKey changedKey = change.channel.keyFor(selector);
								changedKey.interestOps(change.ops);
							}
						}
					}

					// A wakeup from queueWrite can return 0; the loop then goes back and applies
					// the new change requests.
					int readyCount = selector.select();
					if (readyCount <= 0) {
						continue;
					}

					Set<SelectionKey> selectedKeys = selector.selectedKeys();
					Iterator<SelectionKey> it = selectedKeys.iterator();

					while (it.hasNext()) {
						key = it.next();
						it.remove();

						if (!key.isValid()) {
							continue;
						}

						if (key.isAcceptable()) {
							acceptConnection(key);
						} else if (key.isReadable()) {
							read(key);
						} else if (key.isWritable()) {
							write(key);
						}
					}
				} catch (Exception e) {
					// A failure closes and cancels the key being handled and drops its pending
					// writes; a client channel also gets onError. A failure with no key, such as a
					// closed selector, goes straight back to the while check.
					if (key != null) {
						try {
							key.channel().close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						key.cancel();
						if (key.channel() instanceof SocketChannel) {
                            synchronized (pendingWrites) {
                                pendingWrites.remove(key.channel());
                            }
							listener.onError((SocketChannel) key.channel(), e);
						}
					}
				}
			}
		}
	};

	private Map<SocketChannel, List<WriteTask>> pendingWrites;
	private List<ChangeRequest> changeRequests;
	private ReadHandler readHandler;
	
	public void queueWrite(SocketChannel socketChannel, WriteTask task) {
		synchronized (changeRequests) {
			// And queue the data we want written
			changeRequests.add(new ChangeRequest(socketChannel, 2, SelectionKey.OP_WRITE));
			synchronized (pendingWrites) {
				List<WriteTask> pendingData = pendingWrites.get(socketChannel);
				if (pendingData == null) {
					pendingData = new LinkedList<WriteTask>();
					pendingWrites.put(socketChannel, pendingData);
				}
				pendingData.add(task);
			}
		}
		// Wakes a blocked select so that the new request is applied without waiting for other
		// traffic.
		selector.wakeup();
	}

	/**
	 * These four ports are tried in order before any random port.
	 */
	private static final List<Integer> PREFERRED_PORTS = new ArrayList<Integer>() {
		{
			add(8453);
			add(8579);
			add(8724);
			add(15721);
		}
	};
	private int findFreePort() {
		for (int port : PREFERRED_PORTS) {
			if (isPortFree(port)) {
				return port;
			}
		}
		final Random random = new Random();
		while (true) {
			// nextInt(10000) gives 0 to 9999, so the ports drawn are 10000 to 19999, and the loop
			// has no limit.
			final int port = 10000 + random.nextInt(10000);
			if (isPortFree(port)) {
				return port;
			}
		}
	}

	/**
	 * Probes by binding a plain Socket to the port and closing it. A failure to close also counts
	 * as not free.
	 */
	private boolean isPortFree(int port) {
		Socket socket = null;
		boolean free;
		try {
			socket = new Socket();
			socket.bind(new InetSocketAddress(port));
			free = true;
		} catch (final Exception e) {
			free = false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (final IOException e) {
					e.printStackTrace();
					free = false;
				}
			}
		}
		return free;
	}



}
