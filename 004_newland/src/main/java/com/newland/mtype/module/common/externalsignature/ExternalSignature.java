package com.newland.mtype.module.common.externalsignature;

/**
 * 外置手签仪接口
 */
public interface ExternalSignature {
    /**
     * 配对手签仪
     *
     * @return 是否成功
     */
    boolean handShake();

    /**
     * 设置签名超时时间
     *
     * @param timeout 单位秒,最大240秒,超过240秒自动设置为240秒
     */
    boolean setBordTimeout(int timeout);

    /**
     * 设置签名允许重签次数
     *
     * @param times 签名允许重签次数,0-255
     */
    boolean setBordReSignTimes(int times);

    /**
     * 控制手签仪蓝牙灯开关
     *
     * @param on 是否控制打开状态
     * @return 是否成功
     */
    boolean setBordLedBl(boolean on);

    /**
     * 切换手签仪模式
     *
     * @param needMac true需要mac,false不需要mac
     * @return 是否成功
     */
    boolean setBordMode(boolean needMac);

    /**
     * 启动电纸书签名
     *
     * @return 签名的图片
     */
    byte[] signInput(String tips);

    /**
     *  断开蓝牙连接
     */
    boolean signEnd();

}
