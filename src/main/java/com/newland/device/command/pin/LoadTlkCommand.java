package com.newland.device.command.pin;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Announces an encrypted main key load: the cipher of the key-encryption key and the length of the
 * encrypted key that the next {@link LoadMainKeyCommand} brings. Request: cipher (1 byte: 01
 * 3DES, 02 SM4, 03 AES), length of the encrypted key (2 bytes). Answer: no fields. The terminal
 * acknowledges it; the main key load itself says all the terminal needs.
 */
@CommandDef(code = { 0x1A, 0x01 }, response = LoadTlkCommand.LoadTlkResponse.class)
public class LoadTlkCommand extends AbstractCommand<LoadTlkCommand.LoadTlkResponse> {

	// 01 is 3DES, 02 SM4 and 03 AES.
	@PacketField(index = 0, description = "cipher", minLength = 1, maxLength = 1)
	private int cipher;

	// Two bytes, so at most 65535. This is the encrypted length the next LoadMainKeyCommand sends,
	// for example 16 for a double-length 3DES key under 3DES-ECB.
	@PacketField(index = 1, description = "encrypted key length", minLength = 2, maxLength = 2)
	private int keyLength;

	public LoadTlkCommand(int cipher, int keyLength) {
		this.cipher = cipher;
		this.keyLength = keyLength;
	}

	/** The terminal's acknowledgement. */
	@ResponseDef
	public static class LoadTlkResponse extends AbstractResponse {
	}
}
