package com.newland.me.command.device;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Sends one chunk of an application update. Request: the stage (one byte: START 0, UPDATING 1,
 * END 2) and the chunk (up to 1024 bytes; none with END). Answer: the SHA-1 of the chunk the
 * terminal received (none with END).
 */
@CommandDef(code = { 0x1D, 0x09 }, response = UpdateCommand.UpdateResult.class)
public class UpdateCommand extends AbstractCommand<UpdateCommand.UpdateResult> {

	// The stage byte is the ordinal, so this order must stay START 0, UPDATING 1, END 2.
	public enum UpdateStage {
		START, UPDATING, END
	}

	@PacketField(index = 0, description = "stage", minLength = 1, maxLength = 1)
	private byte stage;
	@PacketField(index = 1, description = "data", maxLength = 1024)
	private byte[] data;

	public UpdateCommand(UpdateStage stage, byte[] content, int offset, int len) {
		this.stage = (byte) stage.ordinal();
		// Null content gives an empty chunk, as END needs. Otherwise copyOfRange zero-pads past
		// the end of content and throws when offset is out of range.
		this.data = content == null ? new byte[0] : java.util.Arrays.copyOfRange(content, offset, offset + len);
	}

	@ResponseDef
	public static class UpdateResult extends AbstractResponse {
		/**
		 * The 20-byte SHA-1 of the chunk as received; compare it with the hash of the chunk sent.
		 * It is empty after END.
		 */
		@PacketField(index = 0, description = "sha1", maxLength = 20)
		private byte[] sha1;

		public byte[] getSha1() {
			return sha1;
		}
	}
}
