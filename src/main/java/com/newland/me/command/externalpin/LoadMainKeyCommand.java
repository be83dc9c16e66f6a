package com.newland.me.command.externalpin;

import com.newland.me.command.pinpad.AnswerCodeResponse;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Loads a main key into the external pin pad (PP60) hosted by the device. Request: the main key
 * index (1 byte), the key (1-byte length). Answer: the check value (1-byte length: the first 4
 * bytes of eight 00 bytes encrypted under the key). Error answers (fields empty): "41" check value
 * error, "43" invalid index, "45" key length error.
 */
@CommandDef(code = { 0x2B, 0x04 }, response = LoadMainKeyCommand.Response.class)
public class LoadMainKeyCommand extends AbstractCommand<LoadMainKeyCommand.Response> {

	// One byte on the wire, so indexes run 0 to 255. An index the pad rejects gives answer "43".
	@PacketField(index = 0, description = "main key index", minLength = 1, maxLength = 1)
	private int keyIndex;

	@PacketField(index = 1, description = "main key", maxLength = 255)
	private byte[] keyData;

	public LoadMainKeyCommand(int keyIndex, byte[] keyData) {
		this.keyIndex = keyIndex;
		this.keyData = keyData;
	}

	/** The answer code and the key's check value. */
	@ResponseDef
	public static class Response extends AnswerCodeResponse {
		/**
		 * Empty on the error answers. Compare it with the expected check value only after the
		 * answer code shows success.
		 */
		@PacketField(index = 0, description = "check value", maxLength = 255)
		private byte[] checkValue;

		public byte[] getCheckValue() {
			return checkValue;
		}
	}
}
