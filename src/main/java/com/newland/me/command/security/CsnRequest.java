package com.newland.me.command.security;

import com.newland.mtypex.packet.CommandDef;

/**
 * {@link SetCsnCommand} under the name some modules use.
 */
@CommandDef(code = { 0x1F, 0x04 }, response = SetCsnCommand.EmptyResponse.class)
public class CsnRequest extends SetCsnCommand {

	// Same code and fields as SetCsnCommand.
	public CsnRequest(byte kind, String csn) {
		super(kind, csn);
	}
}
