package com.newland.me.command.pinpad;

import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Computes a MAC on the external pin pad (PP60) hosted by the device. Request: the algorithm (1
 * byte, its position in MacAlgorithm: 00 X9.9, 01 X9.19, 02 ECB, 03 9606, 04 CBC ...), the MAC
 * key index (1 byte), the DES mode (1 byte, as the caller gives it), the data (2-byte length).
 * Answer: the MAC (1-byte length, 8 bytes). The pad pads the data with 00 to whole 8-byte blocks
 * and computes with its MAC key at the index.
 */
@CommandDef(code = { 0x2B, 0x02 }, response = MacRequest.MacResponse.class)
public class MacRequest extends AbstractCommand<MacRequest.MacResponse> {

	// The byte is the constant's position, so inserting a constant into MacAlgorithm shifts every
	// later code.
	@PacketField(index = 0, description = "algorithm", minLength = 1, maxLength = 1, converter = PinpadFields.MacAlgorithmConverter.class)
	private MacAlgorithm algorithm;

	@PacketField(index = 1, description = "MAC key index", minLength = 1, maxLength = 1)
	private int keyIndex;

	// The DES mode goes out as given in one byte; no values are checked here.
	@PacketField(index = 2, description = "DES mode", minLength = 1, maxLength = 1)
	private int desMode;

	// The data need not be block-aligned, because the pad pads it with 00: 10 bytes are MACed as
	// 16.
	@PacketField(index = 3, description = "data", maxLength = 65535)
	private byte[] data;

	// desMode is the last argument but goes out third, because field order follows the index
	// values, not the constructor.
	public MacRequest(MacAlgorithm algorithm, WorkingKey workingKey, byte[] data, int desMode) {
		this.algorithm = algorithm;
		this.keyIndex = workingKey.getIndex();
		this.data = data;
		this.desMode = desMode;
	}

	/** The MAC. */
	@ResponseDef
	public static class MacResponse extends AbstractResponse {
		@PacketField(index = 0, description = "MAC", maxLength = 255)
		private byte[] mac;

		public byte[] getMac() {
			return mac;
		}
	}
}
