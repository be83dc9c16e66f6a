package com.newland.me.module.emv;

/**
 * What one EMV step is sent with: the step, the card's reader (0 contact, 1 contactless), the
 * transaction type (9C) and operation, the amounts in minor units, forced online, the application
 * chosen (select mode 1 and its AID or candidate number), the online PIN settings and the tags to
 * answer.
 */
public class PbocTransContext {
	private int stepCode;
	/**
	 * 0 contact, 1 contactless, the same coding as the card reader in EmvController.TransState.
	 */
	private int cardType;
	private int transType;
	private int transFlag;
	/**
	 * Minor units as text, null until set; nothing here checks the format.
	 */
	private String amount;
	private String otherAmount;
	private boolean onlineEnabled;
	private int selectMode;
	private byte[] aid;
	private byte[] pinConfig;
	private byte[] tags;

	public int getStepCode() {
		return stepCode;
	}

	public void setStepCode(int stepCode) {
		this.stepCode = stepCode;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public int getTransType() {
		return transType;
	}

	public void setTransType(int transType) {
		this.transType = transType;
	}

	public int getTransFlag() {
		return transFlag;
	}

	public void setTransFlag(int transFlag) {
		this.transFlag = transFlag;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getOtherAmount() {
		return otherAmount;
	}

	public void setOtherAmount(String otherAmount) {
		this.otherAmount = otherAmount;
	}

	public boolean isOnlineEnabled() {
		return onlineEnabled;
	}

	public void setOnlineEnabled(boolean onlineEnabled) {
		this.onlineEnabled = onlineEnabled;
	}

	public int getSelectMode() {
		return selectMode;
	}

	public void setSelectMode(int selectMode) {
		this.selectMode = selectMode;
	}

	public byte[] getAid() {
		return aid;
	}

	/**
	 * Keeps the caller's array, not a copy, so changing it afterwards changes this context too.
	 */
	public void setAid(byte[] aid) {
		this.aid = aid;
	}

	public byte[] getPinConfig() {
		return pinConfig;
	}

	/**
	 * Kept by reference, like the AID.
	 */
	public void setPinConfig(byte[] pinConfig) {
		this.pinConfig = pinConfig;
	}

	public byte[] getTags() {
		return tags;
	}

	/**
	 * Kept by reference, like the AID.
	 */
	public void setTags(byte[] tags) {
		this.tags = tags;
	}
}
