package com.newland.mtype.module.common.externaliccard;

import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.StopBitType;

/**
 * 外 置 IC 卡 读 卡 器 模 块
 */
public interface ExtICCardModule {
    /**
     * 设置外置 read 卡型
     *
     * @param externalPinpadType  外置 read 卡型
     * @param port                端口号
     * @param baudrate            波特率
     * @param dataBit             数据位
     * @param oddEvenCheck        校验位
     * @param stopBit             停止位
     * @return true 设置成功；false 设置失败
     */
    boolean init(ExternalPinpadType externalPinpadType, int port, BaudrateType baudrate, DataBitType dataBit,
            OddEvenCheckType oddEvenCheck, StopBitType stopBit);

    /**
     * 上电
     *
     * @return 卡片复位信息，存储指数式的格式
     */
    byte[] powerOn();

    /**
     * 下电
     */
    void powerOff();

    /**
     * 执行 apdu 指令
     *
     * @param command apdu 指令
     * @param params  扩展参数
     * @return apdu 指令返回内容
     */
    byte[] transmit(byte[] command, TransmitExtParams params);

    /**
     * 判断是否有卡
     *
     * @return 卡在位状态
     */
    boolean isCardIn();
}
