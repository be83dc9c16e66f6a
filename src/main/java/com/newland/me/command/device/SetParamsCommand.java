package com.newland.me.command.device;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Stores parameters in the terminal. Request: the parameters as BER-TLV. Answer: no fields.
 */
@CommandDef(code = { 0x1D, 0x06 }, response = AbstractCommand.EmptyResponse.class)
public class SetParamsCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// The TLV goes out as given, up to 2048 bytes, and is not checked here.
	@PacketField(index = 0, description = "tlv", maxLength = 2048)
	private byte[] params;

	public SetParamsCommand(byte[] params) {
		this.params = params;
	}
}
