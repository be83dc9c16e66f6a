package com.newland.me.command.qpboc;

import com.newland.me.command.emv.TlvResponse;
import com.newland.mtype.module.common.emv.PBOCEncryConfig;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Runs a whole contactless (qPBOC) transaction on the card at the terminal's reader. Request: card
 * type (1), data processing setting (1), amount and other amount (6 bytes each, BCD minor units,
 * tags 9F02 and 9F03), time allowed (2, seconds), online PIN (1: 01 ask it when the card goes
 * online), multi-application selection (1), online PIN settings (two-byte length; as in
 * {@link com.newland.me.command.emv.EmvProcessCommand}), tags to answer (two-byte length, tags one
 * after another), then the encryption (tags to encrypt and plain tags, one-byte length each; model,
 * one-byte length, text; data key index 1). Answer ({@link TlvResponse}): the asked tags, encrypted
 * and plain as in EmvProcessCommand, with DF75 the result (01 approved offline, 02 declined, 03
 * online authorisation asked, FE no application the terminal supports, FF PIN entry cancelled); when
 * it asks the online PIN the encrypted block is in DF76 (KSN in DF79 for DUKPT). No card within the
 * time is an error answer.
 */
@CommandDef(code = { 0x27, 0x01 }, response = TlvResponse.class)
public class StartQPBOCCommand extends AbstractCommand<TlvResponse> {
	@PacketField(index = 0, description = "card type", minLength = 1, maxLength = 1)
	private int cardType;

	@PacketField(index = 1, description = "data processing setting", minLength = 1, maxLength = 1)
	private int dataProcessingSetting;

	@PacketField(index = 2, description = "amount", minLength = 6, maxLength = 6)
	private byte[] amount;

	@PacketField(index = 3, description = "other amount", minLength = 6, maxLength = 6)
	private byte[] otherAmount;

	@PacketField(index = 4, description = "time allowed", minLength = 2, maxLength = 2)
	private int timeout;

	// One byte on the wire; true asks for the PIN when the card goes online.
	@PacketField(index = 5, description = "online PIN", minLength = 1, maxLength = 1)
	private boolean onlinePin;

	@PacketField(index = 6, description = "multi-application selection", minLength = 1, maxLength = 1)
	private byte multiAppSelect;

	// Passed through as given; may be null.
	@PacketField(index = 7, description = "online PIN settings", maxLength = 512)
	private byte[] pinConfig;

	// Tags follow one another with no separator, up to 1024 bytes.
	@PacketField(index = 8, description = "tags to answer", maxLength = 1024)
	private byte[] tags;

	@PacketField(index = 9, description = "tags to encrypt", maxLength = 255)
	private byte[] cipherTags;

	@PacketField(index = 10, description = "plain tags", maxLength = 255)
	private byte[] plainTags;

	@PacketField(index = 11, description = "encryption model", maxLength = 32)
	private String encryptAlgorithm;

	@PacketField(index = 12, description = "data key index", minLength = 1, maxLength = 1)
	private int keyIndex;

	/**
	 * Amounts in minor units (otherAmount may be null); pinConfig and conf may be null.
	 */
	public StartQPBOCCommand(int cardType, int dataProcessingSetting, long amount, Long otherAmount,
			int timeoutSeconds, boolean onlinePin, byte multiAppSelect, byte[] pinConfig, byte[] tags,
			PBOCEncryConfig conf) {
		this.cardType = cardType;
		this.dataProcessingSetting = dataProcessingSetting;
		// Pads the amount to 12 digits and packs two digits per byte into the 6 bytes of tag 9F02.
		// For example, 1234 becomes "000000001234" and is sent as 00 00 00 00 12 34.
		this.amount = ISOUtils.str2bcd(ISOUtils.padleft(Long.toString(amount), 12, '0'), true);
		// A null other amount leaves the field unset rather than sending zeros.
		if (otherAmount != null) {
			// Packed the same way as the amount, into the 6 bytes of tag 9F03.
			this.otherAmount = ISOUtils.str2bcd(ISOUtils.padleft(Long.toString(otherAmount), 12, '0'), true);
		}
		this.timeout = timeoutSeconds;
		this.onlinePin = onlinePin;
		this.multiAppSelect = multiAppSelect;
		this.pinConfig = pinConfig;
		this.tags = tags;
		// Without conf, the tag lists and the model stay null and keyIndex stays 0.
		if (conf != null) {
			if (conf.getCipherTag() != null) {
				// The tags come as hex text and go as raw bytes: "9F029F03" becomes 9F 02 9F 03.
				this.cipherTags = ISOUtils.hex2byte(conf.getCipherTag());
			}
			if (conf.getPlainTag() != null) {
				this.plainTags = ISOUtils.hex2byte(conf.getPlainTag());
			}
			this.encryptAlgorithm = conf.getEncryptAlgorithm();
			this.keyIndex = conf.getKeyIndex();
		}
	}
}
