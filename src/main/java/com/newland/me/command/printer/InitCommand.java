package com.newland.me.command.printer;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * Initialises the printer (code 1B 01): it returns line space, density, font and font library
 * settings to their defaults. No request fields; the answer has no fields.
 */
@CommandDef(code = { 0x1B, 0x01 }, response = AbstractCommand.EmptyResponse.class)
public class InitCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
}
