/*
 * Carries the terminal-side parameters for one AID as plain fields, each marked with
 * @EmvTagDefined to tie it to an EMV tag number, and exposes getter and setter pairs over them. No
 * method here reads another field, validates, converts or copies; each accessor touches only its
 * own field. Fields have no initializers, so they start null and stay null until their setter
 * runs. A configuration is filled by calling the setters for the tags it needs. Most tags are held
 * as raw byte arrays, while some use Integer or String fields instead, so callers must pass each
 * value in the form its field declares.
 */
package com.newland.mtype.module.common.emv;

/**
 * 终端AID参数定义
 */
public class AIDConfig extends AbstractEmvPackage {


    /**
     * AID
     */
    @EmvTagDefined(tag = 0x9F06)
    protected byte[] aid;
    /**
     * 应用选择标识
     */
    @EmvTagDefined(tag = 0xDF01)
    private Integer appSelectIndicator;
    /**
     * 终端支持的应用版本号
     */
    @EmvTagDefined(tag = 0x9F09)
    private byte[] appVersionNumberTerminal;
    /**
     *  终端行为代码-缺省
     */
    @EmvTagDefined(tag = 0xDF11)
    private byte[] tacDefault;
    /**
     * 终端行为代码-联机
     */
    @EmvTagDefined(tag = 0xDF12)
    private byte[] tacOnLine;
    /**
     * 终端行为代码-拒绝
     */
    @EmvTagDefined(tag = 0xDF13)
    private byte[] tacDenial;
    /**
     * 终端最低限额
     */
    @EmvTagDefined(tag = 0x9F1B)
    private byte[] terminalFloorLimit;
    /**
     * 偏置随机选择的阈值
     */
    @EmvTagDefined(tag = 0xDF15)
    private byte[] thresholdValueForBiasedRandomSelection;
    /**
     * 偏置随机选择的最大目标百分数
     */
    @EmvTagDefined(tag = 0xDF16)
    private Integer maxTargetPercentageForBiasedRandomSelection;
    /**
     * 随机选择的目标百分数
     */
    @EmvTagDefined(tag = 0xDF17)
    private Integer targetPercentageForRandomSelection;
    /**
     * 终端缺省DDOL
     */
    @EmvTagDefined(tag = 0xDF14)
    private byte[] defaultDDOL;
    /**
     * 终端支持的联机密码能力
     */
    @EmvTagDefined(tag = 0xDF18)
    private Integer onLinePinCapability;
    /**
     * 终端支持的电子现金最大交易金额
     */
    @EmvTagDefined(tag = 0x9F7B)
    private byte[] ecTransLimit;
    /**
     * 非接脱机最低限额
     */
    @EmvTagDefined(tag = 0xDF19)
    private byte[] nciccOffLineFloorLimit;
    /**
     *  非接触交易限额(基础接口)
     */
    @EmvTagDefined(tag = 0xDF20)
    private byte[] nciccTransLimit;
    /**
     * 非接触触发CVM限额(基础接口)
     */
    @EmvTagDefined(tag = 0xDF21)
    private byte[] nciccCVMLimit;
    /**
     *  终端电子现金交易能力
     */
    @EmvTagDefined(tag = 0xDF24)
    private Integer ecCapability;
    /**
     * 核心类型
     */
    @EmvTagDefined(tag = 0xDF25)
    private Integer coreConfigType;
    /**
     * 商户分类码
     */
    @EmvTagDefined(tag = 0x9F15)
    private String merchantCategryCode;
    /**
     * 交易货币代码
     */
    @EmvTagDefined(tag = 0x5F2A)
    private String transactionCurrencyCode;
    /**
     * 终端国家代码
     */
    @EmvTagDefined(tag = 0x9F1A)
    private byte[] terminalCountryCode;
    /**
     * 交易货币指数
     */
    @EmvTagDefined(tag = 0x5F36)
    private String transactionCurrencyExp;
    /**
     * 终端类型
     */
    @EmvTagDefined(tag = 0x9F35)
    private Integer terminalType;
    /**
     * 终端能力
     */
    @EmvTagDefined(tag = 0x9F33)
    private byte[] terminalCapabilities;
    /**
     * 终端附加能力
     */
    @EmvTagDefined(tag = 0x9F40)
    private byte[] additionalTerminalCapabilities;
    /**
     * 终端交易属性(非接触专用)
     */
    @EmvTagDefined(tag = 0x9F66)
    private byte[] terminalTransProp;
    /**
     * 非接状态检查
     */
    @EmvTagDefined(tag = 0xdf26)
    private byte[] rfStatusCheck;
    /**
     * AID长度
     */
    @EmvTagDefined(tag = 0xdf27)
    private Integer aidLength;
    /**
     * 缺省DDOL长度
     */
    @EmvTagDefined(tag = 0xdf28)
    private Integer ddolLength;
    /**
     * TDOL长度
     */
    @EmvTagDefined(tag = 0xdf29)
    private Integer tdolLength;
    /**
     * 终端TDOL
     */
    @EmvTagDefined(tag = 0xdf45)
    private byte[] tdol;
    /**
     * 收单行标识
     */
    @EmvTagDefined(tag = 0x9F01)
    private String acquirerIdentifier;
    /**
     * 卡片应用版本号
     */
    @EmvTagDefined(tag = 0x9F08)
    private byte[] appVersionNumberCard;
    /**
     * 终端风险管理数据
     */
    @EmvTagDefined(tag = 0x9F1D)
    private byte[] riskManagementData;
    /**
     * 内核配置
     */
    @EmvTagDefined(tag = 0xdf2f)
    private byte[] kernelConfiguration;
    /**
     * 限额存在标志
     */
    @EmvTagDefined(tag = 0xdf27)
    private byte[] limit_exist;
    /**
     *  无CVM时的终端能力
     */
    @EmvTagDefined(tag = 0xdf48)
    private byte[] cap_no_cvm;
    /**
     * 移动设备支持标识
     */
    @EmvTagDefined(tag = 0xdf46)
    private byte[] moblieSupportIndicator;
    /**
     * 终端能力扩展
     */
    @EmvTagDefined(tag = 0xdf49)
    private byte[] exTerminalCap;
    /**
     * 应用ID
     */
    @EmvTagDefined(tag = 0xdf2a)
    private byte[] appID;
    /**
     * PaypassTLV数据
     */
    @EmvTagDefined(tag = 0xdf52)
    private byte[] ppTLV;
    /**
     * 缺省UDOL
     */
    @EmvTagDefined(tag = 0xdf2b)
    private byte[] defaultUdol;
    /**
     * 磁条卡指示器
     */
    @EmvTagDefined(tag = 0xdf2c)
    private byte[] magStripeIndicator;
    /**
     * 磁条卡应用版本号
     */
    @EmvTagDefined(tag = 0xdf2d)
    private byte[] magAppVer;
    /**
     * 数据交换支持
     */
    @EmvTagDefined(tag = 0xdf2e)
    private byte[] dataExchangeSupport;
    /**
     * 终端支持的Torn记录的最大条数
     */
    @EmvTagDefined(tag = 0xdf32)
    private byte[] maxNumTornLog;
    /**
     * 读取IC卡余额标识
     */
    @EmvTagDefined(tag = 0xdf33)
    private byte[] balanceReadFlag;
    /**
     *  密码配置
     */
    @EmvTagDefined(tag = 0xdf34)
    private byte[] pwConfig;
    /**
     * CVM需求
     */
    @EmvTagDefined(tag = 0xdf35)
    private byte[] cvmReq;
    /**
     * DDA卡验证方法版本
     */
    @EmvTagDefined(tag = 0xdf36)
    private byte[] ddaVer;
    /**
     * 内核id
     */
    @EmvTagDefined(tag = 0xdf37)
    private byte[] kernelId;
    /**
     * VISA_TTQ标识
     */
    @EmvTagDefined(tag = 0xdf38)
    private byte[] visaTtqPresent;
    /**
     * 状态检查
     */
    @EmvTagDefined(tag = 0xdf39)
    private byte[] statusCheckSupport;
    /**
     * 零金额是否允许
     */
    @EmvTagDefined(tag = 0xdf3a)
    private byte[] zeroAmountAllow;
    /**
     * EMV扩展功能支持
     */
    @EmvTagDefined(tag = 0xdf3b)
    private byte[] extendAidSupport;
    /**
     * 是否允许持卡人验证
     */
    @EmvTagDefined(tag = 0xdf3c)
    private byte[] clssCardholderVerifyAllow;
    /**
     * DRL(display recommendation list) 状态
     */
    @EmvTagDefined(tag = 0xdf3d)
    private byte[] drlStatus;
    /**
     * DRL数据
     */
    @EmvTagDefined(tag = 0xdf3f)
    private byte[] drlData;
    /**
     * 磁条卡CVM支持情况
     */
    @EmvTagDefined(tag = 0xdf42)
    private byte[] magStripeCvm;
    /**
     * Torn记录最大保存时间
     */
    @EmvTagDefined(tag = 0xdf43)
    private byte[] maxLifetimeTornLog;
    /**
     * 磁条卡无CVM支持情况
     */
    @EmvTagDefined(tag = 0xdf47)
    private byte[] magStripeNoCvm;
    /**
     * 扩展_随机选择范围
     */
    @EmvTagDefined(tag = 0xdf4a)
    private byte[] exRandomScope;
    /**
     * 扩展_超时时间
     */
    @EmvTagDefined(tag = 0xdf4b)
    private byte[] exTimeExpire;
    /**
     *终端动作码组合控制
     */
    @EmvTagDefined(tag = 0xdf60)
    private byte[] combinationOP;
    /**
     *终端tip值
     */
    @EmvTagDefined(tag = 0x9f53)
    private byte[] tip;

    /**
     * Returns the array stored for tag 0xdf49 as the same reference, so changing its bytes changes
     * the value held by this object too.
     */
    public byte[] getExTerminalCap() {
        return exTerminalCap;
    }

    /**
     * Keeps the caller's array itself, not a copy; for example, after setExTerminalCap(b) and then
     * b[0] = 1, getExTerminalCap()[0] is also 1.
     */
    public void setExTerminalCap(byte[] exTerminalCap) {
        this.exTerminalCap = exTerminalCap;
    }

    /**
     * Reads field moblieSupportIndicator (tag 0xdf46); the accessor name is spelled differently
     * from the field, so a search by field name does not find this pair.
     */
    public byte[] getMobileSupportIndicator() {
        return moblieSupportIndicator;
    }

    /**
     * Writes the same moblieSupportIndicator field that getMobileSupportIndicator reads; passing
     * null clears it.
     */
    public void setMobileSupportIndicator(byte[] moblieSupportIndicator) {
        this.moblieSupportIndicator = moblieSupportIndicator;
    }

    /**
     * aid is the one protected field in this class, so subclasses and classes in this package can
     * read it directly without this getter.
     */
    public byte[] getAid() {
        return aid;
    }

    /**
     * Sets tag 0x9F06 only; aidLength under tag 0xdf27 is a separate field that this setter leaves
     * untouched, so nothing here keeps the two in step.
     */
    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    /**
     * Returns a boxed Integer that is null until set; unboxing it into an int before
     * setAppSelectIndicator has run throws NullPointerException.
     */
    public Integer getAppSelectIndicator() {
        return appSelectIndicator;
    }

    /**
     * Takes an Integer, so null is accepted and leaves tag 0xDF01 unset in this object.
     */
    public void setAppSelectIndicator(Integer appSelectIndicator) {
        this.appSelectIndicator = appSelectIndicator;
    }

    /**
     * The terminal's application version (0x9F09) and the card's (0x9F08) are two independent
     * arrays; neither setter reads or changes the other.
     */
    public byte[] getAppVersionNumberTerminal() {
        return appVersionNumberTerminal;
    }

    public void setAppVersionNumberTerminal(byte[] appVersionNumberTerminal) {
        this.appVersionNumberTerminal = appVersionNumberTerminal;
    }

    /**
     * The three terminal action code fields (default 0xDF11, online 0xDF12, denial 0xDF13) are
     * independent arrays; setting one leaves the other two as they were.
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
     * Returns the raw bytes for tag 0x9F1B; no amount format is applied here, so callers decode
     * the bytes themselves.
     */
    public byte[] getTerminalFloorLimit() {
        return terminalFloorLimit;
    }

    /**
     * Accepts an array of any length, including empty or null, since no check is made before
     * storing it.
     */
    public void setTerminalFloorLimit(byte[] terminalFloorLimit) {
        this.terminalFloorLimit = terminalFloorLimit;
    }

    /**
     * The biased-random-selection threshold is a byte array, while its two percentage companions
     * (0xDF16 and 0xDF17) are Integers, so the three values are passed in different forms.
     */
    public byte[] getThresholdValueForBiasedRandomSelection() {
        return thresholdValueForBiasedRandomSelection;
    }

    public void setThresholdValueForBiasedRandomSelection(byte[] thresholdValueForBiasedRandomSelection) {
        this.thresholdValueForBiasedRandomSelection = thresholdValueForBiasedRandomSelection;
    }

    /**
     * Null when unset, as with the other Integer fields; a caller needing an int must check for
     * null first.
     */
    public Integer getMaxTargetPercentageForBiasedRandomSelection() {
        return maxTargetPercentageForBiasedRandomSelection;
    }

    public void setMaxTargetPercentageForBiasedRandomSelection(Integer maxTargetPercentageForBiasedRandomSelection) {
        this.maxTargetPercentageForBiasedRandomSelection = maxTargetPercentageForBiasedRandomSelection;
    }

    public Integer getTargetPercentageForRandomSelection() {
        return targetPercentageForRandomSelection;
    }

    public void setTargetPercentageForRandomSelection(Integer targetPercentageForRandomSelection) {
        this.targetPercentageForRandomSelection = targetPercentageForRandomSelection;
    }

    /**
     * Returns the default DDOL bytes; ddolLength (tag 0xdf28) is stored apart and is not derived
     * from this array's length.
     */
    public byte[] getDefaultDDOL() {
        return defaultDDOL;
    }

    /**
     * Stores the array as given, of any length including zero; ddolLength keeps its own value
     * through this call.
     */
    public void setDefaultDDOL(byte[] defaultDDOL) {
        this.defaultDDOL = defaultDDOL;
    }

    public Integer getOnLinePinCapability() {
        return onLinePinCapability;
    }

    public void setOnLinePinCapability(Integer onLinePinCapability) {
        this.onLinePinCapability = onLinePinCapability;
    }

    /**
     * The electronic cash limit (0x9F7B) is held as bytes and is not compared with the contactless
     * limits by any method here.
     */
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

    /**
     * Contactless limits live in three separate arrays (offline floor 0xDF19, transaction 0xDF20,
     * CVM 0xDF21), and no method orders or cross-checks them.
     */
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

    public Integer getEcCapability() {
        return ecCapability;
    }

    public void setEcCapability(Integer ecCapability) {
        this.ecCapability = ecCapability;
    }

    /**
     * Kept as an Integer under tag 0xDF25; no range is checked, so any int value or null is stored
     * as given.
     */
    public Integer getCoreConfigType() {
        return coreConfigType;
    }

    public void setCoreConfigType(Integer coreConfigType) {
        this.coreConfigType = coreConfigType;
    }

    /**
     * The merchant category code is held as a String rather than bytes, so its text is stored
     * exactly as passed to the setter.
     */
    public String getMerchantCategryCode() {
        return merchantCategryCode;
    }

    public void setMerchantCategryCode(String merchantCategryCode) {
        this.merchantCategryCode = merchantCategryCode;
    }

    /**
     * Currency code (0x5F2A) and currency exponent (0x5F36) are Strings while the terminal country
     * code (0x9F1A) is a byte array, so these related values need different forms when set.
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

    public String getTransactionCurrencyExp() {
        return transactionCurrencyExp;
    }

    public void setTransactionCurrencyExp(String transactionCurrencyExp) {
        this.transactionCurrencyExp = transactionCurrencyExp;
    }

    /**
     * Terminal type is an Integer under tag 0x9F35, null until setTerminalType is called.
     */
    public Integer getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(Integer terminalType) {
        this.terminalType = terminalType;
    }

    /**
     * Terminal capabilities (0x9F33), additional capabilities (0x9F40) and the no-CVM capabilities
     * (0xdf48) are three unrelated arrays; setting one never fills in the others.
     */
    public byte[] getTerminalCapabilities() {
        return terminalCapabilities;
    }

    public void setTerminalCapabilities(byte[] terminalCapabilities) {
        this.terminalCapabilities = terminalCapabilities;
    }

    public byte[] getAdditionalTerminalCapabilities() {
        return additionalTerminalCapabilities;
    }

    public void setAdditionalTerminalCapabilities(byte[] additionalTerminalCapabilities) {
        this.additionalTerminalCapabilities = additionalTerminalCapabilities;
    }

    /**
     * Returns the contactless transaction properties for tag 0x9F66 as the stored reference.
     */
    public byte[] getTerminalTransProp() {
        return terminalTransProp;
    }

    public void setTerminalTransProp(byte[] terminalTransProp) {
        this.terminalTransProp = terminalTransProp;
    }

    public byte[] getRfStatusCheck() {
        return rfStatusCheck;
    }

    public void setRfStatusCheck(byte[] rfStatusCheck) {
        this.rfStatusCheck = rfStatusCheck;
    }

    /**
     * aidLength is its own Integer and is not computed from aid; for example, after setAid with a
     * 7-byte array, getAidLength still returns whatever was last set, or null.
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

    /**
     * tdolLength is stored independently of tdol (tag 0xdf45); neither setter touches the other
     * field.
     */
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
     * The acquirer identifier is a String under tag 0x9F01, stored as passed without padding or
     * trimming.
     */
    public String getAcquirerIdentifier() {
        return acquirerIdentifier;
    }

    public void setAcquirerIdentifier(String acquirerIdentifier) {
        this.acquirerIdentifier = acquirerIdentifier;
    }

    public byte[] getAppVersionNumberCard() {
        return appVersionNumberCard;
    }

    public void setAppVersionNumberCard(byte[] appVersionNumberCard) {
        this.appVersionNumberCard = appVersionNumberCard;
    }

    /**
     * Same accessor pattern in single-line form: returns the stored reference for tag 0x9F1D
     * unchanged.
     */
    public byte[] getRiskManagementData() { return riskManagementData;}

    public void setRiskManagementData(byte[] riskManagementData) { this.riskManagementData = riskManagementData; }

    /**
     * Returns the kernel configuration bytes for tag 0xdf2f; they are not interpreted by this
     * class.
     */
    public byte[] getKernelConfiguration() {
        return kernelConfiguration;
    }

    public void setKernelConfiguration(byte[] kernelConfiguration) {
        this.kernelConfiguration = kernelConfiguration;
    }

    /**
     * The underscore in the accessor name follows the field name limit_exist, so JavaBeans
     * introspection reports the property as limit_exist.
     */
    public byte[] getLimit_exist() {
        return limit_exist;
    }

    public void setLimit_exist(byte[] limit_exist) {
        this.limit_exist = limit_exist;
    }

    /**
     * Named like limit_exist, so this pair exposes property cap_no_cvm under tag 0xdf48.
     */
    public byte[] getCap_no_cvm() {
        return cap_no_cvm;
    }

    public void setCap_no_cvm(byte[] cap_no_cvm) {
        this.cap_no_cvm = cap_no_cvm;
    }

    public byte[] getAppID() {
        return appID;
    }

    public void setAppID(byte[] appID) {
        this.appID = appID;
    }

    /**
     * Returns the ppTLV bytes as one block under tag 0xdf52; this class does not split them into
     * separate TLV entries.
     */
    public byte[] getPpTLV() {
        return ppTLV;
    }

    public void setPpTLV(byte[] ppTLV) {
        this.ppTLV = ppTLV;
    }

    public byte[] getDefaultUdol() {
        return defaultUdol;
    }

    public void setDefaultUdol(byte[] defaultUdol) {
        this.defaultUdol = defaultUdol;
    }

    public byte[] getMagStripeIndicator() {
        return magStripeIndicator;
    }

    public void setMagStripeIndicator(byte[] magStripeIndicator) {
        this.magStripeIndicator = magStripeIndicator;
    }

    public byte[] getMagAppVer() {
        return magAppVer;
    }

    public void setMagAppVer(byte[] magAppVer) {
        this.magAppVer = magAppVer;
    }

    public byte[] getDataExchangeSupport() {
        return dataExchangeSupport;
    }

    public void setDataExchangeSupport(byte[] dataExchangeSupport) {
        this.dataExchangeSupport = dataExchangeSupport;
    }

    /**
     * The torn-record count (0xdf32) and lifetime (0xdf43) are separate arrays with no link kept
     * between them here.
     */
    public byte[] getMaxNumTornLog() {
        return maxNumTornLog;
    }

    public void setMaxNumTornLog(byte[] maxNumTornLog) {
        this.maxNumTornLog = maxNumTornLog;
    }

    public byte[] getBalanceReadFlag() {
        return balanceReadFlag;
    }

    public void setBalanceReadFlag(byte[] balanceReadFlag) {
        this.balanceReadFlag = balanceReadFlag;
    }

    public byte[] getPwConfig() {
        return pwConfig;
    }

    public void setPwConfig(byte[] pwConfig) {
        this.pwConfig = pwConfig;
    }

    public byte[] getCvmReq() {
        return cvmReq;
    }

    public void setCvmReq(byte[] cvmReq) {
        this.cvmReq = cvmReq;
    }

    public byte[] getDdaVer() {
        return ddaVer;
    }

    public void setDdaVer(byte[] ddaVer) {
        this.ddaVer = ddaVer;
    }

    /**
     * Returns the kernel id bytes for tag 0xdf37; coreConfigType and kernelConfiguration are
     * separate fields and are not consulted.
     */
    public byte[] getKernelId() {
        return kernelId;
    }

    public void setKernelId(byte[] kernelId) {
        this.kernelId = kernelId;
    }

    public byte[] getVisaTtqPresent() {
        return visaTtqPresent;
    }

    public void setVisaTtqPresent(byte[] visaTtqPresent) {
        this.visaTtqPresent = visaTtqPresent;
    }

    public byte[] getStatusCheckSupport() {
        return statusCheckSupport;
    }

    public void setStatusCheckSupport(byte[] statusCheckSupport) {
        this.statusCheckSupport = statusCheckSupport;
    }

    public byte[] getZeroAmountAllow() {
        return zeroAmountAllow;
    }

    public void setZeroAmountAllow(byte[] zeroAmountAllow) {
        this.zeroAmountAllow = zeroAmountAllow;
    }

    public byte[] getExtendAidSupport() {
        return extendAidSupport;
    }

    public void setExtendAidSupport(byte[] extendAidSupport) {
        this.extendAidSupport = extendAidSupport;
    }

    public byte[] getClssCardholderVerifyAllow() {
        return clssCardholderVerifyAllow;
    }

    public void setClssCardholderVerifyAllow(byte[] clssCardholderVerifyAllow) {
        this.clssCardholderVerifyAllow = clssCardholderVerifyAllow;
    }

    /**
     * DRL status (0xdf3d) and DRL data (0xdf3f) are set independently; a status may be present
     * with no data, since no method requires both.
     */
    public byte[] getDrlStatus() {
        return drlStatus;
    }

    public void setDrlStatus(byte[] drlStatus) {
        this.drlStatus = drlStatus;
    }

    public byte[] getDrlData() {
        return drlData;
    }

    public void setDrlData(byte[] drlData) {
        this.drlData = drlData;
    }

    public byte[] getMagStripeCvm() {
        return magStripeCvm;
    }

    public void setMagStripeCvm(byte[] magStripeCvm) {
        this.magStripeCvm = magStripeCvm;
    }

    public byte[] getMaxLifetimeTornLog() {
        return maxLifetimeTornLog;
    }

    public void setMaxLifetimeTornLog(byte[] maxLifetimeTornLog) {
        this.maxLifetimeTornLog = maxLifetimeTornLog;
    }

    public byte[] getMagStripeNoCvm() {
        return magStripeNoCvm;
    }

    public void setMagStripeNoCvm(byte[] magStripeNoCvm) {
        this.magStripeNoCvm = magStripeNoCvm;
    }

    /**
     * The extended random-selection scope (0xdf4a) and timeout (0xdf4b) are opaque byte arrays
     * stored as given.
     */
    public byte[] getExRandomScope() {
        return exRandomScope;
    }

    public void setExRandomScope(byte[] exRandomScope) {
        this.exRandomScope = exRandomScope;
    }

    public byte[] getExTimeExpire() {
        return exTimeExpire;
    }

    public void setExTimeExpire(byte[] exTimeExpire) {
        this.exTimeExpire = exTimeExpire;
    }

    /**
     * Returns the combination control bytes for tag 0xdf60, or null if setCombinationOP was never
     * called.
     */
    public byte[] getCombinationOP() {
        return combinationOP;
    }

    public void setCombinationOP(byte[] combinationOP) {
        this.combinationOP = combinationOP;
    }

    /**
     * Returns tag 0x9f53 bytes; like the other getters it gives back null when setTip has not been
     * called.
     */
    public byte[] getTip() {
        return tip;
    }

    public void setTip(byte[] tip) {
        this.tip = tip;
    }
}
