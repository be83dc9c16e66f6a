package com.newland.mtypex;

import com.newland.mtype.event.DeviceEvent;
import com.newland.mtypex.command.CommandResponse;

/** {@link BaseDevice} under the name some modules take their device by. */
public interface DeviceInvoker extends BaseDevice {

	/** A converter from answer to event, under the name some modules use. */
	interface ResponseEventHandler extends CommandInvoker.ResponseHandler<DeviceEvent> {
		DeviceEvent createExWhenVTException(CommandResponse response);

		@Override
		default DeviceEvent toEvent(CommandResponse response) {
			// Every answer goes to createExWhenVTException whatever its answer code, including
			// notifications, timeouts and cancels.
			return createExWhenVTException(response);
		}
	}
}
