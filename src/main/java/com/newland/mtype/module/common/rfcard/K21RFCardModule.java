package com.newland.mtype.module.common.rfcard;

import java.util.concurrent.TimeUnit;

/**
 * 非接认证模组对外提供的接口
 */
public interface K21RFCardModule extends RFCardModule {
    /**
     * 激活非接触CPU卡
     *
     * @return
     */
    public RFResult activateRFCard();

    /**
     * 开启非接触卡上电
     *
     * @param cardTypes  查找的卡种类
     * @param timeout    超时时间
     * @param timeUnit   时长单位
     * @param mifareMode 0x00:不进防碰撞,直接应答ATQA/ATQB ;0x01 : ;0x02:防碰撞
     * @return
     */
    public RFResult powerOn(RFCardType[] cardTypes, int timeout, TimeUnit timeUnit, byte mifareMode);

    public RFResult powerOn(RFCardParam param);

    public byte[] getCardATS();

    public byte[] m0Authen(byte[] blockNums, long timeout, TimeUnit timeUnit);
}
