package com.newland.mtypex;

import com.newland.mtype.event.DeviceEvent;
import com.newland.mtypex.command.CommandResponse;

/** Holds a converter from answer to event, under the name some modules use. */
public final class AsyncSupport {
	/**
	 * No instances are made; the class only holds the interface.
	 */
	private AsyncSupport() {
	}

	public interface AsyncResponseExtractor extends CommandInvoker.ResponseHandler<DeviceEvent> {
		DeviceEvent extractEvent(com.newland.mtypex.response.CommandResponse response);

		@Override
		default DeviceEvent toEvent(CommandResponse response) {
			// The cast throws ClassCastException for any answer that is not a
			// com.newland.mtypex.response.CommandResponse.
			return extractEvent((com.newland.mtypex.response.CommandResponse) response);
		}
	}
}
