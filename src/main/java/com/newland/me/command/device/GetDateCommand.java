/*
 * Declares command 0x1D 0x04, which has no request fields. Its answer turns the terminal's
 * 14-character time into a java.util.Date through DateSerializer, and getDate() returns that Date.
 */
package com.newland.me.command.device;

import com.newland.codec.date.DateSerializer;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

import java.util.Date;

/**
 * Reads the terminal's clock. Request: no fields. Answer: the time, 14 ASCII digits yyyyMMddHHmmss.
 */
@CommandDef(code = { 0x1D, 0x04 }, response = GetDateCommand.GetDateResponse.class)
public class GetDateCommand extends AbstractCommand<GetDateCommand.GetDateResponse> {

	@ResponseDef
	public static class GetDateResponse extends AbstractResponse {
		/**
		 * The width is fixed at 14 characters, one for each digit of yyyyMMddHHmmss. The same
		 * DateSerializer writes the field of SetDateCommand.
		 */
		@PacketField(index = 0, description = "date", minLength = 14, maxLength = 14, converter = DateSerializer.class)
		private Date date;

		public Date getDate() {
			return date;
		}
	}
}
