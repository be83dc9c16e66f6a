package com.newland.device.command.pin;

import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Loads a main key into the terminal's key store. Request: how the key comes (1 byte, KekUsingType
 * code, see PinFields: PLAIN_KEY* in clear, the others encrypted ECB under the key-encryption key
 * at kekIndex in the cipher the name says, 3DES without a suffix), main key index (1 byte), key
 * data, check value (empty when none), key-encryption key index (1 byte). Answer: the key's check
 * value (4 bytes). The terminal recovers the key, compares its check value (the first bytes of the
 * key encrypting a zero block) with the one sent over the length sent, stores it as main key
 * mainIndex and answers the first 4 bytes of its check value. Errors: "41" check value mismatch,
 * "43" no key at kekIndex, "45" key data of a wrong length.
 */
@CommandDef(code = { 0x1A, 0x02 }, response = LoadMainKeyCommand.LoadMainKeyResponse.class)
public class LoadMainKeyCommand extends AbstractCommand<LoadMainKeyCommand.LoadMainKeyResponse> {

	// PLAIN_KEY* sends the key in clear. The other types send it encrypted ECB under the key at
	// kekIndex.
	@PacketField(index = 0, description = "key use", minLength = 1, maxLength = 1, converter = PinFields.KekUsingTypeConverter.class)
	private KekUsingType kekUsingType;

	@PacketField(index = 1, description = "main key index", minLength = 1, maxLength = 1)
	private int mainIndex;

	// For an encrypted load, the length should match the keyLength announced by the preceding
	// LoadTlkCommand.
	@PacketField(index = 2, description = "key data", maxLength = 1024)
	private byte[] keyData;

	// Compared over its own length. 4 bytes checks all four, 2 bytes only the first two, and empty
	// skips it.
	@PacketField(index = 3, description = "check value", maxLength = 255)
	private byte[] checkValue;

	// Used only by the encrypted types. Its field index puts it last on the wire, after the check
	// value.
	@PacketField(index = 4, description = "key-encryption key index", minLength = 1, maxLength = 1)
	private int kekIndex;

	public LoadMainKeyCommand(KekUsingType kekUsingType, int mainIndex, byte[] keyData, byte[] checkValue, int kekIndex) {
		this.kekUsingType = kekUsingType;
		this.mainIndex = mainIndex;
		this.keyData = keyData;
		this.checkValue = checkValue;
		this.kekIndex = kekIndex;
	}

	/** The check value of the key loaded. */
	@ResponseDef
	public static class LoadMainKeyResponse extends AnswerCodeResponse {
		/**
		 * Unset when the answer code is "41", "43" or "45", since those arrive as answers rather
		 * than exceptions.
		 */
		@PacketField(index = 0, description = "check value", minLength = 4, maxLength = 4)
		private byte[] checkValue;

		public byte[] getCheckValue() {
			return checkValue;
		}
	}
}
