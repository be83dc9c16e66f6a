package com.newland.me.command.security;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Sets the language the terminal shows its prompts in. Request: the language (length byte, then
 * up to 255 bytes of GBK text, as the caller gives it, e.g. "en"), which the terminal keeps.
 * Answer: no fields.
 */
@CommandDef(code = { 0x1F, 0x08 }, response = AbstractCommand.EmptyResponse.class)
public class SetLanguageCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// The GBK bytes of the language must fit the length byte, at most 255.
	@PacketField(index = 0, description = "language", maxLength = 255)
	private String language;

	// Sent exactly as given; nothing here checks or normalizes it.
	public SetLanguageCommand(String language) {
		this.language = language;
	}
}
