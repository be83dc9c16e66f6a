package com.newland.device.command.pin;

import com.newland.mtype.module.common.pin.KSNKeyType;
import com.newland.mtype.module.common.pin.KSNLoadResult;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Loads a DUKPT initial key (IPEK) and its initial KSN. Request: how the IPEK comes (1 byte,
 * KSNKeyType code, see PinFields: PLAIN in clear, MAINKEY_TYPE encrypted 3DES-ECB under the main
 * key of the same index), check value form (1 byte; 00: the first bytes of the key encrypting a
 * zero block), the IPEK, the KSN (10 bytes), the DUKPT key index (1 byte), check value (empty when
 * none). Answer: the IPEK's check value (4 bytes). The terminal recovers the IPEK, compares its
 * check value with the one sent over the length sent, stores IPEK and KSN as DUKPT key index and
 * answers the first 4 bytes of the check value. Errors: "41" check value mismatch, "43" no main key,
 * "45" key data of a wrong length.
 */
@CommandDef(code = { 0x1A, 0x04 }, response = LoadIpekCommand.LoadIpekResponse.class)
public class LoadIpekCommand extends AbstractCommand<LoadIpekCommand.LoadIpekResponse> {

	// With MAINKEY_TYPE the IPEK is decrypted under the main key whose index equals the DUKPT
	// index.
	@PacketField(index = 0, description = "IPEK form", minLength = 1, maxLength = 1, converter = PinFields.KSNKeyTypeConverter.class)
	private KSNKeyType ksnKeyType;

	// 00 selects the zero-block check value form.
	@PacketField(index = 1, description = "check value form", minLength = 1, maxLength = 1)
	private int kcvType;

	// The IPEK comes before the KSN here, the reverse of KsnLoadCommand's order.
	@PacketField(index = 2, description = "IPEK", maxLength = 255)
	private byte[] ipek;

	@PacketField(index = 3, description = "KSN", maxLength = 255)
	private byte[] ksn;

	// This is both the DUKPT key to store and, for MAINKEY_TYPE, the main key used to decrypt.
	@PacketField(index = 4, description = "DUKPT key index", minLength = 1, maxLength = 1)
	private int index;

	// Compared over its own length, so 2 bytes checks 2. An empty array skips the comparison.
	@PacketField(index = 5, description = "check value", maxLength = 255)
	private byte[] checkValue;

	public LoadIpekCommand(KSNKeyType ksnKeyType, int kcvType, byte[] ipek, byte[] ksn, int index, byte[] checkValue) {
		this.ksnKeyType = ksnKeyType;
		this.kcvType = kcvType;
		this.ipek = ipek;
		this.ksn = ksn;
		this.index = index;
		this.checkValue = checkValue;
	}

	/** The check value of the IPEK loaded. */
	@ResponseDef
	public static class LoadIpekResponse extends AbstractResponse {
		/**
		 * Always 4 bytes, whatever length of check value was sent.
		 */
		@PacketField(index = 0, description = "check value", minLength = 4, maxLength = 4)
		private byte[] checkValue;

		public KSNLoadResult getLoadResult() {
			return new KSNLoadResult(checkValue);
		}
	}
}
