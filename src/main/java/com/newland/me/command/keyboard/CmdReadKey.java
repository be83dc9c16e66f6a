package com.newland.me.command.keyboard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Waits for one key press on the terminal. Request: the timeout (4 bytes, milliseconds). Answer:
 * the code of the key pressed (1 byte). No key within the timeout: an error answer.
 */
@CommandDef(code = { 0x22, 0x01 }, response = CmdReadKey.Response.class)
public class CmdReadKey extends AbstractCommand<CmdReadKey.Response> {
	// Four bytes of milliseconds, e.g. 30000 waits thirty seconds. When it runs out the answer is
	// an error, not a key.
	@PacketField(index = 0, description = "timeout (ms)", minLength = 4, maxLength = 4)
	private int timeout;

	public CmdReadKey(int timeout) {
		this.timeout = timeout;
	}

	/** The key pressed. */
	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * One byte, so key codes run 0 to 255.
		 */
		@PacketField(index = 0, description = "key code", minLength = 1, maxLength = 1)
		private int keyCode;

		public int getKeyCode() {
			return keyCode;
		}
	}
}
