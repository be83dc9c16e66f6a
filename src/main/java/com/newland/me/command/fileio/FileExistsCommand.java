package com.newland.me.command.fileio;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Asks whether a file or directory stands at a path of the terminal's file store. Request: the
 * path (1-byte length, GBK). Answer: exists (1 byte, 1 yes, 0 no).
 */
@CommandDef(code = { 0x25, 0x03 }, response = FileExistsCommand.Response.class)
public class FileExistsCommand extends AbstractCommand<FileExistsCommand.Response> {
	// Up to 255 bytes of GBK, with the same rules as the other file commands.
	@PacketField(index = 0, description = "path", maxLength = 255)
	private String path;

	public FileExistsCommand(String path) {
		this.path = path;
	}

	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * One byte read as a boolean: 1 gives true, 0 false.
		 */
		@PacketField(index = 0, description = "exists", minLength = 1, maxLength = 1)
		private boolean exists;

		public boolean isExists() {
			return exists;
		}

		/** {@link #isExists()} under the name some modules use. */
		public boolean exists() {
			return exists;
		}
	}
}
