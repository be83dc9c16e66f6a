package com.newland.me.command.pin;

import com.newland.me.command.pinpad.PinpadFields;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Lets the cardholder type a PIN on the external pin pad (PP60) hosted by the device. Request: PIN
 * key index (1 byte), key management (1 byte, its position in KeyManageType: 00 MKSK, 01 DUKPT, 02
 * SM4, 03 MKSK_AES), account use (1 byte: 00 the PIN block is formed with the PAN, 01 without), the
 * PAN (1-byte length, ASCII digits), the most digits (1 byte), the key diversification data
 * (1-byte length, may be empty), ISO 9564 format 0 (1 byte), the time allowed in seconds (2
 * bytes), the valid card digits (1 byte). While the PIN is typed the pad may send key notices
 * under answer code "NT" with one field, the key (1 byte: 0D a digit entered, 0A a digit erased);
 * the command goes on waiting after each. Final answer: return code (1 byte: 00 entered, 06
 * cancelled on the pad), number of digits (1 byte), the encrypted PIN block (1-byte length).
 */
@CommandDef(code = { 0x2B, 0x01 }, response = PinInputCommand.PinInputResult.class)
public class PinInputCommand extends AbstractCommand<AbstractResponse> {
	/** The answer code of a key notice. */
	private static final String NOTICE = "NT";

	@PacketField(index = 0, description = "PIN key index", minLength = 1, maxLength = 1)
	private int keyIndex;

	@PacketField(index = 1, description = "key management", minLength = 1, maxLength = 1, converter = PinpadFields.KeyManageTypeConverter.class)
	private KeyManageType keyManageType;

	@PacketField(index = 2, description = "account use", minLength = 1, maxLength = 1, converter = PinpadFields.AccountInputTypeConverter.class)
	private AccountInputType accountInputType;

	// The PAN is ASCII digits, and its single length byte limits it to 255 digits.
	@PacketField(index = 3, description = "PAN", maxLength = 255)
	private String pan;

	@PacketField(index = 4, description = "most digits", minLength = 1, maxLength = 1)
	private int pinMaxLen;

	@PacketField(index = 5, description = "key diversification", maxLength = 255)
	private byte[] keyDiv;

	@PacketField(index = 6, description = "ISO 9564 format 0", minLength = 1, maxLength = 1)
	private boolean iso9564Format0;

	// Two bytes, so the time allowed can be at most 65535 seconds.
	@PacketField(index = 7, description = "time allowed, seconds", minLength = 2, maxLength = 2)
	private int timeout;

	@PacketField(index = 8, description = "valid card digits", minLength = 1, maxLength = 1)
	private int validCardDigits;

	// Only the index of workingKey is kept. A null workingKey throws NullPointerException here,
	// before anything is sent.
	public PinInputCommand(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType,
			String pan, int pinMaxLen, byte[] keyDiv, boolean iso9564Format0, int timeout, int validCardDigits) {
		this.keyIndex = workingKey.getIndex();
		this.keyManageType = keyManageType;
		this.accountInputType = accountInputType;
		this.pan = pan;
		this.pinMaxLen = pinMaxLen;
		this.keyDiv = keyDiv;
		this.iso9564Format0 = iso9564Format0;
		this.timeout = timeout;
		this.validCardDigits = validCardDigits;
	}

	@Override
	protected Class<? extends AbstractResponse> getResponseClass(String responseCode) {
		// Notices and the final answer arrive for the same command. Routing "NT" to
		// KeyNotification keeps a notice from being parsed as a PinInputResult.
		if (NOTICE.equals(responseCode)) {
			return KeyNotification.class;
		}
		// Every other answer code takes the default lookup.
		return super.getResponseClass(responseCode);
	}

	// This marks a KeyNotification as interim, so the command keeps waiting instead of ending on
	// the first key press.
	@Override
	public boolean isNotification(AbstractResponse response) {
		return response instanceof KeyNotification;
	}

	/** The PIN entered, or a cancel on the pad. */
	@ResponseDef
	public static class PinInputResult extends AbstractResponse {
		/**
		 * Read the PIN block only on 00; 06 means the cardholder cancelled on the pad.
		 */
		@PacketField(index = 0, description = "return code", minLength = 1, maxLength = 1)
		private int returnCode;

		/**
		 * The count of digits typed, for example 6 for a six-digit PIN.
		 */
		@PacketField(index = 1, description = "number of digits", minLength = 1, maxLength = 1)
		private int inputLength;

		@PacketField(index = 2, description = "encrypted PIN block", maxLength = 255)
		private byte[] encryptedPin;

		public int getReturnCode() {
			return returnCode;
		}

		public int getInputLength() {
			return inputLength;
		}

		public byte[] getEncryptedPin() {
			return encryptedPin;
		}
	}

	/** A key notice during entry. */
	@ResponseDef
	public static class KeyNotification extends AbstractResponse {
		/**
		 * These notices let a screen count masked digits: 0D, 0D, 0A leaves one digit entered.
		 */
		@PacketField(index = 0, description = "key", minLength = 1, maxLength = 1)
		private int keyCode;

		/** A notice is no error. */
		@Override
		public boolean isSuccess() {
			return true;
		}

		public int getKeyCode() {
			return keyCode;
		}
	}
}
