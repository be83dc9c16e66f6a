package com.newland.me.command.security;

import com.newland.mtype.DeviceInfo;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Asks the terminal what it is. Request: no fields. Answer: its serial number, application
 * version, boot version and firmware version (length byte, then up to 255 bytes of GBK text
 * each), whether it has a display and whether it has a printer (1 byte each, 0x01 yes, 0x00 no).
 */
@CommandDef(code = { 0x1F, 0x01 }, response = GetDeviceInfoCommand.Response.class)
public class GetDeviceInfoCommand extends AbstractCommand<GetDeviceInfoCommand.Response> {

	/** The terminal's description. */
	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * The four strings come first and each has its own length byte; the two flags follow at
		 * fixed size.
		 */
		@PacketField(index = 0, description = "serial number", maxLength = 255)
		private String sn;
		@PacketField(index = 1, description = "application version", maxLength = 255)
		private String appVer;
		@PacketField(index = 2, description = "boot version", maxLength = 255)
		private String bootVersion;
		@PacketField(index = 3, description = "firmware version", maxLength = 255)
		private String firmwareVer;
		/**
		 * One byte each. The answer is read front to back, so these flags are only found after all
		 * four strings.
		 */
		@PacketField(index = 4, description = "has a display", minLength = 1, maxLength = 1)
		private boolean supportLCD;
		@PacketField(index = 5, description = "has a printer", minLength = 1, maxLength = 1)
		private boolean supportPrint;

		/**
		 * A new DeviceInfo is built on every call from the fields as read.
		 */
		public DeviceInfo getDeviceInfo() {
			return new DeviceInfo(sn, appVer, bootVersion, firmwareVer, supportLCD, supportPrint);
		}
	}
}
