package com.newland.mtype.module.common.scanner;

import android.content.Context;
import android.view.SurfaceView;

import java.util.concurrent.TimeUnit;

/**
 * New Land scanner module。
 */
public interface BarcodeScanner {
    /**
     * SCAN_FRONT, SCAN_BACK and SUB_SCREEN_SCAN share the value range 0 to 2 with the mode
     * constants below. SCAN_FRONT and EMULATEKEY_MODE are both 1, so an int alone does not tell
     * which group a value came from.
     */
    int SCAN_FRONT = 1;
    int SCAN_BACK = 0;
    int SUB_SCREEN_SCAN = 2;
    int FILL_MODE = 3;
    /**
     * EMULATEKEY_MODE, BROADCAST_MODE and FILL_MODE (1, 2 and 3) form a separate group from the
     * camera-side constants above. Keep each group's values distinct within that group.
     */
    int EMULATEKEY_MODE = 1;
    int BROADCAST_MODE = 2;

    /**
     * Initialize the camera with default parameters.
     *
     * @param mContext context
     */
    void initScanner(Context mContext);

    /**
     * Initialize the camera.Use this method to adjust the scan parameter by
     * setting the camera resolution.
     *
     * @param mContext     context
     * @param mSurfaceView preview surface
     * @param scannerIndex scanner index
     */
    void initScanner(Context mContext, SurfaceView mSurfaceView, int scannerIndex);

    /**
     * Open the scanner to read the barcode.
     *
     * @param timeout
     *            time out
     * @param unit
     *            time unit
     * @param listener
     *            scan result callback
     */
    void startScan(long timeout, TimeUnit unit, ScannerListener listener);

    /**
     * Start scanning.Enter the scanning status.
     *
     * @param timeout
     *            time out
     * @param unit
     *            time unit
     * @param listener
     *            scan result callback
     * @param isSound
     *            wheter to song a voice after scanning
     */
    void startScan(long timeout, TimeUnit unit, ScannerListener listener, boolean isSound);

    /**
     * Stop the camera from scanning the barcode.Exit the scan.
     */
    void stopScan();

    /**
     * Determine whether the scanner supports scanning a barcode
     *
     * @param codeType barcode type
     * @return true if supported
     */
    boolean isSupScanCode(int codeType);

    /**
     * 设置扫码模式
     * @param codeMode 扫码模式 EMULATEKEY_MODE 此模式下所有扫描到的码会被看作键盘输入 BROADCAST_MODE 此模式下所有扫描到的码会以广播方式传递
     */
    void setScanMode(int codeMode);

    /**
     * 配置扫码方式
     *
     * @param scanConfig 扫码配置
     */
    default void setScanConfig(ScanConfig scanConfig) { throw new UnsupportedOperationException("not support this method!"); }

    /**
     * 设置外置摄像头设备类型
     *
     * @param cameraType 摄像头类型
     */
    default void setCameraType(CameraType cameraType) { throw new UnsupportedOperationException("not support this method!"); }

    /**
     * Operation of light
     *
     * @param lightType light type
     * @param status    light status
     */
    default void operLight(ScanLightType lightType, int status) { throw new UnsupportedOperationException("not support this method!"); }

    /**
     * The scan config init and start scan
     *
     * @param entry    scan init parameters
     * @param listener scan callback
     */
    default void initAndStartScan(ScanInitEntry entry, ScanListener listener) { throw new UnsupportedOperationException("not support this method!"); }

    /**
     * Returns whether decoding could be set up. The YUV decode calls below should only be used
     * after this returns true.
     */
    default boolean initDecode(Context ctx) { return false; }

    /**
     * The width and height must describe the same frame as the yuv buffer. Results are delivered
     * through the listener rather than returned.
     */
    default void startYUVDecode(byte[] yuv, int width, int height,
                                DecodeListener decodeListener) { throw new UnsupportedOperationException("not support this method!"); }

    /**
     * This ends decoding started by startYUVDecode. It is separate from stopScan, which stops
     * camera scanning.
     */
    default void stopDecode() { throw new UnsupportedOperationException("not support this method!"); }
}
