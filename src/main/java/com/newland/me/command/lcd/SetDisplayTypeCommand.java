package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Sets how the display shows the text drawn after it: normal or reversed. Request: the display
 * type (1 byte, {@link DispTypeConverter}), which the terminal keeps. Answer: no fields.
 */
@CommandDef(code = { 0x23, 0x02 }, response = AbstractCommand.EmptyResponse.class)
public class SetDisplayTypeCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// This affects only text drawn afterwards, so send it before the DrawCommand it should apply
	// to; it also holds for all later draws.
	@PacketField(index = 0, description = "display type", minLength = 1, maxLength = 1, converter = DispTypeConverter.class)
	private DispType type;

	public SetDisplayTypeCommand(DispType type) {
		this.type = type;
	}
}
