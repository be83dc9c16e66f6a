package com.newland.mtype.module.common.externalrfcard;

/**
 * 外接小卡模块
 */
public interface ExternalRFCard {
    /**
     * 获取版本信息
     */
    byte[] getVersion();

    /**
     * 银行卡上电复位(silent-更新读卡器代码时使用的上电复位方式，不适用权限管理交互,必需时请使用powerOn())
     */
    boolean powerOn(byte[] reserved);

    /**
     * 银行卡发送apdu（适用于非PBOC接触卡）
     */
    byte[] communicate(byte[] apdu);

    /**
     * 银行卡下电
     */
    boolean powerOff();
}
