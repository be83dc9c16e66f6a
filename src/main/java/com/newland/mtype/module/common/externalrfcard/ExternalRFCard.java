package com.newland.mtype.module.common.externalrfcard;

import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.rfcard.RFKeyMode;
import com.newland.mtype.module.common.rfcard.RFResult;

/**
 * RF card reader on the external pad. Unlike ExternalPinInput this interface does not extend
 * Module. Connection setup through setPinpadType and pinPadPortInit mirrors the PIN and signature
 * interfaces. The block operations named after mif1 and mif0 follow a fixed order: reset, then
 * storeKey or loadKey, then authenticate on a block, and only then read, write, increment or
 * decrement that block. There are two powerOn overloads. One takes an ATR buffer and returns
 * boolean; the other takes the accepted card types and a PSAM id and returns an RFResult.
 */
public interface ExternalRFCard {
    /**
     * 三个字节，比如 V1.0
     * @return
     */
    public byte [] getVersion();

    /**
     * 控制RF卡上电
     *
     * @param atrBytes	关于卡片信息的字节数组
     * @return 返回Atr数据，成功则返回true，失败则返回false；
     */
    public boolean powerOn(byte[] atrBytes);

    /**
     * 执行apdu指令；
     *
     * @param apdu 待执行的apdu；
     * @return 返回结果；
     */
    public byte[] communicate(byte[] apdu);

    /**
     * 控制RF磁卡下电
     *
     * @return 成功返回true，否则返回false；
     */
    public boolean powerOff();

    /**
     * 设置pinpad的控制类型
     * @param extenalPinpadType pos与pinpad的连接类型
     * @param type	控制类型；0表示SPI(同MUP内联SPI接口设备)，1表示VIRTUAL(同mup内联设备),
     */
    public void setPinpadType(ExternalPinpadType extenalPinpadType,int type);

    /**
     * Opens the port with these line settings, as pinPadPortInit in ExternalPinInput does; true
     * when the port took them.
     */
    public boolean pinPadPortInit(BaudrateType baudrateType, DataBitType dataBitType, OddEvenCheckType parityType, StopBitType stopBitType);
    /**
     * mif1复位射频模块，使其准备好使用卡片；
     */
    public void reset();

    /**
     * mif1,mif0存储密钥；
     *
     * @param keyId 密钥编号
     * @param key 待存储的密钥；
     */
    public void storeKey(RFKeyMode keyMode, int keyId, byte[] key);

    /**
     * mif1，mif0加载密钥；
     *
     * @param keyId 密钥编号
     */
    public void loadKey(RFKeyMode keyMode, int keyId);

    /**
     * mif1,mif0进行认证（采用已加载的密钥）；
     *
     * @param keyMode	密钥模式,支持AB密钥
     * @param serial	卡片序列号
     * @param blockNo	需要认证的块；
     */
    public void authenticateByLoadedKey(RFKeyMode keyMode, byte[] serial, int blockNo);

    /**
     * mif1,mif0进行认证（采用扩展密钥）；
     *
     * @param keyMode 密钥模式,支持AB密钥
     * @param key 16个字节密钥；
     * @param blockNo	需要认证的块；
     * @param serial 卡片序列号
     */
    public void authenticateByExtendKey(RFKeyMode keyMode, byte[] key, int blockNo, byte[] serial);

    /**
     * 读取数据块
     *
     * @param blockNo 块号；
     * @return 返回读取到的数据块；
     */
    public byte[] readDataBlock(int blockNo);

    /**
     * 写入数据块
     *
     * @param blockNo 块号；
     * @param dataBlock 待写入的数据；
     */
    public void writeDataBlock(int blockNo, byte[] dataBlock);

    /**
     * 加数据操作
     *
     * @param blockNo 需要验证密钥的块号；
     * @param value 加的值
     */
    public void incrementOperation(int blockNo,byte [] value);

    /**
     * 减数据操作
     *
     * @param blockNo 需要验证密钥的块号；
     * @param value 减的值
     */
    public void decrementOperation(int blockNo,byte [] value);

    /**
     * 控制RF卡上电
     * @param rfCardTypes
     * @param psamId
     * @return
     */
    public RFResult powerOn(RFCardType[] rfCardTypes, byte[] psamId);


    /**
     * Reports whether a card is present in the field. getCardATS below returns the card's ATS
     * bytes.
     */
    public boolean isRfcardExist();

    public byte[] getCardATS();
}
