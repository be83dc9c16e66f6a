package com.newland.device.command.printer;

import com.newland.me.command.printer.FontCommand;
import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link FontCommand} under the name this command family gives it (code 1B 07). Request:
 * characters, dimension and size, 1 byte each. The answer has no fields.
 */
@CommandDef(code = { 0x1B, 0x07 }, response = AbstractCommand.EmptyResponse.class)
public class FontCmd extends FontCommand {

	// Each of the three values goes out as one byte, in the order characters, dimension, size.
	public FontCmd(LiteralType literalType, FontSettingScope scope, FontType fontType) {
		super(literalType, scope, fontType);
	}
}
