package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.RFKeyMode;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Authenticates a Mifare block with a key sent in the command. Request: the key mode (1 byte,
 * {@link RFKeyModeConverter}); the key (6 bytes); the block number (1 byte); the card's serial
 * number (length byte, then up to 10 bytes). Answer: no fields. Wrong key: an error answer.
 */
@CommandDef(code = { 0x21, 0x07 }, response = AbstractCommand.EmptyResponse.class)
public class AuthenticateByExtendKeyCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// Fields go out in index order: mode, key, block, then serial number.
	@PacketField(index = 0, description = "key mode", minLength = 1, maxLength = 1, converter = RFKeyModeConverter.class)
	private RFKeyMode mode;
	// Must be exactly 6 bytes, the size of a Mifare key.
	@PacketField(index = 1, description = "key", minLength = 6, maxLength = 6)
	private byte[] key;
	@PacketField(index = 2, description = "block", minLength = 1, maxLength = 1)
	private int blockNo;
	// The serial number of the card chosen or found, up to 10 bytes.
	@PacketField(index = 3, description = "serial number", maxLength = 10)
	private byte[] cardNo;

	// The key is taken as given; its length is bound by the field's 6-byte limit.
	public AuthenticateByExtendKeyCommand(RFKeyMode mode, byte[] key, int blockNo, byte[] cardNo) {
		this.mode = mode;
		this.key = key;
		this.blockNo = blockNo;
		this.cardNo = cardNo;
	}
}
