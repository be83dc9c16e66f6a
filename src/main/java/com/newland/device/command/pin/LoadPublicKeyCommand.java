package com.newland.device.command.pin;

import com.newland.mtype.module.common.pin.LoadPKResultCode;
import com.newland.mtype.module.common.pin.LoadPKType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Loads a public key into the terminal. Request: key type (1 byte, 01 RSA), key index (1 byte),
 * the key as hex text (modulus then exponent), modulus length and exponent length (each in bytes,
 * big-endian), check value (empty when none), extra data (empty when none; the terminal does not
 * use it). Answer: result code (1 byte, 00 SUCCESS, 01 FAILED). The terminal stores the key under
 * its index; when a check value is sent it compares it with the first bytes of SHA-1 over the
 * key's bytes (modulus then exponent) and, when they differ, answers FAILED and keeps nothing.
 */
@CommandDef(code = { 0x1A, 0x05 }, response = LoadPublicKeyCommand.LoadPublicKeyResponse.class)
public class LoadPublicKeyCommand extends AbstractCommand<LoadPublicKeyCommand.LoadPublicKeyResponse> {

	@PacketField(index = 0, description = "key type", minLength = 1, maxLength = 1, converter = PinFields.LoadPKTypeConverter.class)
	private LoadPKType pkType;

	@PacketField(index = 1, description = "key index", minLength = 1, maxLength = 1)
	private int pkIndex;

	// Hex text of the modulus bytes followed by the exponent bytes. A 2048-bit modulus is 256
	// bytes, which is 512 characters.
	@PacketField(index = 2, description = "public key, hex text", maxLength = 4096)
	private String publicKey;

	// Big-endian byte count. A 256-byte modulus is sent as {0x01, 0x00}.
	@PacketField(index = 3, description = "modulus length", maxLength = 255)
	private byte[] modLen;

	// Exponent 65537 is 3 bytes, sent as {0x03}.
	@PacketField(index = 4, description = "exponent length", maxLength = 255)
	private byte[] publicKeyExponentLen;

	// The first bytes of SHA-1 over the raw modulus and exponent bytes, not over the hex text. On
	// a mismatch the terminal keeps nothing.
	@PacketField(index = 5, description = "check value", maxLength = 255)
	private byte[] checkValue;

	// Sent but not used by the terminal.
	@PacketField(index = 6, description = "extra data", maxLength = 4096)
	private byte[] encryptData;

	public LoadPublicKeyCommand(LoadPKType pkType, int pkIndex, String publicKey, byte[] modLen,
			byte[] publicKeyExponentLen, byte[] checkValue, byte[] encryptData) {
		this.pkType = pkType;
		this.pkIndex = pkIndex;
		this.publicKey = publicKey;
		this.modLen = modLen;
		this.publicKeyExponentLen = publicKeyExponentLen;
		this.checkValue = checkValue;
		this.encryptData = encryptData;
	}

	/** Whether the key was loaded. */
	@ResponseDef
	public static class LoadPublicKeyResponse extends AbstractResponse {
		/**
		 * FAILED also means no key was stored under pkIndex.
		 */
		@PacketField(index = 0, description = "result code", minLength = 1, maxLength = 1, converter = PinFields.LoadPKResultCodeConverter.class)
		private LoadPKResultCode resultCode;

		public LoadPKResultCode getResultCode() {
			return resultCode;
		}
	}
}
