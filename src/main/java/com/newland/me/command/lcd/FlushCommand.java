package com.newland.me.command.lcd;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * Shows on the display what was drawn since the last flush (in manual flush mode drawn text waits
 * for this). Request: no fields. Answer: no fields.
 */
@CommandDef(code = { 0x23, 0x04 }, response = AbstractCommand.EmptyResponse.class)
public class FlushCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
}
