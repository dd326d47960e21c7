package com.seltatro.android.service;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseHandler<T> implements Runnable {

	private static final String TAG = BaseHandler.class.getSimpleName();
	
	/**
	 * Tasks are taken from the head, so they run in the order they were added.
	 */
	private List<T> tasks = new LinkedList<T>();
	private final Thread mThread;
	private volatile boolean mQuit;
	private volatile boolean mRunning;

	public BaseHandler() {
		this.mThread = new Thread(this);
	}

	public void start() {
		mThread.start();
	}

	public void resume() {
		this.mRunning = true;
		wake();
	}

	public void pause() {
		this.mRunning = false;
	}
	
	public void exit() {
		this.mQuit = true;
		wake();
	}

	private void wake() {
		synchronized (tasks) {
			tasks.notifyAll();
		}
	}
	
	/**
	 * Wakes the consumer thread if it is blocked waiting for work.
	 */
	public void add(T task) {
		synchronized (tasks) {
			tasks.add(task);
			tasks.notifyAll();
		}
	}
	
	@Override
	public void run() {
		while (!mQuit) {
			if (mRunning) {
				try {
					T task = null;
					// The list is both the queue and the lock. Waiting inside the loop re-checks
					// emptiness after every wake-up; exit() wakes it with the list still empty.
					synchronized (tasks) {
						while (tasks.isEmpty() && !mQuit) {
							tasks.wait();
						}
						task = tasks.isEmpty() ? null : tasks.remove(0);
					}
					if (task != null) {
						process(task);
					}
				} catch (Exception e) {
					Log.e(TAG, "error in consumer thread", e);
				}
			} else {
				// Paused: waits for resume or exit instead of spinning.
				synchronized (tasks) {
					try {
						if (!mRunning && !mQuit) {
							tasks.wait();
						}
					} catch (InterruptedException e) {
						Log.e(TAG, "paused consumer interrupted", e);
					}
				}
			}
		}
	}
	
	public abstract void process(T task);

}
