package com.newland.me.command.pinpad;

import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Loads a working key into the external pin pad (PP60) hosted by the device. Request: the key
 * type (1 byte, its position in WorkingKeyType: 00 PIN, 01 MAC, 02 data ...), the main key index
 * (1 byte), the working key index (1 byte), the working key encrypted under that main key (1-byte
 * length). Answer: the check value (1-byte length: the first 4 bytes of eight 00 bytes encrypted
 * under the working key). The pad decrypts the key with the main key and stores it; error answers
 * (fields empty): "41" check value error, "42" key tag error, "43" invalid index, "45" key length
 * error, "46" invalid TR31 format.
 */
@CommandDef(code = { 0x2B, 0x03 }, response = LoadWorkingKeyCommand.Response.class)
public class LoadWorkingKeyCommand extends AbstractCommand<LoadWorkingKeyCommand.Response> {

	// The byte is the constant's position in WorkingKeyType, so reordering that enum changes what
	// is sent.
	@PacketField(index = 0, description = "key type", minLength = 1, maxLength = 1, converter = PinpadFields.WorkingKeyTypeConverter.class)
	private WorkingKeyType keyType;

	@PacketField(index = 1, description = "main key index", minLength = 1, maxLength = 1)
	private int mainKeyIndex;

	@PacketField(index = 2, description = "working key index", minLength = 1, maxLength = 1)
	private int workingKeyIndex;

	// The key is sent encrypted under the main key at mainKeyIndex, not in clear; the single
	// length byte caps it at 255 bytes.
	@PacketField(index = 3, description = "encrypted working key", maxLength = 255)
	private byte[] keyData;

	public LoadWorkingKeyCommand(WorkingKeyType keyType, int mainKeyIndex, int workingKeyIndex, byte[] keyData) {
		this.keyType = keyType;
		this.mainKeyIndex = mainKeyIndex;
		this.workingKeyIndex = workingKeyIndex;
		this.keyData = keyData;
	}

	/** The answer code and the key's check value. */
	@ResponseDef
	public static class Response extends AnswerCodeResponse {
		/**
		 * This is empty on an error answer. On "00", compare it with the first 4 bytes of eight 00
		 * bytes encrypted under the clear key to confirm the load.
		 */
		@PacketField(index = 0, description = "check value", maxLength = 255)
		private byte[] checkValue;

		public byte[] getCheckValue() {
			return checkValue;
		}
	}
}
