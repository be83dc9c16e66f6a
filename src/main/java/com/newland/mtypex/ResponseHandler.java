package com.newland.mtypex;

import com.newland.mtype.event.DeviceEvent;
import com.newland.mtypex.command.CommandResponse;

/** Holds a converter from answer to event, under the name some modules use. */
public final class ResponseHandler {
	/**
	 * No instances are made; the class only holds the interface.
	 */
	private ResponseHandler() {
	}

	public interface EventConverter extends CommandInvoker.ResponseHandler<DeviceEvent> {
		DeviceEvent toDeviceEvent(CommandResponse response);

		@Override
		default DeviceEvent toEvent(CommandResponse response) {
			// Every answer reaches toDeviceEvent whatever its code, including timeouts and
			// cancels.
			return toDeviceEvent(response);
		}
	}
}
