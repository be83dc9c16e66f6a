package com.newland.me.command.fileio;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Moves a file, or a directory with everything in it, of the terminal's file store to another
 * path. Request: the path (1-byte length, GBK); the new path (1-byte length, GBK). Answer: no
 * fields; error "02" when nothing stands at the path.
 */
@CommandDef(code = { 0x25, 0x01 }, response = AbstractCommand.EmptyResponse.class)
public class RenameFileCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// Both paths are up to 255 bytes of GBK each. The old path comes first on the wire, then the
	// new one. A directory moves with everything in it.
	@PacketField(index = 0, description = "path", maxLength = 255)
	private String path;
	@PacketField(index = 1, description = "new path", maxLength = 255)
	private String dest;

	public RenameFileCommand(String path, String dest) {
		this.path = path;
		this.dest = dest;
	}
}
