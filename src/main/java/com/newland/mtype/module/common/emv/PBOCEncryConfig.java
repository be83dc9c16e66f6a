package com.newland.mtype.module.common.emv;

/**
 * How the terminal encrypts the transaction data it answers: the tags to encrypt and the tags to
 * leave plain (each a hex string of tags one after another, "9F265A"), the encryption model and
 * the index of the data key.
 */
public class PBOCEncryConfig {
	/**
	 * The tags have no separator, so they are split by BER-TLV tag rules: a first byte with its
	 * low five bits set, such as 9F, takes the next byte too.
	 */
	private String cipherTag;
	private String plainTag;
	private String encryptAlgorithm;
	/**
	 * 0 when never set.
	 */
	private int keyIndex;

	public String getCipherTag() {
		return cipherTag;
	}

	public void setCipherTag(String cipherTag) {
		this.cipherTag = cipherTag;
	}

	public String getPlainTag() {
		return plainTag;
	}

	public void setPlainTag(String plainTag) {
		this.plainTag = plainTag;
	}

	public String getEncryptAlgorithm() {
		return encryptAlgorithm;
	}

	public void setEncryptAlgorithm(String encryptAlgorithm) {
		this.encryptAlgorithm = encryptAlgorithm;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}
}
