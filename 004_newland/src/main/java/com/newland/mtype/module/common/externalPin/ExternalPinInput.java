package com.newland.mtype.module.common.externalPin;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;

import java.util.concurrent.TimeUnit;

/** 
 * 外置密码键盘接口 
 */  
public interface ExternalPinInput extends Module {

	/**
	 * 
	 * 设置密码键盘配置
	 * 
	 * @param pinpadType 密码键盘类型
	 */

    void setPinpadType(ExternalPinpadType pinpadType);
    
    /**
     * Configures the serial link to the external pinpad; the four values describe one frame format
     * and are passed together.
     */
    void pinPadPortInit(BaudrateType baudrateType, DataBitType dataBitType, OddEvenCheckType oddEvenCheckType,
                        StopBitType stopBitType);

    /** 
     * 启动密码输入 
     * <p>您至少需要指定以下条件 
     * <li>工作密钥索引
     * <li>账号是否明文传输 
     * <li>密钥类型 
     * <li>密钥加密的密钥类型 
     * <li>密码输入的等待时长 
     * @param workingKey 工作密钥
     * @param accountInputType 账号输入类型，支持自动获取和手动输入，当手动输入时，账号长度的合法性校验由使用者负责 
     * @param hasAccount 如果账号是手动输入的类型，此字段是指示密码键盘区分加密算法的依据之一
     * @param accounts 用户账号,不传递账号时，将采用0账号，同时不屏蔽密码明文日志
     * @param fillOddNumControlRegistAdd 填充奇点控制寄存器地址
     * @param fillOddNumControlRegistData 填充奇点控制寄存器数据
     * @param listener 密码输入结果监听器 
     */  
    void startExternalPinInput(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType, String hasAccount, int accounts,
    		byte[] fillOddNumControlRegistAdd, boolean fillOddNumControlRegistData, long timeoutCode, TimeUnit timeoutUnit, int suportType, DeviceEventListener<PinInputEvent> listener);  
    
    /**
     * Blocking form of the listener variant above: it returns the PinInputEvent instead of
     * delivering it to a listener, so the caller's thread waits up to timeoutCode in timeoutUnit.
     */
    PinInputEvent startExternalPinInput(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType, String hasAccount, int accounts,
    		byte[] fillOddNumControlRegistAdd, boolean fillOddNumControlRegistData, long timeoutCode, TimeUnit timeoutUnit, int suportType) ;   
    
    /**
     * Cancels a PIN entry started by either startExternalPinInput form; the outcome of the
     * cancelled entry is left to the implementation.
     */
    void cancelPinInput();
    
    /**
     *计算mac数据
     * @param macGeneralMode mac计算方式
     * @param workingkeyType  密钥工作类型
     * @param mac_data  mac数据源
     * @param workingkeyIndex 密钥索引
     * @return mac数据
     */
    byte[] calcMac (MacAlgorithm macGeneralMode , WorkingKey workingkeyType, byte[] mac_data, int workingkeyIndex);
    
    /**
     * 装载工作密钥
     * @param workingKeyIndex 工作密钥索引值
     * @param keyData 工作密钥密文值
     * @return 输出结果
     */
    byte[] loadWorkingKey(WorkingKeyType keyType, int workingKeyIndex, int keyLength, byte[] keyData);
    
    /**
     * 算法加密
     * @param data 待加解密数据
     * @param validLength 数据不为8整数倍的处理规则（值为2-7）
     * @param workingkeyIndex 密钥索引
     * @return 算法加密结果
     */
    byte[] encrypt(WorkingKey workingkeyIndex, EncryptType encryptType, byte[] data, byte[] validLength, int method);
    
    /**
     * 算法解密
     * @param data 待加解密数据
     * @param validLength 数据不为8整数倍的处理规则（值为2-7）
     * @param workingkeyIndex 密钥索引
     * @return 算法解密结果
     */
    byte[] decrypt(WorkingKey workingkeyIndex, EncryptType encryptType, byte[] data, byte[] validLength, int method);
    
    /**
     * 装载主密钥
     * @param index 主密钥索引
     * @param keyData 主密钥数据
     * @return 装载结果
     */
    byte[] loadMainKey(int index, byte[] keyData);
    
    /**
     * 匹配密钥键盘通讯
     * @param inputLen   发送长度
     * @param readTimeoutType 接收超时类型
     * @param inputdata 发送数据
     * @return 数据
     */
    ExtTransResult extKeyboardUnvTransmission(int extkeyboardType, int inputLen, TimeUnit readTimeoutType, byte [] inputdata);

    /**
     * Starts plaintext PIN entry on the external pinpad; startlen and inputlength bound the number
     * of digits accepted, and the result goes to the listener.
     */
    void startExternalPlainPinInput(int startlen, int inputlength, final int timeout,
                                    final DeviceEventListener<PinInputEvent> listener);

}
