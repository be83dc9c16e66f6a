/*
 * Sends the caller's Date as command 0x1D 0x05. DateSerializer turns it into the same fixed
 * 14-character form that GetDateCommand reads back.
 */
package com.newland.me.command.device;

import com.newland.codec.date.DateSerializer;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

import java.util.Date;

/**
 * Sets the terminal's clock. Request: the time, 14 ASCII digits yyyyMMddHHmmss. Answer: no fields.
 */
@CommandDef(code = { 0x1D, 0x05 }, response = AbstractCommand.EmptyResponse.class)
public class SetDateCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	@PacketField(index = 0, description = "date", minLength = 14, maxLength = 14, converter = DateSerializer.class)
	private Date date;

	// Holds the caller's Date object itself, not a copy.
	public SetDateCommand(Date date) {
		this.date = date;
	}
}
