package com.newland.device.command.pin;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Lays the terminal's PIN keypad out anew, the digits in random order. Request: the keypad image
 * the caller names (2-byte length; the terminal keeps its own drawing). Answer: the layout (16
 * bytes): the digit on each key in key order as ASCII, the ten digits then six 'F' for the keys
 * without a digit.
 */
@CommandDef(code = { 0x1A, 0x0E }, response = RandomKeyboardCommand.RandomKeyboardResponse.class)
public class RandomKeyboardCommand extends AbstractCommand<RandomKeyboardCommand.RandomKeyboardResponse> {

	// The 2-byte length allows at most 65535 bytes. The terminal draws its own keypad whatever is
	// sent.
	@PacketField(index = 0, description = "keypad image", maxLength = 65535)
	private byte[] image;

	public RandomKeyboardCommand(byte[] image) {
		this.image = image;
	}

	/** The keypad layout. */
	@ResponseDef
	public static class RandomKeyboardResponse extends AbstractResponse {
		/**
		 * Exactly 16 bytes, one per key in key order. For example, "3719046285FFFFFF" puts '3' on
		 * the first key, and the six keys without a digit read 'F'.
		 */
		@PacketField(index = 0, description = "layout", minLength = 16, maxLength = 16)
		private byte[] layout;

		public byte[] getLayout() {
			return layout;
		}
	}
}
