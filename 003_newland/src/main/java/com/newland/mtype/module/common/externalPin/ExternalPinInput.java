package com.newland.mtype.module.common.externalPin;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface ExternalPinInput extends Module {

    /**
     * 设置pinpad的控制类型,pos与pinpad的连接类型为serial
     *
     * @param extenalPinpadType
     */
    void setPinpadType(ExternalPinpadType extenalPinpadType);

    /**
     * 设置pinpad的控制类型
     *
     * @param extenalPinpadType pos与pinpad的连接类型
     * @param type              控制类型；0表示SPI(同MUP内联SPI接口设备)，1表示VIRTUAL(同mup内联设备),
     */
    void setPinpadType(ExternalPinpadType extenalPinpadType, int type);

    /**
     * 端口初始化
     *
     * @param dataBitType  数据位
     * @param parityType   校验位
     * @param baudrateType 数据传输波特率
     * @param stopBitType  停止位
     * @return 是否连接成功
     */
    boolean pinPadPortInit(BaudrateType baudrateType, DataBitType dataBitType, OddEvenCheckType parityType, StopBitType stopBitType);

    /**
     * 控制外接键盘输入
     *
     * @param workingKey         工作密钥；
     * @param keyManageType      密钥管理类型, 如果是外置Pin键盘，须为DUKPT;
     * @param accountInputType   账号输入方式；1.FROM_MSR---从磁卡中获取，2.INTELLIGENCE---智能获取，
     * @param account            卡账号，12位，当accountInputType为FROM_MSR时有效；
     * @param pinLength          pin密码长度；
     * @param pinBlockTransitKey pin密码的传输密钥,sn号为固定长度8字节
     * @param isPlain            pin-block明文输出
     * @param timeout            超时时间；
     * @param timeUnit           超时时间单位；
     * @param encryptType        密码加密算法：0( DES), 1( 3DES),null或者其他值( 由终端设置)
     * @param eventListener      输入结果的监听器
     */
    void startExternalPinInput(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType,
                               String account, int pinLength, byte[] pinBlockTransitKey, boolean isPlain, long timeout, TimeUnit timeUnit, int encryptType,
                               DeviceEventListener<PinInputEvent> eventListener);

    /**
     * 控制外接键盘输入
     *
     * @param workingKey         工作密钥
     * @param keyManageType      密钥管理类型, 如果是外置Pin键盘，须为DUKPT;
     * @param accountInputType   账号输入方式；1.FROM_MSR---从磁卡中获取，2.INTELLIGENCE---智能获取，
     * @param account            卡账号，12位，当accountInputType为FROM_MSR时有效；
     * @param pinLength          pin密码长度
     * @param pinBlockTransitKey pin密码的传输密钥,sn号为固定长度8字节
     * @param isPlain            pin-block明文输出
     * @param timeout            超时时间；
     * @param timeUnit           超时时间单位；
     * @param encryptType        密码加密算法：0( DES), 1( 3DES),null或者其他值( 由终端设置)
     * @return 输入的pin密码加密后的结果；
     */
    PinInputEvent startExternalPinInput(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType,
                                        String account, int pinLength, byte[] pinBlockTransitKey, boolean isPlain, long timeout, TimeUnit timeUnit, int encryptType);

    /**
     * 取消操作
     */
    void cancelPinInput();

    /**
     * 对数据进行MAC计算；
     *
     * @param macAlgorithm mac算法
     * @param workingKey   工作密钥；
     * @param data         需要计算MAC的数据；
     * @param encryptType  0( DES), 1( 3DES),null或者其他值( 由终端设置)
     * @return 返回传入数据的MAC值；
     */
    byte[] calcMac(MacAlgorithm macAlgorithm, WorkingKey workingKey, byte[] data, int encryptType);

    /**
     * 加载MPK工作密钥
     *
     * @param workingKeyType WorkingKeyType
     * @param ksn            非主密钥加载方式下,ksn传入null
     * @param encryptType    0( DES), 1( 3DES),null或者其他值( 由终端设置)
     * @param encryptedKey   加密之后的密钥数据，如果是非主密钥加载方式下，密文的格式是明文密钥和kcv拼接
     * @return kcv
     */
    byte[] loadWorkingKey(WorkingKeyType workingKeyType, int ksn, int encryptType, byte[] encryptedKey);

    /**
     * DES加密
     *
     * @param workingKey  加密密钥
     * @param data        待加密明文
     * @param iv          加密iv，vr为空表示是ECB方式加密；非空表示CBC方式加密，其长度为8的倍数；
     * @param encryptType 0( DES), 1( 3DES),null或者其他值( 由终端设置)
     * @return 加密结果
     */
    byte[] encrypt(WorkingKey workingKey, EncryptType encryptType, byte[] data, byte[] iv, int padding);

    /**
     * @param workingKey
     * @param dataKey
     * @param encryptType 0( DES), 1( 3DES),null或者其他值( 由终端设置)
     * @param msdAlgorithm
     * @return
     */
    byte[] calculateTrackData(WorkingKey workingKey, byte[] dataKey, int encryptType, MSDAlgorithm msdAlgorithm);

    /**
     * DES解密
     *
     * @param workingKey  解密密钥
     * @param data        待解密密文
     * @param iv          解密iv，vr为空表示是ECB方式加密；非空表示CBC方式加密，其长度为8的倍数；
     * @param encryptType 0( DES), 1( 3DES),null或者其他值( 由终端设置)
     * @return 解密结果
     */
    byte[] decrypt(WorkingKey workingKey, EncryptType encryptType, byte[] data, byte[] iv, int padding);


    /**
     * 加载包含明文及校验的密钥
     *
     * @param whichOne   指定主密钥组,如，0002，表示主密钥的第2组
     * @param plainKey   长度是24字节
     * @return 加载结果，如果成功，返回校验值,否则，返回null
     */
    byte[] loadMainKey(int whichOne,byte[] plainKey);
    /**
     * 公钥密文传输密钥
     *
     * @param startKeyId 明文起始密钥ID（传输密钥ID）,如：0
     * @param cipherlen  密文长度
     * @return
     */
    ExtTransResult extKeyboardUnvTransmission(int startKeyId, int endKeyId, TimeUnit timeUnit, byte [] cipherlen);

    /**
     * 控制外接键盘输入,采用明文方式传输PIN
     *
     * @param startKeyNo
     */
    void startExternalPlainPinInput(int startKeyNo, int timeout,int encryptType, DeviceEventListener<PinInputEvent> eventListener);

    /**
     * 加密(可以指定加密算法)
     *
     * @param encryptAlgorithm
     * @param encryptKey
     * @param encryptData
     * @param initVector
     * @param paddingType
     * @return
     */
    byte[] encrypt(EncryptAlgorithm encryptAlgorithm, WorkingKey encryptKey, byte[] encryptData, byte[] initVector, int paddingType);


    /**
     * 解密(可以指定加密算法)
     *
     * @param decryptAlgorithm
     * @param decryptKey
     * @param decryData
     * @param initVector
     * @param paddingType
     * @return
     */
    byte[] decrypt(EncryptAlgorithm decryptAlgorithm, WorkingKey decryptKey, byte[] decryData, byte[] initVector, int paddingType);

    /**
     * 设置mac算法，如果设置成功，则文档中各个接口的encryptType参数无效
     *
     * @param macAlg
     */
    void setMacAlg(int macAlg);

    /**
     * 在外接键盘上显示一串信息 行数应该不超过8行
     *
     * @param messages 格式：比如每行一串数字用空格隔开：空白
     * @return 操作成功与否
     */
    boolean showMessage(List<byte[]> messages);

    /**
     * 清空上面显示的内容
     *
     * @return 操作成功与否
     */
    boolean clearScreen();

    /**
     * 进行pin加密
     *
     * @param workingKey         工作密钥，mpk加密的密文值 ，idReader的pinkey密文传入空值null，指定密钥编号；
     * @param keyManageType      密钥管理模式, 如果是外置Pin键盘，须为DUKPT;
     * @param accountInputType   账号输入方式；1.FROM_MSR---从磁卡中获取，2.INTELLIGENCE---智能获取，
     * @param account            卡账号，12位，当accountInputType为FROM_MSR时有效；
     * @param pinLength          pin密码长度；
     * @param firstKeyAndKeyLen  从1开始的密钥号和密钥长度，例如1008,表示Pin密钥标识是1，密钥长度是8。
     * @param pinBlockTransitKey 传输密钥：密钥管理模式为DUKPT时,sn号为固定长度8字节；密钥管理模式是MPK时,为被MPK加密后的密钥值；
     * @param isPlain            用明文传递pin
     * @param timeout            超时时间；
     * @param timeUnit           超时时间单位；
     * @param encryptType        pinBlock加密算法： 0:DES, 1:3DES, 2:SM4
     * @param eventListener      输入结果的监听器；
     */
    void startExternalPinInput(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType,
                               String account, int pinLength, int firstKeyAndKeyLen, byte[] pinBlockTransitKey, boolean isPlain, long timeout,
                               TimeUnit timeUnit, int encryptType, DeviceEventListener<PinInputEvent> eventListener);

    /**
     * 读取终端SN号
     *
     * @return
     */
    String getSn();

    /**
     * 使用私有主密钥解密
     *
     * @param key 解密密钥
     * @return 解密结果
     */
    byte[] decryptByMainkey(byte[] key, int encryptType);

    /**
     * KEK解密
     * 加载密钥，对称密钥加载，密钥加密在ENC。
     *
     * @param kekUsingType              使用的KEK方式：0：主密钥 1：保留 2：保留 3：DUKPT 4：SM2  5：RSA公钥 6：保留 7: 保留
     * @param kekIndex                  Kek组索引：[0-30] 国密算法KekIndex>=63，非国密算法KekIndex<30
     * @param loadKekKeyName            Kek密钥名：使用SM2时，填0；使用RSA时，填65535；使用DUKPT时，填0；
     * @param kekEncryptionKeyComponent 使用密钥加密KEK, 该项仅在kekUsingType使用非对称方式（如SM2、RSA公钥加载对称密钥时）时，才需要使用该密钥解密KEK分量，否则填null
     * @param keyAlgorithm              Kek密钥算法：0：TDES  1：SM4
     */
    byte[] loadMainKey(KekUsingType kekUsingType, int kekIndex, byte[] loadKekKeyName, byte[] kekEncryptionKeyComponent, int keyAlgorithm);

    /**
     * 生成公私钥对
     *
     * @param keyType                     公私密钥类型：0：SM2  1：RSA 。
     * @param keyAlgorithm                密钥标识: 0：TDES  1：SM4（有效密钥标识：0-65534，其中密钥标识数值小于等于63时为非国密算法，数值大于63时为国密算法）。
     * @param keyIndex
     * @param selfKeyName                 公钥密钥标识 密钥标识，组号 ，2个字节  密钥号 ，2个字节（1~2048，）。
     * @param selfkeyComponentProtectMode 分量保护方式：0：公钥保护  1：主密钥保护
     * @return java.lang.Boolean
     */
    boolean genKeyPair(int keyType, int keyAlgorithm, int keyIndex, int selfKeyName, int selfkeyComponentProtectMode);

    /**
     * 获取公钥
     *
     * @param keyType  公私密钥类型：0：SM2  1：RSA 。
     * @param keyIndex 密钥组索引，1~32
     * @param index    公钥密钥号
     * @return
     */
    byte[] getPubKey(int keyType, int keyIndex, int index);

    /**
     * 加载密钥，非对称密钥加载，用于分发/分量卡。
     *
     * @param keyType                                               公私密钥加载方式：0：SM2私钥 1：SM2公钥 2：RSA私钥 3：RSA公钥
     * @param keyNameLen keyClassIndex 组索引[1-32],密钥标识，4个字节 ，组号 ，2个字节  密钥号 ，2个字节（其有效值：0-2048，）
     * @param selfKeyName                                           公私密钥标识:  密钥标识，组号 ，2个字节  密钥号 ，2个字节（其有效值：0-2048，）
     * @param keyComponentProtectionKeyName                         密钥使用私钥/分量加密时使用的公钥:  密钥标识，组号 ，2个字节  密钥号 ，2个字节（其有效值：0-2048，），使用公钥保护密钥时填写要加密的公钥索引，否则填写公私密钥标识即可。
     * @param dataOrKeyData                                         根据keyType决定，当为公私钥加载时，输入公私钥数据密文,并且由keyComponentProtectionType决定是否解密。
     * @param pDecryptedObject
     */
    boolean loadKey(int keyType, int keyNameLen, int selfKeyName, int keyComponentProtectionKeyName, byte[] dataOrKeyData, byte[] pDecryptedObject);

    /**
     * 计算sm3值
     *
     * @param workingData
     * @return
     */
    byte[] calcSM3(byte[] workingData);
}
