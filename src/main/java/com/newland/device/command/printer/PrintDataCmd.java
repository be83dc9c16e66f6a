package com.newland.device.command.printer;

import com.newland.me.printer.PrintMacCommand;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.printer.mac.SimplePrintCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * {@link SimplePrintCommand} under the name this command family gives it (code 1B 50), the
 * request of {@link PrintMacCommand}: print type, 1 byte (5A text, 4D bitmap rows, 4A script);
 * MAC algorithm, 1 byte (00 X9.9, FF none); main key index, 1 byte; working key encrypted under
 * that main key, 1-byte length then the key (empty without MAC); MAC of the data, 8 bytes (FF
 * without MAC); data, 2-byte length then the data. Answer: print result, 2 ASCII characters, as
 * {@link PrintMacCommand} reads them.
 */
@CommandDef(code = { 0x1B, 0x50 }, response = PrintDataCmd.PrintDataResult.class)
public class PrintDataCmd extends SimplePrintCommand<PrintDataCmd.PrintDataResult> {

	// The print type must be 5A text, 4D bitmap rows or 4A script. The MAC fields come from
	// printContext, with 00 X9.9 or FF none.
	public PrintDataCmd(byte printType, PrintContext printContext, byte[] data) {
		super(printType, printContext, data);
	}

	/** The print result. */
	@ResponseDef
	public static class PrintDataResult extends AbstractResponse {
		/**
		 * Two ASCII characters, decoded exactly as PrintMacCommand decodes them.
		 */
		@PacketField(index = 0, description = "print result", minLength = 2, maxLength = 2, converter = PrintMacCommand.PrintResultCodec.class)
		private PrinterResult result;

		public PrinterResult getResult() {
			return result;
		}
	}
}
