package com.newland.mtype.module.common.emv;

import android.content.Context;

import com.newland.mtype.Module;

import java.util.List;
import java.util.Set;

/**
 * emv模块功能接口
 * 
 */
public interface EmvModule extends Module {

	/**
	 * This is the only member of the interface that takes an Android Context; none of the other
	 * calls here carry one.
	 */
	void initEmvModule(Context context);

	/**
	 * The tag is passed as one int holding all of its bytes, as in 0x9F26, which is the same form
	 * used in EmvTagDefined. It is not split into separate bytes.
	 */
	EmvTagRef getSystemSupportTagRef(int tag);

	/**
	 * 清除指定RID下的CA公钥
	 * 
	 * @param rid
	 * @return
	 */
	boolean clearAllCAPublicKey(byte[] rid);

	/**
	 * 清除所有的CA公钥
	 * 
	 * @return
	 */
	boolean clearAllCAPublicKey();

	/**
	 * 删除指定的CA公钥
	 * 
	 * @param rid
	 * @param keyIndex
	 * @return
	 */
	boolean deleteCAPublicKey(byte[] rid, int keyIndex);

	/**
	 * 使用指定的rid和公钥索引，获取一个ca公钥
	 * 
	 * @param rid
	 * @param index
	 * @return
	 */
	CAPublicKey fetchSpecifiedCAPublicKey(byte[] rid, int index);

	/**
	 * 添加CA公钥
	 * 
	 * @param rid
	 * @param caPublicKey
	 * @return
	 */
	boolean addCAPublicKey(byte[] rid, CAPublicKey caPublicKey);

	/**
	 * 使用指定格式的数据将ca公钥信息写入到模块
	 * 
	 * @param data
	 * @return
	 */
	boolean addCAPublicKeyWithDataSource(byte[] data);

	/**
	 * 清除所有的AIDConfig
	 * 
	 * @return
	 */
	boolean clearAllAID();

	/**
	 * 添加新的AID
	 * 
	 * @param aidConfig
	 * @return
	 */
	boolean addAID(AIDConfig aidConfig);

	/**
	 * 使用指定格式的数据指写入AID信息
	 * 
	 * @param data
	 * @return
	 */
	boolean addAIDWithDataSource(byte[] data);

	/**
	 * 删除指定的AIDconfig
	 * 
	 * @param aid
	 * @return
	 */
	boolean deleteAID(byte[] aid);

	/**
	 * 获取指定Aid的AIDConfig
	 * 
	 * @param aid
	 * @return
	 */
	AIDConfig fetchSpecifiedAID(byte[] aid);

	/**
	 * 获取全部的AID配置AIDConfig
	 * 
	 * @return
	 */
	List<AIDConfig> fetchAllAID();

	/**
	 * 设置一些emv过程中需要的终端参数，如果产商名称，终端类型等
	 * 
	 * @param config
	 * @return
	 */
	boolean setTrmnlParams(TerminalConfig config);

	/**
	 * 设置联机密码输入控制
	 * 
	 * @param config
	 */
	void setOnlinePinConfig(OnlinePinConfig config);

	/**
	 * 设置PBOC的交易过程中的数据加密配置
	 * 
	 * @param config
	 */
	void setPBOCEncryConfig(PBOCEncryConfig config);

	/**
	 * 根据指定的标签去获取卡片内容，如果卡片没有需要的tag，则不放回该tag
	 * 
	 * @param tags
	 * @return
	 */
	EmvCardInfo getAccountInfo(Set<Integer> tags);

	/**
	 * 获取一个EMV交易控制器.通过该控制器主动控制EMV交易过程
	 * 
	 * @param emvNotifyListener
	 * @return
	 */
	EmvTransController getEmvTransController(final EmvControllerListener emvNotifyListener);
	
	/**
	 * 清除指定RID下的CA公钥 
	 * 
	 * @param Rid 5字节
	 * @return
	 */
	boolean clearCAPublicKeyByRid(byte[] Rid);

	/**
	 * 多应用选择标志。
	 * 
	 * @param flag
	 */
	void setMuitiAppSelectFlag(byte flag);
	
	/**
	 * 获取多应用选择标志。
	 * 
	 * @return
	 */ 
	byte getMuitiAppSelectFlag();

	/**
	 * 获取用户参数
	 * 
	 * @return
	 */
	byte[] getCustomParams();

	/**
	 * 存储用户参数
	 * 
	 * @param d
	 */
	void setCustomParams(byte[] d);
}
