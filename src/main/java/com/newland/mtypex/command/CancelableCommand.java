package com.newland.mtypex.command;

/**
 * A command the caller may stop while it waits for the device.
 */
public interface CancelableCommand {

	void cancel();

	/**
	 * What the reason means is left to the implementation; AbstractCommand ignores it.
	 */
	void cancel(int reason);
}
