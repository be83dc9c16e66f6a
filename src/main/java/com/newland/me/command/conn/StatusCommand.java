/*
 * Declares command 0x1D 0x02, which has no request fields, and its answer type StatusResult, which
 * holds the one field the terminal sends back.
 */
package com.newland.me.command.conn;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Asks the terminal for its status; the second half of the connection handshake.
 */
@CommandDef(code = { 0x1D, 0x02 }, response = StatusCommand.StatusResult.class)
public class StatusCommand extends AbstractCommand<StatusCommand.StatusResult> {

	@ResponseDef
	public static class StatusResult extends AbstractResponse {
		/**
		 * One byte long. No meaning is given here to any particular value, so callers must
		 * interpret the number themselves.
		 */
		@PacketField(index = 0, description = "status", minLength = 1, maxLength = 1)
		private int status;

		public int getStatus() {
			return status;
		}
	}
}
