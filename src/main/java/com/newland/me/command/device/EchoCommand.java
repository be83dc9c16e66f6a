/*
 * Pairs a request holding one byte array with an answer holding one byte array, each limited to
 * 1024 bytes, so getData() can be compared with what was sent.
 */
package com.newland.me.command.device;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Sends bytes the terminal sends back unchanged.
 */
@CommandDef(code = { 0x1D, 0x03 }, response = EchoCommand.EchoResponse.class)
public class EchoCommand extends AbstractCommand<EchoCommand.EchoResponse> {
	@PacketField(index = 0, description = "data", maxLength = 1024)
	private byte[] data;

	// Stores the caller's array itself, not a copy, so later changes to it change this field.
	public EchoCommand(byte[] data) {
		this.data = data;
	}

	@ResponseDef
	public static class EchoResponse extends AbstractResponse {
		@PacketField(index = 0, description = "data", maxLength = 1024)
		private byte[] data;

		public byte[] getData() {
			return data;
		}
	}
}
