package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.converter.EnumConverter;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Asks the printer for its state (code 1B 02). No request fields. Answer: status, 2 ASCII
 * characters: "00" normal, "04" out of paper, "08" over temperature, "40" flash read/write error,
 * "80" busy (the codes the print answer uses for the same states).
 */
@CommandDef(code = { 0x1B, 0x02 }, response = StatusCommand.StatusResponse.class)
public class StatusCommand extends AbstractCommand<StatusCommand.StatusResponse> {

	@ResponseDef
	public static class StatusResponse extends AbstractResponse {
		/**
		 * The status is two ASCII characters, not one byte: status 04 arrives as the bytes 0x30
		 * 0x34.
		 */
		@PacketField(index = 0, description = "status", minLength = 2, maxLength = 2, converter = StatusConverter.class)
		private PrinterStatus status;

		public PrinterStatus getStatus() {
			return status;
		}
	}

	/** PrinterStatus in the order of its constants. */
	public static class StatusConverter extends EnumConverter {
		public StatusConverter() {
			// The codes are character pairs, so '4', '0' is the text "40", not the byte 0x40.
			super(PrinterStatus.class, new byte[][] { { '0', '0' }, { '0', '4' }, { '0', '8' }, { '4', '0' },
					{ '8', '0' } });
		}
	}
}
