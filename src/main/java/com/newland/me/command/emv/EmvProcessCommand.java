package com.newland.me.command.emv;

import com.newland.me.module.emv.PbocTransContext;
import com.newland.mtype.module.common.emv.PBOCEncryConfig;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Runs the EMV transaction of the card in the terminal's reader up to one step. Request: step (1
 * byte: 00 application selection, 01 reading the application data, 04 cardholder verification, 06
 * terminal action analysis and first GENERATE AC), reader (1: 00 contact, 01 contactless),
 * transaction type (1, tag 9C), operation (1), amount and other amount (6 bytes each, BCD minor
 * units, tags 9F02 and 9F03), forced online (1: 01 yes), select mode (1: 01 use the application
 * below), application (one-byte length, up to 16: the chosen AID, or one byte, the number of the
 * chosen candidate from 1), multi-application selection (1: 01 let the application choose when
 * several match), online PIN settings (two-byte length, empty: no online PIN; key index 1, manage
 * type 1 (00 MK/SK, 01 DUKPT), 00, a 20-byte label, 2-byte BCD length and bytes of a working key
 * given by the caller, longest PIN 1, 10 allowed PIN lengths, 01 when the PIN may be confirmed
 * empty, time allowed 1 (seconds), 2-byte BCD length and text to show), tags to answer (two-byte
 * length, tags one after another), then the encryption (tags to encrypt and tags to leave plain,
 * one-byte length each, tags one after another; encryption model (one-byte length, text); data key
 * index (1)); with no tags to encrypt nothing is encrypted. Answer ({@link TlvResponse}): the asked
 * tags the transaction has, with DF75 the result: 00 go on, 01 approved offline, 02 declined, 03
 * online authorisation asked (step 06), F0 the application must choose (step 00, candidates in DF7A,
 * each one length byte and its AID), FE fall back to the magnetic stripe, FF cancelled. At step 04
 * the terminal asks the cardholder for the online PIN as set and answers the encrypted PIN block in
 * DF76 (and the KSN in DF79 for DUKPT). With encryption the tags to encrypt are left out and answered
 * encrypted under the data key in DF36 (with the KSN in DF79 for DUKPT); the plain tags are answered
 * too. The terminal keeps the transaction, its tags and encryption until {@link FinishEmvCommand}.
 */
@CommandDef(code = { 0x26, 0x08 }, response = TlvResponse.class)
public class EmvProcessCommand extends AbstractCommand<TlvResponse> {
	// Only 00, 01, 04 and 06 are steps; DF75 in the answer says whether to go on.
	@PacketField(index = 0, description = "step", minLength = 1, maxLength = 1)
	private int stepCode;

	@PacketField(index = 1, description = "reader", minLength = 1, maxLength = 1)
	private int cardType;

	@PacketField(index = 2, description = "transaction type", minLength = 1, maxLength = 1)
	private int transType;

	@PacketField(index = 3, description = "operation", minLength = 1, maxLength = 1)
	private int transFlag;

	@PacketField(index = 4, description = "amount", minLength = 6, maxLength = 6)
	private byte[] amount;

	@PacketField(index = 5, description = "other amount", minLength = 6, maxLength = 6)
	private byte[] otherAmount;

	@PacketField(index = 6, description = "forced online", minLength = 1, maxLength = 1)
	private boolean onlineEnabled;

	@PacketField(index = 7, description = "select mode", minLength = 1, maxLength = 1)
	private int selectMode;

	// The chosen AID, or with select mode 01 possibly one byte, the candidate's number counted
	// from 1.
	@PacketField(index = 8, description = "application", maxLength = 16)
	private byte[] aid;

	@PacketField(index = 9, description = "multi-application selection", minLength = 1, maxLength = 1)
	private byte multiAppSelect;

	// Empty means no online PIN; otherwise the terminal asks for it at step 04 and answers the
	// block in DF76.
	@PacketField(index = 10, description = "online PIN settings", maxLength = 512)
	private byte[] pinConfig;

	@PacketField(index = 11, description = "tags to answer", maxLength = 1024)
	private byte[] tags;

	@PacketField(index = 12, description = "tags to encrypt", maxLength = 255)
	private byte[] cipherTags;

	@PacketField(index = 13, description = "plain tags", maxLength = 255)
	private byte[] plainTags;

	@PacketField(index = 14, description = "encryption model", maxLength = 32)
	private String encryptAlgorithm;

	// Zero unless an encryption config is given.
	@PacketField(index = 15, description = "data key index", minLength = 1, maxLength = 1)
	private int keyIndex;

	/** The step of the context; conf may be null (no encryption). */
	public EmvProcessCommand(PbocTransContext ctx, byte multiAppSelect, PBOCEncryConfig conf) {
		this.stepCode = ctx.getStepCode();
		this.cardType = ctx.getCardType();
		this.transType = ctx.getTransType();
		this.transFlag = ctx.getTransFlag();
		this.amount = toBcdAmount(ctx.getAmount());
		this.otherAmount = toBcdAmount(ctx.getOtherAmount());
		this.onlineEnabled = ctx.isOnlineEnabled();
		this.selectMode = ctx.getSelectMode();
		this.aid = ctx.getAid();
		this.multiAppSelect = multiAppSelect;
		this.pinConfig = ctx.getPinConfig();
		this.tags = ctx.getTags();
		// With conf null, the four encryption fields stay null and 0, so no tags are encrypted and
		// every asked tag comes back plain.
		if (conf != null) {
			this.cipherTags = toTags(conf.getCipherTag());
			this.plainTags = toTags(conf.getPlainTag());
			this.encryptAlgorithm = conf.getEncryptAlgorithm();
			this.keyIndex = conf.getKeyIndex();
		}
	}

	/** Minor units as 12 BCD digits; null stays null (all zero on the wire). */
	static byte[] toBcdAmount(String minorUnits) {
		// Pads to 12 digits, then packs two per byte: "1234" becomes "000000001234", which becomes
		// 00 00 00 00 12 34.
		return minorUnits == null ? null : ISOUtils.str2bcd(ISOUtils.padleft(minorUnits, 12, '0'), true);
	}

	/** A hex string of tags as bytes; null stays null (empty on the wire). */
	static byte[] toTags(String hexTags) {
		// "9F029F03" becomes 9F 02 9F 03, two tags one after another.
		return hexTags == null ? null : ISOUtils.hex2byte(hexTags);
	}
}
