package com.newland.me.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Powers the contactless card off and switches the field off. Request: the delay before the field
 * goes off (1 byte, seconds). Answer: no fields.
 */
@CommandDef(code = { 0x21, 0x02 }, response = AbstractCommand.EmptyResponse.class)
public class PowerOffCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// Seconds the field stays on after the card is powered off; one byte, so 0 to 255.
	@PacketField(index = 0, description = "delay (s)", minLength = 1, maxLength = 1)
	private int delay;

	public PowerOffCommand(int delay) {
		this.delay = delay;
	}
}
