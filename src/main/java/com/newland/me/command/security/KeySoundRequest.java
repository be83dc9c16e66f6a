/*
 * Sends KeySoundCommand's code 0x29 0x01 under a subclass. Its factories hide the parent's static
 * ones, so callers get a KeySoundRequest.
 */
package com.newland.me.command.security;

import com.newland.mtypex.packet.CommandDef;

/**
 * {@link KeySoundCommand} under the name some modules use.
 */
@CommandDef(code = { 0x29, 0x01 }, response = KeySoundCommand.EmptyResponse.class)
public class KeySoundRequest extends KeySoundCommand {

	// Being private, this constructor is reached only through turnOn and turnOff.
	private KeySoundRequest(boolean on) {
		super(on);
	}

	public static KeySoundRequest turnOn() {
		return new KeySoundRequest(true);
	}

	public static KeySoundRequest turnOff() {
		return new KeySoundRequest(false);
	}
}
