package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.RFKeyMode;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Authenticates a Mifare block with the key loaded by {@link LoadKeyCommand}. Request: the key
 * mode (1 byte, {@link RFKeyModeConverter}); the card's serial number (length byte, then up to 10
 * bytes); the block number (1 byte). Answer: no fields. Wrong key: an error answer.
 */
@CommandDef(code = { 0x21, 0x06 }, response = AbstractCommand.EmptyResponse.class)
public class AuthenticateByLoadedKeyCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	@PacketField(index = 0, description = "key mode", minLength = 1, maxLength = 1, converter = RFKeyModeConverter.class)
	private RFKeyMode mode;
	// The serial number comes before the block here, the reverse of
	// AuthenticateByExtendKeyCommand. Keep the indexes as they are.
	@PacketField(index = 1, description = "serial number", maxLength = 10)
	private byte[] cardNo;
	@PacketField(index = 2, description = "block", minLength = 1, maxLength = 1)
	private int blockNo;

	public AuthenticateByLoadedKeyCommand(RFKeyMode mode, byte[] cardNo, int blockNo) {
		this.mode = mode;
		this.cardNo = cardNo;
		this.blockNo = blockNo;
	}
}
