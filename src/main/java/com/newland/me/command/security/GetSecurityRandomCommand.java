package com.newland.me.command.security;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Asks the terminal for a random number from its secure part. Request: no fields. Answer: the
 * random bytes (length byte, then up to 255 bytes; the terminal makes 8).
 */
@CommandDef(code = { 0x1F, 0x02 }, response = GetSecurityRandomCommand.Response.class)
public class GetSecurityRandomCommand extends AbstractCommand<GetSecurityRandomCommand.Response> {

	/** The random number. */
	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * A length byte first, so at most 255 random bytes arrive, whatever the terminal makes.
		 */
		@PacketField(index = 0, description = "random", maxLength = 255)
		private byte[] random;

		/**
		 * Returns the field itself, not a copy.
		 */
		public byte[] getRandom() {
			return random;
		}
	}
}
