package com.newland.mtype.module.common.emv;

import com.newland.mtype.Module;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * 功能说明:非接触PBOC
 */
public interface QPBOCModule extends Module {

	/**
	 * 开始qpboc交易 执行QPBOC交易流程
	 *
	 * @param amount
	 * @param timeout
	 * @param timeunit
	 */
	EmvTransInfo startQPBOC(BigDecimal amount, long timeout, TimeUnit timeunit);

	/**
	 * 开始qpboc交易 执行QPBOC交易流程
	 *
	 * @param cardType
	 * @param dataProcessingSetting
	 * @param amount
	 * @param timeout
	 * @param timeunit
	 * @param isOnlinePin
	 */
	EmvTransInfo startQPBOC(int cardType, int dataProcessingSetting, BigDecimal amount, long timeout, TimeUnit timeunit, boolean isOnlinePin);

	/**
	 * This overload adds otherCurdebitValue right after amount. Both are BigDecimal, so swapping
	 * them still compiles and goes unnoticed. The timeout value is read in the given timeunit, as
	 * in the other overloads.
	 */
	EmvTransInfo startQPBOC(int cardType, int dataProcessingSetting,BigDecimal amount, BigDecimal otherCurdebitValue,long timeout, TimeUnit timeunit, boolean isOnlinePin);

	/**
	 * 设置PBOC加密配置
	 *
	 * @param config
	 */
	void setPBOCEncryConfig(PBOCEncryConfig config);


	/**
	 * 设置联机密码输入控制
	 *
	 * @param config
	 */
	void setOnlinePinConfig(OnlinePinConfig config);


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
