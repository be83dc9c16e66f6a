package com.newland.mtype.module.common.emv;

/**
 * The issuer's reply to the online request, handed to the card in the second issuance: response
 * code (8A), authentication data (91), scripts (71, 72) and authorisation code (89).
 */
public class SecondIssuanceRequest extends AbstractEmvPackage {
	/**
	 * 8A is a text tag, so a code such as "00" is packed as its two charset bytes, not as BCD.
	 */
	@EmvTagDefined(tag = 0x8A)
	private String authorisationResponseCode;

	/**
	 * Null fields are left out of pack(), so only the tags that were set reach the card.
	 */
	@EmvTagDefined(tag = 0x91)
	private byte[] issuerAuthenticationData;

	@EmvTagDefined(tag = 0x71)
	private byte[] issuerScriptTemplate1;

	@EmvTagDefined(tag = 0x72)
	private byte[] issuerScriptTemplate2;

	@EmvTagDefined(tag = 0x89)
	private byte[] authorisationCode;

	public void setAuthorisationResponseCode(String authorisationResponseCode) {
		this.authorisationResponseCode = authorisationResponseCode;
	}

	public void setIssuerAuthenticationData(byte[] issuerAuthenticationData) {
		this.issuerAuthenticationData = issuerAuthenticationData;
	}

	public void setIssuerScriptTemplate1(byte[] issuerScriptTemplate1) {
		this.issuerScriptTemplate1 = issuerScriptTemplate1;
	}

	public void setIssuerScriptTemplate2(byte[] issuerScriptTemplate2) {
		this.issuerScriptTemplate2 = issuerScriptTemplate2;
	}

	public void setAuthorisationCode(byte[] authorisationCode) {
		this.authorisationCode = authorisationCode;
	}
}
