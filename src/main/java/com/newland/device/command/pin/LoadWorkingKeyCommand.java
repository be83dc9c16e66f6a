package com.newland.device.command.pin;

import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Loads a working key encrypted under a main key. Request: working key type (1 byte,
 * WorkingKeyType code, see PinFields), main key index (1 byte), working key index (1 byte), the
 * encrypted key, check value (empty when none). Answer: the key's check value (4 bytes). The
 * terminal decrypts the key ECB under main key mainKeyIndex (SM4 or AES when the type says so,
 * else 3DES), compares its check value with the one sent over the length sent, stores it as the
 * working key of that type and index and answers the first 4 bytes of its check value. Errors: "41"
 * check value mismatch, "43" no main key at mainKeyIndex, "45" key data of a wrong length.
 */
@CommandDef(code = { 0x1A, 0x03 }, response = LoadWorkingKeyCommand.LoadWorkingKeyResponse.class)
public class LoadWorkingKeyCommand extends AbstractCommand<LoadWorkingKeyCommand.LoadWorkingKeyResponse> {

	// The code is the constant's position in WorkingKeyType, so reordering or inserting constants
	// there changes what the terminal receives.
	@PacketField(index = 0, description = "working key type", minLength = 1, maxLength = 1, converter = PinFields.WorkingKeyTypeConverter.class)
	private WorkingKeyType workingKeyType;

	// One byte on the wire, so only main key indices 0 to 255 can be named.
	@PacketField(index = 1, description = "main key index", minLength = 1, maxLength = 1)
	private int mainKeyIndex;

	@PacketField(index = 2, description = "working key index", minLength = 1, maxLength = 1)
	private int workingKeyIndex;

	// A one-byte length precedes the key, hence at most 255 bytes. The terminal answers "45" when
	// the length does not suit the key type.
	@PacketField(index = 3, description = "encrypted key", maxLength = 255)
	private byte[] keyData;

	// Empty when there is no check value to compare.
	@PacketField(index = 4, description = "check value", maxLength = 255)
	private byte[] checkValue;

	public LoadWorkingKeyCommand(WorkingKeyType workingKeyType, int mainKeyIndex, int workingKeyIndex, byte[] keyData,
			byte[] checkValue) {
		this.workingKeyType = workingKeyType;
		this.mainKeyIndex = mainKeyIndex;
		this.workingKeyIndex = workingKeyIndex;
		this.keyData = keyData;
		this.checkValue = checkValue;
	}

	/** The check value of the key loaded. */
	@ResponseDef
	public static class LoadWorkingKeyResponse extends AnswerCodeResponse {
		/**
		 * Exactly 4 bytes: the first 4 of the loaded key's check value.
		 */
		@PacketField(index = 0, description = "check value", minLength = 4, maxLength = 4)
		private byte[] checkValue;

		public byte[] getCheckValue() {
			return checkValue;
		}
	}
}
