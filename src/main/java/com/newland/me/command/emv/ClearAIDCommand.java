package com.newland.me.command.emv;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Removes stored AID parameter sets. Request: an AID (one-byte length, up to 16 bytes); empty
 * removes every set. Answer: no fields. The terminal removes the set of that AID, or all of them.
 */
@CommandDef(code = { 0x26, 0x04 }, response = AbstractCommand.EmptyResponse.class)
public class ClearAIDCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// An empty AID removes every stored set, not none; at most 16 bytes.
	@PacketField(index = 0, description = "AID", maxLength = 16)
	private byte[] aid;

	public ClearAIDCommand(byte[] aid) {
		this.aid = aid;
	}
}
