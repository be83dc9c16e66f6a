package com.newland.mtype.module.common.scanner;

import android.content.Context;
import android.view.SurfaceView;

import java.util.concurrent.TimeUnit;

/**
 * 扫码接口
 */
public interface BarcodeScanner {
    /**
     * 摄像头面向手机背部,用于扫描二维码
     */
    public static final int SCAN_BACK=0;
    /**
     * 前置摄像头-面向触摸屏
     */
    public static final int SCAN_FRONT=1;
    /**
     * 使用CAMERA方式扫描到的数据模拟输入
     */
    public static final int EMULATEKEY_MODE = 1;
    /**
     * 使用CAMERA方式扫描到的数据使用广播方式显示
     */
    public static final int BROADCAST_MODE = 2;
    /**
     * 填充模式
     */
    public static final int FILL_MODE = 3;

    /**
     * 初始化扫码器,初始化摄像头预览
     * @param activity 持有该摄像头的Activity
     */
    void initScanner(Context activity);

    /**
     * 初始化扫码器,初始化摄像头预览
     * @param activity 持有该摄像头的Activity
     */
    void initScanner(Context activity,SurfaceView surfaceView,int cameraSide);

    /**
     * 扫码处理
     * @param timeout 阻塞等待超时时间
     * @param timeUnit 阻塞等待时间单位
     * @param listener 扫码结果监听器
     */
    public void startScan(
            long timeout, TimeUnit timeUnit,
            ScannerListener listener);
    /**
     * 扫码处理
     * @param timeout 阻塞等待超时时间
     * @param timeUnit 阻塞等待时间单位
     * @param listener 扫码结果监听器
     * @param autoFocus 所支持的摄像头是否自动聚焦 设置为true会加快扫码速度,但某些支持自动聚焦的摄像头在使用此模式时,可能会导致在识别到条码时摄像头依然处于聚焦过程,此时将会导致识别率下降
     */
    public void startScan(
            long timeout, TimeUnit timeUnit,
            ScannerListener listener,boolean autoFocus);

    /**
     * 扫码器停止(另:在支持摄像头扫码的扫码器上将停止摄像头预览)
     */
    void stopScan();

    /**
     * 是否支持对应类型的码 默认不会进行很严格的检查:默认ok几乎为默认支持,请使用专用方法进确认
     * @param codeType 码类型
     * @return 是否支持
     */
    boolean isSupScanCode(int codeType);

    /**
     * 设置扫码模式
     * @param codeMode 扫码模式 EMULATEKEY_MODE 此模式下所有扫描到的码会被看作键盘输入 BROADCAST_MODE 此模式下所有扫描到的码会以广播方式传递
     */
    void setScanMode(int codeMode);
}
