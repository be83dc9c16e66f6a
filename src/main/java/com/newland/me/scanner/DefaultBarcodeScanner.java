/*
 * Drives barcode scanning along two paths, chosen by an exact match on Build.MODEL. On the
 * broadcast model, startScan turns off the hardware triggers, sends a trigger broadcast and
 * registers resultReceiver. That receiver reports one result, restores the defaults and
 * unregisters itself, and stopScan does the same teardown on demand. On other models, initScanner
 * must first build scanUtil for a camera. startScan then starts a ScanTask that limits a
 * ScanThread to the timeout; the ScanThread polls scanUtil and queues results, which a
 * ResultThread passes to the listener in batches. Only one ScanTask can be registered at a time,
 * because scanTask is set under the instance lock before the task starts and is cleared when it
 * ends.
 */
package com.newland.me.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.newland.os.NlBuild;
import android.newland.scan.ScanUtil;
import android.os.Build;
import android.view.SurfaceView;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.newland.mtype.module.common.scanner.ScannerListener;
import com.nlscan.android.scan.ScanManager;
import com.nlscan.android.scan.ScanSettings;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DefaultBarcodeScanner implements BarcodeScanner {
    /**
     * Starts at camera 1 and changes only through the three-argument initScanner. startScan calls
     * scanUtil.init only while it is 1, and never on the camera-count model.
     */
    private int cameraId = DEFAULT_CAMERA_MODE;
    private static final int DEFAULT_CAMERA_MODE = 1;
    private static final int DEFAULT_FLAG = 0;
    private ScanUtil scanUtil;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(DefaultBarcodeScanner.class);
    /**
     * False selects single-result mode and true selects continuous mode. ScanThread and
     * ResultThread read it on every pass of their loops.
     */
    private boolean keepScanning = false;
    /**
     * Set only by initScanner on the broadcast model. startScan on that model uses it without a
     * null check, so initScanner must run first.
     */
    private Context context = null;
    /**
     * Used by the broadcast path only; the thread path passes its listener to ScanTask instead.
     */
    private ScannerListener listener = null;
    /**
     * Non-null while a thread-path scan is registered. It is written under the instance lock and
     * is volatile, so the unlocked busy check in startScan sees the latest value.
     */
    private volatile ScanTask scanTask = null;
    /**
     * Lets stopScan and resultReceiver each unregister the receiver at most once per registration.
     */
    private boolean receiverRegistered = false;

    public static final int SCAN_MODE_OFF = 0;
    public static final int SCAN_MODE_ZERO = 0;
    /**
     * This value is sent as EXTRA_SCAN_MODE by stopScan and resultReceiver when they restore the
     * system scan configuration.
     */
    public static final int SCAN_MODE_ONE = 1;
    public static final int SCAN_MODE_TWO = 2;

    public static final int OUTPUT_MODE_ONE = 1;
    public static final int OUTPUT_MODE_TWO = 2;

    public static final int TRIGGER_MODE_ONE = 1;
    public static final int TRIGGER_MODE_TWO = 1;
    public static final int TRIGGER_MODE_OFF = 0;


    @Override
    public void startScan(long timeout, TimeUnit unit, ScannerListener listener) {
        // Every model that does not match exactly takes the thread-based path below.
        if (Build.MODEL.equals("NLS-MT90")) {

            //关闭nlscan扫码用的按键扫描功能
            ScanManager scanManager = ScanManager.getInstance();
            scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_MAIN, false);
            scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_LEFT, false);
            scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_RIGHT, false);

            this.listener = listener;
            Intent intent = new Intent("nlscan.action.SCANNER_TRIG");
            // The timeout is truncated to whole seconds: 1500 ms becomes 1 and 500 ms becomes 0.
            intent.putExtra("SCAN_TIMEOUT", (int) unit.toSeconds(timeout));
            context.sendBroadcast(intent);
            //注册广播接收扫码结果
            IntentFilter intentFilter = new IntentFilter(ScanManager.ACTION_SEND_SCAN_RESULT);
            // resultReceiver reads this.listener, which is assigned above, before the receiver is
            // registered.
            context.registerReceiver(resultReceiver, intentFilter);
            receiverRegistered = true;

        } else {
            // A second start throws while a task is still registered. The slot is freed only when
            // the previous ScanTask reaches its finally block.
            if (scanTask != null) {
                throw new DeviceRTException(-111, "scanner has been opened!");
            } else {
                // The hardware is initialised only for camera 1, with the timeout passed in
                // milliseconds. A return value of 0 is treated as failure and stops the start
                // before any thread exists.
                if (cameraId == 1 && !Build.MODEL.equals("IM81")) {
                    int result = scanUtil
                            .init(1, (int) unit.toMillis(timeout),
                                    1, false);
                    if (result == 0) {
                        throw new DeviceRTException(-111, "return 0!scanner init failed");
                    }
                }
                // The three-argument form always runs in single-result mode.
                this.keepScanning = false;
                // scanTask is assigned before start(), so the task always finds itself stored
                // when it clears scanTask on finishing.
                ScanTask task = new ScanTask(scanUtil, listener, timeout, unit);
                synchronized (this) {
                    scanTask = task;
                }
                task.start();
            }
        }
    }

    @Override
    public void startScan(long timeout, TimeUnit unit, ScannerListener listener, boolean keepScanning) {
        // keepScanning is a field shared by ScanThread and ResultThread. Setting it here also
        // changes how an already-running scan behaves, and the three-argument startScan resets
        // it to false.
        this.keepScanning = keepScanning;
        if (Build.MODEL.equals("NLS-MT90")) {
            //关闭nlscan扫码用的按键扫描功能
            ScanManager scanManager = ScanManager.getInstance();
            scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_MAIN, false);
            scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_LEFT, false);
            scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_RIGHT, false);

            this.listener = listener;
            Intent intent = new Intent("nlscan.action.SCANNER_TRIG");
            intent.putExtra("SCAN_TIMEOUT", (int) unit.toSeconds(timeout));
            context.sendBroadcast(intent);
            //注册广播接收扫码结果
            IntentFilter intentFilter = new IntentFilter(ScanManager.ACTION_SEND_SCAN_RESULT);
            context.registerReceiver(resultReceiver, intentFilter);
            receiverRegistered = true;

        } else {
            if (scanTask != null) {
                throw new DeviceRTException(-111, "scanner has been opened!");
            } else {
                if (cameraId == 1 && !Build.MODEL.equals("IM81")) {
                    int result = scanUtil
                            .init(1, (int) unit.toMillis(timeout),
                                    1, false);
                    if (result == 0) {
                        throw new DeviceRTException(-111, "return 0!scanner init failed");
                    }
                }
                ScanTask task = new ScanTask(scanUtil, listener, timeout, unit);
                synchronized (this) {
                    scanTask = task;
                }
                task.start();
            }
        }
    }

    /**
     * Owns one scan attempt. It runs ScanThread for at most the timeout, then sets the stop flag,
     * releases scanUtil, reports onFinish on a separate thread and frees the scanTask slot.
     */
    private class ScanTask extends Thread {
        private ScanUtil scanUtil;
        private ScanThread scanThread;
        private ScannerListener listener;
        private long timeout;
        private TimeUnit unit;

        public ScanTask(ScanUtil scanUtil, ScannerListener listener, long timeout, TimeUnit unit) {
            this.scanUtil = scanUtil;
            this.timeout = timeout;
            this.unit = unit;
            this.listener = listener;
            // Building the ScanThread also starts its ResultThread, so the result consumer is
            // already running before run() begins polling.
            this.scanThread = new ScanThread(scanUtil, listener);
        }

        @Override
        public void run() {
            try {
                scanThread.start();
                try {
                    // Returns when ScanThread ends or when the timeout passes; for example, 5
                    // seconds becomes a 5000 ms wait. A timeout of 0 makes Thread.join wait with
                    // no limit.
                    scanThread.join(unit.toMillis(timeout));
                } catch (InterruptedException e) {
                    // interrupted by cancel()
                }
            } catch (Exception e) {
                logger.warn("scanThread meet error!", e);
            } finally {
                // ScanThread checks this flag only after each doScan call returns, so a call
                // already in progress is not cut short.
                this.scanThread.stopped = true;
                try {
                    scanUtil.relese();
                } catch (Exception e) {
                    logger.error("failed to release scanner!", e);
                } finally {
                    // onFinish runs on its own thread, so a slow or throwing listener does not
                    // delay the clearing of scanTask below.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                logger.debug("--nsscanner---onFinish begin----");
                                listener.onFinish();
                                logger.debug("---nsscanner--onFinish end----");
                            } catch (Exception e) {
                                logger.error("failed to do scanner finished!", e);
                            }
                        }
                    }).start();
                    // Clearing under the outer instance lock pairs with the locked write in
                    // startScan and the locked read in stopScan. After this line a new startScan
                    // is accepted.
                    synchronized (DefaultBarcodeScanner.this) {
                        scanTask = null;
                    }
                }
            }
        }

        /**
         * The interrupt wakes run() from join, and its finally block then stops and releases the
         * scan.
         */
        public void cancel() {
            this.interrupt();
        }

    }

    /**
     * Polls scanUtil.doScan in a loop and hands usable results to its own ResultThread through
     * resultQueue.
     */
    private class ScanThread extends Thread {
        private ScanUtil scanUtil;
        private volatile boolean stopped = false;
        private ResultThread resultThread;
        /**
         * The queue is unbounded, so put never blocks this thread.
         */
        private LinkedBlockingQueue<String> resultQueue = new LinkedBlockingQueue<String>();

        public ScanThread(ScanUtil scanUtil, ScannerListener listener) {
            this.scanUtil = scanUtil;
            this.resultThread = new ResultThread(listener, resultQueue);
            resultThread.start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // The cast assumes doScan returns a String. Because stopped is checked only
                    // after the call returns, a stop request takes effect on the next return.
                    String result = (String) scanUtil.doScan();
                    if (stopped) {
                        break;
                    }
                    // Only results beginning with S are kept, with that first character removed:
                    // "S12345" queues "12345". A null result or any other prefix is skipped, and
                    // polling continues.
                    if ((result != null) && result.startsWith("S")) {
                        // In single mode the loop ends after the first result. In keepScanning
                        // mode it keeps polling until stopped is set.
                        if (!keepScanning) {
                            // add the scan result
                            resultQueue.put(result.substring(1));
                            // wait for next scan result.
                            Thread.sleep(10);
                            // clean scan action
                            break;
                        } else {
                            resultQueue.put(result.substring(1));
                        }
                    }
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // This also catches an InterruptedException from sleep or put, which ends the
                // loop.
                logger.warn("failed to do scan!", e);
            } finally {
                try {
                    // In single mode ResultThread is not interrupted here; it stops itself
                    // after delivering a batch.
                    if (keepScanning) {
                        resultThread.interrupt();
                    }
                } catch (Exception e) {
                    logger.error("stop ScanThread failed!", e);
                }
            }
        }
    }

    /**
     * Hands every result queued since its last pass to onResponse as one array. If three results
     * arrived between passes, the listener gets all three in a single call.
     */
    private class ResultThread extends Thread {

        private ScannerListener listener;
        private LinkedBlockingQueue<String> queue;

        private volatile boolean stopped = false;

        public ResultThread(ScannerListener listener, LinkedBlockingQueue<String> queue) {
            this.queue = queue;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                // drainTo never blocks, so this loop spins until it is interrupted or stopped is
                // set.
                while (!Thread.currentThread().isInterrupted() && (!stopped)) {
                    ArrayList<String> results = new ArrayList<String>();
                    int resultSize = queue.drainTo(results);
                    if (resultSize > 0) {
                        try {
                            // The list starts empty on each pass, so resultSize equals
                            // results.size() and the array is filled exactly.
                            listener.onResponse(results.toArray(new String[resultSize]));
                        } catch (Exception e) {
                            logger.error("process scannerlistener failed!", e);
                        } finally {
                            if (!keepScanning) {
                                // In single mode the thread stops after delivering one
                                // batch.
                                this.interrupt();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("HandleResultThread meeting failed!", e);
            }
        }

        /**
         * Also sets stopped, so the loop ends at its next check. Calls to this.interrupt() from
         * inside run() reach this override too.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            stopped = true;
        }
    }

    @Override
    public void stopScan() {
        // If context was never set on the broadcast model, control falls to the thread path, which
        // finds no task and does nothing.
        if (Build.MODEL.equals("NLS-MT90") && context != null) {
            Intent stopScanIntent = new Intent("nlscan.action.STOP_SCAN");
            context.sendBroadcast(stopScanIntent);
            //解注册广播接收
            if (receiverRegistered) {
                context.unregisterReceiver(resultReceiver);
                receiverRegistered = false;
            }
            // onFinish is called whenever a listener has been set, whether or not a scan is in
            // progress.
            if (listener != null) {
                listener.onFinish();
            }
            //恢复为系统默认扫码配置
            Intent resetScanCfgIntent = new Intent("ACTION_BAR_SCANCFG");
            resetScanCfgIntent.putExtra("EXTRA_SCAN_MODE", SCAN_MODE_ONE);
            context.sendBroadcast(resetScanCfgIntent);
            //nlscan恢复按键扫描方式
            ScanManager scanManager = ScanManager.getInstance();
            scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_MAIN, true);
            scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_LEFT, true);
            scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_RIGHT, true);
        } else {
            synchronized (this) {
                // This only interrupts the task. Release and onFinish follow on the task's thread,
                // so scanTask can still be non-null right after this returns.
                if (scanTask != null) {
                    scanTask.cancel();
                }
            }
        }
    }

    @Override
    public void initScanner(Context ctx) {
        if (Build.MODEL.equals("NLS-MT90")) {
            // Storing the context is what lets startScan and stopScan work on this model later.
            context = ctx;
            Intent startScanIntent = new Intent("ACTION_BAR_SCANCFG");
            startScanIntent.putExtra("EXTRA_SCAN_MODE", 3);
            ctx.sendBroadcast(startScanIntent);
        } else {
            // Only the context is used here, and cameraId keeps its current value (1 unless
            // changed), so startScan will call init.
            scanUtil = new ScanUtil(ctx);
        }
    }

    @Override
    public void initScanner(Context ctx, SurfaceView sv, int cameraId) {
        if (Build.MODEL.equals("NLS-MT90")) {
            context = ctx;

            Intent startScanIntent = new Intent("ACTION_BAR_SCANCFG");
            startScanIntent.putExtra("EXTRA_SCAN_MODE", 3);
            ctx.sendBroadcast(startScanIntent);

        } else if (Build.MODEL.equals("IM81")) {
            // On one-camera devices, every id except 1 builds a scanner on camera 0; for example,
            // id 5 still uses camera 0. With two or more cameras only ids 0 and 1 are accepted.
            // With no camera, nothing is built and scanUtil keeps its earlier value.
            this.cameraId = cameraId;
            int cameras = Camera.getNumberOfCameras();
            if (cameras == 1) {
                if (cameraId == 1) {
                    throw new DeviceRTException(-114, "not support cameraId");
                } else {
                    scanUtil = new ScanUtil(ctx, sv, 0, false, 60000, 0);
                }
            } else if (cameras >= 2) {
                if (cameraId == 1) {
                    scanUtil = new ScanUtil(ctx, sv, 1, false, 60000, 0);
                } else if (cameraId == 0) {
                    scanUtil = new ScanUtil(ctx, sv, 0, false, 60000, 0);
                } else {
                    throw new DeviceRTException(-114, "not support cameraId");
                }
            }
        } else {
            // cameraId is stored before the support check, so it keeps a rejected value even when
            // the exception below is thrown.
            this.cameraId = cameraId;
            // 只有部分固件支持这些特性
            if (!this.isSupScanCode(cameraId)) {
                throw new DeviceRTException(-114, "not support cameraId");
            }
            // Camera 1 uses the context-only constructor. Camera 0 uses the preview surface, and
            // its last argument is 1 or 0 depending on ConfigSupported().
            if (cameraId == 1) {
                scanUtil = new ScanUtil(ctx);
            } else if (cameraId == 0 && ConfigSupported()) {
                scanUtil = new ScanUtil(ctx, sv, cameraId, false, 60000, 1);
            } else if (cameraId == 0 && !ConfigSupported()) {
                scanUtil = new ScanUtil(ctx, sv, cameraId, false, 60000, 0);
            } else {
                throw new DeviceRTException(-114, "not support cameraId");
            }
        }
    }

    @Override
    public boolean isSupScanCode(int cameraId) {
        String code;

        if (Build.MODEL.equals("NLS-MT90")) {
            return true;
        } else {
            // Only ids 0 and 1 can be reported as supported; every other id reaches the final
            // return false.
            switch (cameraId) {
                case 0:
                    if (Build.MODEL.equals("IM81")) {
                        int cameras = Camera.getNumberOfCameras();
                        return cameras >= 2;
                    }

                    if (this.isFirmwareSupported(cameraId) && NlBuild.VERSION.NL_HARDWARE_CONFIG != null
                            && NlBuild.VERSION.NL_HARDWARE_CONFIG.length() >= 10) {
                        // The code is characters 8 and 9 of the hardware config. A config shorter
                        // than 10 characters, or a failed firmware check, falls through to false.
                        code = NlBuild.VERSION.NL_HARDWARE_CONFIG.substring(8, 10);
                        return "10".equals(code) || "11".equals(code) || "12".equals(code) || "13".equals(code);
                    }
                    break;
                case 1:
                    if (Build.MODEL.equals("IM81")) {
                        int cameras = Camera.getNumberOfCameras();
                        return cameras >= 1;
                    }
                    // If the firmware check passes but the config is null or shorter than 10
                    // characters, neither branch returns and the result is false.
                    if (this.isFirmwareSupported(cameraId) && NlBuild.VERSION.NL_HARDWARE_CONFIG != null
                            && NlBuild.VERSION.NL_HARDWARE_CONFIG.length() >= 10) {
                        code = NlBuild.VERSION.NL_HARDWARE_CONFIG.substring(8, 10);
                        return "01".equals(code) || "03".equals(code) || "04".equals(code) || "11".equals(code) || "12".equals(code);
                    } else if (!this.isFirmwareSupported(cameraId)) {
                        // SA1在1.1.12以下的固件上返回支持
                        String fw = NlBuild.VERSION.NL_FIRMWARE.replaceAll("V", "").replace("T", "");
                        if ("SA1".equals(NlBuild.VERSION.NL_HARDWARE_ID)) {
                            // For camera 1, isFirmwareSupported fails only for this hardware id on
                            // firmware below 1.1.12, so this comparison then returns true. For
                            // example, "V1.1.9" becomes "1.1.9", which compares below 1.1.12.
                            return compareVersion("1.1.12", fw) > 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * 设置扫码输出模式
     * @param type 扫码模式: 1--键盘
     *                      2--广播
     *                      其他--填充
     */
    @Override
    public void setScanMode(int type) {
        if (Build.MODEL.equals("NLS-MT90")) {
            ScanManager scanManager = ScanManager.getInstance();
            switch (type) {
                // 键盘
                case 1:
                    scanManager.setOutpuMode(ScanSettings.Global.VALUE_OUT_PUT_MODE_EMULATE_KEY);
                    break;
                // intent
                case 2:
                    scanManager.setOutpuMode(ScanSettings.Global.VALUE_OUT_PUT_MODE_BROADCAST);
                    break;
                case 3:
                    scanManager.setOutpuMode(ScanSettings.Global.VALUE_OUT_PUT_MODE_FILLING);
                    break;
                default:
                    scanManager.setOutpuMode(ScanSettings.Global.VALUE_OUT_PUT_MODE_FILLING);
                    break;
            }
        } else {
            // Every model except the broadcast one rejects this call.
            throw new UnsupportedOperationException("not support this method!");
        }
    }

    /**
     * 判断当前固件是否支持指定摄像头扫码
     *
     * @param cameraId 摄像头id
     * @return true—支持； false—不支持
     */
    private boolean isFirmwareSupported(int cameraId) {
        // 当前固件
        String fw = NlBuild.VERSION.NL_FIRMWARE.replaceAll("V", "").replace("T", "");
        // SA1：摄像头0不支持，其余摄像头需1.1.12及以上固件
        if ("SA1".equals(NlBuild.VERSION.NL_HARDWARE_ID)) {
            if (cameraId == 0) {
                return false;
            }
            // Versions are compared part by part as numbers.
            return compareVersion("1.1.12", fw) <= 0;
        }

        // SA2：摄像头0需2.0.15及以上固件
        if ("SA2".equals(NlBuild.VERSION.NL_HARDWARE_ID) && cameraId == 0) {
            // For example, "V2.0.9" becomes "2.0.9". The parts 2 and 0 are equal, then 15 against
            // 9 gives 1, so the result is false.
            return compareVersion("2.0.15", fw) <= 0;
        }

        // Any other hardware id, and camera 1 on the second id, passes without a firmware check.
        return true;
    }

    /**
     * 判断固件和硬件配置码是否满足摄像头0的配置要求
     *
     * @return true—是的；false—不是的
     */
    private boolean ConfigSupported() {
        // The accepted codes differ from the camera-0 list in isSupScanCode, so a config can pass
        // that check here and still get 0 as the last ScanUtil argument in initScanner.
        if (this.isFirmwareSupported(0)) {
            String config = NlBuild.VERSION.NL_HARDWARE_CONFIG;
            if (config != null && config.length() >= 10) {
                String code = config.substring(8, 10);
                return "03".equals(code) || "12".equals(code) || "13".equals(code);
            }
        }
        return false;
    }

    /**
     * Returns -1, 0 or 1. Each part keeps only its leading digits, and missing or empty parts
     * count as 0. For example, "1.1.12" against "1.1.9" gives 1, "1.2" against "1.2.0" gives 0,
     * and a part "12rc" is read as 12.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i].replaceAll("\\D.*", "") : "";
            String sb = i < pb.length ? pb[i].replaceAll("\\D.*", "") : "";
            long va = sa.isEmpty() ? 0 : Long.parseLong(sa);
            long vb = sb.isEmpty() ? 0 : Long.parseLong(sb);
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * 扫描结果广播接收
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles a single broadcast: it reports the result when the state is "ok", calls
            // onFinish, then restores the defaults and unregisters itself.
            if (ScanManager.ACTION_SEND_SCAN_RESULT.equals(action)) {
                // getStringExtra gives null for a missing extra, so either element of the array
                // passed to the listener may be null.
                String codeContent = intent.getStringExtra("SCAN_BARCODE1");
                String serial = intent.getStringExtra("SCAN_BARCODE2");
                String status = intent.getStringExtra("SCAN_STATE");

                if ("ok".equals(status)) {
                    // On the state "ok", the listener gets both extras in this order and then
                    // onFinish. Any other state, including a missing one, only triggers onFinish.
                    listener.onResponse(new String[]{codeContent,serial});
                    listener.onFinish();
                } else {
                    listener.onFinish();
                }

                //恢复系统扫码配置
                Intent startScanIntent = new Intent("ACTION_BAR_SCANCFG");
                startScanIntent.putExtra("EXTRA_SCAN_MODE", SCAN_MODE_ONE);
                // The onReceive parameter named context shadows the field, which is why the field
                // is reached through DefaultBarcodeScanner.this.
                DefaultBarcodeScanner.this.context.sendBroadcast(startScanIntent);

                //恢复nlscan按键扫描功能
                ScanManager scanManager = ScanManager.getInstance();
                scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_MAIN, true);
                scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_LEFT, true);
                scanManager.setTriggerEnable(ScanSettings.Global.TRIGGER_MODE_RIGHT, true);

                if (receiverRegistered) {
                    DefaultBarcodeScanner.this.context.unregisterReceiver(resultReceiver);
                    receiverRegistered = false;
                }
            }
        }
    };

}
