package com.newland.mtype.module.common.pin;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

/** 
 * 密码输入模块 
 */
public interface PinInput extends Module {

    /**
     * 启动密码输入
     * <p>您至少需要指定以下条件
     * <li>加密密钥
     * <li>密钥加密的密钥类型
     * <li>账号是否经过脱敏
     * <li>账号的输入方式：自动获取账号or手动输入账号
     * <li>需要手动输入的账号
     * <li>密钥类型
     * <li>密码输入等待的时长
     * <li>PIN明文区间 （<86400s, 以秒为单位， 默认180s）
     * @param sKey 加密密钥
     * @param encryptType 加密密钥类型
     * @param hasAccount 账号是否经过脱敏
     * @param keyType 密钥类型
     * @param accounts 账号的输入方式：0回车，1确认，2自动获取
     * @param pinLength 需要手动输入的账号，长度13-19
     * @param needConfirm 密钥类型
     * @param prompt 密码输入等待的时长
     * @param timeout PIN明文区间 （<86400s, 以秒为单位， 默认180s）
     * @param listener 密码输入结果监听器
     */
    void startStandardPinInput(WorkingKey sKey, KeyManageType encryptType ,AccountInputType hasAccount ,String keyType,
    		int accounts,byte[] pinLength, boolean needConfirm,String prompt , long timeout, TimeUnit unit,
            DeviceEventListener<PinInputEvent> listener);
    
    /**
     * Blocking form of the listener variant above: it returns the PinInputEvent directly and holds
     * the calling thread until entry ends or the timeout in unit passes.
     */
    PinInputEvent startStandardPinInput(WorkingKey sKey, KeyManageType keyManageType ,
    		AccountInputType accountInputType ,String keyType, int accounts,byte[] pinLength, 
            boolean needConfirm,String prompt , long timeout, TimeUnit unit) ;
    /**
     * 密码加密
     *
     * @param sKey
     * @param encryptType
     * @param keyType
     * @param accounts
     * @param pinData
     */
    PinInputResult encryptPIN(WorkingKey sKey, KeyManageType encryptType, AccountInputType keyType, String accounts, byte[] pinData);

    
    /**
     * Stops a PIN entry started by either startStandardPinInput form.
     */
    void cancelPinInput();

    /**
     * 算法加解密运算模块E。
     *
     * @param encryptType 算法加密类型
     * @param sKey 存放在密码键盘内部的密钥
     * @param encryptedContent 指定传入的有效数据
     * @param addData 在padOnly为2和6时代表初始向量；为3和7时代表附加数据。
     *                当padOnly为2，7时，初始向量全0；当padOnly为3，6时；初始向量和附加数据由用户自己给定
     * @return 加解密后结果
     */
    @Deprecated
    byte[] encrypt(WorkingKey sKey, EncryptType encryptType, byte[] encryptedContent, byte[] addData);

    /**
     * 新增加解密接口
     *
     * @param enigmaAlgorithm 算法加密模式
     * @param sKey            密钥
     * @param encryptedContent
     * @param addData         在padOnly为2和6时代表初始向量；为3和7时代表附加数据。
     *                        当padOnly为2，7时，初始向量全0；当padOnly为3，6时；初始向量和附加数据由用户自己给定
     */
    byte[] encrypt(EncryptAlgorithm enigmaAlgorithm, WorkingKey sKey, byte[] encryptedContent, byte[] addData);

    /**
     * 算法解密运算模块D。
     *
     * @param decryptType 算法加密类型
     * @param sKey 存放在密码键盘内部的密钥
     * @param decryedContent 指定传入的有效数据
     * @param addData
     */
    @Deprecated
    byte[] decrypt(WorkingKey sKey, EncryptType decryptType, byte[] decryedContent, byte[] addData);
    /**
     * 新增加解密接口
     *
     * @param enigmaAlgorithm 算法加密模式
     * @param sKey            密钥
     * @param decryedContent
     * @param addData         在padOnly为2和6时代表初始向量；为3和7时代表附加数据。
     *                        当padOnly为2，7时，初始向量全0；当padOnly为3，6时；初始向量和附加数据由用户自己给定
     */
    byte[] decrypt(EncryptAlgorithm enigmaAlgorithm, WorkingKey sKey, byte[] decryedContent, byte[] addData);

    /**
     * 计算以及校验MAC
     *
     * @param macAlgorithm          算法加密类型
     * @param encryptType           密钥语义
     * @param sKey                  密钥密文
     * @param mac_data              指定传入的有效数据
     */
    MacResult calcMac(MacAlgorithm macAlgorithm, KeyManageType encryptType, WorkingKey sKey, byte[] mac_data);

    /**
     * 下载主密钥。
     * 明文装载工作秘钥或装载KEK加密的工作密钥密文
     * 此方式用于 18 系列密码键盘
     * @param kekUsingType          密钥用途
     * @param keyIndex              主密钥索引
     * @param masterKeyCiphertext   密钥密文或明文
     * @param checkValue            密钥的 checkValue， 最多6字节
     * @param keyLen                主密钥位数，8代表单倍长密钥，16代表双倍长密钥
     * @return                      checkValue   密钥 checkValue 校验值
     *
     */
    byte[] loadMainKey(KekUsingType kekUsingType,int keyIndex, byte[] masterKeyCiphertext, byte[] checkValue, int keyLen);

    /**
     * 装载工作密钥
     * <p>
     * 明文装载工作密钥或装载KEK加密的工作密钥密文
     * <br>
     * @param workingKeyType 指定加密或校验数据使用的密钥类型
     * @param workingKeyIndex 装载的工作密钥的索引值，范围0-49
     * @param workingKeyLen 工作密钥长度   8,或16
     * @param keyData 密钥数据（明文或KEK加密的密文 或 TR31格式加密的密文）
     * @param extra 包含辅助信息
     *              1.TR31Track Block;
     *              2.校验值
     *              3.分散左密文
     *              4.分散右密文

     * @return 密文工作密钥
     */
    byte[] loadWorkingKey(WorkingKeyType workingKeyType, int workingKeyIndex, int workingKeyLen, byte[] keyData, byte[] extra);

    /**
     * 装载BDKIPEK密钥
     *
     * @param ksnKeyType    密钥加密方式
     * @param keyIndex      加载的 BDKIPEK 密钥索引，MTK应确保7字节格式左对齐，取值0-9
     * @param IPEKData      BDKIPEK 密文
     * @param KSNData       客户密钥起始序列号
     * @param keyLen        密钥长度  单倍长8，双倍长16
     * @param checkValue    密钥校验值
     * @return              KSNLoadResult   密钥下载结果
     */
    KSNLoadResult loadIPEK(KSNKeyType ksnKeyType, int keyIndex, byte[] IPEKData, byte[] KSNData, int keyLen, byte[] checkValue);

    /**
     * 密码键盘公钥装载
     *
     * @param loadPKType
     * @param keyIndex
     * @param keyName
     * @param PKData
     * @param checkValueType
     * @param checkValueData
     * @param extra
     *         1.公钥指数长度：取值0代表公钥指数长度为1字节，取1代表3字节，取值2代表4字节
     *         2.公钥模长：密钥长度为256字节
     *         3.公钥指数：密钥长度为1字节，或4字节
     *         4.有效日期
     *         5.保留字节
     *         6.公钥模
     *         7.公钥指数
     *         8.签名
     */
    LoadPKResultCode loadPublicKey(LoadPKType loadPKType, int keyIndex, String keyName,
                             byte[] PKData, byte[] checkValueType, byte[] checkValueData, byte[] extra);

    /**
     * Reports whether a key of keyType is present at keyIndex; the result comes back as a
     * CheckKeyResult, not as a boolean.
     */
    CheckKeyResult checkKeyIsExist(KeyType keyType, int keyIndex, byte[] keyNum);

    /**
     * Loads a main key as {@link #loadMainKey} does, then checks that the check value the terminal
     * answers matches checkValue over the bytes both have; a mismatch raises DeviceRTException.
     *
     * @return the check value the terminal answered
     */
    byte[] loadMainKeyAndVerify(KekUsingType kekUsingType, int mainIndex, byte[] keyData, byte[] checkValue, int kekIndex);

    /**
     * Loads a working key encrypted under main key mainKeyIndex into workingKeyIndex, then checks
     * that the check value the terminal answers matches checkValue over the bytes both have; a
     * mismatch raises DeviceRTException.
     *
     * @return the check value the terminal answered
     */
    byte[] loadWorkingKeyAndVerify(WorkingKeyType workingKeyType, int workingKeyIndex, int mainKeyIndex, byte[] keyData, byte[] checkValue);

    /**
     * Loads a DUKPT initial key ipek with its initial ksn as DUKPT key index; for
     * KSNKeyType.MAINKEY_TYPE the IPEK is encrypted under main key mainKeyIndex.
     */
    KSNLoadResult ksnLoad(KSNKeyType ksnKeyType, int index, byte[] ksn, byte[] ipek, int mainKeyIndex, byte[] checkValue);

    /**
     * {@link #calcMac} with the key management named as a PIN management type; the result carries
     * the KSN for DUKPT keys.
     */
    MacResult calcMacWithKsn(MacAlgorithm macAlgorithm, PinManageType pinManageType, WorkingKey workingKey, byte[] data);

    /**
     * The blocking {@link #startStandardPinInput} with the key management named as a PIN
     * management type.
     */
    PinInputEvent startStandardPinInput(WorkingKey workingKey, PinManageType pinManageType,
            AccountInputType accountInputType, String pan, int inputMaxLen, byte[] pinPadding,
            boolean enterEnabled, String displayContent, long timeout, TimeUnit unit);
}
