package com.newland.me.command.iccard;

import com.newland.mtypex.packet.CommandDef;

/**
 * {@link CheckSlotsStateCommand} under the name some modules use.
 */
@CommandDef(code = { 0x20, 0x02 }, response = CheckSlotsStateCommand.Response.class)
public class CmdCheckSlotsState extends CheckSlotsStateCommand {
}
