package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

/**
 * New Land PIN entry module for K21.
 */
public interface K21Pininput extends PinInput {

    /**
     * Set the pin plaintext black and white Screen Display type standard
     * password input
     *
     * @param mode                  Country code
     * @param globalKeyUsingType    Key type
     * @param keyIndex         Key index
     * @param randomData            Random number block
     * @param pinKeyboardRandomData Pin input Random number block
     * @param pinConfirmType        Password input confirmation type
     * @param timeout               Enter the overall timeout period for the
     *                              password
     * @param timeUnit              Enter the password overall timeout time unit
     * @param keysoundCfgParams     Key configuration parameters
     * @param monitors              Keydown unlocker
     * @param inputListener         Add event listener
     */
    @Deprecated
    void startStandardPlainPinInput(String mode, WorkingKey globalKeyUsingType, int keyIndex, byte[] randomData,
            byte[] pinKeyboardRandomData, PinConfirmType pinConfirmType, long timeout, TimeUnit timeUnit,
            KeySoundParams keysoundCfgParams, PeripheralMonitor[] monitors,
            DeviceEventListener<K21PininutEvent> inputListener);

    /**
     * Set the standard PIN input with color screen display type
     *
     * @param pinKeyTablePreInfo    Export parameter: Disposable PIN
     *                              keyboard coordinate Randomness
     *                              information, used for password
     *                              entry analysis, providing the
     *                              underlying environment with the
     *                              basis for lock screen display,
     *                              passed to the bottom layer in
     *                              plain text
     * @param mode                  Country code
     * @param keyMgmt               Key type
     * @param accountInputType      Account entry type
     * @param accountOrInputMsg     Cardholder PAN
     * @param keyIndex              Key index
     * @param pinKeyboardRandomData Pin input Random number block
     * @param backgroundImgPath     PinpadType background
     * @param pinConfirmType        Password input confirmation type
     * @param timeout               Enter the overall timeout period for the
     *                              password
     * @param timeUnit              Enter the password overall timeout time unit
     * @param keySoundParams     Key configuration parameters
     * @param monitors              Keydown unlocker
     * @param inputListener         Add event listener
     */
    void startStandardPinInput(String pinKeyTablePreInfo, WorkingKey mode, KeyManageType keyMgmt,
            AccountInputType accountInputType, String accountOrInputMsg, int keyIndex, byte[] pinKeyboardRandomData,
            byte[] backgroundImgPath, PinConfirmType pinConfirmType, long timeout, TimeUnit timeUnit,
            KeySoundParams keySoundParams, PeripheralMonitor[] monitors,
            DeviceEventListener<K21PininutEvent> inputListener);

    /**
     * 加载工作密钥
     *
     * @param mode               密钥算法类型
     * @param globalKeyUsingType 工作密钥用途
     * @param keyIndex           密钥索引
     * @param keyLength          密钥数据长度
     * @param keyData            加密过的工作密钥
     * @param checkData          校验数据
     * @return key_check_value
     */
    byte[] loadWorkingKey(KeyWorkingMode mode, WorkingKeyType globalKeyUsingType, int keyIndex, int keyLength,
            byte[] keyData, byte[] checkData);

    /**
     *
     * @param macAlgorithm 用于计算 MAC 的算法类型
     * @param macConnectMode   分组计算 MAC，用于更新是否初始化密钥，并对 data 进行填充
     * @param macAntiReverse   是否对于计算的 MAC 数据进行反转，其中
     *                         PROTECT_MAC_ANTI_REVERSE_MODE 保持不变
     * @param data             输入 MAC 计算数据
     * @param init             初始向量
     * @return 返回的 MAC 结果
     */
    MacResult calcMac(MacAlgorithm macAlgorithm, KeyManageType macConnectMode, WorkingKey macAntiReverse, byte[] data,
            byte[] init);

    /**
     * 删除主密钥
     *
     * @param keyIndex 号
     * @return true 删除成功 false 删除失败
     */
    @Deprecated
    boolean deleteMainKey(int keyIndex);

    /**
     * 删除主密钥
     *
     * @param keyIndex 号
     * @param isAll    是否全部删除
     * @return true 删除成功 false 删除失败
     */
    boolean deleteMainKey(int keyIndex, boolean isAll);

    /**
     * 删除工作密钥
     *
     * @param keyUsingType  密钥用途
     * @param keyIndex           密钥索引
     * @return true 删除成功 false 删除失败
     */
    boolean deleteWorkingKey(WorkingKeyType keyUsingType, int keyIndex);

    /**
     * 删除索引密钥
     *
     * @return true 删除成功 false 删除失败
     */
    boolean deleteIndexKey();

    /**
     * 加载随机算法键盘
     *
     * @param imgPath keyboard image path
     * @return String 加载成功的随即算法键盘 返回 非空（16位） 或者 异常（0xD5:参数错
     * 0x96：密码键盘操作失败 0x77 调用超时）
     */
    @Deprecated
    byte[] loadRandomKeyboard(byte[] imgPath);

    /**
     * 加载随机算法键盘
     *
     * @param keyboardRandom 键盘随机数信息
     * @return 键盘密文信息
     */
    byte[] loadRandomKeyboard(KeyboardRandom keyboardRandom);

    /**
     * 获取密码键盘序列号
     *
     * @param str 平台代码
     * @return 密码键盘设备信息对象
     */
    TusnData getTusnData(String str);

    /**
     * 加密数据加密接口
     *
     * @param encrypt_algorithm 加密算法
     * @param cipher_mode       加密密钥
     * @param cipher_init       需要加密的数据
     * @param cipher_init1      初始化向量
     * @return 加密结果
     */
    EncryptResult encryptData(EncryptAlgorithm encrypt_algorithm, WorkingKey cipher_mode,
            byte[] cipher_init, byte[] cipher_init1);


    /**
     * 递增ksn接口
     *
     * @param keyIndex         密钥索引
     * @return 发送更新后的ksn命令回复状态：bool类型。true：更新成功 false：更新失败
     */
    boolean ksnIncrease(int keyIndex);


    /**
     * This overload has no doc of its own, so go by the declared types. In order it takes an int,
     * a byte[], a PinConfirmType, a long, a TimeUnit, two byte[] values and a K21PininutEvent
     * listener. The parameter names do not describe these types, so callers should match arguments
     * by position and type. The long and TimeUnit pair is the usual timeout form used by the other
     * PIN entry methods here, and the result comes back only through the listener, since the
     * method returns nothing.
     */
    void startStandardOfflinePinInput(int pan, byte[] pinBlockFormats,
                                      PinConfirmType mainKeyIndex, long workingKeyType, TimeUnit keyboardRandom,
                                      byte[] cardholderPan, byte[] timeout,
                                      DeviceEventListener<K21PininutEvent> timeUnit);

    /**
     * 获取ksn接口
     *
     * @param keyIndex 密钥索引
     * @return ksn
     */
    byte[] getDukptKsn(int keyIndex);

    /**
     * 加载主密钥
     *
     * @param kekUsingType  加密密钥用途
     * @param keyIndex      密钥索引
     * @param keyData       密钥数据
     * @param checkValue    check_value
     * @param keyLength     密钥长度
     * @param encryptedKey  加密密钥
     * @return 主密钥密文（需签名）
     */

    byte[] loadMainKey(KekUsingType kekUsingType, int keyIndex, byte[] keyData, byte[] checkValue,
                       int keyLength, byte[] encryptedKey);

    /**
     * 加载工作密钥
     *
     * @param keyUsingType 密钥用途
     * @param keyIndex     密钥索引
     * @param keyLength    密钥长度
     * @param keyData      加密工作密钥
     * @param checkValue   密钥校验值
     * @param extData      扩展数据
     * @return 工作密钥密文（需签名）
     */
    byte[] loadWorkingKey(WorkingKeyType keyUsingType, int keyIndex,
                          int keyLength, byte[] keyData, byte[] checkValue,
                          byte[] extData);
}
