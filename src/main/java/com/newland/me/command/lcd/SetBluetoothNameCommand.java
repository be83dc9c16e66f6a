package com.newland.me.command.lcd;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Sets the Bluetooth name the terminal shows, between rows 190 and 203. Request: the name (length
 * byte, then up to 255 bytes), which the terminal keeps. Answer: no fields.
 */
@CommandDef(code = { 0x23, 0x09 }, response = AbstractCommand.EmptyResponse.class)
public class SetBluetoothNameCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// The name is raw bytes, not a String, so the caller picks the encoding; the single length
	// byte caps it at 255.
	@PacketField(index = 0, description = "name", maxLength = 255)
	private byte[] name;

	public SetBluetoothNameCommand(byte[] name) {
		this.name = name;
	}
}
