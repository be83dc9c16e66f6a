package com.newland.device.command.pin;

import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.MacResult;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Computes a MAC with a MAC key of the terminal. Request: algorithm (1 byte, MacAlgorithm code,
 * see PinFields), key management (1 byte: 01 MKSK, 02 DUKPT, 03 SM4, 04 MKSK_AES), MAC key index
 * (1 byte), the data (2-byte length), the initial vector of the CBC chains (empty: zero). Answer:
 * the MAC (8 bytes; 16 for SM4 and AES) and the KSN (10 bytes; empty unless DUKPT). The terminal
 * pads the data with 00 to whole 8-byte blocks and computes with the MAC working key at the index
 * (DUKPT: steps the KSN of the DUKPT key at the index and uses the MAC variant of the derived key):
 * MAC_X99 DES-CBC under the key's left half, the last block; MAC_X919 the same, then the last
 * block decrypted with the right half and encrypted with the left (ANSI X9.19); MAC_ECB the XOR of
 * all blocks written as 16 hex characters, the first 8 of them encrypted, XORed with the last 8,
 * encrypted again, and the first 8 hex characters (ASCII) of that result; MAC_9606 the XOR of all
 * blocks encrypted 3DES; MAC_CBC 3DES-CBC, the last block. Errors: "43" no key at the index, an
 * error answer for an algorithm the terminal does not support.
 */
@CommandDef(code = { 0x1A, 0x08 }, response = MacCommand.MacResponse.class)
public class MacCommand extends AbstractCommand<MacCommand.MacResponse> {

	@PacketField(index = 0, description = "algorithm", minLength = 1, maxLength = 1, converter = PinFields.MacAlgorithmConverter.class)
	private MacAlgorithm algorithm;

	@PacketField(index = 1, description = "key management", minLength = 1, maxLength = 1, converter = PinFields.KeyManageTypeConverter.class)
	private KeyManageType keyManageType;

	@PacketField(index = 2, description = "MAC key index", minLength = 1, maxLength = 1)
	private int keyIndex;

	// The 2-byte length allows at most 65535 bytes. The terminal pads with 00 to whole 8-byte
	// blocks; for example, 20 bytes become 24, three blocks.
	@PacketField(index = 3, description = "data", maxLength = 65535)
	private byte[] data;

	// Empty means a zero initial vector for the CBC chains.
	@PacketField(index = 4, description = "initial vector", maxLength = 255)
	private byte[] init;

	public MacCommand(MacAlgorithm algorithm, KeyManageType keyManageType, WorkingKey workingKey, byte[] data) {
		this(algorithm, keyManageType, workingKey, data, null);
	}

	public MacCommand(MacAlgorithm algorithm, KeyManageType keyManageType, WorkingKey workingKey, byte[] data,
			byte[] init) {
		this.algorithm = algorithm;
		this.keyManageType = keyManageType;
		// Only the index is sent; the key's type is not, so the key at that index must be a MAC
		// key.
		this.keyIndex = workingKey.getIndex();
		this.data = data;
		this.init = init;
	}

	/** The MAC and the KSN. */
	@ResponseDef
	public static class MacResponse extends AnswerCodeResponse {
		/**
		 * Not fixed-length, because the MAC is 8 bytes for the DES algorithms and 16 for SM4 and
		 * AES.
		 */
		@PacketField(index = 0, description = "MAC", maxLength = 255)
		private byte[] mac;

		/**
		 * Null unless the key management is DUKPT, because the terminal sends the field empty.
		 */
		@PacketField(index = 1, description = "KSN", maxLength = 255, converter = OptionalBytesSerializer.class)
		private byte[] ksn;

		public MacResult getMacResult() {
			return new MacResult(mac, ksn);
		}
	}
}
