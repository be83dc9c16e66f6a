package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.FlushType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Sets when drawn text appears: at once (automatic) or at the next {@link FlushCommand} (manual).
 * Request: the flush type (1 byte, {@link FlushTypeConverter}), which the terminal keeps. Answer:
 * no fields.
 */
@CommandDef(code = { 0x23, 0x03 }, response = AbstractCommand.EmptyResponse.class)
public class SetFlushTypeCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// In manual mode nothing drawn shows until a FlushCommand is sent, and the setting stays for
	// all later draws until changed.
	@PacketField(index = 0, description = "flush type", minLength = 1, maxLength = 1, converter = FlushTypeConverter.class)
	private FlushType type;

	public SetFlushTypeCommand(FlushType type) {
		this.type = type;
	}
}
