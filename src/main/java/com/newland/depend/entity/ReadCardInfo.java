/*
 * Gathers the parameters for one card read as a mutable bean that is filled through setters and
 * read back through getters. No setter checks or copies its value, and the reader array and tag
 * lists are held by reference, so later edits by the caller show here. Numbers default to 0, flags
 * to false and objects to null until set.
 */
package com.newland.depend.entity;

import com.newland.depend.enums.DataEncryptTypeEnum;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import java.math.BigDecimal;
import java.util.List;

/**
 * What a card read asks for: readers to open, timeout, amounts, text shown, keys and TLV tags of the answer.
 */
public class ReadCardInfo {
	/**
	 * Null until set; the array's order and contents are kept as given.
	 */
	private OpenCardType[] openCardType;
	/**
	 * 0 until set; no unit is fixed in this class.
	 */
	private int timeout;
	/**
	 * BigDecimal keeps scale, so 1.5 and 1.50 differ under equals even though compareTo gives 0;
	 * the same holds for cashback.
	 */
	private BigDecimal amout;
	private BigDecimal cashback;
	private String text;
	private DataEncryptTypeEnum type;
	/**
	 * Both key indexes default to 0, so an unset index can't be told from one set to 0.
	 */
	private int wkIndex;
	private int pkIndex;
	/**
	 * A null list, which means it was never set, stays distinct from an empty list; nothing here
	 * turns one into the other.
	 */
	private List<Integer> cipherTag;
	private List<Integer> plainTag;
	private String displayContent;
	private boolean encrypt;
	private boolean EFSupportAppsel;
	private boolean forceOnline;

	public OpenCardType[] getOpenCardType() {
		return openCardType;
	}

	public void setOpenCardType(OpenCardType[] openCardType) {
		this.openCardType = openCardType;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public BigDecimal getAmout() {
		return amout;
	}

	public void setAmout(BigDecimal amout) {
		this.amout = amout;
	}

	public BigDecimal getCashback() {
		return cashback;
	}

	public void setCashback(BigDecimal cashback) {
		this.cashback = cashback;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public DataEncryptTypeEnum getType() {
		return type;
	}

	public void setType(DataEncryptTypeEnum type) {
		this.type = type;
	}

	public int getWkIndex() {
		return wkIndex;
	}

	public void setWkIndex(int wkIndex) {
		this.wkIndex = wkIndex;
	}

	public int getPkIndex() {
		return pkIndex;
	}

	public void setPkIndex(int pkIndex) {
		this.pkIndex = pkIndex;
	}

	public List<Integer> getCipherTag() {
		return cipherTag;
	}

	public void setCipherTag(List<Integer> cipherTag) {
		this.cipherTag = cipherTag;
	}

	public List<Integer> getPlainTag() {
		return plainTag;
	}

	public void setPlainTag(List<Integer> plainTag) {
		this.plainTag = plainTag;
	}

	public String getDisplayContent() {
		return displayContent;
	}

	public void setDisplayContent(String displayContent) {
		this.displayContent = displayContent;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	public boolean isEFSupportAppsel() {
		return EFSupportAppsel;
	}

	public void setEFSupportAppsel(boolean EFSupportAppsel) {
		this.EFSupportAppsel = EFSupportAppsel;
	}

	public boolean isForceOnline() {
		return forceOnline;
	}

	public void setForceOnline(boolean forceOnline) {
		this.forceOnline = forceOnline;
	}
}
