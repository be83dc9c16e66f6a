package com.newland.me.command.fileio;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link DeleteFileCommand} under the name some modules use.
 */
@CommandDef(code = { 0x25, 0x02 }, response = AbstractCommand.EmptyResponse.class)
public class CmdDeleteFile extends DeleteFileCommand {

	// Keeps the code and answer of DeleteFileCommand, so both names send the same command.
	public CmdDeleteFile(String path) {
		super(path);
	}
}
