package com.newland.device.command.pin;

import com.newland.mtype.module.common.pin.KeyType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Asks whether a key is in the terminal's key store. Request: key type (1 byte, KeyType code, see
 * PinFields), key index (1 byte), data to check the key with (empty when none). Answer: status (1
 * byte, 00 present, 01 absent) and the key's check value (empty when absent): the data sent
 * encrypted ECB under the key, or without data the first 4 bytes of the key encrypting a zero
 * block.
 */
@CommandDef(code = { 0x1A, 0x0A }, response = CheckKeyCommand.CheckKeyResponse.class)
public class CheckKeyCommand extends AbstractCommand<CheckKeyCommand.CheckKeyResponse> {

	// The converter writes the KeyType as its one-byte code.
	@PacketField(index = 0, description = "key type", minLength = 1, maxLength = 1, converter = PinFields.KeyTypeConverter.class)
	private KeyType keyType;

	@PacketField(index = 1, description = "key index", minLength = 1, maxLength = 1)
	private int index;

	// Up to 255 bytes. An empty array asks for the zero-block check value (first 4 bytes) instead
	// of encrypting the data.
	@PacketField(index = 2, description = "check data", maxLength = 255)
	private byte[] checkData;

	public CheckKeyCommand(KeyType keyType, int index, byte[] checkData) {
		this.keyType = keyType;
		this.index = index;
		this.checkData = checkData;
	}

	/** Whether the key is there, and its check value. */
	@ResponseDef
	public static class CheckKeyResponse extends AbstractResponse {
		/**
		 * 0 means the key is present and 1 means it is absent. Test this before using the check
		 * value.
		 */
		@PacketField(index = 0, description = "status", minLength = 1, maxLength = 1)
		private int status;

		/**
		 * Empty when the key is absent. That is why the optional serializer reads it.
		 */
		@PacketField(index = 1, description = "check value", maxLength = 255, converter = OptionalBytesSerializer.class)
		private byte[] checkValue;

		public int getStatus() {
			return status;
		}

		public byte[] getCheckValue() {
			return checkValue;
		}
	}
}
