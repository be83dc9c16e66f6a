package com.newland.mtypex;

import com.newland.mtype.event.DeviceEvent;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.protocol.DeviceResponse;

/** Holds a converter from answer to event, under the name some modules use. */
public final class DeviceInvocation {
	private DeviceInvocation() {
	}

	public interface EventConverter extends CommandInvoker.ResponseHandler<DeviceEvent> {
		DeviceEvent toEvent(DeviceResponse response);

		@Override
		default DeviceEvent toEvent(CommandResponse response) {
			// The cast picks the protocol.DeviceResponse overload rather than this one. An answer
			// of another type throws ClassCastException.
			return toEvent((DeviceResponse) response);
		}
	}
}
