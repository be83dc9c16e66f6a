/*
 * Holds the data reported after a contactless QPBOC transaction, with one field per EMV tag named
 * in its @EmvTagDefined annotation and a getter and setter for each. Every setter stores its
 * argument as given, and every getter returns the stored value unchanged, with no copying,
 * validation or conversion, so byte arrays are shared with callers. Reference-typed fields stay
 * null until set, which lets a reader tell that a tag is missing; the single byte field cannot
 * show this.
 */
package com.newland.mtype.module.common.emv;

public class QpbocOutput extends AbstractEmvPackage {
	/**
	 * Each field's annotation binds it to one EMV tag number, and the field type (bytes, Integer,
	 * String or byte) decides how that tag's value is held here.
	 */
	@EmvTagDefined(tag = 0x9F26)
	private byte[] appCryptogram; // 应用密文

	/**
	 * Integer rather than int, so the execution result stays null until it is set; which values
	 * mean success is not defined in this class.
	 */
	@EmvTagDefined(tag = 0xDF75)
	private Integer executeRslt; // 执行结果

	/**
	 * A primitive byte, unlike the other fields: it defaults to 0 and cannot be null, so an unset
	 * value and a real 0x00 read the same.
	 */
	@EmvTagDefined(tag = 0x9F27)
	private byte cryptogramInformationData; // 密文信息数据

	@EmvTagDefined(tag = 0x9F10)
	private byte[] issuerApplicationData; // 发卡行应用数据

	@EmvTagDefined(tag = 0x9F37)
	private byte[] unpredictableNumber; // 不可预知数

	/**
	 * The counter is kept as an Integer, so it is null until set rather than 0.
	 */
	@EmvTagDefined(tag = 0x9F36)
	private Integer appTransactionCounter; // 应用交易计数器ATC

	@EmvTagDefined(tag = 0x95)
	private byte[] terminalVerificationResults; // 终端验证结果

	/**
	 * Kept as a String, and the setter checks no length or date format, so whatever text is given
	 * comes back as it is.
	 */
	@EmvTagDefined(tag = 0x9A)
	private String transactionDate; // 交易日期

	@EmvTagDefined(tag = 0x9C)
	private Integer transactionType; // 交易类型

	/**
	 * Amounts are Strings, not numbers, so nothing here does arithmetic or range checks; a caller
	 * that needs a value must parse it.
	 */
	@EmvTagDefined(tag = 0x9F02)
	private String amountAuthorisedNumeric; // 授权金额

	@EmvTagDefined(tag = 0x5F2A)
	private String transactionCurrencyCode; // 交易货币代码

	@EmvTagDefined(tag = 0x82)
	private byte[] applicationInterchangeProfile; // 应用交换特征

	@EmvTagDefined(tag = 0x9F1A)
	private String terminalCountryCode; // 终端国家代码

	/**
	 * Same String form as the authorised amount, and likewise null until set.
	 */
	@EmvTagDefined(tag = 0x9F03)
	private String amountOtherNumeric; // 其它金额

	@EmvTagDefined(tag = 0x9F33)
	private byte[] additionalTerminalCapabilities; // 终端性能

	@EmvTagDefined(tag = 0x9F34)
	private byte[] cvmRslt; // 持卡人认证方法(CVM)

	@EmvTagDefined(tag = 0x9F35)
	private String terminalType; // 终端类型

	@EmvTagDefined(tag = 0x9F1E)
	private String IntegererfaceDeviceSerialNumber; // 接口设备序列号

	@EmvTagDefined(tag = 0x84)
	private byte[] dedicatedFileName; // 专用文件名称

	@EmvTagDefined(tag = 0x9F09)
	private byte[] appVersionNumberTerminal; // 应用版本号(终端)

	@EmvTagDefined(tag = 0x9F41)
	private byte[] transactionSequenceCounter; // 交易序列计数器

	@EmvTagDefined(tag = 0x9F63)
	private byte[] cardProductIdatification; // 卡产品标识信息

	@EmvTagDefined(tag = 0x91)
	private byte[] issuerAuthenticationData; // 发卡行认证数据

	/**
	 * The two script templates are kept as separate raw arrays, so each tag's value stays
	 * distinct.
	 */
	@EmvTagDefined(tag = 0x71)
	private byte[] issuerScriptTemplate1; // 发卡行脚本模板1

	@EmvTagDefined(tag = 0x72)
	private byte[] issuerScriptTemplate2; // 发卡行脚本模板2

	@EmvTagDefined(tag = 0xDF32)
	private byte[] chipSerialNo; // 芯片序列号

	@EmvTagDefined(tag = 0xDF33)
	private byte[] sessionKeyData; // 会话密钥数据

	/**
	 * The reading time is a String like the transaction date, with no format enforced.
	 */
	@EmvTagDefined(tag = 0xDF34)
	private String terminalReadingTime; // 终读时间

	public byte[] getAppCryptogram() {
		// Returns the stored array itself, not a copy, so changes made through the result alter
		// this object; returns null if never set.
		return appCryptogram;
	}

	public void setAppCryptogram(byte[] appCryptogram) {
		// Stores the caller's array reference, so later edits by the caller to that array show
		// through the getter.
		this.appCryptogram = appCryptogram;
	}

	public Integer getExecuteRslt() {
		return executeRslt;
	}

	public void setExecuteRslt(Integer executeRslt) {
		// Accepts null, which puts the field back in its unset state.
		this.executeRslt = executeRslt;
	}

	public byte getCryptogramInformationData() {
		// Returns 0 when the value was never set.
		return cryptogramInformationData;
	}

	public void setCryptogramInformationData(byte cryptogramInformationData) {
		// Any byte is accepted, including 0, which a reader cannot tell apart from unset.
		this.cryptogramInformationData = cryptogramInformationData;
	}

	public byte[] getIssuerApplicationData() {
		return issuerApplicationData;
	}

	public void setIssuerApplicationData(byte[] issuerApplicationData) {
		this.issuerApplicationData = issuerApplicationData;
	}

	public byte[] getUnpredictableNumber() {
		return unpredictableNumber;
	}

	public void setUnpredictableNumber(byte[] unpredictableNumber) {
		this.unpredictableNumber = unpredictableNumber;
	}

	public Integer getAppTransactionCounter() {
		return appTransactionCounter;
	}

	public void setAppTransactionCounter(Integer appTransactionCounter) {
		this.appTransactionCounter = appTransactionCounter;
	}

	public byte[] getTerminalVerificationResults() {
		return terminalVerificationResults;
	}

	public void setTerminalVerificationResults(
			byte[] terminalVerificationResults) {
		this.terminalVerificationResults = terminalVerificationResults;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}

	public Integer getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(Integer transactionType) {
		this.transactionType = transactionType;
	}

	public String getAmountAuthorisedNumeric() {
		return amountAuthorisedNumeric;
	}

	public void setAmountAuthorisedNumeric(String amountAuthorisedNumeric) {
		// The string is stored without trimming or padding, so its digit count is whatever the
		// caller supplies.
		this.amountAuthorisedNumeric = amountAuthorisedNumeric;
	}

	public String getTransactionCurrencyCode() {
		return transactionCurrencyCode;
	}

	public void setTransactionCurrencyCode(String transactionCurrencyCode) {
		this.transactionCurrencyCode = transactionCurrencyCode;
	}

	public byte[] getApplicationInterchangeProfile() {
		return applicationInterchangeProfile;
	}

	public void setApplicationInterchangeProfile(
			byte[] applicationInterchangeProfile) {
		this.applicationInterchangeProfile = applicationInterchangeProfile;
	}

	public String getTerminalCountryCode() {
		return terminalCountryCode;
	}

	public void setTerminalCountryCode(String terminalCountryCode) {
		this.terminalCountryCode = terminalCountryCode;
	}

	public String getAmountOtherNumeric() {
		return amountOtherNumeric;
	}

	public void setAmountOtherNumeric(String amountOtherNumeric) {
		this.amountOtherNumeric = amountOtherNumeric;
	}

	public byte[] getAdditionalTerminalCapabilities() {
		return additionalTerminalCapabilities;
	}

	public void setAdditionalTerminalCapabilities(
			byte[] additionalTerminalCapabilities) {
		this.additionalTerminalCapabilities = additionalTerminalCapabilities;
	}

	public byte[] getCvmRslt() {
		return cvmRslt;
	}

	public void setCvmRslt(byte[] cvmRslt) {
		this.cvmRslt = cvmRslt;
	}

	public String getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public String getIntegererfaceDeviceSerialNumber() {
		return IntegererfaceDeviceSerialNumber;
	}

	public void setIntegererfaceDeviceSerialNumber(
			String integererfaceDeviceSerialNumber) {
		// The parameter name differs from the field only in the case of its first letter, so the
		// unqualified name on the left is the field and no this. is needed.
		IntegererfaceDeviceSerialNumber = integererfaceDeviceSerialNumber;
	}

	public byte[] getDedicatedFileName() {
		return dedicatedFileName;
	}

	public void setDedicatedFileName(byte[] dedicatedFileName) {
		this.dedicatedFileName = dedicatedFileName;
	}

	public byte[] getAppVersionNumberTerminal() {
		return appVersionNumberTerminal;
	}

	public void setAppVersionNumberTerminal(byte[] appVersionNumberTerminal) {
		this.appVersionNumberTerminal = appVersionNumberTerminal;
	}

	public byte[] getTransactionSequenceCounter() {
		return transactionSequenceCounter;
	}

	public void setTransactionSequenceCounter(
			byte[] transactionSequenceCounter) {
		this.transactionSequenceCounter = transactionSequenceCounter;
	}

	public byte[] getCardProductIdatification() {
		return cardProductIdatification;
	}

	public void setCardProductIdatification(byte[] cardProductIdatification) {
		this.cardProductIdatification = cardProductIdatification;
	}

	public byte[] getIssuerAuthenticationData() {
		return issuerAuthenticationData;
	}

	public void setIssuerAuthenticationData(byte[] issuerAuthenticationData) {
		this.issuerAuthenticationData = issuerAuthenticationData;
	}

	public byte[] getIssuerScriptTemplate1() {
		return issuerScriptTemplate1;
	}

	public void setIssuerScriptTemplate1(byte[] issuerScriptTemplate1) {
		this.issuerScriptTemplate1 = issuerScriptTemplate1;
	}

	public byte[] getIssuerScriptTemplate2() {
		return issuerScriptTemplate2;
	}

	public void setIssuerScriptTemplate2(byte[] issuerScriptTemplate2) {
		this.issuerScriptTemplate2 = issuerScriptTemplate2;
	}

	public byte[] getChipSerialNo() {
		return chipSerialNo;
	}

	public void setChipSerialNo(byte[] chipSerialNo) {
		this.chipSerialNo = chipSerialNo;
	}

	public byte[] getSessionKeyData() {
		return sessionKeyData;
	}

	public void setSessionKeyData(byte[] sessionKeyData) {
		// Like the other array setters, this keeps the reference rather than copying the session
		// key bytes.
		this.sessionKeyData = sessionKeyData;
	}

	public String getTerminalReadingTime() {
		return terminalReadingTime;
	}

	public void setTerminalReadingTime(String terminalReadingTime) {
		this.terminalReadingTime = terminalReadingTime;
	}
}
