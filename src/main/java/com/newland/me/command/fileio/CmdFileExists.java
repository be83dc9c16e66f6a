package com.newland.me.command.fileio;

import com.newland.mtypex.packet.CommandDef;

/**
 * {@link FileExistsCommand} under the name some modules use.
 */
@CommandDef(code = { 0x25, 0x03 }, response = FileExistsCommand.Response.class)
public class CmdFileExists extends FileExistsCommand {

	// Same code and answer as FileExistsCommand. The path rules are the same.
	public CmdFileExists(String path) {
		super(path);
	}
}
