package com.newland.mtypex;

import com.newland.mtype.event.DeviceEvent;
import com.newland.mtypex.command.CommandResponse;

/**
 * Turns the answer of an asynchronous command into the event its listener receives.
 */
public final class DeviceEventSupport {
	private DeviceEventSupport() {
	}

	public interface ResponseConverter {
		DeviceEvent toEvent(CommandResponse response);
	}
}
