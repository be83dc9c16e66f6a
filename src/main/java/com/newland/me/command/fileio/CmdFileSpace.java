package com.newland.me.command.fileio;

import com.newland.mtypex.packet.CommandDef;

/**
 * {@link QuerySpaceCommand} under the name some modules use.
 */
@CommandDef(code = { 0x25, 0x04 }, response = QuerySpaceCommand.Response.class)
public class CmdFileSpace extends QuerySpaceCommand {
}
