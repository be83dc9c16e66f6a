package com.newland.device.command.printer;

import com.newland.mtype.module.common.printer.PaperSize;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.converter.EnumConverter;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Sets the width of the paper roll (code 1B 09). Request: paper size, 1 byte (00 58 mm, 01 80
 * mm). The answer has no fields (answer code "00" when the printer took the size).
 */
@CommandDef(code = { 0x1B, 0x09 }, response = PaperSizeCmd.PaperSizeResult.class)
public class PaperSizeCmd extends AbstractCommand<PaperSizeCmd.PaperSizeResult> {
	// One byte: 00 for 58 mm, 01 for 80 mm.
	@PacketField(index = 0, description = "paper size", minLength = 1, maxLength = 1, converter = PaperSizeConverter.class)
	private PaperSize paperSize;

	public PaperSizeCmd(PaperSize paperSize) {
		this.paperSize = paperSize;
	}

	/** The answer: {@link #isSuccess()} tells whether the printer took the size. */
	@ResponseDef
	public static class PaperSizeResult extends AbstractResponse {
	}

	/** PaperSize in the order of its constants. */
	public static class PaperSizeConverter extends EnumConverter {
		public PaperSizeConverter() {
			// The codes are positional: PaperSize's first constant is 00 and its second 01. A new
			// constant needs a code added here.
			super(PaperSize.class, new byte[][] { { 0x00 }, { 0x01 } });
		}
	}
}
