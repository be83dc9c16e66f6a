package com.newland.mtypex;

import com.newland.mtype.event.DeviceEvent;
import com.newland.mtypex.command.CommandResponse;

/**
 * Holds the converter an asynchronous command's answer goes through to become the event its
 * listener gets; the other converter names extend it.
 */
public final class CommandInvoker {
	private CommandInvoker() {
	}

	/** @param <T> the event the converter makes */
	public interface ResponseHandler<T> {
		/**
		 * This also gets progress notifications and timeout and cancel answers, not only
		 * successful final answers.
		 */
		DeviceEvent toEvent(CommandResponse response);
	}
}
