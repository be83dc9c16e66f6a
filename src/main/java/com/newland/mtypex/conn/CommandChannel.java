package com.newland.mtypex.conn;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;

/**
 * Sends commands to the device and waits for their answers.
 */
public interface CommandChannel {

	/**
	 * Sends the command and waits for its answer, whatever its answer code: null when none came
	 * within the time.
	 */
	<R extends AbstractResponse> R execute(AbstractCommand<R> cmd, long timeoutMs);

	/** Stops the wait for the command's answer and tells the device to stop it. */
	void cancel(AbstractCommand<?> cmd);
}
