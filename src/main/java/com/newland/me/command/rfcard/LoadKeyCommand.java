package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.RFKeyMode;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Loads a stored Mifare key for the following {@link AuthenticateByLoadedKeyCommand}. Request: the
 * key mode (1 byte, {@link RFKeyModeConverter}); the key index (1 byte). Answer: no fields. No key
 * stored under the index: an error answer.
 */
@CommandDef(code = { 0x21, 0x05 }, response = AbstractCommand.EmptyResponse.class)
public class LoadKeyCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	@PacketField(index = 0, description = "key mode", minLength = 1, maxLength = 1, converter = RFKeyModeConverter.class)
	private RFKeyMode mode;
	// The index under which StoreKeyCommand put the key.
	@PacketField(index = 1, description = "key index", minLength = 1, maxLength = 1)
	private int keyIndex;

	// The mode should match the one the key was stored with.
	public LoadKeyCommand(RFKeyMode mode, int keyIndex) {
		this.mode = mode;
		this.keyIndex = keyIndex;
	}
}
