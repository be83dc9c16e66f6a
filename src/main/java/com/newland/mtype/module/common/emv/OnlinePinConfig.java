package com.newland.mtype.module.common.emv;

import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;

/**
 * How the terminal asks the cardholder for an online PIN during a transaction: the PIN key and how
 * it is managed, the allowed PIN lengths (10 bytes), the text shown, the time allowed in seconds,
 * the longest PIN and whether the PIN may be confirmed without digits.
 */
public class OnlinePinConfig {
	/**
	 * Null until set; nothing here checks the key or the manage type.
	 */
	private WorkingKey workingKey;
	private PinManageType pinManageType;
	/**
	 * Held as passed, not copied, so the caller's array and this field are the same array.
	 */
	private byte[] pinPadding;
	private String displayContent;
	/**
	 * In seconds; it stays 0 if never set, like every int field here.
	 */
	private int timeout;
	private int inputMaxLen;
	/**
	 * True lets the cardholder confirm with no digits; it is false until set.
	 */
	private boolean enterEnabled;

	public WorkingKey getWorkingKey() {
		return workingKey;
	}

	public void setWorkingKey(WorkingKey workingKey) {
		this.workingKey = workingKey;
	}

	public PinManageType getPinManageType() {
		return pinManageType;
	}

	public void setPinManageType(PinManageType pinManageType) {
		this.pinManageType = pinManageType;
	}

	public byte[] getPinPadding() {
		return pinPadding;
	}

	public void setPinPadding(byte[] pinPadding) {
		this.pinPadding = pinPadding;
	}

	public String getDisplayContent() {
		return displayContent;
	}

	public void setDisplayContent(String displayContent) {
		this.displayContent = displayContent;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getInputMaxLen() {
		return inputMaxLen;
	}

	public void setInputMaxLen(int inputMaxLen) {
		this.inputMaxLen = inputMaxLen;
	}

	public boolean isEnterEnabled() {
		return enterEnabled;
	}

	public void setEnterEnabled(boolean enterEnabled) {
		this.enterEnabled = enterEnabled;
	}
}
