package com.newland.me.command.fileio;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link RenameFileCommand} under the name some modules use.
 */
@CommandDef(code = { 0x25, 0x01 }, response = AbstractCommand.EmptyResponse.class)
public class CmdRenameFile extends RenameFileCommand {

	// Same code and answer as RenameFileCommand. The path comes first, then the new path.
	public CmdRenameFile(String path, String dest) {
		super(path, dest);
	}
}
