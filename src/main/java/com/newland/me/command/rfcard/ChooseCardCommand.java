package com.newland.me.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Selects the card with a serial number. Request: the serial number (length byte, then up to 10
 * bytes). Answer: no fields. No such card: an error answer.
 */
@CommandDef(code = { 0x21, 0x0E }, response = AbstractCommand.EmptyResponse.class)
public class ChooseCardCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// Length-prefixed; up to 10 bytes, as the power-on and search answers give it.
	@PacketField(index = 0, description = "serial number", maxLength = 10)
	private byte[] snr;

	public ChooseCardCommand(byte[] snr) {
		this.snr = snr;
	}
}
