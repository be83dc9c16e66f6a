package com.newland.device.command.pin;

import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Encrypts or decrypts data with a data working key of the terminal. Request: key index (1 byte),
 * operation (1 byte: high nibble the algorithm, 0 3DES, 1 to 3 other schemes of the module
 * (EncryptAlgorithm), 4 SM4, 5 the data variant of the DUKPT key at the index, 6 AES; low nibble 1
 * encrypt CBC, 2 encrypt ECB, 3 decrypt CBC, 4 decrypt ECB), the data (2-byte length; whole
 * blocks), the CBC initial vector (empty for ECB). Answer: the result (2-byte length). Errors: "43"
 * no key at the index, an error answer for an operation the terminal does not support.
 */
@CommandDef(code = { 0x1A, 0x09 }, response = EncryptCommand.EncryptResponse.class)
public class EncryptCommand extends AbstractCommand<EncryptCommand.EncryptResponse> {

	// Only the key's index goes on the wire, not its type.
	@PacketField(index = 0, description = "key index", minLength = 1, maxLength = 1)
	private int keyIndex;

	// The high nibble is the algorithm and the low nibble the mode. For example, 0x42 is SM4
	// encrypt ECB and 0x53 is DUKPT data variant decrypt CBC.
	@PacketField(index = 1, description = "operation", minLength = 1, maxLength = 1)
	private byte encryptType;

	// The data must be whole cipher blocks and at most 65535 bytes, since the length prefix is 2
	// bytes.
	@PacketField(index = 2, description = "data", maxLength = 65535)
	private byte[] data;

	// Send an empty array for the ECB modes.
	@PacketField(index = 3, description = "initial vector", maxLength = 255)
	private byte[] cbcInit;

	/** With an operation on a standard 3DES key. */
	public EncryptCommand(WorkingKey key, EncryptType type, byte[] data, byte[] cbcInit) {
		// This constructor leaves the algorithm nibble at 0, so it always selects 3DES. Use the
		// byte constructor for any other algorithm.
		this(key, operation(type), data, cbcInit);
	}

	public EncryptCommand(WorkingKey key, byte encryptType, byte[] data, byte[] cbcInit) {
		this.keyIndex = key.getIndex();
		this.encryptType = encryptType;
		this.data = data;
		this.cbcInit = cbcInit;
	}

	// Fills only the low nibble. DECRYPT_ECB and any other value fall through to 0x04.
	private static byte operation(EncryptType type) {
		switch (type) {
		case ENCRYPT_CBC:
			return 0x01;
		case ENCRYPT_ECB:
			return 0x02;
		case DECRYPT_CBC:
			return 0x03;
		default:
			return 0x04;
		}
	}

	/** The encrypted or decrypted data. */
	@ResponseDef
	public static class EncryptResponse extends AnswerCodeResponse {
		/**
		 * The answer code is read by the module, so this is unset when the code is "43" or any
		 * other error.
		 */
		@PacketField(index = 0, description = "result", maxLength = 65535)
		private byte[] data;

		public byte[] getData() {
			return data;
		}
	}
}
