package com.newland.me.command.security;

import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Has the terminal prove who it is over a random of the server. Request: the certification model
 * (1 byte, {@link CertifiedModelConverter}; 0x00 when none is given); the server's random (length
 * byte, then up to 255 bytes). Answer: the identification data, the terminal's CSN enciphered
 * over the random with its identity key (2 length bytes, then up to 1024 bytes); then, as extra
 * data, its plain CSN (2 length bytes, then up to 1024 bytes; no field when it gives none).
 */
@CommandDef(code = { 0x1F, 0x03 }, response = DeviceIdentifyCommand.Response.class)
public class DeviceIdentifyCommand extends AbstractCommand<DeviceIdentifyCommand.Response> {
	// May be null; the class comment gives 0x00 for that case.
	@PacketField(index = 0, description = "certification model", minLength = 1, maxLength = 1, converter = CertifiedModelConverter.class)
	private CertifiedModel certifiedModel;
	// One length byte, so at most 255 bytes of random.
	@PacketField(index = 1, description = "server random", maxLength = 255)
	private byte[] random;

	public DeviceIdentifyCommand(CertifiedModel certifiedModel, byte[] random) {
		this.certifiedModel = certifiedModel;
		this.random = random;
	}

	/** The identification data and the extra data. */
	@ResponseDef
	public static class Response extends AbstractResponse {
		@PacketField(index = 0, description = "identification data", maxLength = 1024)
		private byte[] data;
		/**
		 * Absent when the terminal gives no plain CSN.
		 */
		@PacketField(index = 1, description = "extra data", maxLength = 1024)
		private byte[] extraData;

		public byte[] getData() {
			return data;
		}

		public byte[] getExtraData() {
			return extraData;
		}

		/** {@link #getData()}, under the name some modules use. */
		public byte[] getErrCsn() {
			return data;
		}

		/** {@link #getExtraData()}, under the name some modules use. */
		public byte[] getBaseCsn() {
			return extraData;
		}
	}
}
