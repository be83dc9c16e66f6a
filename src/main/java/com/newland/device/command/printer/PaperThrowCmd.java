package com.newland.device.command.printer;

import com.newland.me.command.printer.PaperThrowCommand;
import com.newland.mtype.module.common.printer.ThrowType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link PaperThrowCommand} under the name this command family gives it (code 1B 03). Request:
 * feed type, 1 byte; distance in millimetres, 2 bytes. The answer has no fields.
 */
@CommandDef(code = { 0x1B, 0x03 }, response = AbstractCommand.EmptyResponse.class)
public class PaperThrowCmd extends PaperThrowCommand {

	// The distance goes out as two bytes, so at most 65535 mm.
	public PaperThrowCmd(ThrowType throwType, int distance) {
		super(throwType, distance);
	}
}
