package com.newland.mtype.module.common.rfcard;

/**
 * A contactless card found in the field: its kind, serial number and its answer to the power-on.
 */
public class RFResult {
	private final RFCardType qpCardType;
	private final byte[] cardSerialNo;
	private final byte[] atqa;
	private final byte sak;
	private final byte[] ats;

	public RFResult(RFCardType qpCardType, byte[] cardSerialNo, byte[] atqa) {
		// Without a SAK the value 0xFF is stored, which the four-argument constructor documents as
		// none; ats is null.
		this(qpCardType, cardSerialNo, atqa, (byte) 0xFF, null);
	}

	/** @param sak the Mifare select acknowledge (0xFF: none) */
	public RFResult(RFCardType qpCardType, byte[] cardSerialNo, byte[] atqa, byte sak) {
		this(qpCardType, cardSerialNo, atqa, sak, null);
	}

	/** @param ats the card's answer to select */
	public RFResult(RFCardType qpCardType, byte[] cardSerialNo, byte[] atqa, byte sak, byte[] ats) {
		this.qpCardType = qpCardType;
		this.cardSerialNo = cardSerialNo;
		this.atqa = atqa;
		this.sak = sak;
		this.ats = ats;
	}

	/** The code of the card's kind ({@link RFCardType#getCode()}); 0 when no card was found. */
	public Integer getQpCardType() {
		// Boxed, yet never null: a missing kind yields 0, which no RFCardType code uses.
		return qpCardType == null ? 0 : qpCardType.getCode();
	}

	public byte[] getCardSerialNo() {
		return cardSerialNo;
	}

	/** The card's answer to the power-on (ATQA, or the answer to reset of a CPU card). */
	public byte[] getATQA() {
		return atqa;
	}
}
