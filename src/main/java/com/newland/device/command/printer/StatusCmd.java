package com.newland.device.command.printer;

import com.newland.me.command.printer.StatusCommand;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.ResponseDef;

/**
 * {@link StatusCommand} under the name this command family gives it (code 1B 02). No request
 * fields. Answer: status, 2 ASCII characters, as {@link StatusCommand} reads them.
 */
@CommandDef(code = { 0x1B, 0x02 }, response = StatusCmd.StatusResult.class)
public class StatusCmd extends AbstractCommand<StatusCmd.StatusResult> {

	/** {@link StatusCommand.StatusResponse} under this family's name. */
	@ResponseDef
	public static class StatusResult extends StatusCommand.StatusResponse {
	}
}
