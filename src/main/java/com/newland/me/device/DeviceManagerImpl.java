/*
 * Holds one process-wide manager that owns the driver, its connection parameters and the connected
 * Device, and moves it through NOT_INIT, DISCONNCECTED, CONNECTING, CONNECTED and DISCONNECTING.
 * Calls must go init and then connect. Both disconnect and destroy hand device teardown to a
 * DisconnectThread, and destroy returns the manager to NOT_INIT so init can run again. The state
 * checks before each transition synchronize on the static logger. When the driver reports a closed
 * connection, the wrapped listener updates the state and forwards the event to the caller's
 * listener on a new thread. On init, a signed authorization check may also switch native debug
 * logging on.
 */
package com.newland.me.device;

import android.content.Context;
import android.newland.os.NlBuild;
import android.os.Handler;
import android.util.Base64;

import com.newland.common.RunningModel;
import com.newland.emv.jni.service.EmvJNIService;
import com.newland.intelligent.jni.JniCmdInterface;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.util.SystemPropertyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class DeviceManagerImpl implements DeviceManager {
    /**
     * Besides logging, this object is the monitor for getInstance and for every guarded state
     * transition below, so all of them serialize against each other.
     */
    private static DeviceLogger logger = DeviceLoggerFactory.getLogger(DeviceManagerImpl.class);
    /**
     * Cached on first successful load. It stays null when the resource is missing or fails to
     * load, so each later lookup tries again.
     */
    private static Properties sdkProperties;

    private Context context;
    private DeviceConnParams connParams;
    /**
     * Only init moves the state out of NOT_INIT, and only destroy puts it back.
     */
    private DeviceManager.DeviceConnState connState = DeviceManager.DeviceConnState.NOT_INIT;

    private static DeviceManagerImpl instance;
    private DeviceDriver driver;
    private DeviceEventListener<ConnectionCloseEvent> connListener;
    private Device device;
    private DisconnectThread disconnectThread;
    /**
     * Filled lazily by getSdkVersion from the mesdk.version property. It is shared by every
     * instance because it is static.
     */
    private static String sdkVersion = null;


    private DeviceManagerImpl() {
    }

    /**
     * The instance is created under the logger lock, so two first callers cannot each build one.
     */
    public static final DeviceManager getInstance() {
        synchronized (logger) {
            if (null == instance) {
                instance = new DeviceManagerImpl();
            }
        }
        return instance;
    }

    @Override
    public void init(Context context, DeviceDriver driver,
                     DeviceConnParams connParams,
                     DeviceEventListener<ConnectionCloseEvent> connListener) {
        // Tearing down first means a repeated init closes any earlier connection and resets the
        // state to NOT_INIT. The check below then only rejects when another thread changed the
        // state between destroy and taking the lock.
        destroy();
        synchronized (logger) {
            if (connState != DeviceManager.DeviceConnState.NOT_INIT) {
                logger.info("[init]:not expected state to init!" + connState);
                return;
            }
            this.driver = driver;
            this.connParams = connParams;
            this.context = context;
            this.connListener = connListener;
            // DISCONNCECTED here means initialized and ready for connect.
            this.connState = (DeviceManager.DeviceConnState.DISCONNCECTED);
            EmvJNIService emvJNIService = new EmvJNIService();
            logger.debug("[init] MESDK3.7 VERSION:" + getSdkVersion());
            logger.debug("[init] EMV VERSION:" + emvJNIService.jniemvgetVersion());
            // Debug mode is only ever switched on from here, never off. A failed or absent
            // authorization leaves the current setting alone.
            if(checkDebugAuthorization()){
                setDebugMode(true);
            }
        }
    }

    @Override
    public void init(Context context, String driverClass,
                     DeviceConnParams connParams,
                     DeviceEventListener<ConnectionCloseEvent> connListener) {
        DeviceDriver driver = null;
        try {
            // A missing class surfaces as ClassNotFoundException, which the catch rethrows as
            // DeviceRTException -100 with its cause. newInstance also needs an accessible
            // no-argument constructor on the driver class.
            Class<?> driverClazz = Class.forName(driverClass);
            if (driverClazz == null) {
                throw new DeviceRTException(-100, "driver class not found!" + driverClass);
            }
            driver = (DeviceDriver) driverClazz.newInstance();
        } catch (Exception e) {
            throw new DeviceRTException(-100, "create driver failed!" + driverClass, e);
        }
        this.init(context, driver, connParams, connListener);
    }

    /**
     * Acts only from CONNECTED or CONNECTING, and any other state is logged and ignored. The move
     * to DISCONNECTING happens under the lock, so only one caller starts a teardown thread.
     */
    private void disconnectInternal(Throwable throwable) {

        synchronized (logger) {
            if ((connState != DeviceManager.DeviceConnState.CONNECTED)
                    && (connState != DeviceManager.DeviceConnState.CONNECTING)) {
                logger.info("[disconnect0]:not expected state to disconnect!" + connState);
                return;
            }
            connState = (DeviceManager.DeviceConnState.DISCONNECTING);
        }

        // The caller waits at most 300 ms for teardown. After that the thread may still be running
        // when this returns, which is why destroy joins it again without a limit.
        disconnectThread = new DisconnectThread();
        disconnectThread.start();
        try {
            disconnectThread.join(300);
        } catch (InterruptedException e) {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Device getDevice() {
        return device;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disconnect() {
        disconnectInternal(null);
    }


    @Override
    public void destroy() {
        // Runs the same teardown as disconnect, then waits for the thread to end. The finally
        // clears the driver, device, parameters and context and sets NOT_INIT even if the wait is
        // interrupted.
        disconnectInternal(null);
        try {
            if (disconnectThread != null) {
                disconnectThread.join();
                disconnectThread = null;
            }
        } catch (InterruptedException e) {
        } finally {
            device = null;
            driver = null;
            connParams = null;
            context = null;
            connState = DeviceManager.DeviceConnState.NOT_INIT;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connect() throws Exception {
        // Accepted only from DISCONNCECTED. Calling connect before init, or while already
        // connected or connecting, logs and returns without an exception.
        synchronized (logger) {
            if (DeviceManager.DeviceConnState.DISCONNCECTED != connState) {
                logger.info("[connect]:not expected state to connect!" + connState);
                return;
            }
            connState = DeviceManager.DeviceConnState.CONNECTING;
        }

        try {
            // The driver receives a wrapper instead of the caller's listener, so a close event
            // first updates this manager's state and only then reaches connListener.
            device = driver.connect(context, connParams, new DeviceEventListener() {
                public void handleConnectionClose(ConnectionCloseEvent event, Handler handler) {
                    if (event.isSuccess()) {
                        logger.info("[connect]:user to disconnect device!");
                    } else {
                        logger.error("", event.getException());
                    }
                    // Only a CONNECTED state is reset here. While DISCONNECTING, the
                    // DisconnectThread owns the reset and clears device itself.
                    synchronized (logger) {
                        if (connState == DeviceManager.DeviceConnState.CONNECTED) {
                            connState = DeviceManager.DeviceConnState.DISCONNCECTED;
                            device = null;
                        }
                    }
                    // 设备的事件处理放在单独线程中进行
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the driver's callback thread, and any exception from the
                            // caller's listener is logged so it does not reach that thread.
                            try {
                                connListener.onEvent(event, handler);
                            } catch (Exception e) {
                                logger.error("[connect]:failed to process disconnect event!", e);
                            }
                        }
                    }).start();
                }

                @Override
                public Handler getUIHandler() {
                    // The UI handler comes straight from the caller's listener, so connListener
                    // must not be null at connect time.
                    return connListener.getUIHandler();
                }

                /**
                 * 将连接异常事件分发
                 */
                @Override
                public void onEvent(DeviceEvent event, Handler handler) {
                    // Every event the driver delivers is cast to a connection-close event and
                    // handled as one.
                    handleConnectionClose((ConnectionCloseEvent) event, handler);
                }
            });
            // Set outside the lock once driver.connect returns a device.
            connState = DeviceManager.DeviceConnState.CONNECTED;
        } catch (Exception e) {
            // The state is still CONNECTING at this point, so disconnectInternal moves it to
            // DISCONNECTING and the thread resets it to DISCONNCECTED. The original exception is
            // then rethrown to the caller.
            disconnectInternal(e);
            throw e;
        }
    }

    @Override
    public DeviceManager.DeviceConnState getDeviceConnState() {
        return this.connState;
    }

    /**
     * Destroys the device only if the state is still DISCONNECTING and a device exists. The
     * finally always ends in DISCONNCECTED, even when destroy throws.
     */
    private class DisconnectThread extends Thread {

        /**
         * 在单独的子线程中关闭设备
         */
        @Override
        public void run() {
            try {
                synchronized (logger) {
                    if ((connState == DeviceManager.DeviceConnState.DISCONNECTING) && (device != null)) {
                        device.destroy();
                        device = null;
                    }
                }
            } catch (Exception e) {
                logger.error("[DisconnectThread]:failed to disconnect!", e);
            } finally {
                connState = DeviceManager.DeviceConnState.DISCONNCECTED;
            }
        }
    }

    @Override
    public int getDriverMajorVersion() {
        // Returns 0 when there is no driver, before init or after destroy, and the minor version
        // below does the same.
        if (driver != null) {
            return driver.getMajorVersion();
        } else {
            return 0;
        }
    }

    @Override
    public int getDriverMinorVersion() {
        if (driver != null) {
            return driver.getMinorVersion();
        } else {
            return 0;
        }
    }

    /**
     * 校验debug日志权限
     *
     * @return 权限校验结果
     */
    private boolean checkDebugAuthorization() {
        // The two early returns give true without touching any file. Otherwise the authorization
        // file's bytes are taken as a signature and checked with the bundled RSA public key over
        // the device serial followed by the formatted current time. Any exception along the way
        // leaves the result false.
        FileInputStream fis = null;
        InputStream publickeyis = null;
        File keyFile = null;
        String firmversion = "";
        boolean bretCode = false;
        try {
            byte[] signatureBS = null;
            firmversion = NlBuild.VERSION.NL_FIRMWARE;
            // 固件版本匹配时直接返回true
            if (firmversion.startsWith("") || firmversion.startsWith("")) {
                return true;
            }
            if (!isProductDevice()) { //非生产设备DEBUG开放
                logger.info("[openDebug] debug terminal.");
                return true;
            }
            logger.info("[openDebug] product terminal.");
            //获取本地authFile.properties文件
            keyFile = new File("/data/share/EpayParameter/authFile.properties");
            if (!(keyFile.exists())) {
                logger.info("[openDebug]debug log authFile is not exist,production mode log.");
                bretCode = false;
                return bretCode;
            }

            fis = new FileInputStream(keyFile);
            // available() is taken as the file size, and a single read fills the buffer.
            signatureBS = new byte[fis.available()];
            fis.read(signatureBS);

            //获取res/raw下的publickey
            publickeyis = getClass().getClassLoader().getResourceAsStream("res/raw/mesdk_public_key.pem");
            if (null == publickeyis) { //说明:若未导入mesdk_public_key.pem,即使authfile.properties修改了日志模式配置结果,该日志也不可查看
                logger.info("[openDebug]mesdk_public_key is not exist,Production mode log");
                bretCode = false;
                return bretCode;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(publickeyis));
            String pubStr = reader.readLine();
            StringBuffer sb = new StringBuffer();
            while (null != pubStr) {
                // Lines starting with '-' are the PEM armour lines and are skipped. The Base64
                // body lines are joined with '\r', which Base64.DEFAULT decoding ignores. An empty
                // line would throw at charAt(0), and the outer catch turns that into false.
                if (pubStr.charAt(0) == '-')      //去掉"-----BEGIN PUBLIC KEY-----"以及"-----END PUBLIC KEY-----"
                    pubStr = reader.readLine();
                else {
                    sb.append(pubStr + '\r');
                    pubStr = reader.readLine();
                }
            }

            StringBuilder plainText = new StringBuilder();
            // The signed text is the serial with the formatted current time appended, so a
            // signature only verifies on the same device and when the clock gives the same time
            // text the signer used.
            plainText.append(android.os.Build.SERIAL);  //获取设备SN号

            //追加格式化后的当前时间
            SimpleDateFormat formater = new SimpleDateFormat("",Locale.ENGLISH);
            plainText = plainText.append(formater.format(new Date()));

            byte[] enbase64 = Base64.decode(sb.toString(), Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(enbase64));
            signatureBS.toString();
            Signature signature = Signature.getInstance("");
            signature.initVerify(publicKey);
            signature.update(plainText.toString().getBytes("utf-8"));
            bretCode = signature.verify(signatureBS);
            logger.info("[openDebug]Debug log authorization " + bretCode + ", production mode log.");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != fis)
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (null != publickeyis)
                try {
                    publickeyis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            //校验完日志模式立即删除该文件
            if (keyFile != null && keyFile.exists()) {
                keyFile.delete();
            }
        }

        return bretCode;
    }

    // 设置Debug模式
    @Override
    public void setDebugMode(final boolean enable) {
        logger.debug("[setDebugMode] select:" + enable);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    RunningModel.isDebugEnabled = true;
                    EmvJNIService jniservice = new EmvJNIService();
                    jniservice.jniemvSetDebugMode(0x03);
                    JniCmdInterface jni = new JniCmdInterface();
                    jni.jniMposLibCmd(new byte[]{}, 0x05, new byte[1], new int[8]);
                } else {
                    RunningModel.isDebugEnabled = false;
                    EmvJNIService jniservice = new EmvJNIService();
                    jniservice.jniemvSetDebugMode(0x00);
                    JniCmdInterface jni = new JniCmdInterface();
                    jni.jniMposLibCmd(new byte[]{}, 0x05, new byte[1], new int[8]);
                }
            }
        }).start();
    }

    /**
     * 判断设备是否为生产设备
     */
    private boolean isProductDevice() {
        // The device counts as a production device only when the property, which defaults to "0",
        // trims to "0". Any other value, a null or an exception makes it a non-production device,
        // and that opens debug logging.
        try {
            String mDebugLogRS = SystemPropertyUtils.getProperty("", "0");
            logger.debug("[isProductDevice]:" + mDebugLogRS);
            if (null == mDebugLogRS || !mDebugLogRS.trim().equalsIgnoreCase("0")) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * When the properties or the key are missing, this stays null and each call tries to load it
     * again, and init then logs the text null.
     */
    private String getSdkVersion() {
        if (sdkVersion == null) {
            loadSdkVersion();
        }
        return sdkVersion;
    }

    private void loadSdkVersion() {
        loadSdkProperties();
        try {
            if (sdkProperties == null) {
                return;
            }
            sdkVersion = sdkProperties.getProperty("mesdk.version");
        } catch (Exception e) {
            logger.error("failed to init sdk version!", e);
        }
    }

    private void loadSdkProperties() {
        if (sdkProperties == null) {
            Properties sdkProps = new Properties();
            // The properties are looked up as a resource on the class path and not through the
            // Android Context.
            URL propUrl = getClass().getClassLoader().getResource("res/raw/sdk.properties");
            if (propUrl == null) {
                return;
            }
            try {
                sdkProps.load(propUrl.openStream());
                sdkProperties = sdkProps;
            } catch (Exception e) {
                logger.error("load sdkproperties failed!", e);
            }
        }
    }

    public DeviceConnParams getConnParams() {
        return connParams;
    }
}
