package com.newland.me.command.device;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Reads the battery. Request: no fields. Answer: status (one byte, 1 while charging), voltage in
 * millivolts (two bytes), level in percent (one byte).
 */
@CommandDef(code = { 0x1D, 0x0A }, response = BatteryCommand.BatteryResult.class)
public class BatteryCommand extends AbstractCommand<BatteryCommand.BatteryResult> {

	@ResponseDef
	public static class BatteryResult extends AbstractResponse {
		/**
		 * 1 means the battery is charging.
		 */
		@PacketField(index = 0, description = "status", minLength = 1, maxLength = 1)
		private int status;
		/**
		 * Millivolts in two bytes, e.g. 3700 for 3.7 V.
		 */
		@PacketField(index = 1, description = "voltage", minLength = 2, maxLength = 2)
		private int voltage;
		/**
		 * Percent, so 0 to 100 in one byte, independent of the voltage above.
		 */
		@PacketField(index = 2, description = "level", minLength = 1, maxLength = 1)
		private int level;

		public int getStatus() {
			return status;
		}

		public int getVoltage() {
			return voltage;
		}

		public int getLevel() {
			return level;
		}
	}
}
