package com.newland.me.command.emv;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Removes stored CA public keys. Request: a RID (one-byte length, up to 5 bytes; empty: every RID),
 * then a key index (one-byte length, 0 or 1 byte; empty: every index of the RID). Answer: no fields.
 */
@CommandDef(code = { 0x26, 0x06 }, response = AbstractCommand.EmptyResponse.class)
public class ClearCAPublicKeyCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// An empty RID removes the keys of every RID.
	@PacketField(index = 0, description = "RID", maxLength = 5)
	private byte[] rid;

	// Zero or one byte: empty removes every index of the RID.
	@PacketField(index = 1, description = "key index", maxLength = 1)
	private byte[] index;

	public ClearCAPublicKeyCommand(byte[] rid, byte[] index) {
		this.rid = rid;
		this.index = index;
	}
}
