package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

/**
 * Extends PinInput with prompt-driven PIN entry, key deletion and TUSN retrieval; every entry
 * result is delivered as K21PininutEvent.
 */
public interface K21Pininput extends PinInput {

    /**
     * 启动明文密码键盘输入
     *
     * @param prompt        PIN提示信息
     * @param timeout       超时长度
     * @param unit          超时长度单位
     * @param listener      密码键盘输入结果监听器.
     */
    void startStandardPlainPinInput(String prompt,
    							  WorkingKey WorkingKey,
    							  int pinLength,
                                  byte[] cardRandomNum,
                                  byte[] datetime,
                                  PinConfirmType pinEnsureType,
                                  long timeout,
                                  TimeUnit unit,
                                  KeySoundParams keySoundParam,
                                  PeripheralMonitor[] peripheralMonitors,
                                  DeviceEventListener<K21PininutEvent> listener);

    /**
     * Encrypted-PIN form of startStandardPlainPinInput; keyManageType, accountInputType and pan
     * also go into the PIN encryption.
     */
    void startStandardPinInput(String prompt,
    							  WorkingKey WorkingKey,
    							  KeyManageType keyManageType,
    							  AccountInputType accountInputType,
    							  String pan,
    							  int pinLength,
                                  byte[] cardRandomNum,
                                  byte[] datetime,
                                  PinConfirmType pinEnsureType,
                                  long timeout,
                                  TimeUnit unit,
                                  KeySoundParams keySoundParam,
                                  PeripheralMonitor[] peripheralMonitors,
                                  DeviceEventListener<K21PininutEvent> listener);
    /**
     * Offline PIN entry; it takes the same parameters as the plaintext form and reports through
     * the same listener type.
     */
    void startStandardOfflinePinInput(String prompt,
										  WorkingKey WorkingKey,
										  int pinLength,
										  byte[] cardRandomNum,
										  byte[] datetime,
										  PinConfirmType pinEnsureType,
										  long timeout,
										  TimeUnit unit,
										  KeySoundParams keySoundParam,
										  PeripheralMonitor[] peripheralMonitors,
										  DeviceEventListener<K21PininutEvent> listener);

    /**
     * 装载工作密钥
     * <p>
     * 明文装载工作密钥或装载KEK加密的工作密钥密文
     * <br>
     * @param WorkingKeyType 指定加密或校验数据使用的密钥类型
     * @param workingKeyIndex 装载的工作密钥的索引值，范围0-49
     * @param keyData 密钥数据（明文或KEK加密的密文）
     * @param extra 包含辅助信息
     * 1.随机数，8字节(LMK解密装载密钥时不需要)
     * 2.本次工作密钥的mac,明文装载时需要(LMK解密装载密钥时不需要)
     *
     * @return 密文工作密钥
     */
    byte[] loadWorkingKey(KeyWorkingMode keyMode, WorkingKeyType WorkingKeyType, int workingKeyIndex, int workingKeyLen,byte[] keyData, byte[] extra);

    /**
     * 计算以及校验MAC
     *
     * @param macAlgorithm      对应的mac计算算法
     * @param keyManageType     指定的密钥管理方式
     * @param workingKeyType    指定加密或校验数据使用的密钥类型
     * @param macData           待计算的数据
     * @param extra             包含辅助信息
     * 1.上组工作密钥密文，密钥管理方式为MK_SK时需要
     * 2.分散的种子，密钥管理方式为IPEK时需要
     *
     * @return mac结果
     */
    MacResult calcMac(MacAlgorithm macAlgorithm, KeyManageType keyManageType, WorkingKey workingKeyType, byte[] macData, byte[] extra);

    /**
     * 删除主密钥
     *
     * @param masterKeyIndex 主密钥索引
     */
    boolean deleteMainKey(int masterKeyIndex);

    /**
     * 删除工作密钥
     * @param keyType 指定加密或校验数据使用的密钥类型
     * @param workingKeyIndex 密钥索引
     */
    boolean deleteWorkingKey(WorkingKeyType keyType, int workingKeyIndex);

    /**
     * 删除密钥索引表
     */
    boolean deleteIndexKey();


	/**
	 * 删除所有密钥
	 */
	boolean deleteKeyStore();

    /**
     * 密钥键盘获取以及校验TUSN的
     *
     * @param prompt 提示信息
     * @return tusn值
     */
    TusnData getTusnData(String prompt);

	/**
	 * 加载随机键盘密钥
	 */
    @Deprecated
	byte[] loadRandomKeyboard(byte[] date);

	/**
	 * 加载随机键盘密钥
	 */
	byte[] loadRandomKeyboard(KeyboardRandom data);
    
}
