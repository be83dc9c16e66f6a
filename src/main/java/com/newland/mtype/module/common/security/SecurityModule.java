package com.newland.mtype.module.common.security;

import com.newland.mtype.DeviceInfo;
import com.newland.mtype.Module;

/**
 * Device identity, key and communication operations. updateIdentifySecurity and the deprecated
 * updateDeviceInfo declare UnsupportedOperationException, so callers must be ready to catch it.
 * The track and PIN public-key updates take BER-TLV data and are deprecated.
 * bidirectionalAuthentication and generateAsymmetricData both report through an
 * AuthenticationResult.
 */
public interface SecurityModule extends Module{
	
	/**
	 * 获取产品信息
	 */
	DeviceInfo getDeviceInfo();

	/**
	 * 通过音频接口获取设备信息。
	 */
	DeviceInfo getDeviceInfoByAudio();

	/**
	 * 获取安全随机数
	 */
	byte[] getSecurityRandom();
	
	/**
	 * 设备鉴别
	 * @param serverRandom 服务端随机数
	 */
	String deviceIdentify(CertifiedModel certifiedModel ,byte[] serverRandom);
	
	/**
	 * 服务器鉴别
	 * @param signatureData 
	 */
	 void serverIdentify(CertifiedModel certifiedModel ,byte[] signatureData);
	
	/**
	 * 升级设备身份认证信息
	 * @param deviceCertifiedKeys 认证信息
	 */
	void updateIdentifySecurity(CertifiedModel certifiedModel ,byte[] deviceCertifiedKeys) throws UnsupportedOperationException;

	/**
	 * 升级设备信息
	 * @param deviceCertifiedKeys
	 * @throws UnsupportedOperationException
	 */
	@Deprecated
	void updateDeviceInfo(byte[] deviceCertifiedKeys) throws UnsupportedOperationException;
	
	/**
	 * 更新磁道公钥
	 * @param data BER-TLV数据
	 */
	@Deprecated
	void updateTrackPublicKey(byte[] data);
	
	/**
	 * 更新PIN 时使用的卡片公钥
	 * @param data BER-TLV数据
	 */
	@Deprecated
    void updatePinPublicKey(byte[] data);


	/**
	 * 设置CSN
	 * @param csn
	 */
	void setCSN(String csn);
	
	/**
	 * 双向认证流程
	 * @param authenticationType 认证方式
	 * @param authDataMode 是否通过后台获取签名Data
	 * @param keytype 密钥类型
	 * @param keyindex 密钥索引
	 * @param inData 原始公钥信息
	 * @param outData 
	 * @param extraData 额外信息
	 */
	AuthenticationResult bidirectionalAuthentication(AuthenticationType authenticationType,
			AuthDataMode authDataMode, int keytype, int keyindex,
			byte[] inData, byte[] outData, byte[] extraData);
	
	/**
	 * 生成非对称密钥对
	 * @param keyType
	 * @param keyIndex
	 * @param keyLength
	 */
	AuthenticationResult generateAsymmetricData(int keyType, int keyIndex, int keyLength);


	/**
	 * 设置通信模式
	 * @param communicationMode
	 * @return true设置成功
	 * */
	boolean setCommunicationMode(CommunicationMode communicationMode);


	/**
	 * 设置语言
	 * @param languageType 语言类型
	 */
	void setLanguageType(String languageType);

}
