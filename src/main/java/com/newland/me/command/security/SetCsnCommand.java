package com.newland.me.command.security;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Writes the terminal's CSN. Request: the kind of number written (1 byte; the SDK sends 0x04);
 * the CSN (length byte, then up to 255 bytes of GBK text), which the terminal keeps. Answer: no
 * fields.
 */
@CommandDef(code = { 0x1F, 0x04 }, response = AbstractCommand.EmptyResponse.class)
public class SetCsnCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// Written before the CSN; the terminal reads the kind first.
	@PacketField(index = 0, description = "kind", minLength = 1, maxLength = 1)
	private byte kind;
	// The CSN's GBK bytes must fit the length byte, at most 255.
	@PacketField(index = 1, description = "CSN", maxLength = 255)
	private String csn;

	// Both values are kept as given; the caller supplies the kind byte.
	public SetCsnCommand(byte kind, String csn) {
		this.kind = kind;
		this.csn = csn;
	}
}
