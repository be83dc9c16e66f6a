package com.newland.me.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * Asks whether a contactless card is in the field. Request: no fields. Answer: no fields when a
 * card is there; an error answer when none is.
 */
@CommandDef(code = { 0x21, 0x0F }, response = AbstractCommand.EmptyResponse.class)
public class CardExistCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
}
