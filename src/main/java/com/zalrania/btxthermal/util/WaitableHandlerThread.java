/*
 * HandlerThread whose quit and quitSafely first clear running and, if waiting is set, wake one
 * thread waiting on the private lock.
 */
package com.zalrania.btxthermal.util;

import android.os.HandlerThread;

public class WaitableHandlerThread extends HandlerThread {

	public WaitableHandlerThread(String name) {
		super(name);
	}

	boolean waiting = false;
	boolean running = false;

	@Override
	public boolean quit() {
		notifyWaiter();
		return super.quit();
	}

	@Override
	public boolean quitSafely() {
		notifyWaiter();
		waiting = false;
		return super.quitSafely();
	}

	public void notifyWaiter() {
		synchronized (lock) {
			running = false;
			if (waiting) {
				lock.notify();
			}
		}
	}

	private Object lock = new Object();
}
