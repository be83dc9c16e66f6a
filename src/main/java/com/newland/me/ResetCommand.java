package com.newland.me;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * Resets the terminal: it stops whatever it is doing and returns to idle.
 */
@CommandDef(code = { 0x1D, 0x01 }, response = AbstractCommand.EmptyResponse.class)
public class ResetCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
}
