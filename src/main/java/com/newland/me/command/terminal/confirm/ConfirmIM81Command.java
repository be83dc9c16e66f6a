package com.newland.me.command.terminal.confirm;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * The IM81 confirmation: tells the terminal's secure chip that the IM81 it serves confirms it.
 * Request: no fields. Answer: no fields.
 */
@CommandDef(code = { 0x29, 0x02 }, response = AbstractCommand.EmptyResponse.class)
public class ConfirmIM81Command extends AbstractCommand<AbstractCommand.EmptyResponse> {
}
