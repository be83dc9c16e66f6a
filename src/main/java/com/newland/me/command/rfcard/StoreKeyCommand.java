package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.RFKeyMode;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Stores a Mifare key in the terminal. Request: the key mode (1 byte, {@link RFKeyModeConverter});
 * the key index (1 byte); the key (6 bytes). Answer: no fields.
 */
@CommandDef(code = { 0x21, 0x04 }, response = AbstractCommand.EmptyResponse.class)
public class StoreKeyCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	@PacketField(index = 0, description = "key mode", minLength = 1, maxLength = 1, converter = RFKeyModeConverter.class)
	private RFKeyMode mode;
	// The slot in the terminal that LoadKeyCommand later names.
	@PacketField(index = 1, description = "key index", minLength = 1, maxLength = 1)
	private int keyIndex;
	// Exactly 6 bytes.
	@PacketField(index = 2, description = "key", minLength = 6, maxLength = 6)
	private byte[] key;

	public StoreKeyCommand(RFKeyMode mode, int keyIndex, byte[] key) {
		this.mode = mode;
		this.keyIndex = keyIndex;
		this.key = key;
	}
}
