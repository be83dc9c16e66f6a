package com.newland.me.command.security;

import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Has the terminal make a transport session key and hand it out under a public key. Request: the
 * mode (1 byte; the SDK sends 0x02); the index of the public key (2 bytes); the length of the
 * random key to make, in bytes (2 bytes); the index under which the terminal keeps the new key as
 * its transport key (2 bytes). Answer: the result (1 byte, {@link ResultCodeConverter}; 0x05 when
 * no public key is loaded at that index); the new key enciphered under the public key (2 length
 * bytes, then up to 2048 bytes); the key's check value (length byte, then up to 255 bytes; the
 * caller reads its first 4).
 */
@CommandDef(code = { 0x1F, 0x07 }, response = GenerateAsymmetricDataCommand.Response.class)
public class GenerateAsymmetricDataCommand extends AbstractCommand<GenerateAsymmetricDataCommand.Response> {
	// The index is the position on the wire; renumbering a field changes the packet the terminal
	// parses.
	@PacketField(index = 0, description = "mode", minLength = 1, maxLength = 1)
	private byte mode;
	// Two bytes on the wire, so the index fits only from 0 to 65535.
	@PacketField(index = 1, description = "public key index", minLength = 2, maxLength = 2)
	private int publicKeyIndex;
	// A count of bytes, also two on the wire; a length above 65535 does not fit.
	@PacketField(index = 2, description = "random key length", minLength = 2, maxLength = 2)
	private int randomLength;
	// The index under which the terminal keeps the new key; the answer does not repeat it.
	@PacketField(index = 3, description = "transport key index", minLength = 2, maxLength = 2)
	private int transportKeyIndex;

	// The four values are kept as given and range-checked nowhere here; the field lengths above
	// bound what fits.
	public GenerateAsymmetricDataCommand(byte mode, int publicKeyIndex, int randomLength, int transportKeyIndex) {
		this.mode = mode;
		this.publicKeyIndex = publicKeyIndex;
		this.randomLength = randomLength;
		this.transportKeyIndex = transportKeyIndex;
	}

	/** The result, the enciphered key and its check value. */
	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * Read first. Every other field's meaning depends on it; a code 0x05 answer names a public
		 * key index the terminal has none at.
		 */
		@PacketField(index = 0, description = "result", minLength = 1, maxLength = 1, converter = ResultCodeConverter.class)
		private AuthenticationResult.ResultCode resultCode;
		/**
		 * With a maximum above 255, the length takes two bytes.
		 */
		@PacketField(index = 1, description = "enciphered key", maxLength = 2048)
		private byte[] data;
		/**
		 * Length byte first; the caller uses only the first four bytes of this.
		 */
		@PacketField(index = 2, description = "check value", maxLength = 255)
		private byte[] extraData;

		public AuthenticationResult.ResultCode getResultCode() {
			return resultCode;
		}

		public byte[] getData() {
			return data;
		}

		public byte[] getExtraData() {
			return extraData;
		}
	}
}
