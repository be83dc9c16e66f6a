/*
 * Declares an external PIN pad module. It covers choosing the pad type and serial settings, PIN
 * entry that either blocks and returns an event or reports to a listener, and cancelling that
 * entry. It also covers MAC, encrypt and decrypt calls, loading main, working, RSA and IPEK keys,
 * and KSN handling. Further calls hash with SM3, write to the pad's screen and read its serial
 * number and version. Many methods come in pairs, a deprecated form next to a newer one that adds
 * an argument, selects keys by index or takes an extension params object.
 */
package com.newland.mtype.module.common.externalPin;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KSNKeyType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.KeyType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.MacResult;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface ExternalPinInput extends Module {
	/**
	 * This form takes only the pad type; the overload below also takes the serial hardware ID.
	 */
	@Deprecated
	public void setPinpadType(ExternalPinpadType externalPinpadType);

	/**
	 * 密码键盘类型，该方法在任何PIN输入方法之前调用
	 * @param externalPinpadType 外接密码键盘类型
	 * @param flisth：外接密码键盘串口硬件ID 1
	 */
	public void setPinpadType(ExternalPinpadType externalPinpadType,int flisth);
	/**
	 * @param baudrateType
	 * 外接密码键盘初始化,设置串口波特率、通讯协议
	 */
	public boolean pinPadPortInit(BaudrateType baudrateType, DataBitType dataBitType,OddEvenCheckType oddEvenCheckType,StopBitType stopBitType);
	/**
	 * 启动PIN输入，异步方法，结果保存于事件中<br>
	 * 用户根据PinInputEvent.isSuccess() = true，读取PinInputEvent.getEncryptPinBlock(),<br>
	 * 获得密文PIAN加密Block<br>
	 * @param workingKey 传入一组密文工作密钥:当前鉴权后可以调用接口setPinParam(PinInputParamSetting)时，此项可以忽略
	 * @param keyManage 密钥管理方式:当前鉴权后可以调用接口setPinParam(PinInputParamSetting)时，此项可以忽略
	 * @param accountInputType 卡号录入方式（参考AccountInputType）:参考AccountInputType枚举值
	 * @param accountNo 卡号,accountInputType = AccountInputType.INPUT时生效,prompt 提示语“请重复输入卡号”，prompt为空，则显示“Please input accountNo”， 如果prompt为@@DISABLE_SCREEN,表示关闭录入显示界面
	 * @param supportedPinLengths 输入密码长度,指定密码可录入位数，最长12，逗号分隔。补足0，全角*显示。特别的如果长度是0，表示不做密码输入，直接返回空密码。
	 * @param timeout 密码输入超时设置
	 * @param timeUnit 超时单位
	 * @param mode 密码按键类型
	 * @param listener PIN输入事件监听者
	 */
	@Deprecated
	public void startExternalPinInput(WorkingKey workingKey, KeyManageType keyManage,
									  AccountInputType accountInputType, String accountNo, int supportedPinLengths,
									  byte[] prompt, boolean randomPinPadEnable, long timeout,
									  TimeUnit timeUnit,int mode, DeviceEventListener<PinInputEvent> listener);
	/**
	 * 启动PIN输入，同步方法，异步结果直接返回，PIN密文存放在PinInputEvent.getEncryptPinBlock()
	 * @param workingKey 传入一组密文工作密钥:当前鉴权后可以调用接口setPinParam(PinInputParamSetting)时，此项可以忽略
	 * @param keyManage 密钥管理方式:当前鉴权后可以调用接口setPinParam(PinInputParamSetting)时，此项可以忽略
	 * @param accountInputType 卡号录入方式（参考AccountInputType）:参考AccountInputType枚举值
	 * @param accountNo 卡号,accountInputType = AccountInputType.INPUT时生效,prompt 提示语“请重复输入卡号”，prompt为空，则显示“Please input accountNo”， 如果prompt为@@DISABLE_SCREEN,表示关闭录入显示界面
	 * @param supportedPinLengths 输入密码长度,指定密码可录入位数，最长12，逗号分隔。补足0，全角*显示。特别的如果长度是0，表示不做密码输入，直接返回空密码。
	 * @param timeout 密码输入超时设置
	 * @param timeUnit 超时单位
	 * @param mode 密码按键类型
	 */
	@Deprecated
	public PinInputEvent startExternalPinInput(WorkingKey workingKey, KeyManageType keyManage, AccountInputType accountInputType, String accountNo, int supportedPinLengths, byte[] prompt, boolean randomPinPadEnable, long timeout, TimeUnit timeUnit,int mode);

    /**
     * Takes the timeout, screen colour and prompt language mode as plain ints, with no key
     * arguments, and delivers its PinInputEvent to the listener instead of returning it.
     */
    public void startExternalPlainPinInput(int timeout,int screenColor,int promptChineseMode,DeviceEventListener<PinInputEvent> resultEventDeviceEventListener);
	/**
	 * 取消密码输入
	 */
	public void cancelPinInput();




	/**
	 * Deprecated form that returns the MAC as raw bytes and takes no key management type.
	 */
	@Deprecated
	public byte[] calcMac(MacAlgorithm algorithm,WorkingKey workingKey,byte[] data,int keyIndex);
	/**
	 * Adds a KeyManageType to the deprecated form's arguments and wraps the output in a MacResult.
	 */
	public MacResult calcMac(MacAlgorithm algorithm, KeyManageType keyManageType, WorkingKey workingKey, byte[] data, int keyIndex);
	/**
	 * Deprecated form that loads the encrypted working key without any check value.
	 */
	@Deprecated
	public byte[] loadWorkingKey(WorkingKeyType keyType, int keyIndex, int masterKeyIndex, byte[] encrtptedWorkingKey);
	/**
	 * Same arguments as the deprecated form plus a checkValue array sent with the encrypted key.
	 */
	byte[] loadWorkingKey(WorkingKeyType keyType, int keyIndex, int masterKeyIndex, byte[] encrtptedWorkingKey, byte[] checkValue);
	/**
	 * Deprecated form that selects the cipher through an EncryptType and calls the key slot
	 * mainkeyNum.
	 */
	@Deprecated
	public byte[] encrypt(WorkingKey workingKey, EncryptType type, byte[] data, byte[] initVector, int mainkeyNum);
	/**
	 * Selects the cipher through an EncryptAlgorithm and takes the IV before the data, unlike the
	 * deprecated form, which takes the data first.
	 */
	public byte[] encrypt(EncryptAlgorithm algorithm, WorkingKey workingKey, byte[] iv, byte[] data, int keyIndex);

	/**
	 * 计算磁道数据的MAC值
	 *
	 * @param workingKey                 传入一组密文工作密钥
	 */
	public byte[] calculateTrackData(WorkingKey workingKey, byte[] data, int keyIndex, MSDAlgorithm algorithm);

	/**
	 * Deprecated mirror of the old encrypt form, with the same EncryptType, IV and mainkeyNum
	 * arguments.
	 */
	@Deprecated
	public byte[] decrypt(WorkingKey workingKey, EncryptType type, byte[] encrtptedData, byte[] initVector, int mainkeyNum);
	/**
	 * Mirrors the newer encrypt form, with the algorithm first and the IV before the data.
	 */
	byte[] decrypt(EncryptAlgorithm encryptAlgorithm,WorkingKey workingKey, byte[] iv, byte[] data, int keyType);
	/**
	 * Deprecated form that takes only an index and key data, while the other loadMainKey also
	 * takes a KEK usage type, old and new indices and a check value.
	 */
	@Deprecated
	public byte[] loadMainKey(int expIndex, byte[] expKeyData);

	/**
	 * Chooses the MAC algorithm through an int flag, whereas calcMac takes a MacAlgorithm enum.
	 */
	public void setMacAlg(int macAlgFlag);

	/**
	 * Takes each line as raw bytes; the overload at the end of this interface takes Strings plus a
	 * MessageExtParams.
	 */
	public  boolean showMessage(List<byte[]> messageList);

	/**
	 * Returns a boolean status, as showMessage does.
	 */
	public boolean clearScreen();

	//扩展
	@Deprecated
	public ExtTransResult extKeyboardUnvTransmission(int timeout,int tossFlag,TimeUnit timeUnit,byte[] outParams);
	/*密码输入*/
	@Deprecated
	public void startExternalPinInput(WorkingKey workingKey, KeyManageType keyManage, AccountInputType accountInputType, String accountNo, int mkeyIndex, int wkeyIndex, byte[] prompt, boolean randomPinPadEnable, long timeout, TimeUnit timeUnit,int mode, DeviceEventListener<PinInputEvent> listener);

	/**
	 * Picks the keys by main and working key index instead of a WorkingKey object, takes no
	 * timeout or prompt arguments, and passes further options in a PinpadExtParams. The result
	 * goes to the listener.
	 */
	public void startExternalPinInput(KeyManageType keyManage, int mkeyIndex, int wkeyIndex, String accountNo, int supportedPinLengths, DeviceEventListener<PinInputEvent> listener, PinpadExtParams pinpadExtParams);

	/**
	 * Takes the public key as separate modulus and exponent byte arrays together with a working
	 * key index, and reports to the listener like the online form above.
	 */
	public void startOfflinePinInput(int timeout, KeyManageType keyManage, int wkeyIndex, byte[] modulus, byte[] exponent, DeviceEventListener<PinInputEvent> listener, PinpadExtParams pinpadExtParams);

	/*硬件序列号获取*/
	public String getSn();

	//密码键盘主密钥加解密
	byte[] decryptByMainkey(byte[] srcData, int mainkeyIndex);

	//密码键盘轮密钥
	byte[] loadMainKey(KekUsingType kekUsingType, int oldMainkeyIndex, byte[] mainkeyValue, byte[] mianKeyCheckValue, int newMainkeyIndex);
	/*
	 * 密码键盘生成公私钥接口
	 * 返回值：false/true 失败/成功
	 *
	 * index：密钥索引号
	 *
	 * keyType：密钥类型，具体如下:
	 * 		1:RSA_master_private;
	 * 		2:RSA_master_public;
	 * 		3:RSA_work_private;
	 * 		4:RSA_work_public;
	 * 		5:RSA_public;
	 *
	 * keyIndex:密钥是由谁加密，属于第几组密钥
	 *
	 * bits 密钥强度 1024或2048
	 *
	 * pubKeyMode:公钥格式 具体如下
	 * 		NTRY_12_B_NTRY_09_B	= 0;
	 * 		NTRY_09_B_NTRY_12_B	= 1;
	 * 		NTRY_20_B_NTRY_20_B	= 2;
	 * */
	public boolean genKeyPair(int index, int keyType,int keyIndex, int pubKeyMode, int bits);

	/*获取公钥*/
	public byte[] getPubKey(int keyIndex, int keyType, int writeType);

	/*写入公私钥
	* *返回值：false/true 失败/成功
	* index:密钥索引
	* keyType: 密钥类型：分为RSA_private和RSA_public
	* keyIndex： 密钥用于加密还是解密
	* writeType：写入类型
	* data：密钥数据
	* checkData：校验值*/
	public boolean loadKey(int index, int keyType,int keyIndex, int writeType, byte[] data, byte[] checkData);

	/*计算sm3*/
	public byte[] calcSM3(byte[] data);

	/*
	* 1024密钥加解密
	* 返回值：false/true 失败/成功
	* 1024密钥加解密数据
	 */
	public boolean loadRSA(int rsaMode, int useMode, byte[] modulus, byte[] exponent);

	/**
	 * Takes the same useMode argument as loadRSA and returns the processed bytes directly rather
	 * than a boolean.
	 */
	public byte[] rsaEncryDecry(int useMode, byte[] srcDate);

	//检查密钥是否存在
	public boolean checkKeyIsExist(KeyType keyType, int keyId ,byte[] extParams);
	//装载IPEK
	public boolean loadIPEK(KSNKeyType ksnKeyType,int keyId,byte[] IPEKValue,byte[] KSNValue,int groupKeyID,byte[] checkMode);
	//KSN自增
	public  boolean ksnIncrease(int groupKeyID);
	//获得dukptKSN
	public byte[] getDukptKsn(int groupKeyID);
	//删除密钥
	public boolean deleteKey(KeyType keyType, int keyIndex);
	//删除所有密钥
	public boolean deleteAllKeys();
	//返回主页面--">"
	public void backToMainScreen();
	//获取密码键盘版本信息
	public byte[] getVersion();






	/**
	 * Sets the same flag that PinpadInitExtParams holds as isRestructureCommand, which defaults to
	 * true there.
	 */
	public void setRestructureCommand(boolean isRestructureCommand);

	/**
	 * Takes the lines as Strings together with a MessageExtParams, unlike the byte-array overload
	 * above.
	 */
	public boolean showMessage(List<String> words, MessageExtParams messageExtParams);
}
