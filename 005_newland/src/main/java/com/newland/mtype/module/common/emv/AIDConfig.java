/*
 * Holds one application's EMV terminal parameters as a plain bean, with each field tagged by
 * @EmvTagDefined so the tag travels with the value. Values come in three forms: raw byte arrays,
 * boxed Integer or String values, and two primitives (rfStatusCheck and mediaType). Boxed and
 * array fields stay null until set, while the primitives start at 0. Every getter and setter reads
 * or writes its field directly, with no checks and no copying. No accessor depends on another, so
 * setters can be called in any order.
 */
package com.newland.mtype.module.common.emv;

/**
 * EMV AID 参数配置，各字段按 BER-TLV 标签传输
 */
public class AIDConfig extends AbstractEmvPackage {

	/** 应用标识，AID 由 RID 和 PIX 组成 */
	@EmvTagDefined(tag = 0x9F06)
	protected byte[] aid;

	/** 应用选择标识 */
	@EmvTagDefined(tag = 0xDF01)
	private Integer appSelectIndicator;

	/** 应用版本号 */
	@EmvTagDefined(tag = 0x9F09)
	private byte[] appVersionNumberTerminal;

	/**
	 * 终端行为代码(缺省)
	 */
	@EmvTagDefined(tag = 0xDF11)
	private byte[] tacDefault;

	/**
	 * 终端行为代码(联机)
	 */
	@EmvTagDefined(tag = 0xDF12)
	private byte[] tacOnLine;

	/**
	 * 终端行为代码(拒绝)
	 */
	@EmvTagDefined(tag = 0xDF13)
	private byte[] tacDenial;

	/** 终端最低限额 */
	@EmvTagDefined(tag = 0x9F1B)
	private byte[] terminalFloorLimit;

	/** 终端的风险管理数据 **/
	@EmvTagDefined(tag = 0x9F1D)
	private byte[] riskManagmentData;

	/**
	 * Threshold Value for Biased Random Selection 随机选择的门限值
	 */
	@EmvTagDefined(tag = 0xDF15)
	private byte[] thresholdValueForBiasedRandomSelection;

	/**
	 * Maximum Target Percentage for Biased Random Selection
	 */
	@EmvTagDefined(tag = 0xDF16)
	private Integer maxTargetPercentageForBiasedRandomSelection;

	/**
	 * Target Percentage for Random Selection
	 */
	@EmvTagDefined(tag = 0xDF17)
	private Integer targetPercentageForRandomSelection;

	/**
	 * 缺省DDOL
	 */
	@EmvTagDefined(tag = 0xDF14)
	private byte[] defaultDDOL;

	/** 终端联机PIN支持能力 */
	@EmvTagDefined(tag = 0xDF18)
	private Integer onLinePinCapability;

	/** 电子现金交易限额 **/
	@EmvTagDefined(tag = 0x9F7B)
	private byte[] ecTransLimit;

	/** 非接触脱机最低限额 **/
	@EmvTagDefined(tag = 0xDF19)
	private byte[] nciccOffLineFloorLimit;

	/** 非接触交易限额 **/
	@EmvTagDefined(tag = 0xDF20)
	private byte[] nciccTransLimit;

	/** 非接触CVM限额 **/
	@EmvTagDefined(tag = 0xDF21)
	private byte[] nciccCVMLimit;

	/** 电子现金终端支持指标 <Integer>**/
	@EmvTagDefined(tag = 0xDF24)
	private Integer ecCapability;

	/**
	 * 内核参数配置类型
	 **/
	@EmvTagDefined(tag = 0xDF25)
	private Integer coreConfigType;

	/** 商户类别码 **/
	@EmvTagDefined(tag = 0x9F15)
	private String merchantCategryCode;

	/** 交易货币代码 **/
	@EmvTagDefined(tag = 0x5F2A)
	private String transactionCurrencyCode;

	/** 终端国家代码 **/
	@EmvTagDefined(tag = 0x9F1A)
	private byte[] terminalCountryCode;

	/** 交易货币指数 **/
	@EmvTagDefined(tag = 0x5F36)
	private String transactionCurrencyExp;

	/** 终端类型 **/
	@EmvTagDefined(tag = 0x9F35)
	private Integer terminalType;

	/**
	 * 终端性能
	 **/
	@EmvTagDefined(tag = 0x9F33)
	private byte[] terminalCapabilities;

	/**
	 * 终端附加性能
	 **/
	@EmvTagDefined(tag = 0x9F40)
	private byte[] additionalTerminalCapabilities;

	/**
	 * 终端交易属性
	 **/
	@EmvTagDefined(tag = 0x9F66)
	private byte[] terminalTransProp;

	/**
	 * 读写器参数，是否检查rf状态
	 * 0 : 否
	 * 1 : 是
	 */
	@EmvTagDefined(tag = 0xDF26)
	private byte rfStatusCheck;

	/**
	 * 参数数据长度
	 */
	@EmvTagDefined(tag = 0xDF27)
	private Integer aidLength;

	/**
	 * Tag DF28 is kept as a separate Integer. Nothing in this class ties it to the length of
	 * defaultDDOL, so anyone who changes the DDOL bytes must also update this count.
	 */
	@EmvTagDefined(tag = 0xDF28)
	private Integer ddolLength;

	/**
	 * Tag DF29 is stored on its own, just like ddolLength. It is not derived from tdol.length, so
	 * for a 3-byte tdol the caller sets 3 here explicitly.
	 */
	@EmvTagDefined(tag = 0xDF29)
	private Integer tdolLength;

	/**
	 * Tag DF45 holds the raw TDOL bytes and stays null until setTdol is called.
	 */
	@EmvTagDefined(tag = 0xDF45)
	private byte[] tdol;

	/** 收单行标识 */
	@EmvTagDefined(tag = 0x9F01)
	private String acquirerIdentifier;


	/**
	 * 物理介质类型
	 */
	@EmvTagDefined(tag = 0xDF70)
	private int	mediaType;


	/**
	 * Returns 0 when setMediaType was never called, because mediaType is a primitive int. An
	 * explicit 0 and an unset value therefore look the same.
	 */
	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * Returns the stored array itself, not a copy. Writing into the result, for example result[0]
	 * = 0, changes this configuration.
	 */
	public byte[] getAid() {
		return aid;
	}

	/**
	 * Keeps the caller's array reference. Later edits to that array by the caller show up in this
	 * object.
	 */
	public void setAid(byte[] aid) {
		this.aid = aid;
	}

	/**
	 * May return null when no selection indicator was set. Unboxing it into an int without a check
	 * would throw NullPointerException.
	 */
	public Integer getAppSelectIndicator() {
		return appSelectIndicator;
	}

	public void setAppSelectIndicator(Integer appSelectIndicator) {
		this.appSelectIndicator = appSelectIndicator;
	}

	public byte[] getAppVersionNumberTerminal() {
		return appVersionNumberTerminal;
	}

	public void setAppVersionNumberTerminal(byte[] appVersionNumberTerminal) {
		this.appVersionNumberTerminal = appVersionNumberTerminal;
	}

	/**
	 * Like the other byte-array getters, this hands back the live array held for tag DF11.
	 */
	public byte[] getTacDefault() {
		return tacDefault;
	}

	public void setTacDefault(byte[] tacDefault) {
		this.tacDefault = tacDefault;
	}

	public byte[] getTacOnLine() {
		return tacOnLine;
	}

	public void setTacOnLine(byte[] tacOnLine) {
		this.tacOnLine = tacOnLine;
	}

	public byte[] getTacDenial() {
		return tacDenial;
	}

	public void setTacDenial(byte[] tacDenial) {
		this.tacDenial = tacDenial;
	}

	/**
	 * The floor limit is kept as raw bytes for tag 9F1B. This class does no amount conversion.
	 */
	public byte[] getTerminalFloorLimit() {
		return terminalFloorLimit;
	}

	public void setTerminalFloorLimit(byte[] terminalFloorLimit) {
		this.terminalFloorLimit = terminalFloorLimit;
	}

	public byte[] getRiskManagmentData() {
		return riskManagmentData;
	}

	public void setRiskManagmentData(byte[] riskManagmentData) {
		this.riskManagmentData = riskManagmentData;
	}

	/**
	 * Returns the DF15 threshold as raw bytes. Unlike the two percentages beside it, it is not an
	 * Integer.
	 */
	public byte[] getThresholdValueForBiasedRandomSelection() {
		return thresholdValueForBiasedRandomSelection;
	}

	public void setThresholdValueForBiasedRandomSelection(
			byte[] thresholdValueForBiasedRandomSelection) {
		this.thresholdValueForBiasedRandomSelection = thresholdValueForBiasedRandomSelection;
	}

	/**
	 * The DF16 percentage is an Integer with no range check, so any value, including negatives or
	 * values above 100, is stored as given.
	 */
	public Integer getMaxTargetPercentageForBiasedRandomSelection() {
		return maxTargetPercentageForBiasedRandomSelection;
	}

	public void setMaxTargetPercentageForBiasedRandomSelection(
			Integer maxTargetPercentageForBiasedRandomSelection) {
		this.maxTargetPercentageForBiasedRandomSelection = maxTargetPercentageForBiasedRandomSelection;
	}

	/**
	 * The DF17 percentage is also unchecked. Nothing here compares it with the DF16 maximum.
	 */
	public Integer getTargetPercentageForRandomSelection() {
		return targetPercentageForRandomSelection;
	}

	public void setTargetPercentageForRandomSelection(
			Integer targetPercentageForRandomSelection) {
		this.targetPercentageForRandomSelection = targetPercentageForRandomSelection;
	}

	public byte[] getDefaultDDOL() {
		return defaultDDOL;
	}

	public void setDefaultDDOL(byte[] defaultDDOL) {
		this.defaultDDOL = defaultDDOL;
	}

	/**
	 * Returns null when the DF18 value was never set.
	 */
	public Integer getOnLinePinCapability() {
		return onLinePinCapability;
	}

	public void setOnLinePinCapability(Integer onLinePinCapability) {
		this.onLinePinCapability = onLinePinCapability;
	}

	public byte[] getEcTransLimit() {
		return ecTransLimit;
	}

	public void setEcTransLimit(byte[] ecTransLimit) {
		this.ecTransLimit = ecTransLimit;
	}

	public byte[] getNciccOffLineFloorLimit() {
		return nciccOffLineFloorLimit;
	}

	public void setNciccOffLineFloorLimit(byte[] nciccOffLineFloorLimit) {
		this.nciccOffLineFloorLimit = nciccOffLineFloorLimit;
	}

	public byte[] getNciccTransLimit() {
		return nciccTransLimit;
	}

	public void setNciccTransLimit(byte[] nciccTransLimit) {
		this.nciccTransLimit = nciccTransLimit;
	}

	public byte[] getNciccCVMLimit() {
		return nciccCVMLimit;
	}

	public void setNciccCVMLimit(byte[] nciccCVMLimit) {
		this.nciccCVMLimit = nciccCVMLimit;
	}

	/**
	 * This Integer mirrors the DF24 field and may be null.
	 */
	public Integer getEcCapability() {
		return ecCapability;
	}

	public void setEcCapability(Integer ecCapability) {
		this.ecCapability = ecCapability;
	}

	public Integer getCoreConfigType() {
		return coreConfigType;
	}

	public void setCoreConfigType(Integer coreConfigType) {
		this.coreConfigType = coreConfigType;
	}

	/**
	 * The accessor keeps the field's spelling, merchantCategryCode. The code for tag 9F15 is held
	 * as a String, not as bytes.
	 */
	public String getMerchantCategryCode() {
		return merchantCategryCode;
	}

	public void setMerchantCategryCode(String merchantCategryCode) {
		this.merchantCategryCode = merchantCategryCode;
	}

	/**
	 * The currency code for tag 5F2A is a String. The terminal country code for 9F1A, by contrast,
	 * is a byte array.
	 */
	public String getTransactionCurrencyCode() {
		return transactionCurrencyCode;
	}

	public void setTransactionCurrencyCode(String transactionCurrencyCode) {
		this.transactionCurrencyCode = transactionCurrencyCode;
	}

	public byte[] getTerminalCountryCode() {
		return terminalCountryCode;
	}

	public void setTerminalCountryCode(byte[] terminalCountryCode) {
		this.terminalCountryCode = terminalCountryCode;
	}

	/**
	 * The currency exponent for tag 5F36 is kept as a String and is not parsed into a number.
	 */
	public String getTransactionCurrencyExp() {
		return transactionCurrencyExp;
	}

	public void setTransactionCurrencyExp(String transactionCurrencyExp) {
		this.transactionCurrencyExp = transactionCurrencyExp;
	}

	public Integer getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(Integer terminalType) {
		this.terminalType = terminalType;
	}

	public byte[] getTerminalCapabilities() {
		return terminalCapabilities;
	}

	public void setTerminalCapabilities(byte[] terminalCapabilities) {
		this.terminalCapabilities = terminalCapabilities;
	}

	public byte[] getAdditionalTerminalCapabilities() {
		return additionalTerminalCapabilities;
	}

	public void setAdditionalTerminalCapabilities(
			byte[] additionalTerminalCapabilities) {
		this.additionalTerminalCapabilities = additionalTerminalCapabilities;
	}

	public byte[] getTerminalTransProp() {
		return terminalTransProp;
	}

	public void setTerminalTransProp(byte[] terminalTransProp) {
		this.terminalTransProp = terminalTransProp;
	}

	/**
	 * The field comment gives 0 for no and 1 for yes, but the setter accepts any byte. The default
	 * is 0.
	 */
	public byte getRfStatusCheck() {
		return rfStatusCheck;
	}

	public void setRfStatusCheck(byte rfStatusCheck) {
		this.rfStatusCheck = rfStatusCheck;
	}


	/**
	 * Returns the DF27 length as set by the caller. It is not computed from aid.length.
	 */
	public Integer getAidLength() {
		return aidLength;
	}

	public void setAidLength(Integer aidLength) {
		this.aidLength = aidLength;
	}

	public Integer getDdolLength() {
		return ddolLength;
	}

	public void setDdolLength(Integer ddolLength) {
		this.ddolLength = ddolLength;
	}

	public Integer getTdolLength() {
		return tdolLength;
	}

	public void setTdolLength(Integer tdolLength) {
		this.tdolLength = tdolLength;
	}

	public byte[] getTdol() {
		return tdol;
	}

	public void setTdol(byte[] tdol) {
		this.tdol = tdol;
	}

	/**
	 * The acquirer identifier for tag 9F01 is a String and returns null until set.
	 */
	public String getAcquirerIdentifier() {
		return acquirerIdentifier;
	}

	public void setAcquirerIdentifier(String acquirerIdentifier) {
		this.acquirerIdentifier = acquirerIdentifier;
	}
}
