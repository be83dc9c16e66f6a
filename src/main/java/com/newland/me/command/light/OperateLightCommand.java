package com.newland.me.command.light;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Flashes one of the terminal's indicator lights. Request: the light (length byte, then up to 255
 * bytes of GBK text, as the caller names it); the number of flashes (4 bytes); the color (1
 * byte); the time between two flashes (4 bytes, as the caller gives it). Answer (at once, not
 * after the flashes): no fields.
 */
@CommandDef(code = { 0x24, 0x01 }, response = AbstractCommand.EmptyResponse.class)
public class OperateLightCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	@PacketField(index = 0, description = "light", maxLength = 255)
	private String lightType;
	@PacketField(index = 1, description = "flashes", minLength = 4, maxLength = 4)
	private int times;
	// The color byte goes out as given; no color values are mapped here.
	@PacketField(index = 2, description = "color", minLength = 1, maxLength = 1)
	private byte color;
	// The interval goes out as given; no unit is applied here.
	@PacketField(index = 3, description = "interval", minLength = 4, maxLength = 4)
	private int interval;

	// The answer comes before the flashes end, so a following command may overlap them.
	public OperateLightCommand(String lightType, int times, byte color, int interval) {
		this.lightType = lightType;
		this.times = times;
		this.color = color;
		this.interval = interval;
	}
}
