package com.newland.device.command.pin;

import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Encrypts a PIN handed to the terminal, as {@link PinInputCommand} encrypts a typed one. Request:
 * PIN key index (1 byte), key management (1 byte, as in PinInputCommand), account use (1 byte, as
 * there), the PAN (ASCII digits, empty when none), the PIN (ASCII digits). Answer: result code (1
 * byte, 00 done, any other value: the PIN could not be encrypted), the PIN block (8 bytes) and the
 * KSN (10 bytes; empty unless DUKPT).
 */
@CommandDef(code = { 0x1A, 0x07 }, response = EncryptPinCommand.EncryptPinResponse.class)
public class EncryptPinCommand extends AbstractCommand<EncryptPinCommand.EncryptPinResponse> {

	// Only the working key's index is sent.
	@PacketField(index = 0, description = "PIN key index", minLength = 1, maxLength = 1)
	private int keyIndex;

	@PacketField(index = 1, description = "key management", minLength = 1, maxLength = 1, converter = PinFields.KeyManageTypeConverter.class)
	private KeyManageType keyManageType;

	@PacketField(index = 2, description = "account use", minLength = 1, maxLength = 1, converter = PinFields.AccountInputTypeConverter.class)
	private AccountInputType accountInputType;

	// ASCII digits, or empty when the account use does not bind the PIN block to the PAN.
	@PacketField(index = 3, description = "PAN", maxLength = 255)
	private String pan;

	// ASCII PIN digits. The caller's array is kept as given until the command is sent.
	@PacketField(index = 4, description = "PIN", maxLength = 255)
	private byte[] pin;

	public EncryptPinCommand(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType,
			String pan, byte[] pin) {
		this.keyIndex = workingKey.getIndex();
		this.keyManageType = keyManageType;
		this.accountInputType = accountInputType;
		this.pan = pan;
		this.pin = pin;
	}

	/** The encrypted PIN block. */
	@ResponseDef
	public static class EncryptPinResponse extends AbstractResponse {
		/**
		 * A single byte. Any value but 00 means there is no usable PIN block, so test it before
		 * reading pinBlock.
		 */
		@PacketField(index = 0, description = "result code", minLength = 1, maxLength = 1)
		private byte[] resultCode;

		/**
		 * The terminal sends 8 bytes, but 255 is the length limit the parser applies.
		 */
		@PacketField(index = 1, description = "PIN block", maxLength = 255)
		private byte[] pinBlock;

		/**
		 * Present only under DUKPT, and empty otherwise, which is why the optional serializer
		 * reads it.
		 */
		@PacketField(index = 2, description = "KSN", maxLength = 255, converter = OptionalBytesSerializer.class)
		private byte[] ksn;

		public byte[] getResultCode() {
			return resultCode;
		}

		public byte[] getPinBlock() {
			return pinBlock;
		}

		public byte[] getKsn() {
			return ksn;
		}
	}
}
