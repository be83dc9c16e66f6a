/*
 * Holds what one card read produced as a mutable bean. Every field starts at its Java default (0
 * or null) and changes only through its setter, which stores the value without checking its range
 * or form. Byte arrays are kept and handed out by reference, so a caller that edits an array it
 * passed in or got back edits this entity too. toString joins the fields into one line and turns
 * each byte array into hex with ISOUtils.
 */
package com.newland.depend.entity;

import com.newland.mtype.util.ISOUtils;

/**
 * The card a read found: its reader (0 swipe, 1 chip, 2 contactless), number, expiry, tracks, PIN block, KSNs and ICC data.
 */
public class CardInfoEntity {
	/**
	 * Any int is stored, because nothing enforces the 0, 1 and 2 meanings above. Since 0 is the
	 * default, a new entity reads as a swiped card until setCardType runs.
	 */
	private int cardType;
	private String cardNo;
	private String expiryDate;
	/**
	 * Held as text exactly as set; nothing here parses or pads it.
	 */
	private String panSeqNo;
	private byte[] strTrack1;
	private byte[] strTrack2;
	private byte[] strTrack3;
	private byte[] ksn;
	private byte[] pinKsn;
	private byte[] pinBlock;
	private byte[] iccDataEncrypt;
	private byte[] iccDataPlain;
	private int executeRslt;

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getPanSeqNo() {
		return panSeqNo;
	}

	public void setPanSeqNo(String panSeqNo) {
		this.panSeqNo = panSeqNo;
	}

	public byte[] getStrTrack1() {
		return strTrack1;
	}

	public void setStrTrack1(byte[] strTrack1) {
		this.strTrack1 = strTrack1;
	}

	public byte[] getStrTrack2() {
		return strTrack2;
	}

	public void setStrTrack2(byte[] strTrack2) {
		this.strTrack2 = strTrack2;
	}

	public byte[] getStrTrack3() {
		return strTrack3;
	}

	public void setStrTrack3(byte[] strTrack3) {
		this.strTrack3 = strTrack3;
	}

	public byte[] getKsn() {
		return ksn;
	}

	public void setKsn(byte[] ksn) {
		this.ksn = ksn;
	}

	public byte[] getPinKsn() {
		return pinKsn;
	}

	public void setPinKsn(byte[] pinKsn) {
		this.pinKsn = pinKsn;
	}

	public byte[] getPinBlock() {
		return pinBlock;
	}

	/**
	 * Keeps the caller's array itself, so wiping that array in place afterwards also wipes the
	 * block held here.
	 */
	public void setPinBlock(byte[] pinBlock) {
		this.pinBlock = pinBlock;
	}

	public byte[] getIccDataEncrypt() {
		return iccDataEncrypt;
	}

	public void setIccDataEncrypt(byte[] iccDataEncrypt) {
		this.iccDataEncrypt = iccDataEncrypt;
	}

	public byte[] getIccDataPlain() {
		return iccDataPlain;
	}

	public void setIccDataPlain(byte[] iccDataPlain) {
		this.iccDataPlain = iccDataPlain;
	}

	public int getExecuteRslt() {
		return executeRslt;
	}

	public void setExecuteRslt(int executeRslt) {
		this.executeRslt = executeRslt;
	}

	/** The card without its PIN block, which stays out of logs. */
	@Override
	public String toString() {
		// String fields are concatenated directly, so an unset one prints as null; int fields
		// print in decimal.
		return "CardInfoEntity{cardType=" + cardType + ", cardNo=" + cardNo + ", expiryDate=" + expiryDate + ", panSeqNo="
				+ panSeqNo + ", strTrack1=" + ISOUtils.hexString(strTrack1) + ", strTrack2=" + ISOUtils.hexString(strTrack2)
				+ ", strTrack3=" + ISOUtils.hexString(strTrack3) + ", ksn=" + ISOUtils.hexString(ksn) + ", pinKsn="
				+ ISOUtils.hexString(pinKsn) + ", iccDataEncrypt=" + ISOUtils.hexString(iccDataEncrypt) + ", iccDataPlain="
				+ ISOUtils.hexString(iccDataPlain) + ", executeRslt=" + executeRslt + "}";
	}
}
