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
 * Lets the cardholder type a PIN on the terminal and answers it as an encrypted PIN block.
 * Request: PIN key index (1 byte), key management (1 byte: 01 MKSK, 02 DUKPT, 03 SM4, 04
 * MKSK_AES), account use (1 byte: 01 the PIN block is formed with the PAN, 00 without), the PAN
 * (ASCII digits, empty when none), the most digits accepted (1 byte), the PIN padding (the fill the
 * block takes after the digits, e.g. ten ASCII 'F'), whether enter alone (no digits) is accepted
 * (1 byte), the text shown (GBK, empty for the terminal's own prompt), the time allowed in seconds
 * (2 bytes). The terminal shows the text, takes the digits and forms an ANSI X9.8 (ISO 9564
 * format 0) block: 0, the PIN length, the digits, F fill to 8 bytes, XORed with 0000 and the 12
 * PAN digits before the check digit (not XORed without the PAN); it encrypts it 3DES-ECB under the
 * PIN working key at the index (MKSK), or steps the KSN of the DUKPT key at the index and encrypts
 * it under the derived PIN key (DUKPT), and answers: return code (1 byte: 00 entered, 06 cancelled
 * on the terminal), number of digits (1 byte), the PIN block (8 bytes; empty when cancelled) and the
 * KSN (10 bytes; empty unless DUKPT); when the time runs out it answers error "77", when the key is
 * missing error "43". While the PIN is typed the terminal may also send key notices under answer code "NT" with one field, the key (1 byte: 0D a digit entered, 0A a digit erased);
 * the command goes on waiting after each. A caller waiting synchronously takes a notice as the end
 * of the entry, so a terminal sends notices only where its user wants them shown.
 */
@CommandDef(code = { 0x1A, 0x06 }, response = PinInputCommand.PinInputResponse.class)
public class PinInputCommand extends AbstractCommand<AbstractResponse> {
	/** The answer code of a key notice. */
	static final String NOTICE = "NT";

	// One byte, so only PIN key indices 0 to 255.
	@PacketField(index = 0, description = "PIN key index", minLength = 1, maxLength = 1)
	private int keyIndex;

	@PacketField(index = 1, description = "key management", minLength = 1, maxLength = 1, converter = PinFields.KeyManageTypeConverter.class)
	private KeyManageType keyManageType;

	// With 00 the PIN block is not XORed with the PAN, and the PAN may be empty.
	@PacketField(index = 2, description = "account use", minLength = 1, maxLength = 1, converter = PinFields.AccountInputTypeConverter.class)
	private AccountInputType accountInputType;

	// For PIN 1234 and PAN 4000001234567899, the block 041234FFFFFFFFFF is XORed with
	// 0000000123456789, the 12 digits before the check digit. That gives 041234FEDCBA9876 before
	// encryption.
	@PacketField(index = 3, description = "PAN", maxLength = 255)
	private String pan;

	@PacketField(index = 4, description = "most digits", minLength = 1, maxLength = 1)
	private int inputMaxLen;

	@PacketField(index = 5, description = "PIN padding", maxLength = 255)
	private byte[] pinPadding;

	// One byte: whether enter pressed with no digits is accepted.
	@PacketField(index = 6, description = "enter alone accepted", minLength = 1, maxLength = 1)
	private boolean enterEnabled;

	@PacketField(index = 7, description = "text shown", maxLength = 255)
	private String displayContent;

	// Two bytes, so at most 65535 seconds. When the time runs out the terminal answers error "77".
	@PacketField(index = 8, description = "time allowed, seconds", minLength = 2, maxLength = 2)
	private int timeout;

	public PinInputCommand(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType,
			String pan, int inputMaxLen, byte[] pinPadding, boolean enterEnabled, String displayContent, int timeout) {
		this.keyIndex = workingKey.getIndex();
		this.keyManageType = keyManageType;
		this.accountInputType = accountInputType;
		this.pan = pan;
		this.inputMaxLen = inputMaxLen;
		this.pinPadding = pinPadding;
		this.enterEnabled = enterEnabled;
		this.displayContent = displayContent;
		this.timeout = timeout;
	}

	@Override
	protected Class<? extends AbstractResponse> getResponseClass(String responseCode) {
		// A key notice has one field and a different layout from the final answer, so it must be
		// read with its own class.
		if (NOTICE.equals(responseCode)) {
			return PinNotificationResponse.class;
		}
		return super.getResponseClass(responseCode);
	}

	@Override
	public boolean isNotification(AbstractResponse response) {
		// Tells the command that this answer is not its result, so it keeps waiting for the entry
		// to end.
		return response instanceof PinNotificationResponse;
	}

	/** The PIN entered, or a cancel on the terminal. */
	@ResponseDef
	public static class PinInputResponse extends AbstractResponse {
		/**
		 * 00 the PIN was entered, 06 the entry was cancelled on the terminal.
		 */
		@PacketField(index = 0, description = "return code", minLength = 1, maxLength = 1)
		private int returnCode;

		@PacketField(index = 1, description = "number of digits", minLength = 1, maxLength = 1)
		private int inputLength;

		/**
		 * Null when the entry was cancelled, because the terminal sends the field empty.
		 */
		@PacketField(index = 2, description = "PIN block", maxLength = 255, converter = OptionalBytesSerializer.class)
		private byte[] pinBlock;

		/**
		 * Null unless the key management is DUKPT.
		 */
		@PacketField(index = 3, description = "KSN", maxLength = 255, converter = OptionalBytesSerializer.class)
		private byte[] ksn;

		public int getReturnCode() {
			return returnCode;
		}

		public int getInputLength() {
			return inputLength;
		}

		public byte[] getPinBlock() {
			return pinBlock;
		}

		public byte[] getKsn() {
			return ksn;
		}
	}

	/** A key notice during entry. */
	@ResponseDef
	public static class PinNotificationResponse extends AbstractResponse {
		/**
		 * 0D a digit entered, 0A a digit erased. The digit itself is never sent.
		 */
		@PacketField(index = 0, description = "key", minLength = 1, maxLength = 1)
		private int notifyCode;

		/** A notice is no error. */
		@Override
		public boolean isSuccess() {
			// The notice carries "NT", not a success code, yet it must not count as an error.
			return true;
		}

		public int getNotifyCode() {
			return notifyCode;
		}
	}
}
