package com.newland.me.command.security;

import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Runs one step of the bidirectional authentication between the terminal and the server.
 * Request: the authentication type (1 byte, {@link AuthenticationTypeConverter}) and the data mode
 * (1 byte, {@link AuthDataModeConverter}), 0x00 each when none is given; the key index (1 byte);
 * the key length (2 bytes); the data, the challenge and the verification key (2 length bytes,
 * then up to 2048 bytes each). Answer: the result (1 byte, {@link ResultCodeConverter}: 0x00 when
 * the terminal checked the data under its key, else the code of the fault) and the terminal's
 * answer data (2 length bytes, then up to 2048 bytes).
 */
@CommandDef(code = { 0x1F, 0x06 }, response = BidirectionalAuthenticationCommand.Response.class)
public class BidirectionalAuthenticationCommand extends AbstractCommand<BidirectionalAuthenticationCommand.Response> {
	// May be null; the class comment gives 0x00 for that case.
	@PacketField(index = 0, description = "authentication type", minLength = 1, maxLength = 1, converter = AuthenticationTypeConverter.class)
	private AuthenticationType authenticationType;
	@PacketField(index = 1, description = "data mode", minLength = 1, maxLength = 1, converter = AuthDataModeConverter.class)
	private AuthDataMode authDataMode;
	@PacketField(index = 2, description = "key index", minLength = 1, maxLength = 1)
	private int keyIndex;
	// Two bytes on the wire, so 0 to 65535.
	@PacketField(index = 3, description = "key length", minLength = 2, maxLength = 2)
	private int keyLength;
	// Data, challenge and verification key are each length-prefixed with two bytes and limited to
	// 2048 bytes.
	@PacketField(index = 4, description = "data", maxLength = 2048)
	private byte[] data;
	@PacketField(index = 5, description = "challenge", maxLength = 2048)
	private byte[] challenge;
	@PacketField(index = 6, description = "verification key", maxLength = 2048)
	private byte[] verifyKey;

	// Arrays are kept as given and sent in this order: data, challenge, key.
	public BidirectionalAuthenticationCommand(AuthenticationType authenticationType, AuthDataMode authDataMode,
			int keyIndex, int keyLength, byte[] data, byte[] challenge, byte[] verifyKey) {
		this.authenticationType = authenticationType;
		this.authDataMode = authDataMode;
		this.keyIndex = keyIndex;
		this.keyLength = keyLength;
		this.data = data;
		this.challenge = challenge;
		this.verifyKey = verifyKey;
	}

	/** The result and the terminal's data. */
	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * 0x00 is the success code; any other byte names the fault.
		 */
		@PacketField(index = 0, description = "result", minLength = 1, maxLength = 1, converter = ResultCodeConverter.class)
		private AuthenticationResult.ResultCode resultCode;
		/**
		 * What the terminal returns for this step; it is not checked here.
		 */
		@PacketField(index = 1, description = "data", maxLength = 2048)
		private byte[] data;

		public AuthenticationResult.ResultCode getResultCode() {
			return resultCode;
		}

		public byte[] getData() {
			return data;
		}
	}
}
