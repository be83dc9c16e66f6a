package com.newland.device.command.printer;

import com.newland.me.command.printer.InitCommand;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link InitCommand} under the name this command family gives it (code 1B 01): returns the
 * printer's settings to their defaults. No request fields; the answer has no fields.
 */
@CommandDef(code = { 0x1B, 0x01 }, response = AbstractCommand.EmptyResponse.class)
public class InitCmd extends InitCommand {
}
