package com.newland.me.command.pin;

import com.newland.me.command.pinpad.PinpadFields;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Encrypts data on the external pin pad (PP60) hosted by the device. Request: the data key index (1
 * byte), the mode (1 byte, its position in EncryptType: 00 ECB encrypt, 01 CBC encrypt, 02 ECB
 * decrypt, 03 CBC decrypt), the data (2-byte length, whole 8-byte blocks), the initial vector
 * (1-byte length, empty for ECB), the main key index (1 byte). Answer: the encrypted data (2-byte
 * length). The pad works 3DES with its data key at the index.
 */
@CommandDef(code = { 0x2B, 0x07 }, response = EncryptCommand.Response.class)
public class EncryptCommand extends AbstractCommand<EncryptCommand.Response> {

	@PacketField(index = 0, description = "data key index", minLength = 1, maxLength = 1)
	private int keyIndex;

	@PacketField(index = 1, description = "mode", minLength = 1, maxLength = 1, converter = PinpadFields.EncryptTypeConverter.class)
	private EncryptType mode;

	// 3DES works on 8-byte blocks, so the data must be whole blocks: 24 bytes, not 20. Two length
	// bytes allow up to 65535.
	@PacketField(index = 2, description = "data", maxLength = 65535)
	private byte[] data;

	// Leave this empty for ECB; for CBC it is one 8-byte block.
	@PacketField(index = 3, description = "initial vector", maxLength = 255)
	private byte[] iv;

	@PacketField(index = 4, description = "main key index", minLength = 1, maxLength = 1)
	private int mainKeyIndex;

	public EncryptCommand(WorkingKey workingKey, EncryptType mode, byte[] data, byte[] iv, int mainKeyIndex) {
		// Only the working key's index is sent. A null workingKey throws NullPointerException
		// here.
		this.keyIndex = workingKey.getIndex();
		this.mode = mode;
		this.data = data;
		this.iv = iv;
		this.mainKeyIndex = mainKeyIndex;
	}

	/** The encrypted data (the decrypted data, for {@link DecryptCommand}). */
	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * The output is the same length as the input, since the data is whole blocks; 24 bytes in
		 * gives 24 bytes out.
		 */
		@PacketField(index = 0, description = "encrypted data", maxLength = 65535)
		private byte[] result;

		public byte[] getResult() {
			return result;
		}
	}
}
