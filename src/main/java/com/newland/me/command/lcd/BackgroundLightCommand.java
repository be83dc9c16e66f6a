package com.newland.me.command.lcd;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Switches the display's backlight. Request: on (1 byte, 0x01 on, 0x00 off). Answer: no fields.
 */
@CommandDef(code = { 0x23, 0x05 }, response = AbstractCommand.EmptyResponse.class)
public class BackgroundLightCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// true goes out as 0x01 and false as 0x00. The answer holds no state.
	@PacketField(index = 0, description = "on", minLength = 1, maxLength = 1)
	private boolean on;

	public BackgroundLightCommand(boolean on) {
		this.on = on;
	}
}
