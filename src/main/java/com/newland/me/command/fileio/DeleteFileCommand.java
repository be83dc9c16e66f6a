package com.newland.me.command.fileio;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Deletes a file, or a directory with everything in it, from the terminal's file store. Request:
 * the path (1-byte length, GBK). Answer: no fields; error "02" when nothing stands at the path.
 */
@CommandDef(code = { 0x25, 0x02 }, response = AbstractCommand.EmptyResponse.class)
public class DeleteFileCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// Up to 255 bytes of GBK, so at most 127 two-byte characters. A directory goes with everything
	// in it.
	@PacketField(index = 0, description = "path", maxLength = 255)
	private String path;

	public DeleteFileCommand(String path) {
		this.path = path;
	}
}
