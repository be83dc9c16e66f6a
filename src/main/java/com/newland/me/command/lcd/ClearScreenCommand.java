package com.newland.me.command.lcd;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * Clears the terminal's display. Request: no fields. Answer: no fields.
 */
@CommandDef(code = { 0x23, 0x01 }, response = AbstractCommand.EmptyResponse.class)
public class ClearScreenCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
}
