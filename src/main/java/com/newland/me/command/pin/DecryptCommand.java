package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtypex.packet.CommandDef;

/**
 * Decrypts data on the external pin pad (PP60) hosted by the device: the fields of
 * {@link EncryptCommand}; the answer is the decrypted data (2-byte length).
 */
@CommandDef(code = { 0x2B, 0x08 }, response = EncryptCommand.Response.class)
public class DecryptCommand extends EncryptCommand {

	// This differs from EncryptCommand only in its code (2B 08), so pass a decrypt mode: 02 ECB or
	// 03 CBC.
	public DecryptCommand(WorkingKey workingKey, EncryptType mode, byte[] data, byte[] iv, int mainKeyIndex) {
		super(workingKey, mode, data, iv, mainKeyIndex);
	}
}
