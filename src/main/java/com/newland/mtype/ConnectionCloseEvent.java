package com.newland.mtype;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

/**
 * The link to the device closed: on the user's request (success) or because it failed.
 */
public class ConnectionCloseEvent extends AbstractProcessDeviceEvent {

	/** A close the user asked for. */
	public ConnectionCloseEvent() {
		// Unlike the base convention, the no-argument form here is a success, so isUserCanceled is
		// never true for this event.
		super(ProcessState.SUCCESS, null);
	}

	/** The link failed. */
	public ConnectionCloseEvent(Throwable cause) {
		super(ProcessState.FAILED, cause);
	}
}
