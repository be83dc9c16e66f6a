package com.newland.mtype.module.common.externalsignature;

import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.StopBitType;

/**
 * External signature board. The setters each return false when a value is rejected, and the
 * Javadoc gives the board defaults as a 30 second timeout, 10 re-signs, no background, backlight
 * on and QR-code mode on. signEnd closes the QR-code screen that signInput opens.
 */
public interface ExternalSignature {

    /**
     * 和外接版握手 参数取默认值，如果参数设置错误会返回false
     */
    boolean handShake();

    /**
     * 设置签名超时时间 默认30秒 如果设置错误，会返回false
     *
     * @param Timeout
     * @return
     */
    boolean setBordTimeout(int Timeout);

    /**
     * 设置重签次数，默认10次 如果设置错误，会返回false
     *
     * @param Times
     * @return
     */
    boolean setBordReSignTimes(int Times);

    /**
     * 设置签名背景图片 ，需先使用工具将该图片导入外接签字板,且重启该外接键盘才能使该背景图片生效 默认为false true表示有背景 false表示没有背景
     *
     * @param isHaveBackground
     * @return
     */
    boolean setBitmapbackground(boolean isHaveBackground);

    /**
     * 设置背光灯。默认true 打开 true表示打开背光等 false表示关闭背光灯
     *
     * @param isBright
     * @return
     */
    boolean setBordLedBl(boolean isBright);

    /**
     * 设置是否需要扫码签名 默认true 需要扫码 true表示需要扫码 false表示不需要扫码
     *
     * @param isQrCodeMode
     * @return
     */
    boolean setBordMode(boolean isQrCodeMode);

    /**
     * 签名输入
     *
     * @param seri
     */
    byte[] signInput(String seri);

    /**
     * 调用该方法会关闭二维码显示界面，立即返回true
     */
    boolean signEnd();

    /**
     * 设置pinpad的控制类型
     *
     * @param extenalPinpadType pos与pinpad的连接类型
     * @param type              控制类型；0表示SPI(同MUP内联SPI接口设备)，1表示VIRTUAL(同mup内联设备),
     */
    void setPinpadType(ExternalPinpadType extenalPinpadType, int type);

    /**
     * As in ExternalRFCard, this returns void, so callers cannot tell from it whether the port
     * opened.
     */
    void pinPadPortInit(BaudrateType baudrateType, DataBitType dataBitType, OddEvenCheckType parityType, StopBitType stopBitType);
}
