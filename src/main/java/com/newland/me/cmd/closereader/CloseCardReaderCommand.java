package com.newland.me.cmd.closereader;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * Closes the terminal's card readers (magnetic stripe, chip slot, contactless) and clears the text
 * shown while they were open. Request: no fields. Answer: no fields.
 */
@CommandDef(code = { 0x1C, 0x02 }, response = AbstractCommand.EmptyResponse.class)
public class CloseCardReaderCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
}
