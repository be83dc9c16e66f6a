package com.newland.device.command.printer;

import com.newland.me.command.printer.WordStockCommand;
import com.newland.mtype.module.common.printer.WordStockType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link WordStockCommand} under the name this command family gives it (code 1B 04). Request:
 * font library, 1 byte. The answer has no fields.
 */
@CommandDef(code = { 0x1B, 0x04 }, response = AbstractCommand.EmptyResponse.class)
public class WordStockCmd extends WordStockCommand {

	public WordStockCmd(WordStockType wordStockType) {
		super(wordStockType);
	}
}
