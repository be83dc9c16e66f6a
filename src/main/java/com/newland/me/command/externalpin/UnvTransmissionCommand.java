package com.newland.me.command.externalpin;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Passes a command through to the external pin pad (PP60) hosted by the device and returns its
 * reply. Request: the pad's command code (1 byte), the time the pad is given in milliseconds (4
 * bytes), the data (2-byte length). Answer: the pad's status (1 byte) and its reply data (2-byte
 * length).
 */
@CommandDef(code = { 0x2B, 0x06 }, response = UnvTransmissionCommand.Response.class)
public class UnvTransmissionCommand extends AbstractCommand<UnvTransmissionCommand.Response> {

	// The pad's own command code, one byte (0 to 255), passed through unchanged.
	@PacketField(index = 0, description = "pad command code", minLength = 1, maxLength = 1)
	private int commandCode;

	// Four bytes of milliseconds, e.g. 30000 gives the pad thirty seconds to reply.
	@PacketField(index = 1, description = "time in milliseconds", minLength = 4, maxLength = 4)
	private int timeout;

	// 65535 is the most a two-byte length can state.
	@PacketField(index = 2, description = "data", maxLength = 65535)
	private byte[] data;

	public UnvTransmissionCommand(int commandCode, int timeout, byte[] data) {
		this.commandCode = commandCode;
		this.timeout = timeout;
		this.data = data;
	}

	/** The pad's status and reply data. */
	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * The pad's status, not this command's answer code. Read both.
		 */
		@PacketField(index = 0, description = "status", minLength = 1, maxLength = 1)
		private int status;

		@PacketField(index = 1, description = "reply data", maxLength = 65535)
		private byte[] data;

		public int getStatus() {
			return status;
		}

		public byte[] getData() {
			return data;
		}
	}
}
