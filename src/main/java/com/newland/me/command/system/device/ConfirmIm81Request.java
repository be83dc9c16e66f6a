package com.newland.me.command.system.device;

import com.newland.me.command.terminal.confirm.ConfirmIM81Command;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link ConfirmIM81Command} under the name some modules use.
 */
@CommandDef(code = { 0x29, 0x02 }, response = ConfirmIM81Command.EmptyResponse.class)
public class ConfirmIm81Request extends ConfirmIM81Command {
}
