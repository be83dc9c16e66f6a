package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.WordStockType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.converter.EnumConverter;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Chooses the font library the printer draws text with (code 1B 04). Request: library, 1 byte,
 * the dot size of its characters (10 for 16 x 16, 18 for 24 x 24). The answer has no fields.
 */
@CommandDef(code = { 0x1B, 0x04 }, response = AbstractCommand.EmptyResponse.class)
public class WordStockCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	@PacketField(index = 0, description = "font library", minLength = 1, maxLength = 1, converter = WordStockConverter.class)
	private WordStockType wordStockType;

	// The chosen library stays in use until changed or reset by InitCommand.
	public WordStockCommand(WordStockType wordStockType) {
		this.wordStockType = wordStockType;
	}

	/** WordStockType in the order of its constants. */
	public static class WordStockConverter extends EnumConverter {
		public WordStockConverter() {
			// The byte is the dot size written in hex: 0x10 is 16 and 0x18 is 24, so a 16 x 16
			// library goes out as 10.
			super(WordStockType.class, new byte[][] { { 0x10 }, { 0x18 } });
		}
	}
}
