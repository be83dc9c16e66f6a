package com.newland.me.command.emv;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Sets the terminal parameters of the EMV kernel. Request: the parameters as BER-TLV (two-byte
 * length). Answer: no fields. The terminal keeps each tag, replacing the value it had.
 */
@CommandDef(code = { 0x26, 0x07 }, response = AbstractCommand.EmptyResponse.class)
public class SetTerminalParamsCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// Tags left out keep their values. A set larger than 1024 bytes can therefore go over several
	// calls, each holding whole tags.
	@PacketField(index = 0, description = "terminal parameters TLV", maxLength = 1024)
	private byte[] data;

	public SetTerminalParamsCommand(byte[] data) {
		this.data = data;
	}
}
