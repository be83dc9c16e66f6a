package com.newland.device.command.basic;

import com.newland.me.cmd.closereader.CloseCardReaderCommand;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link CloseCardReaderCommand} under the name some modules use.
 */
@CommandDef(code = { 0x1C, 0x02 }, response = AbstractCommand.EmptyResponse.class)
public class CloseCardReaderRequest extends CloseCardReaderCommand {
}
