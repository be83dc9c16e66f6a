package com.dranorix.manager;

import android.os.Handler;

import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;

/**
 * Keeps the event of an asynchronous call for a thread that waits for it.
 */
class EventHolder<T extends DeviceEvent> implements DeviceEventListener<T> {
	private T event;
	/**
	 * The flag is kept apart from the event, so a null event still counts as arrived, and an event
	 * that comes before startWait is not missed.
	 */
	private boolean arrived;

	@Override
	public synchronized void onEvent(T event, Handler handler) {
		this.event = event;
		arrived = true;
		notifyAll();
	}

	@Override
	public Handler getUIHandler() {
		return null;
	}

	/** Blocks until the event has come; returns at once if it already has. */
	synchronized void startWait() throws InterruptedException {
		while (!arrived) {
			// The loop re-checks after every wake-up, so a spurious wake-up cannot return early.
			wait();
		}
	}

	synchronized T getEvent() {
		return event;
	}
}
