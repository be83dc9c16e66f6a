/*
 * Sends the same request as BidirectionalAuthenticationCommand, with the same command code 0x1F
 * 0x06 and the same answer type; it declares no fields, so the packet is the parent's seven
 * fields.
 */
package com.newland.me.command.security;

import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link BidirectionalAuthenticationCommand} under the name some modules use.
 */
@CommandDef(code = { 0x1F, 0x06 }, response = BidirectionalAuthenticationCommand.Response.class)
public class BidirectionalAuthRequest extends BidirectionalAuthenticationCommand {

	public BidirectionalAuthRequest(AuthenticationType authenticationType, AuthDataMode authDataMode,
			int keyIndex, int keyLength, byte[] data, byte[] challenge, byte[] verifyKey) {
		// Arguments pass through unchanged and in order, so the parent's field lengths and limits
		// apply.
		super(authenticationType, authDataMode, keyIndex, keyLength, data, challenge, verifyKey);
	}
}
