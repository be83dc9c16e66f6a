package com.newland.me.command.security;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Turns the sound of the terminal's keys on or off. Request: on or off, one byte (0x01 on, 0x00
 * off). Answer: no fields.
 */
@CommandDef(code = { 0x29, 0x01 }, response = AbstractCommand.EmptyResponse.class)
public class KeySoundCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// One byte on the wire for the boolean.
	@PacketField(index = 0, description = "key sound on", minLength = 1, maxLength = 1)
	private boolean on;

	// Package access lets KeySoundRequest call it; outside the package only turnOn and turnOff
	// create commands.
	KeySoundCommand(boolean on) {
		this.on = on;
	}

	public static KeySoundCommand turnOn() {
		return new KeySoundCommand(true);
	}

	public static KeySoundCommand turnOff() {
		return new KeySoundCommand(false);
	}
}
