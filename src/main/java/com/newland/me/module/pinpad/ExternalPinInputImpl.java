/*
 * Implements the external PIN pad module by branching every operation on pinpadType. PP60 work
 * goes through command objects that the inherited execute and invoke methods run. SP10 work uses
 * 0x1B-led frames whose binary data is sent as one letter per nibble; their replies are read in
 * steps: a status byte, then a length byte, then a fetch of that many bytes. SP100_OVERSEAS work
 * uses two-byte tagged requests with length fields and two-character answer codes. For SP10, PIN
 * and data working keys passed to loadWorkingKey are stored in a per-package properties file and
 * installed on the pad again just before PIN entry or encryption. The cachedIndex fields remember
 * the last activated key so loadWorkingKey2 can skip a reload; results come back as return values,
 * exceptions, or PinInputEvent objects sent to a listener.
 */
package com.newland.me.module.pinpad;

import android.content.Context;
import android.os.Build;
import com.newland.me.command.pin.PinInputCommand;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceConnection;
import com.newland.mtypex.DeviceInvocation;
import com.newland.mtypex.protocol.DeviceResponse;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import com.newland.me.command.pinpad.MacRequest;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.me.command.externalpin.SerialPortConfigCommand;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.MacResult;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.me.SupportMSDAlgorithm;
import com.newland.me.command.pin.DecryptCommand;
import com.newland.me.command.pin.EncryptCommand;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;
import com.newland.me.command.externalpin.LoadMainKeyCommand;
import com.newland.me.command.externalpin.UnvTransmissionCommand;
import com.newland.mtype.module.common.externalPin.ExtTransResult;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import java.util.List;
import java.util.Locale;
import com.newland.mtype.module.common.externalPin.PinpadExtParams;
import com.newland.ndk.NdkApiManager;
import com.newland.ndk.h.ST_SEC_RSA_KEY;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.EncryptAlgorithm.KeyMode;
import com.newland.mtype.module.common.pin.EncryptAlgorithm.ManufacturerAlgorithm;
import com.newland.mtype.module.common.pin.KSNKeyType;
import com.newland.mtype.module.common.pin.KeyType;
import com.newland.mtype.module.common.externalPin.MessageExtParams;
import com.newland.sdk.module.font.FontUtils;
import com.newland.me.command.pinpad.LoadWorkingKeyCommand;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Pinpad module that computes MACs on an external pinpad; the branch taken depends on pinpadType,
 * which starts as SP100_OVERSEAS, so any other model must be set before calcMac is called.
 * Drives an external pinpad over the channel field and reports every outcome to the listener,
 * including success, cancel, timeout and errors.
 */
public class ExternalPinInputImpl extends AbstractDeviceModule implements ExternalPinInput {

    /**
     * Fixed overhead added to the payload length when many frames are sized. In the SP100 encrypt
     * and decrypt requests it covers four leading bytes and two trailing bytes: 16 data bytes give
     * a 22-byte request. In the SP10 decrypt and calcSM3 frames it covers four header bytes plus
     * the closing 0x0D 0x0A. In loadWorkingKey3 it is the offset where the key data starts.
     */
    private static final byte HEADER_LENGTH = 6;
    /**
     * First response byte that the SP100 paths handle as a failed exchange. Other paths compare
     * the same value written as 0x15, or as 21 in loadWorkingKey3.
     */
    private static final byte ERROR_HEADER = 0x15;
    private static final int MODE_NONE = 0;
    private static final int MODE_SINGLE = 1;
    private static final int MODE_DOUBLE = 2;

    /**
     * 外设PIN键盘类型，默认SP100海外版
     * 当前支持的库乃是SP100的通信协议
     */
    private ExternalPinpadType pinpadType = ExternalPinpadType.SP100_OVERSEAS;
    /**
     * 日志
     */
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputImpl.class);
    /**
     * Last PP60 PIN request started by either PP60 startExternalPinInput variant. cancelPinInput
     * takes it from here and cancels it. Only the PP60 branches ever set it.
     */
    private PinInputCommand pendingRequest;

    /**
     * Value written to the key-system byte of the deprecated SP100 PIN request for MKSK. The SM4
     * and DUKPT cases next to it use the literals 3 and 1 instead.
     */
    private static final int TYPE_MKSK = 0;
    private static final int DEFAULT_FLAG = 1;
    private static final int TYPE_SM4 = 2;
    private static final int TYPE_OTHER = 3;
    private static final int BUFFER_SIZE = 1024;
    private static final int COMMAND_TIMEOUT = 7968;
    /**
     * Relative directory of the properties file that holds the SP10 working keys. Because the path
     * is relative, java.io.File resolves it against the process working directory. The file name
     * is the application package name plus ".properties".
     */
    private static final String PARAMETER_DIR = "data" + File.separator + "share" + File.separator + "ParameterFile" + File.separator;
    /**
     * Return code in a PP60 PinInputResult that both PP60 PIN methods turn into an empty
     * PinInputEvent (a cancel) instead of a PIN result.
     */
    private static final int CANCEL_RETURN_CODE = 6;
    /**
     * Passed as the working-key slot (the third index of activeWorkingKey) by the MAC paths and
     * calculateMac. Nothing in this class writes it, so it stays 1. Because it differs from
     * sequence, desEncrypt never reloads the stored data key when called with it.
     */
    private static int instanceCount = 1;
    /**
     * Working-key slot used by the PIN, track and data-encryption paths. desEncrypt reinstalls the
     * stored data key only when its sk_index equals this value, which stays 0 because nothing in
     * this class writes it.
     */
    private static int sequence = 0;
    /**
     * Algorithm code that the deprecated SP10 encrypt passes to desEncrypt. 49 is 0x31, the same
     * code other paths use with the standard key, while 50 (0x32) is used with SM4.
     */
    private int cipherMode = 49;
    /**
     * Supplies the package name for the key-file path and the font rendering in showMessage. It
     * stays null when the one-argument constructor is used.
     */
    private Context context;
    // 工作密钥缓存，装载数据密钥后复位
    private int cachedIndexW = -1;
    /**
     * Together with cachedIndexW and cachedKeyType, these hold the last (algorithm, master index,
     * slot, type) that loadWorkingKey2 installed; an exact match lets it return true without
     * resending. activeWorkingKey overwrites the three indices on every call, whether or not the
     * pad accepts it. The value -1 with a null type means nothing is cached.
     */
    private int cachedIndexX = -1;
    private int cachedIndexY = -1;
    /** 工作密钥类型 */
    private WorkingKeyType cachedKeyType = null;
    /**
     * 串口编号
     */
    private int portType;

    /**
     * Set through setMacAlg. For SP10, the value 1 routes every MAC of both calcMac overloads
     * through the host-side calculateMac. Inside calculateMac's SM4 branch, 0 selects chained
     * block encryption and 1 selects the XOR-then-double-encrypt variant.
     */
    private int macFlag = 0;           //mac节点标记
    /**
     * 与键盘通信的channel
     */
    public PinpadChannel channel;
    /**
     * In this class only setRestructureCommand writes this flag and only isRestructureCommand
     * reads it.
     */
    private boolean autoConnect = true;

    /**
     * Leaves channel and context null. The SP10 and SP100 branches use channel, and the key-file
     * helpers use context, so with this constructor only PP60 operations can run.
     */
    public ExternalPinInputImpl(DeviceConnection deviceConnection) {
        super(deviceConnection);
    }

    /**
     * Creates the pad channel for this connection. The context is kept for the key-file path and
     * for showMessage's font rendering.
     */
    public ExternalPinInputImpl(DeviceConnection deviceConnection, Context context) {
        super(deviceConnection);
        this.context = context;
        this.channel = PinpadChannel.create(deviceConnection, context);
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.EXTERNAL_PININPUT;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    public ExternalPinpadType getPinpadType() {
        return pinpadType;
    }

    /**
     * Only switches the protocol. Unlike the two-argument form, it neither passes a port to the
     * channel nor clears the working-key cache.
     */
    @Override
    public void setPinpadType(ExternalPinpadType pinpadType) {
        this.pinpadType = pinpadType;
    }

    @Override
    public void setPinpadType(ExternalPinpadType pinpadType, int portType) {
        // Order matters: the type and port are stored first, then the channel is told the port,
        // then the cache is cleared.
        this.pinpadType = pinpadType;
        this.portType = portType;
        // On devices whose lower-cased Build.MODEL contains the substring tested here, any port
        // other than 3 is stored as 0.
        if (portType != 3 && Build.MODEL.toLowerCase().contains("fpos")) {
            this.portType = 0;
        }
        channel.setPortType(portType);
        // A new pad or port cannot reuse the previous activation state. Resetting the cache makes
        // the next loadWorkingKey2 send its key instead of returning early.
        cachedIndexW = -1;
        cachedIndexX = -1;
        cachedIndexY = -1;
        cachedKeyType = null;
        logger.debug("[setPinpadType]:对象:" + cachedIndexW + "：" + cachedIndexX + "：" + cachedIndexY + ":" + this.pinpadType + " portType:" + this.portType);
    }

    /**
     * Deprecated asynchronous PIN entry. Each pad type reports through pinInputEventListener: PP60
     * through invokeAsync and a converter, SP10 through runPinInput, and SP100 from the reply to a
     * single blocking transmit. Unsupported key or account types throw
     * UnsupportedOperationException to the caller instead of reaching the listener.
     */
    @Override
    @Deprecated
    public void startExternalPinInput(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType, String panBlock, int pinMaxLen, byte[] keyDiv, boolean isIso9564_format_0, long pinTimeout, TimeUnit timeoutUnit, int validCardDigits, final DeviceEventListener<PinInputEvent> pinInputEventListener) {
        // TimeUnit conversion truncates to whole seconds, so 1500 milliseconds becomes 1. Every
        // branch below uses this value.
        int timeoutSec = (int) timeoutUnit.toSeconds(pinTimeout);
        if (pinpadType == ExternalPinpadType.PP60) {
            // The local invocation waits three seconds longer than the timeout sent to the pad: a
            // 30-second entry gives a 33-second wait.
            int timeOutSeconds = timeoutSec + 3;
            final PinInputCommand req = new PinInputCommand(workingKey, keyManageType, accountInputType, panBlock, pinMaxLen, keyDiv, isIso9564_format_0, timeoutSec, validCardDigits);
            // invokeAsync returns before entry finishes. The converter turns each device response
            // into an event: null gives an empty event, key notifications give ENTER or BACKSPACE
            // steps, and a final result gives either a cancel or the encrypted PIN.
            invokeAsync(req, timeOutSeconds, TimeUnit.SECONDS, pinInputEventListener, new DeviceInvocation.EventConverter() {
                public PinInputEvent toPinInputEvent(DeviceResponse resp) {
                    PinInputEvent pinInputEvent = null;
                    try {
                        // checkResponse may throw. The catch below turns any exception into an
                        // error event, so the converter always returns an event.
                        DeviceResponse res = ExternalPinInputImpl.this.checkResponse(resp);
                        if (res == null) {
                            pinInputEvent = new PinInputEvent();
                        } else if (res instanceof PinInputCommand.KeyNotification) {
                            PinInputCommand.KeyNotification notification = (PinInputCommand.KeyNotification) res;
                            // Only key codes 0x0d and 0x0a are mapped, to ENTER and BACKSPACE. Any
                            // other notification becomes an error event that includes the code as
                            // a hex dump.
                            if (notification.getKeyCode() == 0x0d)
                                pinInputEvent = new PinInputEvent(PinInputEvent.NotifyStep.ENTER);
                            else if (notification.getKeyCode() == 0x0a)
                                pinInputEvent = new PinInputEvent(PinInputEvent.NotifyStep.BACKSPACE);
                            else
                                pinInputEvent = new PinInputEvent(new DeviceInvokeException("unknown notification type!" + Dump.getHexDump(new byte[]{(byte) notification.getKeyCode()})));
                        } else {
                            PinInputCommand.PinInputResult result = (PinInputCommand.PinInputResult) res;
                            // A return code equal to CANCEL_RETURN_CODE (6) is reported as a
                            // cancel through the empty PinInputEvent constructor.
                            if (CANCEL_RETURN_CODE == result.getReturnCode()) {
                                logger.debug("[startExternalPinInput]:user cancel input:return code:" + result.getReturnCode());
                                pinInputEvent = new PinInputEvent();
                            } else
                                pinInputEvent = new PinInputEvent(result.getInputLength(), result.getEncryptedPin(), null);
                        }
                    } catch (Exception e) {
                        pinInputEvent = new PinInputEvent(e);
                    }
                    return pinInputEvent;
                }

                @Override
                public DeviceEvent toEvent(DeviceResponse resp) {
                    return toPinInputEvent(resp);
                }
            });
            // Stored after invokeAsync has been called, so cancelPinInput can find and cancel this
            // request from another thread.
            pendingRequest = req;
        } else if (pinpadType == ExternalPinpadType.SP10) {
            // For SP10, entry runs synchronously on the caller's thread inside runPinInput. The
            // codes 49 and 50 select the standard and SM4 PIN keys stored earlier by
            // loadWorkingKey. The minimum length is fixed at 4, and validCardDigits is passed in
            // runPinInput's master-key-index slot.
            if (keyManageType == KeyManageType.MKSK) {
                if (accountInputType == AccountInputType.USE_ACCOUNT) {
                    try {
                        runPinInput(49, 4, pinMaxLen, validCardDigits, panBlock, timeoutSec, pinInputEventListener);
                    } catch (Exception e) {
                        // runPinInput reports its own device failures. This catch covers
                        // exceptions thrown before its inner try, for example substring on a PAN
                        // shorter than 13 characters.
                        pinInputEventListener.onEvent(new PinInputEvent(e), null);
                    }
                } else if (accountInputType == AccountInputType.UNUSE_ACCOUNT) {
                    try {
                        // With UNUSE_ACCOUNT no PAN is passed; runPinInput then substitutes
                        // sixteen '0' characters.
                        runPinInput(49, 4, pinMaxLen, validCardDigits, null, timeoutSec, pinInputEventListener);
                    } catch (Exception e) {
                        pinInputEventListener.onEvent(new PinInputEvent(e), null);
                    }
                } else
                    throw new UnsupportedOperationException(accountInputType + "不支持该账户模式，只支持带主账号或者不带主账号");
            } else if (keyManageType == KeyManageType.SM4) {
                if (accountInputType == AccountInputType.USE_ACCOUNT) {
                    try {
                        runPinInput(50, 4, pinMaxLen, validCardDigits, panBlock, timeoutSec, pinInputEventListener);
                    } catch (Exception e) {
                        pinInputEventListener.onEvent(new PinInputEvent(e), null);
                    }
                } else if (accountInputType == AccountInputType.UNUSE_ACCOUNT) {
                    try {
                        runPinInput(50, 4, pinMaxLen, validCardDigits, null, timeoutSec, pinInputEventListener);
                    } catch (Exception e) {
                        pinInputEventListener.onEvent(new PinInputEvent(e), null);
                    }
                } else
                    throw new UnsupportedOperationException(accountInputType + "不支持该账户模式，只支持带主账号或者不带主账号");
            } else
                throw new UnsupportedOperationException("不支持该密钥体系，只支持MKSK");
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            // The PAN travels as the bytes of panBlock in the platform default charset. A null
            // panBlock throws NullPointerException here, before anything is sent.
            byte[] PAN = panBlock.getBytes();
            final byte[] command = {0x33, 0x32};
            // Request layout: [0] working-key index, [1] key-system code, [2] 0, then the PAN, a
            // 0x1C separator, 0, 0, maximum length, 0, timeout, 0, and four 0x1C separators. That
            // is 3 + PAN + 11 = 14 + PAN length bytes.
            byte[] param = new byte[14 + PAN.length];
            param[0] = (byte) workingKey.getIndex();
            // Key-system byte: MKSK 0, SM4 3, DUKPT 1. Any other type throws before anything is
            // sent.
            switch (keyManageType) {
                case MKSK:
                    param[1] = TYPE_MKSK;
                    break;
                case SM4:
                    param[1] = 3;
                    break;
                case DUKPT:
                    param[1] = 1;
                    break;
                default:
                    throw new UnsupportedOperationException("Don't support this key manage type.");
            }
            param[2] = 0x00;
            logger.debug("[startExternalPinInput]:clearPan：" + ISOUtils.hexString(PAN));
            System.arraycopy(PAN, 0, param, 3, PAN.length);
            param[3 + PAN.length] = 0x1C;//间隔符
            param[4 + PAN.length] = 0x00;
            param[5 + PAN.length] = 0x00;
            // pinMaxLen and the timeout are cast to single bytes, so values above 255 keep only
            // their low eight bits: a 300-second timeout sends 44.
            param[6 + PAN.length] = (byte) pinMaxLen;
            param[7 + PAN.length] = 0x00;
            param[8 + PAN.length] = (byte) (timeoutSec);
            param[9 + PAN.length] = 0x00;
            param[10 + PAN.length] = 0x1C;//间隔符
            param[11 + PAN.length] = 0x1C;//间隔符
            param[12 + PAN.length] = 0x1C;//间隔符
            param[13 + PAN.length] = 0x1C;//间隔符
            try {
                // The channel waits for the PIN timeout plus three seconds, in milliseconds: 60
                // seconds gives 63000.
                final byte[] res = channel.sendCommand(command, param, (timeoutSec + 3) * 1000, true);
                // Only a non-null reply whose first byte is not ERROR_HEADER is parsed. Otherwise
                // the DeviceRTException below is thrown inside this try, so the catch at the end
                // delivers it to the listener as an error event.
                if (res != null && res[0] != ERROR_HEADER) {
                    logger.error("[startExternalPinInput]:输密码响应结果" + (res == null ? "null" : ISOUtils.hexString(res)));
                    // The channel is reset as soon as a usable reply is in hand, before it is
                    // parsed; other SP100 paths do the same after a good reply.
                    channel.reset();
                    byte[] pinTag = new byte[2];
                    System.arraycopy(res, 0, pinTag, 0, pinTag.length);
                    // Reply layout: bytes 0-1 reply tag, 3-4 two-character answer code, 5 the key
                    // that ended entry, 6 PIN length, then an 8-byte PIN block from offset 7.
                    if (Arrays.equals(pinTag, new byte[]{0x33, 0x33})) {
                        byte[] answerCode = new byte[2];
                        System.arraycopy(res, 3, answerCode, 0, answerCode.length);
                        if (Arrays.equals(answerCode, new byte[]{0x30, 0x30})) {
                            logger.debug("[startExternalPinInput]:输密码成功，键值" + res[5]);
                            // A key byte of 0x36 is reported as a cancel. A key byte of 0x30 with
                            // PIN length 0 means confirm was pressed with no digits, reported as
                            // PinInputEvent(0, null, null).
                            if (Arrays.equals(new byte[]{res[5]}, new byte[]{0x36})) {
                                logger.debug("[startExternalPinInput]:按了取消键");
                                pinInputEventListener.onEvent(new PinInputEvent(), null);
                            } else if (Arrays.equals(new byte[]{res[5]}, new byte[]{0x30})
                                    && res[6] == 0x00) {
                                logger.debug("[startExternalPinInput]:直接按确认键");
                                pinInputEventListener.onEvent(new PinInputEvent(0, null, null), null);
                            } else {
                                // res[6] is a signed byte, so the length is reported as-is only up
                                // to 127.
                                int pinLength = res[6];
                                logger.debug("[startExternalPinInput]:密码长度" + pinLength);
                                byte[] pinResult = new byte[8];
                                // Eight bytes are copied from offset 7 whatever the PIN length, so
                                // a successful reply must be at least 15 bytes long.
                                System.arraycopy(res, 7, pinResult, 0, pinResult.length);
                                logger.debug("[startExternalPinInput]:获取密码，响应结果" + (pinResult == null ? "null" : ISOUtils.hexString(pinResult)));
                                pinInputEventListener.onEvent(new PinInputEvent(pinLength, pinResult, null), null);

                            }
                        } else {
                            String ERROR = "Error";
                            logger.debug("[startExternalPinInput]:输密码失败");
                            // The answer code is read as two characters. "04" is reported as a
                            // cancel and ends the method. "02", "42" and "43" get readable labels,
                            // and any other code keeps the label "Error" in the error event.
                            String code = new String(new byte[]{res[3], res[4]});
                            if ("02".equals(code)) {
                                ERROR = "General error";
                            } else if ("04".equals(code)) {
                                ERROR = "Cancelled";
                                pinInputEventListener.onEvent(new PinInputEvent(), null);
                                return;
                            } else if ("42".equals(code)) {
                                ERROR = " Bad Key Tag";
                            } else if ("43".equals(code)) {
                                ERROR = "Bad Key Index";
                            }
                            logger.error("[startExternalPinInput]:input pin failed: AnswerCode = " + code + "ERROR = " + ERROR + ",res=" + (res == null ? "null" : ISOUtils.hexString(res)));
                            pinInputEventListener.onEvent(new PinInputEvent(new DeviceInvokeException("input pin failed: AnswerCode = " + code + "ERROR = " + ERROR + ",res=" + (res == null ? "null" : ISOUtils.hexString(res)))), null);
                        }
                    } else {
                        // A reply with a tag other than the expected one becomes an error event
                        // carrying the raw reply in hex.
                        logger.error("[startExternalPinInput]:input pin  failed,res=" + (res == null ? "null" : ISOUtils.hexString(res)));
                        pinInputEventListener.onEvent(new PinInputEvent(new DeviceInvokeException("input pin  failed,res=" + (res == null ? "null" : ISOUtils.hexString(res)))), null);
                    }
                } else {
                    logger.error("[startExternalPinInput]:输密码发起失败，响应结果" + (res == null ? "null" : ISOUtils.hexString(res)));
                    throw new DeviceRTException(-103, "start input pin failed,res=" + (res == null ? "null" : ISOUtils.hexString(res)));
                }

            } catch (Exception e) {
                // Throwable.fillInStackTrace returns the exception itself, so the instanceof test
                // checks the caught exception. Timeouts become ProcessTimeoutException events and
                // everything else becomes DeviceInvokeException events; the channel is cancelled
                // first in both cases.
                e.printStackTrace();
                Throwable throwable = e.getCause();
                if (e.fillInStackTrace() instanceof ProcessTimeoutException) {
                    channel.cancel();
                    pinInputEventListener.onEvent(new PinInputEvent(new ProcessTimeoutException("输密码超时")), null);
                } else {
                    channel.cancel();
                    pinInputEventListener.onEvent(new PinInputEvent(new DeviceInvokeException("输密码异常：" + e)), null);
                }
            }
        }
    }

    /**
     * Blocking PP60-only variant that returns the event instead of notifying a listener. SP10 and
     * SP100 throw, and any other type returns null.
     */
    @Override
    @Deprecated
    public PinInputEvent startExternalPinInput(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType, String panBlock, int pinMaxLen, byte[] keyDiv, boolean isIso9564_format_0, long pinTimeout, TimeUnit timeoutUnit, int validCardDigits) {
        if (pinpadType == ExternalPinpadType.PP60) {
            int timeoutSec = (int) timeoutUnit.toSeconds(pinTimeout);
            // The local wait is three seconds longer than the timeout sent to the pad, as in the
            // asynchronous variant.
            int timeOutSeconds = timeoutSec + 3;
            PinInputCommand req = new PinInputCommand(workingKey, keyManageType, accountInputType, panBlock, pinMaxLen, keyDiv, isIso9564_format_0, timeoutSec, validCardDigits);
            // Stored before invoke blocks, so cancelPinInput called from another thread can cancel
            // the wait.
            pendingRequest = req;
            DeviceResponse response = invoke(req, timeOutSeconds, TimeUnit.SECONDS);
            if (response == null)
                return null;
            // Key notifications cannot be delivered by a blocking call; null is returned so the
            // caller gets no event for them.
            if (response instanceof PinInputCommand.KeyNotification) {
                logger.debug("[startExternalPinInput]:not support notification using blocking method!");
                return null;
            } else {
                PinInputCommand.PinInputResult result = (PinInputCommand.PinInputResult) response;
                // A return code of 6 gives an empty event (a cancel); any other code gives the
                // entered length and encrypted PIN.
                if (CANCEL_RETURN_CODE == result.getReturnCode()) {
                    logger.debug("[startExternalPinInput]:user cancel input:return code:" + result.getReturnCode());
                    return new PinInputEvent();
                }
                return new PinInputEvent(result.getInputLength(), result.getEncryptedPin(), null);
            }
        } else if (pinpadType == ExternalPinpadType.SP10 || pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            throw new UnsupportedOperationException("不支持该方法");
        }
        return null;
    }

    /**
     * Cancels an entry in progress, using the mechanism that matches the pad type; other types do
     * nothing.
     */
    @Override
    public void cancelPinInput() {
        if (pinpadType == ExternalPinpadType.PP60) {
            // pendingRequest is cleared before cancel is called, so a repeated call finds nothing
            // and does nothing.
            if (pendingRequest != null) {
                PinInputCommand req = pendingRequest;
                pendingRequest = null;
                req.cancel();
            }
        } else if (pinpadType == ExternalPinpadType.SP10) {
            // The SP10 cancel runs on a new thread, so this method returns without waiting for
            // channel.cancel. That lets it be called while runPinInput is blocked in another
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    channel.cancel();
                }
            }).start();
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            // The SP100 cancel command waits up to 5 seconds. Its reply is only logged; no failure
            // is reported to the caller.
            final byte[] command = {0x33, 0x38};
            byte[] res = channel.sendCommand(command, null, 5000, false);
            logger.debug("[cancelPinInput]:取消输密码结果：" + (res == null ? "null" : ISOUtils.hexString(res)));
        }
    }

    /**
     * Pairs a line cut to the display width with the number of display cells it uses.
     * truncateToWidth builds it, and showMessage(List<String>, ...) writes the width into its
     * request header.
     */
    private class DisplayLine {
        public DisplayLine(String msg, int consumed) {
            text = msg;
            code = consumed;
        }

        public String getText() {
            return text;
        }

        public int getCode() {
            return code;
        }

        private String text;
        private int code;
    }



    /**
     * 计算MAC
     *
     * @param macAlgorithm mac算法
     * @param workingKey 计算mac的工作秘钥
     * @param input 输入的计算数据
     * @return mac digest
     */
    @Override
    @Deprecated
    public byte[] calcMac(MacAlgorithm macAlgorithm, final WorkingKey workingKey, byte[] input, int desMode) {

        // Deprecated MAC calculation. PP60 executes a MacRequest. SP10 either computes on the host
        // through calculateMac or asks the pad through calcMac2, splitting long data into 240-byte
        // rounds. SP100 pads the data and sends it in chunks of up to 1024 bytes. desMode is the
        // master-key index for SP10, while SP100 uses workingKey.getIndex().
        if (pinpadType == ExternalPinpadType.PP60) {

            // execute runs the MacRequest synchronously and returns its response; the MAC comes
            // from that response.
            return execute(new MacRequest(macAlgorithm, workingKey, input, desMode)).getMac();
        }

        else if (pinpadType == ExternalPinpadType.SP10) {
            // These algorithms, or macFlag 1, use the host-side calculateMac, which calls
            // desEncrypt once per block instead of using the pad's MAC command.
            if(macAlgorithm==MacAlgorithm.MAC_9606 ||
                    macAlgorithm==MacAlgorithm.MAC_CBC ||
                    macFlag==1 ||
                    macAlgorithm==MacAlgorithm.MAC_ECB){
                // 0x31 fills calculateMac's first parameter, which it passes on to desEncrypt as
                // the algorithm code. desMode fills the working-key index, which must be 0-167.
                byte[] mac= calculateMac(0x31, desMode, input, macAlgorithm);
                logger.debug("[calcMac]:macAlgorithm:"+macAlgorithm+";mac:"+((mac==null)?null:ISOUtils.hexString(mac)));
                return mac;
            }else{
                // The version is read from the channel on every call, and its hex form decides the
                // firmware-dependent choices below.
                byte[] version=channel.getVersion().getBytes();//获取密码键盘版本号
                logger.debug("[calcMac]:version= "+(version==null?null:ISOUtils.hexString(version)));
                // These defaults (type 1, algorithm 0x31) apply to every MacAlgorithm value the
                // switch does not list.
                byte macType=0x01;//mac算法类型
                int workModel=0x31;//密钥算法
                switch (macAlgorithm){
                    case MAC_X99:
                        macType=0x00;//ANSI X9.9
                        workModel=0x31;
                    break;
                    case  MAC_X919://X9.19
                        macType=0x03;
                        workModel=0x31;
                        // String.compareTo compares character by character. For MAC_X919, a
                        // version whose hex form sorts below this constant uses type 2 instead of
                        // 3.
                        if("000056332E322E3137".compareTo(ISOUtils.hexString(version))>0){//旧版本
                            macType=0x02;
                        }
                        break;
                    case  MAC_X919_3DES:
                        macType=0x02;
                        workModel=0x31;
                        break;
                    case SM4:
                        macType=0x00;
                        workModel=0x32;
                        break;
                    case SM4_UNIONPAY:
                        macType=0x01;
                        workModel=0x32;
                        break;
                     default:
                        break;
                }
                logger.debug("[calcMac]:macType:"+macType+";desMode:"+workModel);
                // Three-way choice. If the version hex sorts at or above this constant and the
                // input is under 1000 bytes, one calcMac2 call does the work. Older firmware with
                // MAC_X919 uses the host-side calculateMac. Otherwise, inputs up to 240 bytes need
                // one pad call and longer inputs are chained in 240-byte rounds.
                if(version!=null&&("000056332E322E3135".compareTo(ISOUtils.hexString(version))<=0)&&input.length<1000){//新版本
                    // calcMac2 receives the type byte, workModel as the algorithm, desMode as the
                    // master index and instanceCount as the key slot.
                    byte[] mac= calcMac2(macType, workModel, desMode, instanceCount, input);
                    logger.debug("[calcMac]:new version cal mac Result:"+((mac==null)?null:ISOUtils.hexString(mac)));
                    return mac;
                }else if(version!=null&&("000056332E322E3135".compareTo(ISOUtils.hexString(version))>0)&&macAlgorithm==MacAlgorithm.MAC_X919){//计算X9.19 mac
                    // On this path workModel fills calculateMac's first parameter and desMode its
                    // working-key index.
                    byte[] mac=calculateMac(workModel,desMode,input,macAlgorithm);
                    logger.debug("[calcMac]:macAlgorithm:"+macAlgorithm+";mac:"+((mac==null)?null:ISOUtils.hexString(mac)));
                    return mac;
                }else if(input.length<=240){//不超过240字节
                    byte[] mac= calcMac2(macType, workModel, desMode, instanceCount, input);
                    return mac;
                }else{//大于240，分段计算
                    // Chaining: the first 240 bytes are MACed. The first MAC-length bytes of each
                    // following 240-byte window are XORed with the previous MAC, the rest of the
                    // window is copied unchanged, and the window is MACed again. With 600 bytes
                    // and an 8-byte MAC: count = 360/240 = 1 and remainder = 120, so the loop
                    // handles bytes 240-479 and the tail 480-599.
                    byte[] macResult = null;
                    byte[]inputData = new byte[240];//分割数据
                    System.arraycopy(input, 0, inputData, 0, inputData.length);
                    macResult =calcMac2(macType,workModel,desMode,instanceCount,inputData);
                    if(macResult!=null&& macResult.length>0){
                        int count = (input.length - 240) / 240;//次数
                        int remainderCount = (input.length - 240) % 240;//余数
                        logger.debug("[calcMac]:count:"+count+";remainderCount:"+remainderCount);
                        for(int i = 0; i < count; i++){
                            byte[]  xorData = new byte[macResult.length];
                            // Window i starts at byte 240*(i+1). Its leading bytes are replaced by
                            // their XOR with the running MAC before the next pad call.
                            System.arraycopy(input, 240*(i+1), xorData, 0, xorData.length);
                            byte[] key = channel.xor(macResult, xorData);
                            System.arraycopy(key, 0, inputData, 0, key.length);
                            System.arraycopy(input, 240*(i+1)+key.length, inputData, key.length, 240-key.length);
                            logger.debug("[calcMac]:i:"+i+";macResult:"+((key==null)?null:ISOUtils.hexString(key)));
                            logger.debug("[calcMac]:i:"+i+";inputData:"+((inputData==null)?null:ISOUtils.hexString(inputData)));
                            macResult = calcMac2(macType,workModel,desMode,instanceCount,inputData);
                            if(macResult==null||macResult.length<=0){//计算失败，退出
                                logger.error("[calcMac]:i:"+i+"---cal mac return null");
                                return null;
                            }
                        }
                        // A tail no longer than the MAC is zero-padded to the MAC length, XORed
                        // with the MAC, and sent on its own: 488 bytes gives count 1 and remainder
                        // 8, so an 8-byte final block. With a remainder of 0, as for 480 bytes,
                        // the last loop result is returned.
                        if(remainderCount>0&&remainderCount<=macResult.length){
                            byte[]  xorData = new byte[macResult.length];
                            System.arraycopy(input, input.length - remainderCount, xorData, 0, remainderCount);
                            byte[] key = channel.xor(macResult, xorData);
                            logger.debug("[calcMac]:last inputdata:"+((key==null)?null:ISOUtils.hexString(key)));
                            macResult = calcMac2(macType, workModel, desMode, instanceCount, key);
                        }else if (remainderCount>macResult.length){
                            // A longer tail keeps its full length. Only its first MAC-length bytes
                            // are XORed, and the 120-byte tail from the 600-byte example is sent
                            // as one 120-byte block.
                            inputData = new byte[remainderCount];
                            byte[]  xorData = new byte[macResult.length];
                            System.arraycopy(input, input.length - remainderCount, xorData, 0, macResult.length);
                            logger.debug("xorData:"+((xorData==null)?null:ISOUtils.hexString(xorData)));
                            byte[] key = channel.xor(macResult, xorData);
                            System.arraycopy(key, 0, inputData, 0, key.length);
                            logger.debug("[calcMac]:input.length-remainderCount-macResult.length"+(input.length - remainderCount-key.length));
                            System.arraycopy(input, input.length - remainderCount + key.length, inputData, key.length, remainderCount-key.length);
                            logger.debug("[calcMac]:remainderCount>macResult.length  last inputdata:"+((inputData==null)?null:ISOUtils.hexString(inputData)));
                            macResult = calcMac2(macType, workModel, desMode, instanceCount, inputData);
                        }
                    }else{
                        logger.error("[calcMac]:cal mac return null");
                        return null;
                    }
                    logger.debug("[calcMac]:final macResult:"+((macResult==null)?null:ISOUtils.hexString(macResult)));
                    return macResult;
                }

            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {//海外sp100的版本需要在此处自行拼装数据进行mac的计算
            byte[] cmd = new byte[]{0x38, 0x43};//mac计算命令
            // The input is replaced by channel.padData's result; the round trip through hex leaves
            // the padded bytes unchanged.
            String inputString=(channel.padData(input)==null?null:ISOUtils.hexString(channel.padData(input)));
            logger.debug("[calcMac]:mac计算的数据为："+inputString);
            input = ISOUtils.hex2byte(inputString);
            // Request layout: [0] working-key index, [1] 0, [2] algorithm code, [3] step flag,
            // [4-5] length from ISOUtils.intToBytes(..., 2, true), then the data and two zero
            // bytes, 8 + data length in total.
            byte[] params = new byte[8 + input.length];
            params[0] = (byte) workingKey.getIndex();
            params[1] = 0;
            // Algorithm codes: X9.9 0, X9.19 1, ECB 2, 9606 3. Any other algorithm throws before
            // anything is sent.
            switch (macAlgorithm) {
                case MAC_X99:
                    params[2] = 0;
                    break;
                case MAC_X919:
                    params[2] = 1;
                    break;
                case MAC_ECB:
                    params[2] = 2;
                    break;
                case MAC_9606:
                    params[2] = 3;
                    break;
                default:
                    throw new UnsupportedOperationException("The overseas  of sp100 does not support this macAlgorithm");
            }
            byte[] res = null;
            // Inputs over 1024 bytes are sent in several transmits. Flag 0 marks the first
            // segment, 1 a middle segment and 2 the last, while the non-chunked path uses 3. Each
            // transmit carries one slice of at most 1024 bytes and that slice's length.
            if (null != input && input.length > 1024) {
                // With 2500 bytes the loop sends 1024 bytes with flag 0, then 1024 with flag 1,
                // then 452 with flag 2. currentLoopData always holds the bytes not yet sent.
                boolean isFirst = true;
                byte[] currentLoopData = input;
                while (true) {
                    byte[] segment;
                    if (isFirst) {
                        byte[] currentLoopProcessData = new byte[1024];
                        System.arraycopy(currentLoopData, 0, currentLoopProcessData, 0, currentLoopProcessData.length);
                        byte[] remainData = new byte[currentLoopData.length - currentLoopProcessData.length];
                        System.arraycopy(currentLoopData, currentLoopProcessData.length, remainData, 0, remainData.length);
                        currentLoopData = remainData;
                        isFirst = false;
                        segment = currentLoopProcessData;
                        params[3] = (byte) 0;
                        byte[] dataLength = ISOUtils.intToBytes(segment.length, 2, true);
                        System.arraycopy(dataLength, 0, params, 4, dataLength.length);
                        System.arraycopy(segment, 0, params, 6, segment.length);
                        params[6 + segment.length] = (byte) 0;
                        params[7 + segment.length] = (byte) 0;

                    } else if (currentLoopData.length <= 1024) {
                        segment = currentLoopData;
                        params[3] = (byte) 2;
                        byte[] dataLength = ISOUtils.intToBytes(segment.length, 2, true);
                        System.arraycopy(dataLength, 0, params, 4, dataLength.length);
                        System.arraycopy(segment, 0, params, 6, segment.length);
                        params[6 + segment.length] = (byte) 0;
                        params[7 + segment.length] = (byte) 0;
                        currentLoopData = new byte[0];
                    } else {
                        byte[] currentLoopProcessData = new byte[1024];
                        System.arraycopy(currentLoopData, 0, currentLoopProcessData, 0, currentLoopProcessData.length);
                        byte[] remainData = new byte[currentLoopData.length - currentLoopProcessData.length];
                        System.arraycopy(currentLoopData, currentLoopProcessData.length, remainData, 0, remainData.length);
                        currentLoopData = remainData;
                        segment = currentLoopProcessData;
                        params[3] = (byte) 1;
                        byte[] dataLength = ISOUtils.intToBytes(segment.length, 2, true);
                        System.arraycopy(dataLength, 0, params, 4, dataLength.length);
                        System.arraycopy(segment, 0, params, 6, segment.length);
                        params[6 + segment.length] = (byte) 0;
                        params[7 + segment.length] = (byte) 0;
                    }
                    // params is sized for the whole input, so Arrays.copyOf trims it to this
                    // segment's 8 + length bytes. Only the reply to the last transmit is kept and
                    // checked below.
                    res = channel.transmit(cmd, Arrays.copyOf(params, 8 + segment.length), 5000, true);
                    if (currentLoopData.length > 0) {

                    } else {
                        break;
                    }
                }

            } else {
                params[3] = (byte) 3;
                byte[] dataLength = ISOUtils.intToBytes(input.length, 2, true);
                System.arraycopy(dataLength, 0, params, 4, dataLength.length);
                System.arraycopy(input, 0, params, 6, input.length);
                params[6 + input.length] = (byte) 0;
                params[7 + input.length] = (byte) 0;
                res = channel.transmit(cmd, params, 5000, true);
            }
            // Reply layout: bytes 0-1 reply tag, 4-5 answer code, then the MAC from offset 6. The
            // 8-byte result stays all zeros when the reply has no bytes beyond offset 5.
            if (res != null && res[0] != 0x15) {
                logger.debug("[calcMac]:mac计算响应结果"+ (res==null?"null":ISOUtils.hexString(res)));
                channel.reset();
                // Any answer other than "00" throws DeviceRTException -103. "02", "42", "43", "45"
                // and "04" get labels, and any other code is labelled "Error".
                if (Arrays.equals(new byte[]{res[0], res[1]}, new byte[]{0x38, 0x44})) {
                    if (Arrays.equals(new byte[]{res[4], res[5]}, new byte[]{0x30, 0x30})) {
                        logger.debug("mac计算成功");
                        byte[] retdata = new byte[8];
                        if (res.length > 6) {
                            System.arraycopy(res, 6, retdata, 0, retdata.length);
                        }
                        return retdata;
                    } else {
                        logger.error("[calcMac]:mac计算失败");
                        String retCode = "Error";
                        String str = new String(new byte[]{res[4], res[5]});
                        if ("02".equals(str)) {
                            retCode = "General error";
                        } else if ("42".equals(str)) {
                            retCode = "bad key usage ";
                        } else if ("43".equals(str)) {
                            retCode = "bad key index";
                        } else if ("45".equals(str)) {
                            retCode = "bad data length ";
                        } else if ("04".equals(str)) {
                            retCode = "Invalid command sequenc";
                        }
                        throw new DeviceRTException(-103, "calcaute mac failed: AnswerCode = " + str + "ERROR = " + retCode + ",res=" + (res==null?"null":ISOUtils.hexString(res)));
                    }
                } else {
                    throw new DeviceRTException(-103, "calcaute mac failed,res=" + (res==null?"null":ISOUtils.hexString(res)));
                }
            } else {
                logger.debug("[calcMac]:mac计算失败，响应结果"+(res==null?"null":ISOUtils.hexString(res)));
                throw new DeviceRTException(-103, "calcaute mac failed,res=" + (res==null?"null":ISOUtils.hexString(res)));
            }
        } else {
            // PP60, SP10 and SP100_OVERSEAS are handled above; any other pad type throws.
            throw new UnsupportedOperationException("Unsupport this Operation");
        }
    }

	//计算mac
	@Override
	public MacResult calcMac(MacAlgorithm macAlgorithm, KeyManageType pinManageType, WorkingKey workingKey, byte[] bytes,
							 int masterKeyIndex) {
		// MAC calculation that returns a MacResult. SP10 activates the master key and then uses
		// the pad's MAC command, a host-side calculation, or 240-byte chaining. SP100 formats the
		// data, prefixes three key and algorithm bytes, and sends it in one request or in
		// 1024-byte chunks. A null MacResult means activation or a pad step failed; protocol
		// errors throw DeviceRTException.
		logger.debug("[calcMac]:pinManageType:" + pinManageType + " ;workingKeyIndex:" + workingKey.getIndex());
		logger.debug("[calcMac]:masterKeyIndex:" + masterKeyIndex + ";macAlgorithm:" + macAlgorithm + ";inputData:"+(bytes == null ? null : ISOUtils.hexString(bytes)));

		MacResult ret = null;
		byte[] mac = null;
		if(pinpadType == ExternalPinpadType.SP10){
			if(pinManageType == KeyManageType.MKSK ){
				if(macAlgorithm == MacAlgorithm.MAC_9606 || macAlgorithm == MacAlgorithm.MAC_CBC|| macAlgorithm == MacAlgorithm.MAC_ECB
						|| macFlag == 1){
					// For MKSK keys these algorithms, or macFlag 1, go to the host-side
					// calculateMac. 49 fills its first parameter (the algorithm code for
					// desEncrypt) and masterKeyIndex its working-key index.
					mac = calculateMac(49,masterKeyIndex,bytes,macAlgorithm);
					ret = new MacResult(mac,null);
					return ret;
				}
			}
			// Here the version is compared as a plain string against "V3.2.15" and "V3.2.18", not
			// in hex form.
			String version = channel.getVersion();
			logger.debug("[calcMac]:version= "+version);

			// Type 1 with mode 49 is the default. MAC_9606, and any algorithm a switch below does
			// not list, keeps it.
			int type = 1;
			int mode = 49;
			if (pinManageType == KeyManageType.MKSK) {
				switch (macAlgorithm) {
					case MAC_9606:
						break;
					case MAC_X99:
						type = 0;
						mode = 49;
						break;
					case MAC_X919:
						type = 3;
						mode = 49;
						// 旧版本改用类型2
						if ("000056332E322E3137".compareTo(version) > 0) {
							type = 2;
						}
						break;
					case MAC_X919_3DES:
						type = 2;
						mode = 49;
						break;
					default:
						break;
				}
			} else if (pinManageType == KeyManageType.SM4){
				switch (macAlgorithm) {
					case SM4_UNIONPAY:
						// The comparison is character by character. "V3.2.2" sorts above "V3.2.18"
						// because '2' > '1' at the sixth character, so it also gets type 4.
						if(version!=null && "V3.2.18".compareTo(version) <= 0){
							type = 4;
						}else{
							type = 1;
						}
						mode = 50;
						break;
					case MAC_X99:
						type = 0;
						mode = 50;
						break;
					case MAC_ECB:
						type = 1;
						mode = 50;
						break;
					default:
						break;
				}
			} else if (pinManageType == KeyManageType.DUKPT) {
				// DUKPT is refused on the SP10 branch before any activation is tried.
				throw new DeviceRTException(-103, "[calcMac]:DUKPT was not supported in SP100 type.");
			}

			logger.debug("[calcMac]:macType:" + type + ";desMode:" + mode+";masterKeyIndex:"+masterKeyIndex);
			// Every pad MAC below relies on this activation of (mode, masterKeyIndex,
			// instanceCount). A failed activation returns null rather than throwing.
			if(!activeWorkingKey(mode,masterKeyIndex,instanceCount)){
				logger.error("[calcMac]:activeAndLoadWK failed");
				return null;
			}

			// Same three-way selection as the deprecated overload. The version is needed for both
			// firmware branches, so a null version falls through to the size-based path.
			if(version!=null && "V3.2.15".compareTo(version) <= 0 && bytes.length < 1000){
				mac = calcMac2((byte)type, mode, masterKeyIndex, instanceCount, bytes);
				logger.debug("[calcMac]:new version cal mac Result:"+(mac == null ? null : ISOUtils.hexString(mac)));
				ret = new MacResult(mac, null);
				return ret;
			} else if(version!=null && "V3.2.15".compareTo(version) > 0
					&& macAlgorithm == MacAlgorithm.MAC_X919){
				mac = calculateMac(mode,masterKeyIndex,bytes,macAlgorithm);
				logger.debug("[calcMac]:macAlgorithm:"+macAlgorithm+";mac:"+(mac == null ? null : ISOUtils.hexString(mac)));
				ret = new MacResult(mac,null);
				return ret;
			} else {
				// Inputs up to 240 bytes need one pad call. Anything longer is chained: 1000 bytes
				// gives count = 760/240 = 3 and remainder 40, so 1 + 3 + 1 = 5 calcMac2 calls.
				if(bytes.length <= 240){
					mac = calcMac2((byte)type, mode, masterKeyIndex, instanceCount, bytes);
					ret = new MacResult(mac, null);
					return ret;
				}
				byte[] inputData = null;

				//取前240字节数据
				byte[] cursorInputData = new byte[240];
				System.arraycopy(bytes, 0, cursorInputData, 0, 240);

				//计算第一次mac
				byte[] macResult = calcMac2((byte)type, mode, masterKeyIndex, instanceCount, cursorInputData);
				// A failed first round stops the chain at once, because every later round needs
				// its result.
				if(macResult == null || macResult.length <=0){
					logger.error("[calcMac]:cal mac return null");
					return null;
				}
				int count = (bytes.length - 240) / 240;
				int remainderCount = (bytes.length - 240) % 240;
				logger.debug("[calcMac]:count:"+count+";remainderCount:"+remainderCount);
				for(int i=0; i<count; i++){
					//生成inputData用xor运算
					inputData = new byte[macResult.length];

					//取240字节之后的数据
					System.arraycopy(bytes, 240*(i+1), inputData, 0, macResult.length);

					//xor运算
					byte[] cursorResult = channel.xor(macResult, inputData);

					//生成下一次运算的inputData
					System.arraycopy(cursorResult, 0, cursorInputData, 0, cursorResult.length);
					// Only the first MAC-length bytes of the window were XORed; the remaining 240
					// − MAC-length bytes are copied from the input unchanged.
					System.arraycopy(bytes, 240*(i+1)+cursorResult.length, cursorInputData, cursorResult.length, 240-cursorResult.length);
					logger.debug("[calcMac]:i:"+i+";macResult:"+(cursorResult == null ? null : ISOUtils.hexString(cursorResult)));
					logger.debug("[calcMac]:i:"+i+";cursorInputData:"+(cursorInputData == null ? null : ISOUtils.hexString(cursorInputData)));

					//计算macResult
					macResult = calcMac2((byte)type, mode, masterKeyIndex, instanceCount, cursorInputData);
					if(macResult == null || macResult.length <=0){
						logger.error("[calcMac]:i:"+i+"---cal mac return null");
						return null;
					}
				}

				//处理余数
				if(remainderCount > 0 && remainderCount <= macResult.length){
					//生成inputData用xor运算
					inputData = new byte[macResult.length];

					//处理最后余数
					System.arraycopy(bytes, bytes.length-remainderCount, inputData, 0, remainderCount);

					//xor运算
					byte[] cursorResult = channel.xor(macResult, inputData);
					logger.debug("[calcMac]:last inputdata:"+(cursorResult == null ? null : ISOUtils.hexString(cursorResult)));
					//计算
					macResult = calcMac2((byte)type, mode, masterKeyIndex, instanceCount, cursorResult);
				}else if(remainderCount > macResult.length){
					// For a tail longer than the MAC, the XORed prefix and the untouched rest form
					// one final block of remainderCount bytes: 40 bytes in the 1000-byte example.
					inputData = new byte[remainderCount];
					//生成inputData用xor运算
					byte[] xorData = new byte[macResult.length];

					//处理最后余数
					System.arraycopy(bytes, bytes.length-remainderCount, xorData, 0, macResult.length);
					logger.debug("[calcMac]:xorData:"+(xorData == null ? null : ISOUtils.hexString(xorData)));
					//xor运算
					byte[] cursorResult = channel.xor(macResult, xorData);

					System.arraycopy(cursorResult, 0, inputData, 0, cursorResult.length);
					logger.debug("[calcMac]:input.length-remainderCount-macResult.length"+(bytes.length-remainderCount-cursorResult.length));
					System.arraycopy(bytes, (bytes.length-remainderCount+cursorResult.length), inputData, cursorResult.length, remainderCount-cursorResult.length);
					logger.debug("[calcMac]:remainderCount>macResult.length  last inputdata:"+(inputData == null ? null : ISOUtils.hexString(inputData)));
					macResult = calcMac2((byte)type, mode, masterKeyIndex, instanceCount, inputData);
				}

				logger.debug("[calcMac]:final macResult:"+(macResult == null ? null : ISOUtils.hexString(macResult)));
				// A tail of length 0 skips both branches, so the MAC from the last loop round is
				// returned.
				ret = new MacResult(macResult, null);
			}
		} else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
			//获取命令码
			byte[] command = new byte[]{0x38, 0x43};
			// inputData holds the formatted data in hex. formatMacData is called again here
			// instead of reusing bs, and an SM4 key replaces the result with formatSm4MacData's.
			String inputData=null;

			//格式化mac输入数据
			byte[] bs = channel.formatMacData(bytes);
			if (null == bs) {
				inputData = null;
			} else {
				inputData = ISOUtils.hexString(channel.formatMacData(bytes));
			}
			//判断加密方式计算mac
			if (pinManageType == KeyManageType.SM4) {
				byte[] bytes2 = channel.formatSm4MacData(bytes);
				if (null == bytes2) {
					inputData = null;
				} else {
					inputData = ISOUtils.hexString(channel.formatSm4MacData(bytes));
				}
			}
			logger.debug("[calcMac]:mac inputData："+inputData);

			byte[] bs2 = ISOUtils.hex2byte(inputData);

			// Three prefix bytes: working-key index, key type and algorithm code. For MKSK the key
			// type is 0; X9.9 0, X9.19 1, ECB 2, 9606 3, SM4 4, SM4 UnionPay 6, and other
			// algorithms throw.
			byte[] preMacData = new byte[3];
			preMacData[0] = (byte)workingKey.getIndex();
			if(pinManageType == KeyManageType.MKSK){
				preMacData[1] = 0x00;
				switch (macAlgorithm) {
					case MAC_X99:
						preMacData[2] = 0x00;
						break;
					case MAC_X919:
						preMacData[2] = 0x01;
						break;
					case MAC_ECB:
						preMacData[2] = 0x02;
						break;
					case MAC_9606:
						preMacData[2] = 0x03;
						break;
					case SM4:
						preMacData[2] = 0x04;
						break;
					case SM4_UNIONPAY:
						preMacData[2] = 0x06;
						break;
					default:
						throw new UnsupportedOperationException("The overseas  of sp100 does not support this macAlgorithm:" + macAlgorithm);
				}
			}else if(pinManageType == KeyManageType.SM4){
				// With an SM4 key, byte 1 stays 0. X9.9, ECB and SM4 all map to 4, SM4_UNIONPAY to
				// 6, and any other algorithm leaves 0.
				switch (macAlgorithm) {
					case MAC_X99:
						preMacData[2] = 0x04;
						break;
					case MAC_ECB:
						preMacData[2] = 0x04;
						break;
					case SM4:
						preMacData[2] = 0x04;
						break;
					case SM4_UNIONPAY:
						preMacData[2] = 0x06;
						break;
					default:
						break;
				}
			}else if(pinManageType == KeyManageType.MKSK_AES){
				// MKSK_AES supports only X9.9, as key type 2 with algorithm 5. Other algorithms
				// leave both bytes at 0 and are still sent.
				switch (macAlgorithm) {
					case MAC_X99:
						preMacData[1] = 0x02;
						preMacData[2] = 0x05;
						break;
					default:
						break;
				}
			}else if(pinManageType == KeyManageType.DUKPT){
				// DUKPT uses key type 1 with the same algorithm codes as MKSK. Unlisted algorithms
				// throw.
				preMacData[1] = 0x01;
				switch (macAlgorithm) {
					case MAC_X99:
						preMacData[2] = 0x00;
						break;
					case MAC_X919:
						preMacData[2] = 0x01;
						break;
					case MAC_ECB:
						preMacData[2] = 0x02;
						break;
					case MAC_9606:
						preMacData[2] = 0x03;
						break;
					default:
						throw new UnsupportedOperationException("The overseas  of sp100 does not support this macAlgorithm");
				}
			}

			byte[] resData = null;
			// continueFlag records that the chunked path already sent an ACK after each good
			// chunk, so no second ACK is sent after the loop.
			boolean continueFlag = false;
			if(null != bs2 && bs2.length > 1024){
				// 当数据超长时，分包发送
				continueFlag = true;

				//按照1k数据分包
				int packetCount = 1024;
				byte[] divideInputData = bs2;
				boolean first = true;
				// Each pass builds prefix, step number, length, data and two zero bytes: 1024 + 2
				// + HEADER_LENGTH = 1032 bytes for a full chunk. With 3000 bytes the steps are 0
				// (1024 bytes), 1 (1024 bytes) and 2 (952 bytes).
				do {
					byte[] bytesTemp = null;
					if(first){
						bytesTemp = new byte[packetCount];
						byte[] divideInputData2 = new byte[packetCount+2+HEADER_LENGTH];

						//数据拷贝，前3字节为macKey下标、密钥类型、mac算法标示
						System.arraycopy(preMacData, 0, divideInputData2, 0, preMacData.length);
						System.arraycopy(divideInputData, 0, bytesTemp, 0, bytesTemp.length);
						byte[] remainingData = new byte[divideInputData.length-bytesTemp.length];
						System.arraycopy(divideInputData, bytesTemp.length, remainingData, 0, remainingData.length);
						divideInputData = remainingData;

						//指令步骤号
						divideInputData2[3] = 0x00;
						//数据长度
						byte[] dataLen = ISOUtils.intToBytes(bytesTemp.length, 2, true);
						System.arraycopy(dataLen, 0, divideInputData2, 4, dataLen.length);
						//分包数据
						System.arraycopy(bytesTemp, 0, divideInputData2, 6, bytesTemp.length);
						divideInputData2[6 + bytesTemp.length] = 0x00;
						divideInputData2[7 + bytesTemp.length] = 0x00;

						bytesTemp = divideInputData2;
						first = false;
					}else if(divideInputData.length <= packetCount){
						//最后分包数据
						byte[] divideInputData2 = new byte[divideInputData.length+2+HEADER_LENGTH];
						//数据拷贝，前3字节为macKey下标、密钥类型、mac算法标示
						System.arraycopy(preMacData, 0, divideInputData2, 0, preMacData.length);
						//指令步骤号
						divideInputData2[3] = 0x02;
						//数据长度
						byte[] dataLen = ISOUtils.intToBytes(divideInputData.length, 2, true);
						System.arraycopy(dataLen, 0, divideInputData2, 4, dataLen.length);
						//分包数据
						System.arraycopy(divideInputData, 0, divideInputData2, 6, divideInputData.length);
						divideInputData2[6 + divideInputData.length] = 0x00;
						divideInputData2[7 + divideInputData.length] = 0x00;
						divideInputData = new byte[0];
						bytesTemp = divideInputData2;
					}else {
						bytesTemp = new byte[packetCount];
						//分包数据
						byte[] divideInputData2 = new byte[packetCount+2+HEADER_LENGTH];
						//数据拷贝，前3字节为macKey下标、密钥类型、mac算法标示
						System.arraycopy(preMacData, 0, divideInputData2, 0, preMacData.length);
						System.arraycopy(divideInputData, 0, bytesTemp, 0, bytesTemp.length);
						byte[] remainingData = new byte[divideInputData.length-bytesTemp.length];
						System.arraycopy(divideInputData, bytesTemp.length, remainingData, 0, remainingData.length);
						divideInputData = remainingData;

						//指令步骤号
						divideInputData2[3] = 0x01;
						//数据长度
						byte[] dataLen = ISOUtils.intToBytes(bytesTemp.length, 2, true);
						System.arraycopy(dataLen, 0, divideInputData2, 4, dataLen.length);
						//分包数据
						System.arraycopy(bytesTemp, 0, divideInputData2, 6, bytesTemp.length);
						divideInputData2[6 + bytesTemp.length] = 0x00;
						divideInputData2[7 + bytesTemp.length] = 0x00;
						bytesTemp = divideInputData2;
					}
					// 发送分包数据
					resData = channel.sendCommand(command, bytesTemp, 5 * 1000, true);

					// 返回结果判断
					byte[] whetherSuccess = new byte[]{resData[0], resData[1]};
					if(!Arrays.equals(whetherSuccess, new byte[]{0x38, 0x44})){
						logger.debug("[calcMac]:Mac failure:"+(resData == null ? "null" : ISOUtils.hexString(resData)));
						throw new DeviceRTException(-103,"Calculate mac failure,res="+(resData == null ? "null" : ISOUtils.hexString(resData)));
					}

					// 数据结果判断
					byte[] statusBit = new byte[]{resData[4], resData[5]};
					if(Arrays.equals(statusBit,new byte[]{0x30, 0x30})){
						//发送ACK
						logger.info("[calcMac]:Mac ACK ok.");
						channel.sendAck();
					}
				}while(divideInputData.length>0);
			}else{
				byte[] bytesSend = new byte[8+bs2.length];
				//数据拷贝，前3字节为macKey下标、密钥类型、mac算法标示
				System.arraycopy(preMacData, 0, bytesSend, 0, preMacData.length);
				//指令步骤号
				bytesSend[3] = 0x03;
				//数据长度
				byte[] dataLen = ISOUtils.intToBytes(bs2.length, 2, true);
				System.arraycopy(dataLen, 0, bytesSend, 4, dataLen.length);
				//分包数据
				System.arraycopy(bs2, 0, bytesSend, 6, bs2.length);
				bytesSend[6 + bs2.length] = 0x00;
				bytesSend[7 + bs2.length] = 0x00;

				// 发送数据
				resData = channel.sendCommand(command, bytesSend, 5 * 1000, true);
			}

			// Applies to the single request and to the last chunk's reply: a null reply or a
			// leading 0x15 throws.
			if(resData == null || resData[0] == 0x15){
				logger.debug("[calcMac]:Mac failure:"+(resData == null ? "null" : ISOUtils.hexString(resData)));
				throw new DeviceRTException(-103,"Calculate mac failure,res="+(resData == null ? "null" : ISOUtils.hexString(resData)));
			}
			// Only the single-request path still needs its ACK; the chunked path sent its ACKs
			// inside the loop.
			if(!continueFlag){
				channel.sendAck();
			}

			//判断返回码
			byte[] whetherSuccess = new byte[]{resData[0], resData[1]};
			if(!Arrays.equals(whetherSuccess, new byte[]{0x38, 0x44})){
				throw new DeviceRTException(-103,"calcaute mac failure,res="+(resData == null ? "null" : ISOUtils.hexString(resData)));
			}

			//判断状态码
			byte[] statusBit = new byte[]{resData[4], resData[5]};
			// A non-"00" answer throws with a readable label for "02", "42", "43", "45" and "04";
			// other codes are labelled "Error".
			if(!Arrays.equals(statusBit, new byte[]{0x30, 0x30})){
				logger.error("[calcMac]:Mac failure");
				String error = "Error";
				String errorCode = new String(new byte[]{resData[4], resData[5]});
				if ("02".equals(errorCode)) {
					error = "General error";
				} else if ("42".equals(errorCode)) {
					error = "bad key usage ";
				} else if ("43".equals(errorCode)) {
					error = "bad key index";
				} else if ("45".equals(errorCode)) {
					error = "bad data length ";
				} else if ("04".equals(errorCode)) {
					error = "Invalid command sequenc";
				}
				logger.error("[calcMac]:errorInfo:"+error);
				throw new DeviceRTException(-103,"calcaute mac failure: AnswerCode = "+errorCode+"ERROR = "+error+",res="+(resData == null ? "null" : ISOUtils.hexString(resData)));
			}
			logger.debug("[calcMac]:Mac success");
			// The MAC is everything after byte 5 of the reply (length − 6 bytes), or an empty
			// array for a reply of 6 bytes or fewer. Unlike the deprecated overload, its length is
			// not fixed at 8.
			mac = new byte[0];
			if(resData.length > 6){
				mac = new byte[resData.length-6];
				System.arraycopy(resData, 6, mac, 0, mac.length);
			}
			logger.debug("[calcMac]:"+(mac==null?"null":ISOUtils.hexString(mac)));
			ret = new MacResult(mac, null);
		}

		return ret;
	}

	/**
	 * 装载工作密钥
	 * @param passwordKeyMode 密钥模式
	 * @param passwordIndex 密钥索引
	 * @param value 密钥值
	 */
	@Override
	@Deprecated
	public byte[] loadWorkingKey(WorkingKeyType passwordKeyMode, int masterKeyIndex, int passwordIndex, byte[] value) {
		// Passes its arguments in the same order to loadWorkingKey3, with no check value.
		return loadWorkingKey3(passwordKeyMode, masterKeyIndex,
				passwordIndex, value, null);
	}

	/**
	 * Passes its arguments in order to loadWorkingKey3, including the check value that the SP100
	 * branch appends when it has at least 3 bytes.
	 */
	@Override
	public byte[] loadWorkingKey(WorkingKeyType passwordKeyMode,
			int masterKeyType, int masterKeyIndex, byte[] value, byte[] verify) {
		return loadWorkingKey3(passwordKeyMode, masterKeyType, masterKeyIndex, value, verify);
	}

	/**
	 * 初始化串口端口
	 * @param baudrate 波特率
	 * @param dataBit 数据位
	 * @param oddEvenCheck 校验位
	 * @param stopBit 停止位
	 */
	@Override
	public boolean pinPadPortInit(BaudrateType baudrate,
			DataBitType dataBit, OddEvenCheckType oddEvenCheck,
			StopBitType stopBit) {
		// Configures the pad's serial port. PP60 runs a SerialPortConfigCommand; SP10 and SP100
		// hand a PinpadPortConfig built from portType to channel.initPort. Any exception is
		// printed and turns into false.
		try {
			logger.debug("[pinPadPortInit]:portType" + portType + "baudrate:" + baudrate + ", dataBit" + dataBit + ", oddEvenCheck:" + oddEvenCheck + ", stopBit:" + stopBit);
			//PP60统一处理
			if(pinpadType == ExternalPinpadType.PP60){
				// On this path the result is always false, whatever the command does.
				execute(new SerialPortConfigCommand(baudrate, dataBit, oddEvenCheck, stopBit));
				return false;
			}

			//只支持sp10，sp100overseas
			else if (pinpadType == ExternalPinpadType.SP10 || pinpadType == ExternalPinpadType.SP100_OVERSEAS){
				// portType is the value stored by the two-argument setPinpadType, or 0 if that was
				// never called.
				PinpadPortConfig config = new PinpadPortConfig(portType, pinpadType, baudrate, dataBit, oddEvenCheck, stopBit);
				return channel.initPort(config,false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * SP10-only track encryption. It hex-encrypts the 8 bytes just before the final byte of the
     * track string, then splices the ciphertext back in; other pad types return null.
     * trackDataType is used as the master-key index, so it must be 0-167.
     */
    @Override
    public byte[] calculateTrackData(WorkingKey workingKey, byte[] trackData, int trackDataType, MSDAlgorithm algorithm) {
        if (pinpadType == ExternalPinpadType.SP10) {
            if (trackDataType < 0 || trackDataType > 167) {
                logger.error("[calculateTrackData]:参数错误，主密钥索引不在0-167范围内");
                throw new DeviceInvokeException("主密钥索引不在0-167");
            }

            // Null or empty track data returns null before anything is sent.
            if (trackData == null||trackData.length==0) {
                return null;
            }

            String trackDataStr = new String(trackData);
            logger.debug("[calculateTrackData]:磁道数据：" + trackDataStr);
            String encryptTrackData = "";
            // The track is treated as hex characters. For a 37-character track: length = 19,
            // stopIndex = 36 and beginIndex = 20, so characters 20-35 (8 bytes) are encrypted and
            // the last two characters are kept unchanged.
            int length = (trackDataStr.length() + 1) / 2;
            int stopIndex = (length - 1) * 2;
            int beginIndex = (length - 1 - 8) * 2;
            logger.debug("[calculateTrackData]:length:" + length + ",start:" + beginIndex + ", end:" + stopIndex);
            byte[] result = null;
            // beginIndex > 0 needs length ≥ 10, which means at least 19 characters. Shorter tracks
            // are logged and return null.
            if (beginIndex > 0) {
                // The algorithm returned by SupportMSDAlgorithm for the name shown uses the
                // standard key (0x31); an SM4 key-manage type uses 0x32; anything else throws.
                if (algorithm == SupportMSDAlgorithm
                        .getMSDAlgorithm("BY_UNIONPAY_MODEL")) {// 中国银联加密方式
                    String dataToEncry = trackDataStr.substring(beginIndex, stopIndex);
                    String dataToEncrySHA1 = channel.padForDes(ISOUtils.hex2byte(dataToEncry)) == null ? null
                            : ISOUtils.hexString(channel.padForDes(ISOUtils.hex2byte(dataToEncry)));
                    logger.debug("[calculateTrackData]:TDB:" + dataToEncry);
                    logger.debug("[calculateTrackData]:SRC:" + dataToEncrySHA1);
                    // The loop count comes from the padded string's length in 16-character blocks,
                    // while each block is cut from the unpadded 16-character field, which gives
                    // one block here.
                    for (int i = 0; i < dataToEncrySHA1.length() / 16; i++) {
                        String dataSplit = dataToEncry.substring(i * 16, (i + 1) * 16);
                        byte[] resultSplit = desEncrypt(0x31, trackDataType, sequence,
                                ISOUtils.hex2byte(dataSplit));
                        logger.debug("[calculateTrackData]:calTrackData:" + resultSplit);
                        encryptTrackData += ISOUtils.hexString(resultSplit);
                    }
                    logger.debug("[calculateTrackData]:result:" + encryptTrackData);
                    result = ISOUtils.hex2byte(encryptTrackData);
                }else if (algorithm.getKeyManageType() == KeyManageType.SM4) {// 国密算法进行磁道计算
                    String dataToEncry = trackDataStr.substring(beginIndex, stopIndex);
                    String dataToEncrySM3 = channel.padForSm4(ISOUtils.hex2byte(dataToEncry)) == null ? null
                            : ISOUtils.hexString(channel.padForSm4(ISOUtils.hex2byte(dataToEncry)));
                    logger.debug("[calculateTrackData]:TDB:" + dataToEncry);
                    logger.debug("[calculateTrackData]:SRC:" + dataToEncrySM3);
                    // The SM4 branch cuts its 32-character blocks from the padded string itself,
                    // so each desEncrypt call receives 16 bytes.
                    for (int i = 0; i < dataToEncrySM3.length() / 32; i++) {
                        String dataSplit = dataToEncrySM3.substring(i * 32, (i + 1) * 32);
                        byte[] resultSplit = desEncrypt(0x32, trackDataType, sequence,
                                ISOUtils.hex2byte(dataSplit));
                        logger.debug("[calculateTrackData]:calTrackData:" + resultSplit);
                        encryptTrackData += ISOUtils.hexString(resultSplit);
                    }
                    logger.debug("[calculateTrackData]:result:" + encryptTrackData);
                    result = ISOUtils.hex2byte(encryptTrackData);
                }else {
                    throw new UnsupportedOperationException("不支持该算法");
                }
                logger.debug("[calculateTrackData]:最终获得des计算的结果：" + (result == null ? "null"
                        : ISOUtils.hexString(result)));
                String ENC_TDB=result == null ? "null" : ISOUtils.hexString(result);
                if(ENC_TDB.length()==0||ENC_TDB==null) {
                    return null;
                }
                // The result is the prefix, then the ciphertext hex, then the unchanged tail,
                // returned as the string's bytes.
                encryptTrackData = trackDataStr.substring(0, beginIndex) + ENC_TDB
                        + trackDataStr.substring(stopIndex);
                logger.debug("[calculateTrackData]:ENC_TDB :" + ENC_TDB);
                logger.debug("[calculateTrackData]:track :" + trackDataStr);
                logger.debug("[calculateTrackData]:encTrack :" + encryptTrackData);
                return encryptTrackData.getBytes();
            } else {
                logger.debug("[calculateTrackData]:encryptTrackData length error:" + trackDataStr);
                return null;
            }
        }else {
            return null;
        }

    }
    /**
     * Deprecated block encryption. PP60 runs an EncryptCommand. SP10 encrypts 8-byte blocks one at
     * a time with desEncrypt, chaining them itself for CBC. SP100 sends one request carrying the
     * mode and, for CBC, the IV.
     */
    @Deprecated
    @Override
    public byte[] encrypt(WorkingKey workingKey, EncryptType mode, byte[] input, byte[] iv, int keyType) {
        if (pinpadType == ExternalPinpadType.PP60) {
            // execute runs the command synchronously; the ciphertext comes from its response.
            EncryptCommand cmd = new EncryptCommand(workingKey, mode, input, iv, keyType);
            return execute(cmd).getResult();
        } else if(pinpadType ==ExternalPinpadType.SP10) {
            // keyType is the SP10 master-key index, so it must be 0-167.
            if (keyType < 0 || keyType > 167) {
                logger.error("[encrypt]:参数错误，主密钥索引不在0-167范围内");
                throw new DeviceInvokeException("主密钥索引不在0-167");
            }
            String encryptData = "";
            // channel.padForDes pads the input, and the hex form is then consumed 16 characters (8
            // bytes) at a time. If padding gives null, the method ends up returning null.
            String inputString = channel.padForDes(input) == null ? null : ISOUtils.hexString(channel.padForDes(input));
            if (inputString != null) {
                // Host-side CBC: each block is XORed with the running vector (the IV first, then
                // the previous ciphertext) before desEncrypt. iv must therefore hold at least 8
                // bytes.
                if (mode == EncryptType.ENCRYPT_CBC) {
                    byte[] result = new byte[8];// 初始值
                    byte[] vector = iv;
                    byte[] datas = null;
                    for (int i = 0; i < inputString.length() / 16; i++) {
                        datas = ISOUtils.hex2byte(inputString.substring(i * 16, (i + 1) * 16));
                        for (int j = 0; j < result.length; j++) {
                            result[j] = (byte) (vector[j] ^ datas[j]);
                        }
                        // 加密
                        vector = desEncrypt(cipherMode, keyType, sequence, result);
                        // The ciphertext returned by desEncrypt becomes the vector for the next
                        // block and is appended to the hex output.
                        encryptData += ISOUtils.hexString(vector);
                    }
                    if (encryptData == null || encryptData == "") {
                        return null;
                    } else {
                        return ISOUtils.hex2byte(encryptData);// 返回加密数据
                    }
                } else if (mode == EncryptType.ENCRYPT_ECB) {
                    byte[] datas = null;
                    // ECB encrypts each 8-byte block on its own, with no chaining.
                    for (int i = 0; i < inputString.length() / 16; i++) {
                        datas = ISOUtils.hex2byte(inputString.substring(i * 16, (i + 1) * 16));
                        // 加密
                        byte[] vector = desEncrypt(cipherMode, keyType, sequence, datas);
                        encryptData += ISOUtils.hexString(vector);
                    }
                    if (encryptData == null || encryptData == "") {
                        return null;
                    } else {
                        return ISOUtils.hex2byte(encryptData);// 返回加密数据
                    }
                } else {
                    throw new UnsupportedOperationException("不支持该加密方式，只支持ECB以及CBC");
                }
            }
        }else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            // The SP100 request is built from the padded input. For CBC the IV is appended after
            // the data and its two trailing zero bytes.
            final byte[] command = new byte[] { 0x38, 0x30 };
            byte[] lastEncryptionData = null;
            String inputString = channel.padForDes(input) == null ? null : ISOUtils.hexString(channel.padForDes(input));
            logger.debug("" + inputString);
            final byte[] dataTmp = ISOUtils.hex2byte(inputString);
            byte[] data = null;
            if (mode == EncryptType.ENCRYPT_CBC) {
                data = new byte[HEADER_LENGTH + dataTmp.length + iv.length];
            } else {
                data = new byte[HEADER_LENGTH + dataTmp.length];
            }

            // 加密算法使用的主密钥索引
            data[0] = (byte) (workingKey.getIndex());

            // 加密模式：ECB = 02,CBC = 01
            if (mode == EncryptType.ENCRYPT_ECB) {
                // Mode byte: ECB 0x02, anything else 0x01, and for CBC the IV is appended below.
                data[1] = 0x02;
            } else {
                data[1] = 0x01;
            }

            // 填充长度和数据
            byte[] bytesLen = ISOUtils.intToBytes(dataTmp.length, 2, true);
            // Layout: [0] working-key index, [1] mode, [2-3] length, data from 4, two zero bytes,
            // then the IV for CBC. That is HEADER_LENGTH + data (+ IV) bytes.
            System.arraycopy(bytesLen, 0, data, 2, bytesLen.length);
            System.arraycopy(dataTmp, 0, data, 4, dataTmp.length);
            data[4 + dataTmp.length] = 0;
            data[4 + dataTmp.length + 1] = 0;

            // 如果是cbc， 填充iv
            if (mode == EncryptType.ENCRYPT_CBC) {
                // The IV starts right after the two zero bytes, at offset 6 + data length.
                System.arraycopy(iv, 0, data, 4 + 2 + dataTmp.length, iv.length);
            }
            // 发送数据加密指令
            byte[] respTemp = channel.sendCommand(command, data, 5000, true);

            if (respTemp == null || respTemp[0] == 0x15) {
                logger.debug("" + (respTemp == null ? "null" : ISOUtils.hexString(respTemp)));
                throw new DeviceRTException(-103,
                        "Encrypt data failed,res=" + (respTemp == null ? "null" : ISOUtils.hexString(respTemp)));
            }
            logger.debug("" + (respTemp == null ? "null" : ISOUtils.hexString(respTemp)));

            // The channel is cleared once a usable reply has arrived, before it is parsed.
            channel.clear();

            // 根据响应码断定操作结果
            if (Arrays.equals(new byte[] { respTemp[0], respTemp[1] }, new byte[] { })) {
                if (Arrays.equals(new byte[] { respTemp[4], respTemp[5] }, new byte[] { 0x30, 0x30 })) {
                    logger.debug("[encrypt]:数据加密失成功");     
                    // On answer "00" the reply holds a two-byte length at offsets 6-7 and the
                    // ciphertext from offset 8. The returned array has exactly that length.
                    byte[] lenByte = new byte[2];
                    System.arraycopy(respTemp, 6, lenByte, 0, lenByte.length);
                    lastEncryptionData = new byte[ISOUtils.bytesToInt(lenByte, 0, 2, true)];
                    System.arraycopy(respTemp, 6 + 2, lastEncryptionData, 0, lastEncryptionData.length);
                    return lastEncryptionData;
                } else {
                    logger.error("");
                    String errorCode="Error";
                    // Any other answer throws DeviceRTException -103, with labels for "02", "42",
                    // "43" and "45" and "Error" for any other code.
                    String answerCode = new String(new byte[] {respTemp[4],respTemp[5]});
                    if("02".equals(answerCode)) {
                        errorCode="General error";
                    }else if("42".equals(answerCode)) {
                        errorCode="bad key tag";
                    }else if("43".equals(answerCode)) {
                        errorCode="bad key index";
                    }else if("45".equals(answerCode)) {
                        errorCode="bad data length ";
                    }

                    throw new DeviceRTException(-103,
                            "Encrypt data failed: AnswerCode = " + answerCode + "ERROR = " + errorCode+",res="+(respTemp == null ? "null" : ISOUtils.hexString(respTemp)));
                }
            } else {
                throw new DeviceRTException(-103,
                        "Encrypt data failed,res=" + (respTemp == null ? "null" : ISOUtils.hexString(respTemp)));         }
        }
        return null;
    }

    /**
     * Deprecated block decryption. PP60 runs a DecryptCommand. SP10 supports ECB only: it installs
     * the stored data key, then sends the whole input in one frame and reads the result back in
     * steps. SP100 mirrors the encrypt request with decrypt mode codes.
     */
    @Deprecated
    @Override
    public byte[] decrypt(WorkingKey workingKey, EncryptType mode, byte[] input, byte[] iv, int keyType) {
        if (pinpadType == ExternalPinpadType.PP60) {
            DecryptCommand decryptCommand = new DecryptCommand(workingKey, mode, input, iv, keyType);
            return execute(decryptCommand).getResult();
        } else if(pinpadType == ExternalPinpadType.SP10) {
            // Null or empty input returns null before any key is loaded.
            if (input == null || input.length < 1) {
                logger.error("[decrypt]:待计算数据不能为空");
                return null;
            }
            if (mode == EncryptType.ENCRYPT_CBC) {
                logger.error("");
                throw new UnsupportedOperationException("不支持CBC模式解密操作");
            }
            // The data key saved earlier by loadWorkingKey is read from the properties file as
            // hex. It is installed under master index keyType and slot sequence, with algorithm
            // 0x31.
            String wkData = readKeyValue("DATAENCRYPT");
            logger.debug("[decrypt]:wkData length:" + (wkData == null ? 0 : wkData.length()));
            if (!loadWorkingKey2(0x31, keyType, sequence, ISOUtils.hex2byte(wkData),
                    WorkingKeyType.DATAENCRYPT)) {
                logger.error("[decrypt]:磁道秘钥不存在");
                return null;
            }
            // The cache is cleared right after loading, so the next loadWorkingKey2 call sends its
            // key again.
            cachedIndexW = -1;
            cachedIndexX = -1;
            cachedIndexY = -1;
            cachedKeyType = null;

            logger.debug("[decrypt]:input:" + (input == null ? null : ISOUtils.hexString(input)));
            // Each input byte becomes two letters: 8 input bytes become 16 letters in the frame.
            byte[] dataToDecry = nibblesToAscii(input, input.length);
            logger.debug("[decrypt]:dataToDecry:" + (dataToDecry == null ? null : ISOUtils.hexString(dataToDecry)));

            byte[] data = new byte[HEADER_LENGTH + dataToDecry.length];

            // Frame layout: 0x1B 0x6B, master index, slot, the letters, then 0x0D 0x0A. That is
            // HEADER_LENGTH + letters bytes.
            data[0] = 0x1b;
            data[1] = 0x6b;
            data[2] = (byte) keyType;
            data[3] = (byte) sequence;
            System.arraycopy(dataToDecry, 0, data, 4, dataToDecry.length);
            data[4 + dataToDecry.length] = 0x0D;
            data[4 + dataToDecry.length + 1] = 0x0A;
            logger.debug("[decrypt]:payload:" + (data == null ? null : ISOUtils.hexString(data)));

            // sendCommand only starts the exchange. The status, length and data come from the
            // three transceive calls that follow.
            byte[] rsp = channel.sendCommand(null, data, 5000, true);

            if (rsp == null || rsp.length < 1) {
                logger.error("");
                return null;
            }

            byte[] rspDecryKeyCode = channel.transceive(new byte[] {}, 5000);
            logger.debug(
                    "[decrypt]:rspDecryKeyCode:" + (rsp == null ? null : ISOUtils.hexString(rspDecryKeyCode)));
            // A last byte of 0x02 means a result is ready; anything else returns null.
            if (Arrays.equals(new byte[] { rspDecryKeyCode[rspDecryKeyCode.length - 1] },
                    new byte[] { 0x02 })) {
                // 返回解密结果长度
                byte[] rspDecryStatus = channel.transceive(new byte[] {}, 5000);
                // The result length is the last byte of the next reply, read unsigned, so 0-255.
                int resultLength = rspDecryStatus[rspDecryStatus.length - 1] & 0xFF;
                logger.debug("[decrypt]:解密结果长度：" + resultLength);
                byte[] certLength = PinpadChannel.lengthToBytes(resultLength);
                byte[] getDencryResultCommand = new byte[] { (byte) 0xc0, 0x02, 0x00, 0x3C, certLength[0],
                        certLength[1] };
                // The fetch request ends with the two length bytes produced by
                // PinpadChannel.lengthToBytes.
                byte[] res = channel.transceive(getDencryResultCommand, 5000);
                logger.debug("" + (res == null ? "null" : ISOUtils.hexString(res)));
                byte[] resultData = new byte[resultLength];
                // The result sits at the end of the fetch reply, so the last resultLength bytes
                // are taken.
                System.arraycopy(res, res.length - resultLength, resultData, 0, resultLength);
                // The letters are turned back into bytes: 16 letters give 8 plaintext bytes.
                byte[] result = asciiToNibbles(resultData, resultLength);
                logger.debug("[decrypt]:最终获得解密的结果："
                        + (result == null ? "null" : ISOUtils.hexString(result)));
                return result;
            } else {
                logger.error("[decrypt]:解密计算，响应格式不对，是0x02开头");
                return null;
            } 
        }else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            // Same request as the SP100 encrypt path, with mode codes for decryption.
            final byte[] command = new byte[] { 0x38, 0x30 };
            byte[] decryptionData = null;
            String inputString = channel.padForDes(input) == null ? null : ISOUtils.hexString(channel.padForDes(input));
            logger.debug("" + inputString);
            final byte[] dataTmp = ISOUtils.hex2byte(inputString);
            byte[] data = null;
            if (mode == EncryptType.ENCRYPT_CBC) {
                data = new byte[HEADER_LENGTH + dataTmp.length + iv.length];
            } else {
                data = new byte[HEADER_LENGTH + dataTmp.length];
            }

            // 解密算法使用的主密钥索引
            data[0] = (byte) (workingKey.getIndex());

            // 解密模式：ECB = 04,CBC = 03
            if (mode == EncryptType.ENCRYPT_ECB) {
                // Mode byte: ECB 0x04, anything else 0x03 with the IV appended.
                data[1] = 0x04;
            } else {
                data[1] = 0x03;
            }

            // 填充长度和数据
            byte[] bytesLen = ISOUtils.intToBytes(dataTmp.length, 2, true);
            System.arraycopy(bytesLen, 0, data, 2, bytesLen.length);
            System.arraycopy(dataTmp, 0, data, 4, dataTmp.length);
            data[4 + dataTmp.length] = 0;
            data[4 + dataTmp.length + 1] = 0;

            // 如果是cbc， 填充iv
            if (mode == EncryptType.ENCRYPT_CBC) {
                System.arraycopy(iv, 0, data, 4 + 2 + dataTmp.length, iv.length);
            }
            // 发送数据解密指令
            byte[] respTemp = channel.sendCommand(command, data, 5000, true);

            if (respTemp == null || respTemp[0] == 0x15) {
                logger.debug("" + (respTemp == null ? "null" : ISOUtils.hexString(respTemp)));
                throw new DeviceRTException(-103,
                        "decrypt data failed,res=" + (respTemp == null ? "null" : ISOUtils.hexString(respTemp)));
            }
            logger.debug("" + (respTemp == null ? "null" : ISOUtils.hexString(respTemp)));
            // The channel is cleared once a usable reply has arrived, before it is parsed.
            channel.clear();

            // 根据响应码断定操作结果
            if (Arrays.equals(new byte[] { respTemp[0], respTemp[1] }, new byte[] { })) {
                if (Arrays.equals(new byte[] { respTemp[4], respTemp[5] }, new byte[] { 0x30, 0x30 })) {
                    byte[] lenByte = new byte[2];
                    System.arraycopy(respTemp, 6, lenByte, 0, lenByte.length);
                    logger.debug("[decrypt]:数据解密结果长度"
                            + (lenByte == null ? "null" : ISOUtils.hexString(lenByte)));
                    logger.debug(
                            "[decrypt]:数据解密成功 len：" + ISOUtils.bytesToInt(lenByte, 0, 2, true));
                    // The two-byte length at offsets 6-7 sets the size of the plaintext, which is
                    // copied from offset 8.
                    decryptionData = new byte[ISOUtils.bytesToInt(lenByte, 0, 2, true)];
                    System.arraycopy(respTemp, 6 + 2, decryptionData, 0,
                            ISOUtils.bytesToInt(lenByte, 0, 2, true));
                    return decryptionData;
                } else {
                    logger.error("");
                    String errorCode="Error";
                    String answerCode = new String(new byte[] {respTemp[4],respTemp[5]});
                    if("02".equals(answerCode)) {
                        errorCode="General error";
                    }else if("42".equals(answerCode)) {
                        errorCode="bad key tag";
                    }else if("43".equals(answerCode)) {
                        errorCode="bad key index";
                    }else if("45".equals(answerCode)) {
                        errorCode="bad data length ";
                    }

                    throw new DeviceRTException(-103,
                            "decrypt data failed: AnswerCode = " + answerCode + "ERROR = " + errorCode+",res="+(respTemp == null ? "null" : ISOUtils.hexString(respTemp)));
                }
            } else {
                throw new DeviceRTException(-103,
                        "decrypt data failed,res=" + (respTemp == null ? "null" : ISOUtils.hexString(respTemp)));
            }
        }
        return null;
    }

	/**
	 * Deprecated plain master-key load. Only PP60 returns a check value; SP10 and SP100 return
	 * null on success and throw DeviceRTException on failure.
	 */
	@Override
	@Deprecated
	public byte[] loadMainKey(int mainKeyIndex, byte[] keyData) {
		logger.debug("[loadMainKey]:" + "mainKeyIndex:" + mainKeyIndex);
		if(pinpadType == ExternalPinpadType.PP60){
			// The PP60 command waits up to 5 seconds. Answer "00" means success, and "41", "43"
			// and "45" get labels before the exception.
			LoadMainKeyCommand.Response response = execute(
					new LoadMainKeyCommand(mainKeyIndex, keyData), 5, TimeUnit.SECONDS);
			String responseCode = response.getAnswerCode();
			String message = "Error";
			if (!"00".equals(responseCode)) {
				if ("41".equals(responseCode)) {
					message = "Kcv error";
				} else if ("43".equals(responseCode)) {
					message = "Invalid index";
				} else if ("45".equals(responseCode)) {
					message = "Mainkey data length error";
				}
				throw new DeviceRTException(-103,
						"load main key failed: AnswerCode = " + responseCode + "ERROR = " + message);
			}
			// The check value from the pad is returned to the caller as-is.
			byte[] keyCheckValue = response.getCheckValue();
			logger.debug("[loadMainKey]:load mk check:" + Dump.getHexDump(keyCheckValue));
			return keyCheckValue;
		}else if(pinpadType == ExternalPinpadType.SP10){
			// SP10 master-key slots are numbered 0-167.
			if(mainKeyIndex < 0 || mainKeyIndex > 167){
				logger.error("[loadMainKey]:参数错误,主密钥索引不在0-167范围内");
				throw new DeviceInvokeException("主密钥索引不在0-167");
			}
			// A new master key invalidates any cached working-key activation.
			cachedIndexW = -1;
			cachedIndexX = -1;
			cachedIndexY = -1;
			cachedKeyType = null;
			// loadMainKeyBlock clears the slot and then writes the key. Its false result becomes
			// DeviceRTException -103.
			if (!loadMainKeyBlock(keyData, mainKeyIndex)) {
				throw new DeviceRTException(-103,"load main key failed");
			}
		}else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
			byte[] _cmd = {'5','0',};
			byte[] _subCmd = {0x00, 0x00, 0x03};
			//复制三个字节
			byte[] mainKeyWithLength = new byte[HEADER_LENGTH + keyData.length]; 
			// SP100 request: three fixed sub-command bytes, [3] master index, [4-5] key length,
			// then the key. That is HEADER_LENGTH + key length bytes.
			mainKeyWithLength[0] = _subCmd[0];
			mainKeyWithLength[1] = _subCmd[1];
			mainKeyWithLength[2] = _subCmd[2];
			mainKeyWithLength[3] = (byte) mainKeyIndex; //主密钥索引
			//主密钥长度
			byte[] mainKeyLength = ISOUtils.intToBytes(keyData.length,2,true);
			System.arraycopy(mainKeyLength, 0, mainKeyWithLength, 4, mainKeyLength.length);
			//将主密钥内容复制到数组中
			System.arraycopy(keyData, 0, mainKeyWithLength, 6, keyData.length);
			// The reply is checked for a null or leading 0x15 first; the channel is then reset and
			// the answer code is read at offsets 3-4.
			byte[] command = channel.sendCommand(_cmd, mainKeyWithLength,
					5000, true);
			if (command == null || command[0] == (byte) 0x15){
				logger.debug("[loadMainKey]:明文装载主密钥失败，响应结果"+(command==null?"null":ISOUtils.hexString(command)));
				throw new DeviceRTException(-103,
						"load main key failed,res="+(command==null?"null":ISOUtils.hexString(command)));
			}
			else {
				channel.reset();
				logger.debug("[loadMainKey]:明文装载主秘钥响应结果"+(command==null?"null":ISOUtils.hexString(command)));
				if (!Arrays.equals(new byte[] { command[0], command[1] }, new byte[] {})) {
					throw new DeviceRTException(-103,
							"load main key failed,res="+(command==null?"null":ISOUtils.hexString(command)));
				} else {
					// Any answer other than "00" throws, with labels for "02", "42", "43", "45"
					// and "46".
					if (!Arrays.equals(new byte[] { command[3], command[4] }, new byte[] {'0', '0'})) {
						logger.error("[loadMainKey]:明文装载主密钥失败");
						String responseCode = new String(new byte[] { command[3], command[4] });
						String message = "Error";
						if ("02".equals(responseCode)) {
							message = "General error";
						} else if ("42".equals(responseCode)) {
							message = "bad key tag";
						} else if ("43".equals(responseCode)) {
							message = "bad key index";
						} else if ("45".equals(responseCode)) {
							message = "bad data length ";
						} else if ("46".equals(responseCode)) {
							message = "Invalid block";
						} 
						throw new DeviceRTException(-103,
								"load main key failed: AnswerCode = " + responseCode + "ERROR = " + message+",res="+(command==null?"null":ISOUtils.hexString(command)));
					} else {
						logger.debug("[loadMainKey]:明文装载主密钥成功");
					}
				}
		
			}
		}
		return null;
	}
	
	/**
	 * Deprecated pass-through transmission for PP60. SP10 throws UnsupportedOperationException,
	 * and other types return null.
	 */
	@Override
	@Deprecated
	public ExtTransResult extKeyboardUnvTransmission(int commandCode, int timeout, TimeUnit timeoutUnit, byte[] sendData) {
		if(pinpadType == ExternalPinpadType.PP60){
			// The command receives the timeout in milliseconds, and the local wait is three
			// seconds longer: 10 seconds gives 10000 sent and 13000 waited.
			long millis = timeoutUnit.toMillis(timeout);
			UnvTransmissionCommand.Response response = execute(
					new UnvTransmissionCommand(commandCode, (int) millis, sendData), millis + 3000,
					TimeUnit.MILLISECONDS);
			if (response == null) {
				return null;
			}
			return new ExtTransResult(response.getStatus(), response.getData());
		}else if(pinpadType == ExternalPinpadType.SP10){
			throw new UnsupportedOperationException("");
		}
		return null;
	}
	
	/**
	 * 
	 * @param pinPadKeyboardType 为49时使用PININPUT密钥，否则使用PININPUT_SM4密钥
	 * @param pinLengthModel 密码长度模式
	 * @param pinPadStyle 输入密码的格式
	 * @param keyboardMode 主密钥索引（0-167）
	 * @param pinblock 卡号
	 * @param timeout 超时时间（秒）
	 * @param handler 回调函数
	 */
	private void runPinInput(int pinPadKeyboardType, int pinLengthModel, int pinPadStyle,
			int keyboardMode, String pinblock, int timeout, 
			DeviceEventListener<PinInputEvent> handler) {
		// SP10 PIN entry behind the startExternalPinInput variants. It installs the stored PIN
		// key, activates it, sets the length limits, sends the 12-digit account field, and then
		// waits for the pad's result byte. Every outcome reaches handler. pinLengthModel and
		// pinPadStyle are passed to setPinLen as minimum and maximum, and keyboardMode is the
		// master-key index.
		String pinInputKey;
		if (pinPadKeyboardType == 49)
			pinInputKey = readKeyValue("PININPUT");
		else
			pinInputKey = readKeyValue("PININPUT_SM4");
		// With no PIN key saved through loadWorkingKey, the error reaches the handler and nothing
		// is sent to the pad.
		if (pinInputKey == null || pinInputKey.length() == 0) {
			handler.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
			return;
		}
		// The key is installed under (type code, master index, sequence) and cached as PININPUT.
		if(!loadWorkingKey2(pinPadKeyboardType,keyboardMode,sequence,ISOUtils.hex2byte(pinInputKey),
				(WorkingKeyType.PININPUT))){
			handler.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
			return;
		}
		// The cache is cleared right after the load, so the next loadWorkingKey2 call sends its
		// key again.
		cachedIndexW = -1;
		cachedIndexX = -1;
		cachedIndexY = -1;
		cachedKeyType = null;
		boolean isSuccessActive = activeWorkingKey(pinPadKeyboardType,keyboardMode,sequence);
		// Both steps run before either result is checked, so the length limits are sent even when
		// activation failed.
		boolean isSetPinLen = setPinLen(pinLengthModel, pinPadStyle);
		if(!isSuccessActive){
			handler.onEvent(new PinInputEvent(new DeviceInvokeException("激活工作密钥失败")), null);
			return;
		}
		if(!isSetPinLen){
			handler.onEvent(new PinInputEvent(new DeviceInvokeException("设置密码长度失败")), null);
			return;
		}
		
		// The index range is checked only after the key steps above have already used the index.
		if(keyboardMode<0 || keyboardMode>167){
			handler.onEvent(new PinInputEvent(new DeviceInvokeException("主密钥索引不在0-167范围内")), null);
			return;
		}
		// Without a PAN, sixteen '0' characters stand in for one.
		if (pinblock == null || "".equals(pinblock)){
			logger.debug("不带主账号加密");
			pinblock = "0000000000000000";
		}
		logger.debug("[startExternalPinInput]:完整的的卡号："+pinblock);
		// Takes the 12 characters that come before the last one. "1234567890123456" gives
		// "456789012345", and the default gives twelve zeros. A PAN shorter than 13 characters
		// throws here, before the try.
		String pinblcokNew = pinblock.substring(pinblock.length()-13,pinblock.length()-1);
		logger.debug("[startExternalPinInput]:截取后的卡号："+pinblcokNew);
		logger.debug("[startExternalPinInput]:截取后的卡号："+pinblcokNew.getBytes().length);
		// Frame: 0x1B 0x58 0x30, the 12 account characters, then 0x0D 0x0A, 17 bytes in total.
		byte[] pinblck = new byte[17];
		pinblck[0] = 0x1B;
		pinblck[1] = 0x58;
		pinblck[2] = 0x30;
		System.arraycopy(pinblcokNew.getBytes(), 0, pinblck, 3, 12);
		pinblck[15] = 0x0D;
		pinblck[16] = 0x0A;
		// The wait for each exchange is the entry timeout in milliseconds.
		byte[] command = channel.sendCommand(null, pinblck, timeout*1000, true);
		
		if (command == null){
			handler.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
			return;
		}
		try {
			byte[] sendPkt = {};
			byte[] pkt = null;
			// The result is judged by the last byte of the next reply alone. A null reply is
			// treated as a cancel.
			pkt = channel.transceive(sendPkt, timeout*1000);
			logger.debug(""+(pkt==null?"null":ISOUtils.hexString(pkt)));
			//根据响应的最后一个字节判断输入结果
			if (pkt != null) {
				// 0x55 is reported as a cancel, and 0x56 as confirm with no PIN, PinInputEvent(0,
				// null, null).
				if (Arrays.equals(new byte[] { pkt[pkt.length - 1] },
						new byte[] { 0x55 })) {
					logger.debug("[startExternalPinInput]:按了取消键");
					handler.onEvent(new PinInputEvent(), null);
					return;
				} else if (Arrays.equals(new byte[] { pkt[pkt.length - 1] },
						new byte[] { 0x56 })) {
					logger.debug("");
					handler.onEvent(new PinInputEvent(0,null,null), null);
				} else if (Arrays.equals(new byte[] { pkt[pkt.length - 1] },
						new byte[] { 0x02 })) {
					//先读取密码长度，再按该长度取回密码数据
					logger.debug("");
					// For 0x02 the length comes first, as the last byte of the next reply read
					// unsigned. It is then used in a fetch with the two bytes from
					// PinpadChannel.lengthToBytes.
					byte[] pkt1 = channel.transceive(sendPkt, timeout*1000);
					int pinlen = ((int) pkt1[pkt1.length - 1]) & 0xff;
					logger.debug("[startExternalPinInput]:密码长度"+pinlen);
					byte[] bDwLength = PinpadChannel.lengthToBytes(pinlen);
					byte[] cmdCCSubF01 = channel.transceive(new byte[]{(byte) 0xC0,0x02,0x00,0x0A,bDwLength[0],bDwLength[1]}, timeout*1000);
					logger.debug(""+(cmdCCSubF01==null?"null":ISOUtils.hexString(cmdCCSubF01)));
					byte[] encryptedPin = new byte[pinlen];
					// The encrypted PIN is the last pinlen letters of the fetch reply, decoded two
					// letters per byte. The event therefore carries the letter count and pinlen/2
					// bytes.
					System.arraycopy(cmdCCSubF01, cmdCCSubF01.length-pinlen, encryptedPin, 0, pinlen);
					handler.onEvent(new PinInputEvent(pinlen,asciiToNibbles(encryptedPin,pinlen),null),null);
					logger.debug("[startExternalPinInput]:加密后的密码："+(asciiToNibbles(encryptedPin, pinlen)==null?"null":ISOUtils.hexString(asciiToNibbles(encryptedPin, pinlen))));
					return;
				} else if (Arrays.equals(new byte[] { pkt[pkt.length - 1] }, new byte[] { 0x00 })){
					// A last byte of 0x00 is also reported as a cancel. Any other value becomes an
					// error event.
					logger.debug("[startExternalPinInput]:调用cancel接口");
					handler.onEvent(new PinInputEvent(), null);
					return;
				} else {
					handler.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
					return;
				}
			} else {
				logger.debug("[startExternalPinInput]:按了取消键");
				handler.onEvent(new PinInputEvent(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			e.getCause();
			// fillInStackTrace returns the exception itself. Timeouts become
			// ProcessTimeoutException events and other failures DeviceInvokeException events,
			// after the channel is cancelled.
			if(e.fillInStackTrace() instanceof ProcessTimeoutException){
				channel.cancel();
				handler.onEvent(new PinInputEvent(new ProcessTimeoutException("")), null);
				return;
			}
			channel.cancel();
			handler.onEvent(new PinInputEvent(new DeviceInvokeException(e+"")), null);
			return;
		} 
	}
	
	/**
	 * 
	 * @param pinLen 输入密码的长度
	 * @param pinPadStyle 输入密码的格式
	 * @param timeout 超时时间
	 * @param handler 回调函数
	 */
	@Override
	public void startExternalPlainPinInput(int pinLen, int pinPadStyle,
			int timeout, DeviceEventListener<PinInputEvent> handler) {	
		// SP10-only plain-text PIN entry: it sets the limits, waits for an accept byte, asks again
		// for the digits, and returns them decoded from letters. Other pad types throw.
		if(pinpadType == ExternalPinpadType.SP10){
			// pinLen is passed as the minimum and pinPadStyle as the maximum. The maximum must be
			// larger and both must be 0-30, or the handler gets an error.
			if(setPinLen(pinLen,pinPadStyle)){
				byte[] sendPkt = {};
				// An empty payload starts the entry; only a null result is treated as failure
				// here.
				byte[] resPkt = channel.sendCommand(null, sendPkt, timeout*1000, true);
				if (resPkt == null){
					handler.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
					return;
				}
				try {
					byte[] pkt = channel.transceive(sendPkt,timeout*1000);
					// 0xAA as the last byte means the entry was accepted and a second round
					// follows. 0x55 is a cancel, and anything else an error.
					if (Arrays.equals(new byte[] { pkt[pkt.length - 1] }, new byte[] { (byte) 0xAA })) {
						logger.debug("[startExternalPlainPinInput]:明文方式输密码正确");
						resPkt = channel.sendCommand(null, sendPkt, timeout*1000, true);
						if (resPkt == null){
							handler.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
							return;
						}
						byte[] p300Pkt = channel.transceive(sendPkt,timeout*1000);
						// A last byte of 0x02 means the digits are ready. The next reply's last
						// byte gives their length, and a fetch with the two-byte length returns
						// them.
						if (Arrays.equals(new byte[] { p300Pkt[p300Pkt.length - 1] }, new byte[] { 0x02 })) {
							//先读取密码长度，再按该长度取回密码数据
							logger.debug("");
							byte[] cmdCCSubF07 = channel.transceive(sendPkt,timeout*1000);
							int pwdlen = ((int) cmdCCSubF07[cmdCCSubF07.length - 1]) & 0xff;
							logger.debug("[startExternalPlainPinInput]:密码长度"+pwdlen);
							byte[] bDwLength = PinpadChannel.lengthToBytes(pwdlen);
							byte[] cmdCCSubF01 = channel.transceive(new byte[]{(byte) 0xC0,0x02,0x00,0x0A,bDwLength[0],bDwLength[1]}, timeout*1000);
							logger.debug(""+(cmdCCSubF01==null?"null":String.valueOf(cmdCCSubF01.length)));
							byte[] encryptedPin = new byte[pwdlen];
							// The digits are the last pwdlen letters of the fetch reply, decoded
							// two letters per byte. The log prints only a mask.
							System.arraycopy(cmdCCSubF01, cmdCCSubF01.length-pwdlen, encryptedPin, 0, pwdlen);
							handler.onEvent(new PinInputEvent(pwdlen,asciiToNibbles(encryptedPin,pwdlen),null),null);
							logger.debug("[startExternalPlainPinInput]:明文密码："+(asciiToNibbles(encryptedPin, pwdlen)==null?"null":"******"));
							return;
						} else {
							handler.onEvent(new PinInputEvent(new DeviceInvokeException("输密码响应格式错误，不是0x02开头")), null);
							return;
						}
					} else if (Arrays.equals(new byte[] { pkt[pkt.length - 1] }, new byte[] { 0x55 })) {
						logger.debug("[startExternalPlainPinInput]:获取明文pin按了取消键");
						handler.onEvent(new PinInputEvent(), null);
						return;
					} else {
						handler.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// fillInStackTrace returns the exception itself, so timeouts are reported as
					// ProcessTimeoutException and other failures as DeviceInvokeException.
					if(e.fillInStackTrace() instanceof ProcessTimeoutException){
						channel.cancel();
						handler.onEvent(new PinInputEvent(new ProcessTimeoutException("")), null);
						return;
					}
					channel.cancel();
					handler.onEvent(new PinInputEvent(new DeviceInvokeException(e+"")), null);
					return;
				}
			}else{
				logger.error("[startExternalPlainPinInput]:设置密码长度失败");
				handler.onEvent(new PinInputEvent(new DeviceInvokeException("设置密码长度错误")), null);
				return;
			}
		}else{
			throw new UnsupportedOperationException("The overseas of sp100 does not support this method");
		}
	
	}


    /**
     * Block encryption chosen by EncryptAlgorithm. PP60 maps the key mode onto EncryptCommand.
     * SP10 chains 8-byte (standard) or 16-byte (SM4) blocks on the host through desEncrypt. SP100
     * sends the padded data in 3984-byte pieces through encryptOverseas or encryptPinDes. mode is
     * the SP10 master index.
     */
    @Override
    public byte[] encrypt(EncryptAlgorithm algorithm, WorkingKey workingKey, byte[] data, byte[] initVector, int mode) {
        if(pinpadType == ExternalPinpadType.PP60){
            EncryptCommand.Response resp = null;
            // Key modes other than ECB and CBC return null for PP60.
            if(algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB){
                resp = execute(new EncryptCommand(workingKey,EncryptType.ENCRYPT_ECB,data,initVector,mode));
            }else if(algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC){
                resp = execute(new EncryptCommand(workingKey,EncryptType.ENCRYPT_CBC,data,initVector,mode));
            }else {
                return null;
            }
            return resp.getResult();
        }else if(pinpadType == ExternalPinpadType.SP10){
            byte[] output = null;
            String sourceHex = "";
            // The data is padded by channel.padData and consumed as hex: 16 characters per
            // standard block and 32 per SM4 block. A null padding result returns null.
            String targetHex = channel.padData(data) == null ? null : ISOUtils.hexString(channel.padData(data));
            if(targetHex != null){
                if(algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC && algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.STANDARD) {
                    byte[] initTemp = new byte[8];
                    // Standard CBC: XOR with the running vector, then desEncrypt with code 49. The
                    // ciphertext replaces initVector locally for the next block; the caller's
                    // array is only read.
                    for (int i =0; i < targetHex.length() / 16; i++ ) {
                        byte[] src = ISOUtils.hex2byte(targetHex.substring(i * 16, (i + 1) * 16));
                        for(int twoByte = 0; twoByte < initTemp.length; twoByte++) {
                            initTemp[twoByte] = (byte)(initVector[twoByte] ^ src[twoByte]);
                        }
                        initVector =  desEncrypt(49, mode, sequence, initTemp);
                        sourceHex += ISOUtils.hexString(initVector);
                    }
                    if (sourceHex != null && sourceHex != "") {
                        output = ISOUtils.hex2byte(sourceHex);
                    }
                } else if(algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC && algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.SM4){
                    // SM4 CBC uses 16-byte blocks and code 50, so initVector must hold at least 16
                    // bytes.
                    byte[] initTemp = new byte[16];
                    for (int i =0; i < targetHex.length() / 32; i++ ) {
                        byte[] src = ISOUtils.hex2byte(targetHex.substring(i * 32, (i + 1) * 32));
                        for(int twoByte = 0; twoByte < initTemp.length; twoByte++) {
                            initTemp[twoByte] = (byte)(initVector[twoByte] ^ src[twoByte]);
                        }
                        initVector =  desEncrypt(50, mode, sequence, initTemp);
                        sourceHex += ISOUtils.hexString(initVector);
                    }
                    if (sourceHex != null && sourceHex != "") {
                        output = ISOUtils.hex2byte(sourceHex);
                    }
                } else if(algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB && algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.STANDARD) {
                    // ECB encrypts each block on its own and concatenates the hex results.
                    for (int i = 0; i < targetHex.length() / 16; i++ ) {
                        byte[] src = ISOUtils.hex2byte(targetHex.substring(i * 16, (i + 1) * 16));
                        byte[] temp =  desEncrypt(49, mode, sequence, src);
                        sourceHex += ISOUtils.hexString(temp);
                    }
                    if (sourceHex != null && sourceHex != "") {
                        output = ISOUtils.hex2byte(sourceHex);
                    }
                } else if(algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB && algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.SM4) {
                    for (int i = 0; i < targetHex.length() / 32; i++ ) {
                        byte[] src = ISOUtils.hex2byte(targetHex.substring(i * 32, (i + 1) * 32));
                        byte[] temp =  desEncrypt(50, mode, sequence, src);
                        sourceHex += ISOUtils.hexString(temp);
                    }
                    if (sourceHex != null && sourceHex != "") {
                        output = ISOUtils.hex2byte(sourceHex);
                    }
                }
            }
            // Key-mode and algorithm pairs not listed above leave output null.
            return output;
        }else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
            byte[] output = null;
            // SM4 uses channel.padDataSm4 in place of padData. A null result returns null before
            // anything is sent.
            String targetHex= channel.padData(data) == null ? null : ISOUtils.hexString(channel.padData(data));
            switch (algorithm.getAlgorithm()){
                case SM4:
                    targetHex = channel.padDataSm4(data) == null ? null : ISOUtils.hexString(channel.padDataSm4(data));
                    break;
            }
            if(targetHex == null){
                return null;
            }
            byte[] targetByte= ISOUtils.hex2byte(targetHex);
            String sourceHex = "";

            byte[] cbcInitTemp = initVector;
            if (algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC){
                    switch (algorithm.getAlgorithm()){
                        case STANDARD:
                            // 1992*4 = 7968 hex characters, or 3984 bytes, is the largest piece
                            // sent per request. 10000 hex characters go as one 7968-character
                            // piece plus a 2032-character (1016-byte) piece.
                            if(targetHex.length() > 1992 * 4){
                                logger.debug("[encrypt]:4000--len："+targetHex.length());
                                logger.debug("[encrypt]:4000--len："+targetHex.length()/(1992 * 4));
                                for(int i = 0; i < targetHex.length()/(1992 * 4);i++){
                                    logger.debug("[encrypt]:CBC---");
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(i*1992 * 4,(i+1)*1992 * 4));
                                    byte[] temp = null;
                                    if(algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.DUKPT){
                                        temp = encryptDukpt(workingKey.getIndex(),src,cbcInitTemp,true);
                                    }else {
                                        // Passing true selects the encryption mode codes in
                                        // encryptOverseas (CBC 0x01 here).
                                        temp = encryptOverseas(workingKey.getIndex(),src,cbcInitTemp,true);
                                    }
                                    if(temp == null){
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    sourceHex += ISOUtils.hexString(temp);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                    // For the next piece, the IV becomes the last 8 bytes of this
                                    // piece's ciphertext, which continues the CBC chain across
                                    // requests.
                                    cbcInitTemp = new byte[8];
                                    System.arraycopy(temp,temp.length-8,cbcInitTemp,0,8);
                                    logger.debug("[encrypt]:i:"+i+"--cbcInitTemp:"+(cbcInitTemp == null ? null : ISOUtils.hexString(cbcInitTemp)));
                                }
                                // Any characters left after the whole pieces are sent with the
                                // current chained IV.
                                if (targetHex.length()/(1992 * 4) * 1992 * 4 != targetHex.length()) {
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(targetHex.length()/(1992 * 4) * 1992 * 4));
                                    logger.debug("[encrypt]:ECB input.length" + src.length);
                                    byte[] temp = null;
                                    if(algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.DUKPT){
                                        temp = encryptDukpt(workingKey.getIndex(), src, cbcInitTemp, true);
                                    }else {
                                        temp = encryptOverseas(workingKey.getIndex(), src, cbcInitTemp, true);
                                    }
                                    if (temp == null) {
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                    sourceHex += ISOUtils.hexString(temp);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                }
                                if (sourceHex != null && sourceHex != "") {
                                    logger.debug("[encrypt]:outData:"+sourceHex);
                                    output = ISOUtils.hex2byte(sourceHex);
                                }
                            } else {
                                // Data of up to 7968 hex characters goes in one request with the
                                // caller's IV.
                                byte[] temp = null;
                                if(algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.DUKPT){
                                    temp = encryptDukpt(workingKey.getIndex(),targetByte,cbcInitTemp,true);
                                }else {
                                    temp = encryptOverseas(workingKey.getIndex(),targetByte,cbcInitTemp,true);
                                }
                                if(temp == null){
                                    logger.error("[encrypt]:ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                output = temp;
                            }
                            break;
                        case SM4:
                            if(targetHex.length() > 1992 * 4){
                                logger.debug("[encrypt]:4000--len："+targetHex.length());
                                logger.debug("[encrypt]:4000--len："+targetHex.length()/(1992 * 4));
                                for(int i  = 0;i < targetHex.length()/(1992 * 4);i++){
                                    logger.debug("[encrypt]:CBC---");
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(i*1992 * 4,(i + 1)*1992 * 4));
                                    logger.debug("[encrypt]:4000--len："+src.length);
                                    byte[] temp = null;
                                    // SM4 pieces go through encryptPinDes, that is
                                    // encryptSm4Overseas, with encryption mode codes.
                                    temp = encryptPinDes(workingKey.getIndex(),src,cbcInitTemp,true);
                                    if(temp == null){
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    sourceHex += ISOUtils.hexString(temp);
                                    // the last 16 bytes become the IV of the next chunk; cbcInitTemp shares this array
                                    System.arraycopy(temp,temp.length-16,initVector,0,initVector.length);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                }
                                if (targetHex.length()/(1992 * 4) * 1992 * 4!= targetHex.length()) {
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(targetHex.length()/(1992 * 4) * 1992 * 4));
                                    logger.debug("[encrypt]:ECB"+"---" + src.length);
                                    byte[] temp = null;
                                    temp = encryptPinDes(workingKey.getIndex(), src, cbcInitTemp,true);
                                    if (temp == null) {
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                    sourceHex += ISOUtils.hexString(temp);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                }
                                if (sourceHex != null && sourceHex != "") {
                                    logger.debug("[encrypt]:outData:"+sourceHex);
                                    output = ISOUtils.hex2byte(sourceHex);
                                }
                            } else {
                                byte[] temp = null;
                                temp = encryptPinDes(workingKey.getIndex(),targetByte, cbcInitTemp,true);
                                if(temp == null){
                                    logger.error("[encrypt]:ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                output = temp;
                            }
                            break;
                    }
            } else {
                    switch (algorithm.getAlgorithm()){
                        case STANDARD:
                            // ECB pieces pass a null IV, which selects ECB mode code 0x02 in
                            // encryptOverseas.
                            if(targetHex.length() > 1992 * 4){
                                logger.debug("[encrypt]:4000--len："+targetHex.length());
                                logger.debug("[encrypt]:4000--len："+targetHex.length()/(1992 * 4));
                                for(int i = 0; i < targetHex.length()/(1992 * 4);i++){
                                    logger.debug("[encrypt]:ECB---");
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(i*1992 * 4,(i+1)*1992 * 4));
                                    byte[] temp = null;
                                    if(algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.DUKPT){
                                        temp = encryptDukpt(workingKey.getIndex(),src,cbcInitTemp,true);
                                    }else {
                                        temp = encryptOverseas(workingKey.getIndex(), src, null, true);
                                    }
                                    if(temp == null){
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    sourceHex += ISOUtils.hexString(temp);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                }
                                if (targetHex.length()/(1992 * 4) * 1992 * 4 != targetHex.length()) {
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(targetHex.length()/(1992 * 4) * 1992 * 4));
                                    logger.debug("[encrypt]:ECB"+"---" + src.length);
                                    byte[] temp = null;
                                    if(algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.DUKPT){
                                        temp = encryptDukpt(workingKey.getIndex(), src, cbcInitTemp, true);
                                    }else {
                                        temp = encryptOverseas(workingKey.getIndex(), src, null, true);
                                    }
                                    if (temp == null) {
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                    sourceHex += ISOUtils.hexString(temp);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                }
                                if (sourceHex != null && sourceHex != "") {
                                    logger.debug("[encrypt]:outData:"+sourceHex);
                                    output = ISOUtils.hex2byte(sourceHex);
                                }
                            } else {
                                byte[] temp = null;
                                if(algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.DUKPT){
                                    temp = encryptDukpt(workingKey.getIndex(),targetByte,cbcInitTemp,true);
                                }else {
                                    temp = encryptOverseas(workingKey.getIndex(),targetByte,null,true);
                                }
                                if(temp == null){
                                    logger.error("[encrypt]:ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                output = temp;
                            }
                            break;
                        case SM4:
                            if(targetHex.length() > 1992 * 4){

                                logger.debug("[encrypt]:4000--len："+targetHex.length());
                                logger.debug("[encrypt]:4000--len："+targetHex.length()/(1992 * 4));
                                for(int i  = 0;i < targetHex.length()/(1992 * 4);i++){
                                    logger.debug("[encrypt]:ECB---");
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(i*1992 * 4,(i + 1)*1992 * 4));
                                    logger.debug("[encrypt]:4000--len："+src.length);
                                    byte[] temp = null;
                                    // SM4 ECB pieces pass a null IV, which selects mode code 2 in
                                    // encryptSm4Overseas.
                                    temp = encryptPinDes(workingKey.getIndex(),src,null,true);
                                    if(temp == null){
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    sourceHex += ISOUtils.hexString(temp);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                }
                                if (targetHex.length()/(1992 * 4)* 1992 * 4!= targetHex.length()) {
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(targetHex.length()/(1992 * 4) * 1992 * 4));
                                    logger.debug("[encrypt]:ECB"+"---" + src.length);
                                    byte[] temp = null;
                                    temp = encryptPinDes(workingKey.getIndex(), src, null,true);
                                    if (temp == null) {
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                    sourceHex += ISOUtils.hexString(temp);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                }
                                if (sourceHex != null && sourceHex != "") {
                                    logger.debug("[encrypt]:outData:"+sourceHex);
                                    output = ISOUtils.hex2byte(sourceHex);
                                }
                            } else {

                                byte[] temp = null;
                                temp = encryptPinDes(workingKey.getIndex(),targetByte, null,true);
                                if(temp == null){
                                    logger.error("[encrypt]:ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                output = temp;
                            }
                            break;
                    }
            }
            return output;
        }else{
            // Any pad type other than PP60, SP10 or SP100_OVERSEAS throws.
            throw new UnsupportedOperationException("不支持该加密方式");
        }
    }

    /**
     * Sends one SP100 block-cipher request and returns its result. clear=true selects encryption
     * (ECB 0x02, CBC 0x01) and false decryption (CBC 0x03, ECB 0x04); a non-null iniVector means
     * CBC. The request carries the key index, mode, two-byte length, data, a flag byte and a zero
     * byte, then the IV.
     */
    private byte[] encryptOverseas(int index,byte[] data,byte[] iniVector,boolean clear){
        byte[] tagbyte = {0x38,0x30};
        byte[] content = null;
        if(iniVector != null){
            content = new byte[HEADER_LENGTH  + data.length + iniVector.length];
        }else {
            content = new byte[HEADER_LENGTH  + data.length];
        }

        content[0] = (byte) index;
        // The mode code depends on both the direction and whether an IV is given, as listed in the
        // method comment.
        if(clear){
            if(iniVector == null){
                content[1] = 0x02;
            }else {
                content[1] = 0x01;
            }
        }else {
            if(iniVector != null){
                content[1] = 0x03;
            }else {
                content[1] = 0x04;
            }
        }

        // Layout: [0] key index, [1] mode, [2-3] length, data from 4, flag, zero, IV. That is
        // HEADER_LENGTH + data + IV bytes.
        byte[] lengthbyte =	ISOUtils.intToBytes(data.length,2,true);
        System.arraycopy(lengthbyte, 0, content, 2, lengthbyte.length);
        System.arraycopy(data, 0, content, 4, data.length);

        // flag byte set when no IV is given, followed by a zero byte
        if(iniVector == null){
            content[4+data.length] = 0x01;
        }else {
            content[4+data.length] = 0x00;
        }
        content[5+data.length] = 0x00;
        if(iniVector != null){
            System.arraycopy(iniVector, 0, content, 6 + data.length, iniVector.length);
        }
        // A reply that is not null and does not start with 0x15 is acknowledged before it is
        // parsed; otherwise the method throws at once.
        byte[] res = channel.sendAndReceive(tagbyte, content,5000,true);
        if(res !=null && res[0] != 0x15){
            channel.sendAck();
        }else {
            throw new DeviceRTException(-103,"Encryption data failure,res=" + (res == null ? "null" : ISOUtils.hexString(res)));
        }
        // Reply layout: bytes 0-1 tag 0x38 0x31, 4-5 answer code, 6-7 result length, result from
        // offset 8.
        byte[] reponsetag = {0x38,0x31};
        if (Arrays.equals(new byte[] { res[0], res[1] }, reponsetag)) {
            if(Arrays.equals(new byte[] { res[4], res[5] }, new byte[] { 0x30, 0x30 })){


                byte[] dataLengthB = new byte[2];

                System.arraycopy(res, 6, dataLengthB, 0, dataLengthB.length);
                byte[] pinBlock = new byte[ISOUtils.bytesToInt(dataLengthB, 0, 2, true)];
                System.arraycopy(res, 8, pinBlock, 0, ISOUtils.bytesToInt(dataLengthB, 0, 2, true));
                return pinBlock;
            }else {
                logger.error("[encryptOverseas]:Enctyption data error.");
                String errorCode = "Error";
                // A non-"00" answer throws, with labels for "02", "42", "43" and "45".
                byte[] errorResult = {res[4], res[5]};
                String errorResultString = new String(errorResult);
                if (errorResultString.equals("02")) {
                    errorCode = "General error";
                } else if (errorResultString.equals("42")) {
                    errorCode = "bad key tag";
                } else if (errorResultString.equals("43")) {
                    errorCode = "bad key index";
                } else if (errorResultString.equals("45")) {
                    errorCode = "bad data length ";
                }
                logger.error("[encryptOverseas]:errorInfo:"+errorCode);

                throw new DeviceRTException(-103, "Encrypt data failure: AnswerCode = " + errorResultString +"ERROR = "+ errorCode +",res="+ (res == null ? "null" : ISOUtils.hexString(res)));
            }
        } else {
            throw new DeviceRTException(-103,"Encrypt data failure,res="+ (res == null ? "null" : ISOUtils.hexString(res)));
        }
    }

    /**
     * Sends one DUKPT block-cipher request. singleEncrypt=true selects encryption (ECB 2, CBC 1)
     * and false decryption (CBC 3, ECB 4); a non-null vector means CBC. The request holds the key
     * index, the fixed byte 4, the mode, a two-byte length, the data and the IV, which is 5 bytes
     * more than data + IV.
     */
    private byte[] encryptDukptOverseas(int dukptIndex,byte[] encryData,byte[] vector,boolean singleEncrypt){
    	logger.debug("[encryptDukptOverseas]:dukptIndex:" + dukptIndex + ";input:" 
				+ (encryData==null?null:ISOUtils.hexString(encryData))+ ";cbcInit\uff1a" 
				+ (vector==null?null:ISOUtils.hexString(vector)) );
    	byte[] DATA_ENCRYPT_COMMAND = new byte[]{(byte)'7',(byte)'e'};
    	byte[] encryptReq;
    	if (vector != null) {
    		encryptReq = new byte[encryData.length + vector.length + 5];
        }else {
        	encryptReq = new byte[encryData.length + 5];
        }
    	encryptReq[0] =(byte) dukptIndex;
    	encryptReq[1] =4;
    	if (singleEncrypt) {
			if (vector == null) {
				encryptReq[2] = 2;
			} else {
				encryptReq[2] = 1;
			}
		} else {
			if (vector != null) {
				encryptReq[2] = 3;
			} else {
				encryptReq[2] = 4;
			}
		}
    	byte[] encryDataLength = ISOUtils.intToBytes(encryData.length, 2, true);
    	System.arraycopy(encryDataLength, 0, encryptReq, 3, encryDataLength.length);
    	
    	System.arraycopy(encryData, 0, encryptReq, 5, encryData.length);
    	if (vector!=null) {
        	System.arraycopy(vector, 0, encryptReq, 5+encryData.length, vector.length);
		}
    	
    	// A null or 0x15-led reply throws before the ACK. Every other reply is acknowledged before
    	// its tag is checked.
    	byte[] rspAllData = channel.send(DATA_ENCRYPT_COMMAND, encryptReq, 5000, true); 
    	
    	if(rspAllData == null || rspAllData[0] == 0x15){
    		throw new DeviceRTException(-103,
					"dukpt Encryption data failure,res=" 
						    + (rspAllData == null ? "null" : ISOUtils.hexString(rspAllData)));
		}
    	channel.sendAck();
    	
    	logger.debug("[encryptDukptOverseas]:dukpt encry/decry rspCode:"+ 
    			(rspAllData == null ? null : ISOUtils.hexString(rspAllData)));
    	// Reply layout: bytes 0-1 tag, 3-4 answer code, 5-6 result length, result from offset 7.
    	// "01" to "04" get labels in the error.
    	byte[] answerKSN = new byte[] { rspAllData[0], rspAllData[1] };
		byte[] expectKSN = new byte[] { '7', 'f'};
		if (!Arrays.equals(answerKSN, expectKSN)){
			throw new DeviceRTException(-103,
					"Encrypt data failure,res=" + (rspAllData == null ? "null" : ISOUtils.hexString(rspAllData)));
		}
		
		byte[] answerCode = new byte[] { rspAllData[3], rspAllData[4]};
		byte[] expectAnswerCode = new byte[] { '0', '0'};
		
		if (!Arrays.equals(answerCode, expectAnswerCode)){
			logger.error("[encryptDukptOverseas]:dukpt Enctyption data error.");
			// 解析错误
			// "00" – Success
			//"01"–bad key index 
			// "02"–General error
			// "03"–Invalid param error 
			// "04"–Data len error
			String errStr = "Error";
			String rcodestr = new String(new byte[] { rspAllData[3], rspAllData[4]});
			if("02".equals(rcodestr))
				errStr = "General error";
			else if("03".equals(rcodestr))
				errStr = " Invalid param error";
			else if("01".equals(rcodestr))
				errStr = "bad key index";
			else if("04".equals(rcodestr))
				errStr = " Data len error";
			logger.error("[encryptDukptOverseas]:errorInfo:"+errStr);
			throw new DeviceRTException(-103,
					"Encrypt data failure: AnswerCode = " +rcodestr+"ERROR = "+errStr +",res=" 
					+ (rspAllData == null ? "null" : ISOUtils.hexString(rspAllData)));
		}
		
		byte[] encryResLength = new byte[] { rspAllData[5], rspAllData[6]};
		byte[] encryRes = new byte[ISOUtils.bytesToInt(encryResLength, 0, 2, true)];
		// The result is copied from offset 7, directly after the two length bytes.
		System.arraycopy(rspAllData, 6 + 1, encryRes, 0, ISOUtils.bytesToInt(encryResLength, 0, 2, true));
    	return encryRes;
    	
    }
    
    /**
     * Sends one SM4 block-cipher request. The mode codes match the DUKPT helper, but there is no
     * fixed byte, so the layout is index, mode, two-byte length, data, IV: 4 bytes more than data
     * + IV. The reply is parsed at the same offsets, with its own tag.
     */
    private byte[] encryptSm4Overseas(int masterKeyIndex,byte[] encryData,byte[] vector,boolean singleEncrypt){
    	byte[] DATA_SM4_ENCRYPT_COMMAND = new byte[]{(byte)'7',(byte)'m'};
    	
    	byte[] encryptReq;
    	if (vector != null) {
    		encryptReq = new byte[encryData.length + vector.length + 4];
        }else {
        	encryptReq = new byte[encryData.length + 4];
        }
    	encryptReq[0] =(byte) masterKeyIndex;
    	if (singleEncrypt) {
			if (vector == null) {
				encryptReq[1] = 2;
			} else {
				encryptReq[1] = 1;
			}
		} else {
			if (vector != null) {
				encryptReq[1] = 3;
			} else {
				encryptReq[1] = 4;
			}
		}
    	byte[] encryDataLength = ISOUtils.intToBytes(encryData.length, 2, true);
    	System.arraycopy(encryDataLength, 0, encryptReq, 2, encryDataLength.length);
    	
    	System.arraycopy(encryData, 0, encryptReq, 2+2, encryData.length);
    	if (vector!=null) {
        	System.arraycopy(vector, 0, encryptReq, 4+encryData.length, vector.length);
		}
    	
    	// A null or 0x15-led reply throws; every other reply is acknowledged before the tag check.
    	byte[] rspAllData = channel.send(DATA_SM4_ENCRYPT_COMMAND, encryptReq, 5000, true); 
    	
    	if(rspAllData == null || rspAllData[0] == 0x15){
			throw new DeviceRTException(-103,
					"Encryption data failure,res=" 
						    + (rspAllData == null ? "null" : ISOUtils.hexString(rspAllData)));
		}
    	channel.sendAck();
    	
    	byte[] answerKSN = new byte[] { rspAllData[0], rspAllData[1] };
		byte[] expectKSN = new byte[] { '7', 'n'};
		if (!Arrays.equals(answerKSN, expectKSN)){
			throw new DeviceRTException(-103,
					"Encrypt data failure,res=" + (rspAllData == null ? "null" : ISOUtils.hexString(rspAllData)));
		}
		byte[] answerCode = new byte[] { rspAllData[3], rspAllData[4]};
		byte[] expectAnswerCode = new byte[] { '0', '0'};
		
		if (!Arrays.equals(answerCode, expectAnswerCode)){
			logger.error("[encryptSm4Overseas]:Enctyption data error.");
			// 解析错误
			String errStr = "Error";
			String rcodestr = new String(new byte[] { rspAllData[3], rspAllData[4]});
			if("02".equals(rcodestr))
				errStr = "General error";
			else if("03".equals(rcodestr))
				errStr = "Invalid param error tag";
			else if("01".equals(rcodestr))
				errStr = "bad key index";
			else if("04".equals(rcodestr))
				errStr = "bad data length ";
			logger.error("[encryptSm4Overseas]:errorInfo:"+errStr);
			throw new DeviceRTException(-103,
					"Encrypt data failure: AnswerCode = " + rcodestr+"ERROR = "+errStr +",res=" 
					    + (rspAllData == null ? "null" : ISOUtils.hexString(rspAllData)));
		}
		
		// Result length at offsets 5-6, result from offset 7.
		byte[] encryResLength = new byte[] { rspAllData[5], rspAllData[6]};
		byte[] encryRes = new byte[ISOUtils.bytesToInt(encryResLength, 0, 2, true)];
		System.arraycopy(rspAllData, 6 + 1, encryRes, 0, ISOUtils.bytesToInt(encryResLength, 0, 2, true));
    	
    	return encryRes;
    }

    /**
     * Stores the value used by macFlag: 1 sends SP10 MACs to calculateMac, and inside
     * calculateMac's SM4 branch 0 and 1 select the two variants.
     */
    @Override
    public void setMacAlg(int macType) {
        this.macFlag = macType;
    }

    /**
     * 在外置密码键盘上依次显示每行内容。
     *
     * @param message
     * @return
     */
	@Override
	public boolean showMessage(List<byte[]> message) {
		// Shows raw byte lines on the pad. SP10 sends one frame per non-empty line and expects
		// 0xAA after each. SP100 uses either a one- or two-line request or a concatenation of all
		// lines separated by 0x1C, depending on the locale check. Exceptions are printed and give
		// false.
		logger.debug("[showMessage]");
		try {
			// A null or empty list returns false before anything is sent.
			if((message==null) || (message.size()<1)){
				logger.error("[showMessage]:\u663e\u793a\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
				return false;
			}
			if (pinpadType == ExternalPinpadType.SP10) {
				// lineNum advances only for lines actually sent, so skipped empty lines do not
				// leave gaps in the numbering.
				int lineNum = 1;
				for (byte[] lineData : message) {
					if(lineData==null||lineData.length<=0){
						continue;
					}else{
						// Frame: 0x1B 0x44, one line-number character, the line bytes, then 0x0D
						// 0x0A, 5 bytes more than the line.
						byte[] cmdOne = new byte[lineData.length + 5];
						cmdOne[0] = 0x1B;
						cmdOne[1] = 0x44;
						cmdOne[2] = (""+lineNum).getBytes("")[0];
						lineNum++;
						System.arraycopy(lineData, 0, cmdOne, 3, lineData.length);
						cmdOne[cmdOne.length - 2] = 0x0D;
						cmdOne[cmdOne.length - 1] = 0x0A;
						byte[] rntData = channel.send(null, cmdOne,
								5000, true);
						// 只判断是否成功，不记录其返回值
						if (rntData == null) {
							logger.error("");
							return false;
						}
						//发送默认命令，等待回复
						byte[] rspShowMsgData = channel.readResponse(new byte[] {}, 5000);
						logger.debug("[showMessage]:rspShowMsgCode=" + (rspShowMsgData==null?null:ISOUtils.hexString(rspShowMsgData)));
						if (rspShowMsgData == null) {
							continue;
						}
						byte[] answerCode = new byte[] { rspShowMsgData[rspShowMsgData.length-1] };
						byte[] expectACK = new byte[] { (byte) '\u00AA' };
						if (Arrays.equals(answerCode, expectACK)){
							//成功
						}else{
							return false;
						}
					}
				}
				return true;
			} else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
	            Locale defalutlocale = Locale.getDefault();  
	            logger.debug("defalutlocale:"+defalutlocale + ";defalutlocale.getLanguage():" 
	            		 + defalutlocale.getLanguage()+";defalutlocale.getCountry():"+ defalutlocale.getCountry());
	            if (defalutlocale.toString().equalsIgnoreCase("")
						|| defalutlocale.getLanguage().equalsIgnoreCase("")
						|| defalutlocale.getCountry().equalsIgnoreCase("")) {
	            	// This request handles one or two lines, and any other count returns false.
	            	// Its body is 0x01 0x00 0x00, a two-byte length, and the text.
	            	byte[] cmd = new byte[] { (byte) '8', (byte) '4'};
	    			byte[] cmdData = null;
					byte[] rsp = null;
					if (message != null) {
						if (message.size() == 1) {
							if (message.get(0) == null || message.get(0).length < 0) {
								return false;
							}
							byte[] temp = message.get(0);
							// Single line: the length field is the line length and the text
							// follows at offset 5.
							cmdData = new byte[temp.length + 5];
							cmdData[0] = (byte) 0x01;
							cmdData[1] = (byte) 0x00;
							cmdData[2] = (byte) 0x00;
							System.arraycopy(ISOUtils.intToBytes(temp.length, 2, true), 0, cmdData, 3, 2);
							System.arraycopy(temp, 0, cmdData, 5, temp.length);
							rsp = channel.send(cmd, cmdData, 2000, true);
							if(rsp==null&&rsp[0]!=0x06){
    			                logger.error("[showMessage] failure, the result:" 
    			                		+ (rsp == null ? "null" : ISOUtils.hexString(rsp)));
									return false;
    			              }
							return true;

						} else if (message.size() == 2) {
							byte[] temp1 = null;
							byte[] temp2 = null;
							// When only the second line has content, it is sent after a leading
							// 0x1C, and the length field counts that separator.
							if (message.get(0) == null || message.get(0).length < 0) {
								if (message.get(1) == null || message.get(1).length < 0) {
									return false;
								}
								temp1 = message.get(1);
								cmdData = new byte[temp1.length + 5 + 1];
								cmdData[0] = (byte) 0x01;
								cmdData[1] = (byte) 0x00;
								cmdData[2] = (byte) 0x00;
								System.arraycopy(ISOUtils.intToBytes(temp1.length + 1, 2, true), 0, cmdData, 3, 2);
								cmdData[5] = 0x1C;//插入文件分隔符
								System.arraycopy(temp1, 0, cmdData, 6, temp1.length);
							} else {
								if (message.get(1) == null || message.get(1).length < 0) {
									temp1 = message.get(0);
									cmdData = new byte[temp1.length + 5];
									cmdData[0] = (byte) 0x01;
									cmdData[1] = (byte) 0x00;
									cmdData[2] = (byte) 0x00;
									System.arraycopy(ISOUtils.intToBytes(temp1.length, 2, true), 0, cmdData, 3, 2);
									System.arraycopy(temp1, 0, cmdData, 5, temp1.length);
								}else{
									//message.get(0)和message.get(1)同时存在
									temp1 = message.get(0);
									temp2 = message.get(1);
									cmdData = new byte[temp1.length + 5 + temp2.length + 1];
									cmdData[0] = (byte) 0x01;
									cmdData[1] = (byte) 0x00;
									cmdData[2] = (byte) 0x00;
									System.arraycopy(ISOUtils.intToBytes(temp1.length + temp2.length + 1, 2, true), 0,
											cmdData, 3, 2);
									System.arraycopy(temp1, 0, cmdData, 5, temp1.length);
									cmdData[5 + temp1.length]=0x1C;
									System.arraycopy(temp2, 0, cmdData, 6+temp1.length, temp2.length);
								}
							}
							rsp = channel.send(cmd, cmdData, 2000, true);
							if (rsp == null && rsp[0] != 0x06) {
								logger.error("[showMessage] failure, the result:"
										+ (rsp == null ? "null" : ISOUtils.hexString(rsp)));
								return false;
							}
							return true;

						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					// Every line is followed by 0x1C, and a null or empty line adds only the
					// separator: ["AB", null, "C"] becomes 'A' 'B' 0x1C 0x1C 'C' 0x1C, six bytes.
					// offset is the running total.
					byte[] cmd = new byte[] { (byte) '3', (byte) 'C' };
					byte[] cmdData = null;
					byte[] rsp = null;
					byte[] temp = null;
					int offset = 0;
					// 每行内容后追加0x1C分隔符，拼接成一条请求
					for (byte[] coutent : message) {
						byte[] cmdDataTemp = null;
						if (coutent != null && coutent.length > 0) {
							cmdDataTemp = new byte[coutent.length + 1];
							System.arraycopy(coutent, 0, cmdDataTemp, 0, coutent.length);
							offset += coutent.length;
							System.arraycopy(new byte[] { 0x1C }, 0, cmdDataTemp, coutent.length, 1);
							offset += 1;
						} else {
							cmdDataTemp = new byte[] { 0x1C };
							offset += 1;
						}

						// Each pass copies what has been built so far into a new array of offset
						// bytes and appends this line's piece.
						if (temp != null && temp.length > 0) {
							logger.debug("[showMessage]:offset2:" + offset);
							byte[] lastData = new byte[temp.length];
							System.arraycopy(temp, 0, lastData, 0, temp.length);
							logger.debug(
									"[showMessage]:lastData=" + (lastData == null ? null : ISOUtils.hexString(lastData)));
							temp = new byte[offset];
							System.arraycopy(lastData, 0, temp, 0, lastData.length);
							logger.debug("[showMessage]:finalReqData1="
									+ (temp == null ? null : ISOUtils.hexString(temp)));
							System.arraycopy(cmdDataTemp, 0, temp, lastData.length, cmdDataTemp.length);
							logger.debug("[showMessage]:finalReqData2="
									+ (temp == null ? null : ISOUtils.hexString(temp)));
						} else {
							logger.debug("[showMessage]:offset2======" + offset);
							temp = new byte[offset];
							System.arraycopy(cmdDataTemp, 0, temp, 0, cmdDataTemp.length);
							logger.debug("[showMessage]:finalReqData=" + (temp == null ? null : ISOUtils.hexString(temp)));
						}
					}
					cmdData = temp;
					rsp = channel.send(cmd, cmdData, 5000, true);
					if (rsp == null && rsp[0] != 0x06) {
						logger.error("" + (rsp == null ? "null" : ISOUtils.hexString(rsp)));
						return false;
					}
					return true;
				}
			}else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Clears the pad screen. SP10 sends an empty frame and expects 0xAA as the last status byte.
	 * SP100 sends a two-byte command, acknowledges the reply, and requires the matching reply tag
	 * and answer "00". Other types and exceptions give false.
	 */
	@Override
	public boolean clearScreen() {
		try {
    		
			logger.debug("[clearScreen]externalPinpadType:" + pinpadType);
	    	if(pinpadType==ExternalPinpadType.SP10){
	    		byte[] cmd = new byte[] {};
	    		byte[] rntData = channel.send( null, cmd, 5000, true);
				// 只判断是否成功，不记录其返回值
				if (rntData == null) {
					logger.error("");
					return false;
				}
				// The result comes from this status read, not from the send result.
				byte[] rspClearData = channel.readResponse(new byte[] {}, 5000);
				logger.debug("[clearScreen]:rspClearCode=" + (rspClearData==null?null:ISOUtils.hexString(rspClearData)));
				//判断返回值而非rntData
				if (rspClearData == null) {
					return false;
				}
				byte[] answerCode = new byte[] { rspClearData[rspClearData.length-1] };
				byte[] expectACK = new byte[] { (byte) '\u00AA' };
				if (Arrays.equals(answerCode, expectACK)){
					return true;
				}else{
					return false;
				}
	    	}else if(pinpadType==ExternalPinpadType.SP100_OVERSEAS){
	    		byte[] cmd = new byte[] {(byte)'4',(byte)'e'};
				// 清屏命令
	    		byte[] rntData = channel.send( cmd, null,2000, true);
				// A null or 0x15-led reply fails before the ACK. Any other reply is acknowledged
				// even if its tag or answer then fails the check.
				if (rntData == null || rntData[0] == 0x15) {
					logger.error("[clearScreen] Clear screen failure NAK OR NULL,response code:"
    			                + (rntData == null ? "null" : ISOUtils.hexString(rntData)));
					return false;
				}
				channel.sendAck();
				byte[] answerKSN = new byte[] { rntData[0], rntData[1] };
				byte[] expectKSN = new byte[] { (byte)'4',(byte)'f'};
				byte[] answerCode = new byte[] { rntData[3], rntData[4]};
				byte[] expectAnswerCode = new byte[] { '0', '0'};
						
				if (!(Arrays.equals(answerKSN, expectKSN) && Arrays.equals(answerCode, expectAnswerCode))
						) {
    			    logger.error("[clearScreen] Clear screen failure,response code:"
    			                + (rntData == null ? "null" : ISOUtils.hexString(rntData)));
					return false;
				}
				logger.debug("[clearScreen] sucess");
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
   
    /**
     * Deprecated variant with minimum and maximum lengths. PP60 and SP100 delegate to the older
     * overload, and pinMinLen is dropped there. SP10 calls runPinInput with 1+0x30 = 49 (standard)
     * or 2+0x30 = 50 (SM4), pinMinLen and pinMaxLen as the limits, and m as the master-key index.
     */
    @Deprecated
    @Override
    public void startExternalPinInput(WorkingKey pinKey, KeyManageType keyManageType, AccountInputType accountType,
            String panInStr, int pinMaxLen, int pinMinLen, byte[] pan, boolean sound, long timeout, TimeUnit unit, int m,
            DeviceEventListener<PinInputEvent> pinInputListener) {
        if (pinpadType == ExternalPinpadType.PP60) {
            startExternalPinInput(pinKey, keyManageType, accountType, panInStr, pinMaxLen, pan, sound, timeout, unit, m,
                    pinInputListener);
        } else if (pinpadType == ExternalPinpadType.SP10) {
        	if(keyManageType==KeyManageType.MKSK){
        		if(accountType==AccountInputType.USE_ACCOUNT){
        			try {
        				// The timeout is converted to whole seconds for runPinInput, so 90000
        				// milliseconds gives 90.
        				runPinInput(1+0x30, pinMinLen, pinMaxLen, m, panInStr, (int)unit.toSeconds(timeout), pinInputListener);
					} catch (Exception e) {
						pinInputListener.onEvent(new PinInputEvent(e),null);
					}
        		}else if(accountType==AccountInputType.UNUSE_ACCOUNT){
        			try {
        				runPinInput(1+0x30, pinMinLen, pinMaxLen, m, null, (int)unit.toSeconds(timeout), pinInputListener);
					} catch (Exception e) {
						pinInputListener.onEvent(new PinInputEvent(e),null);
					}
        		}else{
        			throw new UnsupportedOperationException(accountType
        				+ "\u4e0d\u652f\u6301\u8be5\u8d26\u6237\u6a21\u5f0f\uff0c\u53ea\u652f\u6301\u5e26\u4e3b\u8d26\u53f7\u6216\u8005\u4e0d\u5e26\u4e3b\u8d26\u53f7");
        		}
        		
        	}else if(keyManageType==KeyManageType.SM4){
        		if(accountType==AccountInputType.USE_ACCOUNT){
        			try {
        				runPinInput(2+0x30, pinMinLen, pinMaxLen, m, panInStr, (int)unit.toSeconds(timeout), pinInputListener);
					} catch (Exception e) {
						pinInputListener.onEvent(new PinInputEvent(e),null);
					}
        		}else if(accountType==AccountInputType.UNUSE_ACCOUNT){
        			try {
        				runPinInput(2+0x30, pinMinLen, pinMaxLen, m, null, (int)unit.toSeconds(timeout), pinInputListener);
					} catch (Exception e) {
						pinInputListener.onEvent(new PinInputEvent(e),null);
					}
        		}else{
        			throw new UnsupportedOperationException(accountType
        				+ "\u4e0d\u652f\u6301\u8be5\u8d26\u6237\u6a21\u5f0f\uff0c\u53ea\u652f\u6301\u5e26\u4e3b\u8d26\u53f7\u6216\u8005\u4e0d\u5e26\u4e3b\u8d26\u53f7");
        		}
        	}else{
				// Key types other than MKSK and SM4 throw to the caller.
				throw new UnsupportedOperationException("");
        	}
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {//海外SP100
        	 startExternalPinInput(pinKey, keyManageType, accountType, panInStr, pinMaxLen, pan, sound, timeout, unit, m,
                     pinInputListener);
		}
    }
    /**
     * Reply tags and request tags for the SP100 online and offline PIN commands: the online
     * request, its reply tag, the offline request and its reply tag, in that order.
     */
    private static final byte[] APDU_SP100 = {(byte) 0x33, (byte) 0x32};
    private static final byte[] TERMINATE_SUCCESS = {(byte) 0x33, (byte) 0x33};
    private static final byte[] ENCRYPT_PINBLOCK = {(byte) 0x64, (byte) 0x38};
    private static final byte[] OFFLINE_RESULT = {(byte) 0x64, (byte) 0x39};

    /**
     * Current PIN entry. SP10 goes through runPinInput with the master index. SP100 builds one
     * request holding the working-key index, key type, PAN, limits, timeout and up to four prompt
     * texts, and parses the reply into a PIN block and, for DUKPT, a 10-byte KSN. Every outcome is
     * delivered to listener.
     */
    @Override
    public void startExternalPinInput(KeyManageType keyManagement, int masterKeyIndex, int workingKeyIndex,
                                      String pan, int timeOut, DeviceEventListener<PinInputEvent> listener,
                                      PinpadExtParams pinpadExtParams) {
        logger.debug("[startExternalPinInput]:externalPinpadType:" + pinpadType);
        logger.debug("[startExternalPinInput]:keyManagement:" + keyManagement + "; masterKeyIndex:" + masterKeyIndex + "; workingKeyIndex");
        logger.debug("[startExternalPinInput]:pan:" + pan + "; timeout:" + timeOut + ",pinInputListener:" + listener + "; pinpadExtParams:" + pinpadExtParams);
        // Missing extended parameters are replaced: UNUSE_ACCOUNT when pan is null, otherwise
        // USE_ACCOUNT, with the values 0 and 6 in both cases.
        if (pinpadExtParams == null) {
            if (pan == null) { //当卡号等于空时，默认无需卡号输入
                pinpadExtParams = new PinpadExtParams(AccountInputType.UNUSE_ACCOUNT, 0, 6);
            } else { //默认需要卡号输入
                pinpadExtParams = new PinpadExtParams(AccountInputType.USE_ACCOUNT, 0, 6);
            }
        }

        if (pinpadType == ExternalPinpadType.SP10) {
            // SP10 gives runPinInput three seconds more than the caller's timeout: 30 seconds
            // becomes 33.
            int sp10_time = timeOut + 3;
            if (keyManagement == KeyManageType.MKSK) {
                if (pinpadExtParams.getAcctInputType() == AccountInputType.USE_ACCOUNT) { //需要卡号输入
                    try {
                        // The pad-type code is passed as the byte 0x31 or 0x32, which widens to 49
                        // or 50 in runPinInput.
                        runPinInput((byte) 0x31, pinpadExtParams.getInputMinLen(), pinpadExtParams.getInputMaxLen(),
                                masterKeyIndex, pan, sp10_time, listener);
                    } catch (Exception e) {
                        e.getMessage();
                        listener.onEvent(new PinInputEvent(new DeviceInvokeException("Exception. " + e.getMessage())), null);
                    }
                } else if (pinpadExtParams.getAcctInputType() == AccountInputType.UNUSE_ACCOUNT) { //无需卡号输入
                    try {
                        runPinInput((byte) 0x31, pinpadExtParams.getInputMinLen(), pinpadExtParams.getInputMaxLen(),
                                masterKeyIndex, null, sp10_time, listener);
                    } catch (Exception e) {
                        e.getMessage();
                        listener.onEvent(new PinInputEvent(new DeviceInvokeException("Exception. " + e.getMessage())), null);
                    }
                } else { //判断是否需要卡号输入参数错误
                    // Account types other than the two handled above throw to the caller.
                    throw new UnsupportedOperationException("Don`t support this account type.");
                }

            } else if (keyManagement == KeyManageType.SM4) {
                if (pinpadExtParams.getAcctInputType() == AccountInputType.USE_ACCOUNT) {
                    try {
                        runPinInput((byte) 0x32, pinpadExtParams.getInputMinLen(), pinpadExtParams.getInputMaxLen(),
                                masterKeyIndex, pan, sp10_time, listener);
                    } catch (Exception e) {
                        e.getMessage();
                        listener.onEvent(new PinInputEvent(new DeviceInvokeException("Exception. " + e.getMessage())), null);
                    }
                } else if (pinpadExtParams.getAcctInputType() == AccountInputType.UNUSE_ACCOUNT) {
                    try {
                        runPinInput((byte) 0x32, pinpadExtParams.getInputMinLen(), pinpadExtParams.getInputMaxLen(),
                                masterKeyIndex, null, sp10_time, listener);
                    } catch (Exception e) {
                        e.getMessage();
                        listener.onEvent(new PinInputEvent(new DeviceInvokeException("Exception. " + e.getMessage())), null);
                    }
                } else {
                    throw new UnsupportedOperationException("Don`t support this account type.");
                }
            } else {
                throw new UnsupportedOperationException("Don`t support this key manage type or algorithm");
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] bstip0 = new byte[0];
            byte[] bstip1 = new byte[0];
            byte[] bstip2 = new byte[0];
            byte[] bstip3 = new byte[0];
            // Without a PAN, sixteen '0' characters are sent in its place.
            if ((pan == null) || ("".equals(pan))) {
                logger.debug("[startExternalPinInput]Don't have pan.");
                pan = "0000000000000000";
            }
            logger.debug("[startExternalPinInput]workingKeyIndex:" + workingKeyIndex);
            byte[] panbuff = pan.getBytes();
            byte[] tag = APDU_SP100; //等待接收
            // Base request size is 14 + PAN. Prompts, when given, are added to this size.
            byte[] apdu = new byte[14 + panbuff.length]; //加密PIN
            // Prompts are read from four list positions, each encoded as GB2312. A list with fewer
            // than four entries throws inside this try, and the catch drops all prompts and
            // restores the base size.
            if ((pinpadExtParams != null) && (pinpadExtParams.getTipMSG() != null) && (pinpadExtParams.getTipMSG().size() > 0)) {
                try {
                    List<String> list = pinpadExtParams.getTipMSG();
                    if ((list.get(0) == null) || (list.get(0).length() <= 0)) { //输密文档提示
                        bstip0 = new byte[0];
                    } else {
                        bstip0 = list.get(0).getBytes("GB2312");
                    }

                    if ((list.get(1) == null) || (list.get(1).length() <= 0)) { //输入正确密码提示
                        bstip1 = new byte[0];
                    } else {
                        bstip1 = list.get(1).getBytes("GB2312");
                    }
                    if ((list.get(2) == null) || (list.get(2).length() <= 0)) { //第一次正确密码提示
                        bstip2 = new byte[0];
                    } else {
                        bstip2 = list.get(2).getBytes("GB2312");
                    }
                    if ((list.get(3) == null) || (list.get(3).length() <= 0)) {//第二次正确密码提示
                        bstip3 = new byte[0];
                    } else {
                        bstip3 = list.get(3).getBytes("GB2312");
                    }
                    apdu = new byte[14 + panbuff.length + bstip0.length + bstip1.length + bstip2.length + bstip3.length];
                } catch (Exception e) {
                    e.printStackTrace();
                    bstip0 = new byte[0];
                    bstip1 = new byte[0];
                    bstip2 = new byte[0];
                    bstip3 = new byte[0];
                    apdu = new byte[14 + panbuff.length];
                }
            }
            // Layout: [0] working-key index, [1] key type, [2] 0, PAN, 0x1C, 0x01, 0x00, maximum
            // length, 0x00, timeout, PIN-key type byte, then four prompts each followed by 0x1C.
            apdu[0] = (byte) workingKeyIndex; //密钥索引
            switch (keyManagement) {
                case MKSK:
                    apdu[1] = (byte) 0;//密钥类型 0-MKSK 1-DUKPT 2-MKSK_AES 3-SM4
                    break;
                case SM4:
                    apdu[1] = (byte) 3;//密钥类型 0-MKSK 1-DUKPT 2-MKSK_AES 3-SM4
                    break;
                case DUKPT:
                    apdu[1] = (byte) 1;//密钥类型 0-MKSK 1-DUKPT 2-MKSK_AES 3-SM4
                    break;
                case MKSK_AES:
                    apdu[1] = (byte) 2;//密钥类型 0-MKSK 1-DUKPT 2-MKSK_AES 3-SM4
                    break;
                default:
                    throw new UnsupportedOperationException("Don`t support this key manage type.");
            }
            apdu[2] = (byte) 0; //密码加密模式
            logger.debug("[startExternalPinInput]:clearPan：" + ISOUtils.hexString(panbuff));
            System.arraycopy(panbuff, 0, apdu, 3, panbuff.length);
            apdu[3 + panbuff.length] = 0x1c; //主账号结束
            apdu[4 + panbuff.length] = (byte) 0x01; //密码最小长度
            apdu[5 + panbuff.length] = (byte) 0x00; //密码的最大输入长度（不含填充数字）
            // The maximum length and the timeout are single bytes, so values above 255 keep only
            // their low eight bits.
            apdu[6 + panbuff.length] = (byte) pinpadExtParams.getInputMaxLen(); //最大可填充的密码长度
            apdu[7 + panbuff.length] = (byte) 0x00;
            logger.debug("[startExternalPinInput]:timeOut：" + timeOut);
            apdu[8 + panbuff.length] = (byte) timeOut; //超时时间
            // Only SM4 sets this byte, to 0x06; every other key type sends 0x00.
            switch (keyManagement) {
                case SM4:
                    apdu[9 + panbuff.length] = (byte) 0x06;//切换密钥类型
                    break;
                default:
                    apdu[9 + panbuff.length] = (byte) 0x00; //加密密钥类型
                    break;
            }

            if (bstip0.length > 0) {
                System.arraycopy(bstip0, 0, apdu, 10 + panbuff.length, bstip0.length); //输密文档提示
            }
            // A separator is written even for an empty prompt, so the pad always receives four
            // 0x1C fields.
            apdu[10 + panbuff.length + bstip0.length] = 0x1c;
            if (bstip1.length > 0) {
                System.arraycopy(bstip1, 0, apdu, 11 + panbuff.length + bstip0.length, bstip1.length); //输入正确密码提示
            }
            apdu[11 + panbuff.length + bstip0.length + bstip1.length] = 0x1c;
            if (bstip2.length > 0) {
                System.arraycopy(bstip2, 0, apdu, 12 + panbuff.length + bstip0.length + bstip1.length, bstip2.length); //第一次正确密码提示
            }
            apdu[12 + panbuff.length + bstip0.length + bstip1.length + bstip2.length] = 0x1c;
            if (bstip3.length > 0) {
                System.arraycopy(bstip3, 0, apdu, 13 + panbuff.length + bstip0.length + bstip1.length + bstip2.length, bstip3.length); //第二次正确密码提示
            }

            apdu[13 + panbuff.length + bstip0.length + bstip1.length + bstip2.length + bstip3.length] = 0x1c;

            // The channel waits five seconds longer than the entry timeout: 30 seconds gives 35000
            // milliseconds.
            byte[] ret = channel.transmit(tag, apdu, (timeOut + 5) * 1000, true);
            // A null or 0x15-led reply becomes an error event and the method returns.
            if ((ret == null) || (ret[0] == 0x15)) {
                logger.error("[startExternalPinInput]:Input pin failure,res=" + (ret == null ? "null" : ISOUtils.hexString(ret)));
                listener.onEvent(new PinInputEvent(new DeviceInvokeException(new StringBuilder().append("Input pin failure,res=").append(ret == null ? "null" : ISOUtils.hexString(ret)).toString())), null);
                return;
            } else {
                // The exchange is ended on the channel before the reply is parsed. The reply holds
                // the tag at 0-1, the answer at 3-4, the key at 5, the length at 6 and the PIN
                // block from 7.
                channel.terminate();
                if (Arrays.equals(new byte[]{ret[0], ret[1]}, TERMINATE_SUCCESS))
                    if (Arrays.equals(new byte[]{ret[3], ret[4]}, new byte[]{0x30, 0x30})) {
                        logger.debug("[startExternalPinInput]:Input pin successful，key value" + ret[5]);
                        // Key byte 0x36 is a cancel. Key byte 0x30 with length 0 means confirm
                        // with no digits, reported as length 0 with an empty array.
                        if (Arrays.equals(new byte[]{ret[5]}, new byte[]{0x36})) {
                            logger.info("[startExternalPinInput]:Press cancel key");
                            listener.onEvent(new PinInputEvent(), null);
                            return;
                        }
                        if (Arrays.equals(new byte[]{ret[5]}, new byte[]{0x30})) {
                            if (ret[6] == 0x00) {
                                logger.debug("[startExternalPinInput]:Press confirmation key");
                                listener.onEvent(new PinInputEvent(0, new byte[0], null), null);
                                return;
                            }
                        }
                        byte pinLen = ret[6];
                        logger.debug("[startExternalPinInput]:Password length:" + pinLen);
                        byte[] pinBlock;
                        // SM4 PIN blocks are 16 bytes; the other key types use 8-byte blocks.
                        if (keyManagement == KeyManageType.SM4) {
                            pinBlock = new byte[16];
                        } else {
                            pinBlock = new byte[8];
                        }
                        // A zero or negative length byte gives an empty block, so the event
                        // carries length 0.
                        if (pinLen > 0) {
                            System.arraycopy(ret, 7, pinBlock, 0, pinBlock.length);
                            logger.debug("[startExternalPinInput]:Get pin，response" + (pinBlock == null ? "null" : ISOUtils.hexString(pinBlock)));
                        } else {
                            pinBlock = new byte[0];
                        }
                        byte[] ksn = null;
                        // For DUKPT the 10-byte KSN directly follows the PIN block, at offset 7 +
                        // block length.
                        if (keyManagement == KeyManageType.DUKPT) {
                            ksn = new byte[10];
                            System.arraycopy(ret, 7 + pinBlock.length, ksn, 0, 10);
                        }
                        // The event's length is the PIN block's length, not the digit count at
                        // ret[6].
                        listener.onEvent(new PinInputEvent(pinBlock.length, pinBlock, ksn), null);
                        return;
                    } else {
                        logger.error("[startExternalPinInput]:Input pin failure");
                        String errorInfo = "Error";
                        // "04" is a cancel and "01" a timeout, each with its own event. The other
                        // codes become a DeviceInvokeException event carrying the raw reply.
                        String result = new String(new byte[]{ret[3], ret[4]});
                        if ("02".equals(result)) {
                            errorInfo = "General error";
                        } else if ("04".equals(result)) {
                            errorInfo = "Cancelled";
                            listener.onEvent(new PinInputEvent(), null);
                            return;
                        } else if ("42".equals(result)) {
                            errorInfo = " Bad Key Tag";
                        } else if ("43".equals(result)) {
                            errorInfo = "Bad Key Index";
                        } else if ("01".equals(result)) {
                            errorInfo = "Timeout";
                            logger.error("[startExternalPinInput]:time out.");
                            listener.onEvent(new PinInputEvent(new ProcessTimeoutException("输密码超时")), null);
                            return;
                        }
                        logger.error("[startExternalPinInput]:Input pin failure,errorInfo:" + errorInfo);
                        listener.onEvent(new PinInputEvent(new DeviceInvokeException(new StringBuilder().append("input pin  failed,res=").append(ret == null ? "null" : ISOUtils.hexString(ret)).toString())), null);
                        return;
                    }
                else {
                    logger.error("[startExternalPinInput]:input pin  failed,res=" + (ret == null ? "null" : ISOUtils.hexString(ret)));
                    listener.onEvent(new PinInputEvent(new DeviceInvokeException(new StringBuilder().append("input pin  failed,res=").append(ret == null ? "null" : ISOUtils.hexString(ret)).toString())), null);
                }


            }
        }
    }

    /**
     * SP100 offline PIN entry. The pad returns a PIN block and an encrypted key, and
     * NDK_SecVerifyPIN combines them, using an RSA public key when exponent is given, into the
     * final 8-byte block sent to the listener. SP10 throws. Every exception inside, including
     * DeviceRTException, reaches the listener as an error event.
     */
    @Override
    public void startOfflinePinInput(int masterkeyIndex, KeyManageType AlgorithmMode,
                                     int timeout, byte[] modulus, byte[] exponent,
                                     DeviceEventListener<PinInputEvent> pinInputListener,
                                     PinpadExtParams pinpadExtParams) {
        try {
            logger.debug("[startOfflinePinInput]:KeyManageType:" + AlgorithmMode);
            logger.debug("[startOfflinePinInput]:masterKeyIndex:" + masterkeyIndex + ";timeout:" + timeout + ";pinInputListener:" +
                    pinInputListener + ";pinpadExtParams:" + pinpadExtParams + ";modulus:" + (modulus == null ? null :
                    ISOUtils.hexString(modulus) + ";exponent:" + (exponent == null ? null : ISOUtils.hexString(exponent))));
            //执行密码操作
            if (pinpadType == ExternalPinpadType.SP10) {
                logger.error("[startOfflinePinInput]:unsupport this operation");
                throw new UnsupportedOperationException("unsupport this operation");
            } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
                // A fixed 19-character account of '1' digits is sent in place of a real PAN.
                // NDK_SecVerifyPIN later receives the same digits followed by a zero terminator.
                byte[] banpan = "1111111111111111111".getBytes();
                byte[] tag = ENCRYPT_PINBLOCK;
                byte[] bytes = new byte[14 + banpan.length];
                // Layout: [0] 0x01, [1] master index, [2] algorithm, [3] account length, the
                // account, maximum length, ECB flag 0, timeout, 0x00, four 0x1C. The array is 14 +
                // 19 bytes long.
                bytes[0] = (byte) 0x01;
                bytes[1] = (byte) masterkeyIndex;
                // algorithm code, also passed to NDK_SecVerifyPIN
                int cipherMode = 0;
                // MKSK 0, MKSK_AES 1, SM4 2. The same number is kept in cipherMode for
                // NDK_SecVerifyPIN, and any other mode throws before anything is sent.
                if (AlgorithmMode == KeyManageType.MKSK) {
                    bytes[2] = 0x00;
                } else if (AlgorithmMode == KeyManageType.MKSK_AES) {
                    bytes[2] = 0x01;
                    cipherMode = 1;
                } else if (AlgorithmMode == KeyManageType.SM4) {
                    bytes[2] = 0x02;
                    cipherMode = 2;
                } else {
                    throw new UnsupportedOperationException("unsupport this AlgorithmMode");
                }
                bytes[3] = (byte) banpan.length;
                System.arraycopy(banpan, 0, bytes, 4, banpan.length);
                // The maximum length defaults to 12 unless the extended parameters give a positive
                // value.
                byte maxPin = 0x0c;
                if ((pinpadExtParams != null) && (pinpadExtParams.getInputMaxLen() > 0)) {
                    maxPin = (byte) pinpadExtParams.getInputMaxLen();
                }
                bytes[4 + banpan.length] = maxPin;
                bytes[5 + banpan.length] = (byte) 0x00; //0x00–ECB；0x01–CBC（固定ECB）
                // The timeout is a single byte, while the channel waits timeout × 1000
                // milliseconds.
                bytes[6 + banpan.length] = (byte) timeout;
                bytes[7 + banpan.length] = (byte) 0x00;
                bytes[8 + banpan.length] = (byte) 0x1c;
                bytes[9 + banpan.length] = (byte) 0x1c;
                bytes[10 + banpan.length] = (byte) 0x1c;
                bytes[11 + banpan.length] = (byte) 0x1c;
                //执行密码操作
                byte[] ret = channel.transmit(tag, bytes, timeout * 1000, true);
                if ((ret == null) || (ret[0] == 0x15)) {
                    throw new DeviceRTException(-103, "Input pin failure,res=" + (ret == null ? "null" : ISOUtils.hexString(ret)));
                } else {
                    // The exchange is ended on the channel, and the reply must carry
                    // OFFLINE_RESULT. The answer is at 3-4, the key at 5 and the length at 6.
                    channel.terminate();
                    if (Arrays.equals(new byte[]{ret[0], ret[1]}, OFFLINE_RESULT)) {

                        if (Arrays.equals(new byte[]{ret[3], ret[4]}, new byte[]{0x30, 0x30})) {
                            logger.debug("[startOfflinePinInput]:Input pin successful，key value" + ret[5]);
                            if (Arrays.equals(new byte[]{ret[5]}, new byte[]{0x36})) //0x36取消
                            {
                                logger.info("[startOfflinePinInput]:Press cancel key");
                                pinInputListener.onEvent(new PinInputEvent(), null);
                                return;
                            }
                            if (Arrays.equals(new byte[]{ret[5]}, new byte[]{0x30})) {
                                if (ret[6] == 0x00) {
                                    logger.debug("[startOfflinePinInput]:Press confirmation key");
                                    pinInputListener.onEvent(new PinInputEvent(0, new byte[0], null), null);
                                    return;
                                }
                            }
                            byte pinLen = ret[6];
                            logger.debug("[startOfflinePinInput]:Password length:" + pinLen);
                            // The PIN block is 8 bytes, or 16 for MKSK_AES and SM4, copied from
                            // offset 7.
                            byte[] pinBlock = new byte[8];
                            if (AlgorithmMode != null) {
                                if ((AlgorithmMode == KeyManageType.MKSK_AES) || (AlgorithmMode == KeyManageType.SM4)) {
                                    pinBlock = new byte[16];
                                }
                            }
                            System.arraycopy(ret, 7, pinBlock, 0, pinBlock.length);
                            logger.debug("[startOfflinePinInput]:Get pin，response" + (pinBlock == null ? "null" : ISOUtils.hexString(pinBlock)));
                            // A one-byte length directly after the PIN block gives the size of the
                            // encrypted key that follows it.
                            byte encryptedKeyLen = ret[7 + pinBlock.length];
                            byte[] ens_pinkey = new byte[encryptedKeyLen];
                            System.arraycopy(ret, 8 + pinBlock.length, ens_pinkey, 0, encryptedKeyLen);
                            logger.debug("[startOfflinePinInput]:encryptedPinKey:" + (ens_pinkey == null ? null : ISOUtils.hexString(ens_pinkey)));

                            ST_SEC_RSA_KEY rsaKey = null;
                            int PinType = 0x00;

                            // With an exponent, PinType 1 and an RSA key whose size in bits is
                            // modulus length × 8 go to the library; without one, PinType 0 and a
                            // null key.
                            if (exponent != null) {
                                PinType = 0x01;
                                rsaKey = new ST_SEC_RSA_KEY();
                                rsaKey.usBits = modulus.length * 8;
                                rsaKey.sExponent = exponent;
                                rsaKey.sModulus = modulus;
                            }
                            byte[] finalPinBlock = new byte[16];
                            byte[] byteccount = "1111111111111111111\0".getBytes();
                            logger.debug("[startOfflinePinInput]:cipherPan:" + ISOUtils.hexString(byteccount) + ";offlinePinType:" + PinType);
                            logger.debug("[startOfflinePinInput]:rsaKey:" + rsaKey);
                            // The library writes up to 16 bytes into finalPinBlock. A return of 0
                            // is success, and only its first 8 bytes are passed on.
                            int result = NdkApiManager.getNdkApiManager().getSecN().NDK_SecVerifyPIN((byte) masterkeyIndex, (byte) cipherMode,
                                    encryptedKeyLen, ens_pinkey, byteccount, pinBlock.length, pinBlock, rsaKey, finalPinBlock, (byte) PinType);

                            if (result == 0x0000) {
                                pinBlock = new byte[8];
                                System.arraycopy(finalPinBlock, 0, pinBlock, 0, 8);
                                logger.debug("[startOfflinePinInput]:finalPinBlock:" + (pinBlock == null ? null : ISOUtils.hexString(pinBlock)));
                                pinInputListener.onEvent(new PinInputEvent(pinBlock.length, pinBlock, null), null);
                                return;
                            } else {
                                logger.error("[startOfflinePinInput]:NDK_SecVerifyPIN failed,ret=" + result);
                                pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException("NDK_SecVerifyPIN failed,ret=" + result)), null);
                                return;
                            }
                        } else {
                            logger.debug("[startOfflinePinInput]:Input pin failure");
                            String errorInfo = "Error";
                            // "04" is reported as a cancel. The other codes become an error event
                            // whose message is the label alone.
                            String result = new String(new byte[]{ret[3], ret[4]});
                            if ("02".equals(result)) {
                                errorInfo = "General error";
                            } else if ("04".equals(result)) {
                                errorInfo = "Cancelled";
                                pinInputListener.onEvent(new PinInputEvent(), null);
                                return;
                            } else if ("42".equals(result)) {
                                errorInfo = " Bad Key Tag";
                            } else if ("43".equals(result)) {
                                errorInfo = "Bad Key Index";
                            }
                            logger.error("[startOfflinePinInput]:errorInfo:" + errorInfo);
                            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException(errorInfo)), null);
                            return;
                        }
                    } else {
                        pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException("input pin  failed,res=" + (ret == null ? "null" : ISOUtils.hexString(ret)))), null);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException("" + e)), null);
            return;
        }
    }

   

    /**
     * Reads the pad's serial number. SP10 uses the status, length and fetch sequence and decodes
     * the letters; SP100 takes 16 bytes from a single reply. Failures and other pad types return
     * "", and only the SP100 branch throws, on a null or 0x15-led reply.
     */
    @Override
    public String getSn() {
        try {
            if (pinpadType == ExternalPinpadType.SP10) {
                
                byte[] rspBytes = new byte[]{};
                byte[] rsp = channel.sendCommand(null, rspBytes, 5000,true);
                logger.debug("[getSn]:" + (rsp == null ? null : ISOUtils.hexString(rsp)));
                if (rsp == null) {
                    logger.error("");
                    return "";
                }

                // The last byte of this read must be 0x02 before the length and the data are
                // fetched.
                byte[] rspGetSnCodeTailer = channel.transceive(new byte[]{}, 5000);
                logger.debug("" + (rsp == null ? null : ISOUtils.hexString(rspGetSnCodeTailer)));
                byte check = 0x02;
                byte[] stopByte = new byte[]{check};
                byte[] duty = new byte[]{rspGetSnCodeTailer[rspGetSnCodeTailer.length - 1]};

                if (Arrays.equals(duty, stopByte)) {
                    byte[] rspGetSnCodeLenBytes = channel.transceive(new byte[]{}, 5000);
                    logger.debug("[getSn]:rspGetSnCodeLen:" + (rsp == null ? null : ISOUtils.hexString(rspGetSnCodeLenBytes)));
                    // 获取SN字节长度
                    int rspGetSnCodeLen = (rspGetSnCodeLenBytes[rspGetSnCodeLenBytes.length - 1] & 0xFF);
                    logger.debug("" + rspGetSnCodeLen);

                    // 按照给出的长度获取数据
                    byte[] payloadGetSnCodeLen = PinpadChannel.lengthToBytes(rspGetSnCodeLen);
                    // The fetch request ends with the two length bytes. The serial number is the
                    // last rspGetSnCodeLen letters of the reply.
                    byte[] pinpadReq = new byte[]{(byte) 0xC0, (byte) 0x02, 0x00, 0x0A, payloadGetSnCodeLen[0], payloadGetSnCodeLen[1]};
                    byte[] rspKd = channel.transceive(pinpadReq, 5000);
                    logger.debug("" + (rspKd == null ? "null" : ISOUtils.hexString(rspKd)));

                    // 然后截取数据
                    byte[] cursorSourceBytes = new byte[rspGetSnCodeLen];
                    System.arraycopy(rspKd, rspKd.length - rspGetSnCodeLen, cursorSourceBytes, 0, rspGetSnCodeLen);
                    logger.debug("" + (cursorSourceBytes == null ? null : ISOUtils.hexString(cursorSourceBytes)));

                    // 将读取到的值进行转换
                    byte[] finalSn = this.asciiToNibbles(cursorSourceBytes, rspGetSnCodeLen);

                    logger.debug("[getSn]:finalSn:" + (finalSn == null ? null : ISOUtils.hexString(finalSn)));
                    return finalSn == null ? "" : new String(finalSn, "");
                } else {
                    logger.error("[getSn]:返回格式不对，不是02结尾");
                    return "";
                }
            } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS){
                byte[] dataToEnc = new byte[2];
                dataToEnc[0] = 0x36;
                dataToEnc[1] = 0x34;
                byte[] rsp = channel.sendCommand(dataToEnc, null, 5000,true);
                // A null or 0x15-led reply throws DeviceRTException, even though the other
                // failures in this method return "".
                if(rsp == null || rsp[0] == 0x15){
                    logger.error( "" +
                            (rsp == null ?
                                    "null" :
                                    ISOUtils.hexString(rsp)));
                    throw new DeviceRTException(-103, "Encrypt data failed,res=" + (rsp == null ?
                            "null" :
                            ISOUtils.hexString(rsp)));
                }

                logger.debug("" + (rsp == null ? "null" : ISOUtils.hexString(rsp)));

                // The channel is reset before the reply is parsed.
                channel.reset();
                byte[] rspStatusBytes = new byte[]{rsp[0], rsp[1]};
                byte[] dutyStatusBytes = new byte[]{};
                if(!Arrays.equals(rspStatusBytes,dutyStatusBytes)){
                    return "";
                }

                // The serial number is the 16 bytes starting at offset 3 of the reply.
                byte[] cursorSourceBytes = new byte[16];
                System.arraycopy(rsp, 3, cursorSourceBytes, 0, cursorSourceBytes.length);
                logger.debug("" + (cursorSourceBytes == null ? "null" : ISOUtils.hexString(cursorSourceBytes)));


                return cursorSourceBytes == null ? "" : new String(cursorSourceBytes, "");
            }else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Decrypts one block with an SP10 master key. It sends 0x1B 0x4B, the index, the
     * letter-encoded data and 0x0D 0x0A, then runs the status, length and fetch sequence. Null
     * means no reply or a status byte other than 0x02. The caller has to supply data already
     * converted to letters.
     */
    private byte[] decryptMainkey(byte[] dataToDecry, int masterKeyIndex) {
        
        logger.debug("[decryptMainkey]:-dataToDecry:" + (dataToDecry == null ? null : ISOUtils.hexString(dataToDecry)));
        // 组织解密命令
        byte[] payload = new byte[5 + dataToDecry.length];
        payload[0] = 0x1B;
        payload[1] = 0x4B;
        payload[2] = (byte) masterKeyIndex;
        System.arraycopy(dataToDecry, 0, payload, 3, dataToDecry.length);
        payload[3 + dataToDecry.length] = 0x0D;
        payload[4 + dataToDecry.length] = 0x0A;
        logger.debug("[decryptMainkey]:payload:" + (payload == null ? null : ISOUtils.hexString(payload)));

        // Only a null or empty result counts as a send failure.
        byte[] rsp = channel.sendCommand(null, payload, 5000,true);

        // 返回为空
        if (rsp == null || rsp.length < 1) {
            logger.error("");
            return null;
        }

        // 正常返回
        byte[] rspDecryKeyCode = channel.transceive(new byte[]{}, 5000);

        logger.debug("[decryptMainkey]:rspDecryKeyCode:" + (rsp == null ? null : ISOUtils.hexString(rspDecryKeyCode)));
        byte check = 0x02;
        byte[] stopByte = new byte[]{check};
        // The next reply must end in 0x02. Its successor's last byte, read unsigned, gives the
        // result length in letters.
        byte[] duty = new byte[]{rspDecryKeyCode[rspDecryKeyCode.length - 1]};

        if (Arrays.equals(duty, stopByte)) {
            byte[] rspDecryptionLenBytes = channel.transceive(new byte[]{}, 5000);

            // 取出解密结果长度
            int rspDecryptionLen = (rspDecryptionLenBytes[rspDecryptionLenBytes.length - 1] & 0xFF);
            logger.debug("[decryptMainkey]:解密结果长度：" + rspDecryptionLen);

            // 按照给出的解密结果长度获取结果
            byte[] payloadGetDecryptionlen = PinpadChannel.lengthToBytes(rspDecryptionLen);
            // The fetch ends with the two length bytes, and the result is the last
            // rspDecryptionLen letters of its reply.
            byte[] pinpadReq = new byte[]{(byte) 0xC0, (byte) 0x02, 0x00, 0x3C, payloadGetDecryptionlen[0], payloadGetDecryptionlen[1]};
            byte[] rsp2 = channel.transceive(pinpadReq, 5000);
            logger.debug("" + (rsp2 == null ? "null" : String.valueOf(rsp2.length)));

            // 然后截取数据
            byte[] cursorSourceBytes = new byte[rspDecryptionLen];
            System.arraycopy(rsp2, rsp2.length - rspDecryptionLen, cursorSourceBytes, 0, rspDecryptionLen);

            // 基于给的字节数组，将其转换固定的数组
            cursorSourceBytes = this.asciiToNibbles(cursorSourceBytes, rspDecryptionLen);
            // The letters decode to half as many bytes: 16 letters give 8.
            logger.debug("[decryptMainkey]:最终获得解密的结果："
                    + (cursorSourceBytes == null ? "null" : String.valueOf(cursorSourceBytes.length)));
            return cursorSourceBytes;
        } else {
            logger.error("[decryptMainkey]:解密计算，响应格式不对，是0x02开头");
        }
        return null;
    }




    /**
     * SP10-only master-key decryption of arbitrary-length data, one 8-byte block per
     * decryptMainkey call. Other pad types return null.
     */
    @Override
    public byte[] decryptByMainkey(byte[] bytesToDecrypt, int masterkeyIndex) {
        this.logger.debug("[decryptByMainkey]");
        if (pinpadType == ExternalPinpadType.SP10){
            String transformEncryptBytes = "";

            // channel.padTo8Bytes prepares the input, and its hex form is then read 16 characters
            // (8 bytes) at a time.
            byte[] plainTextBytes = this.channel.padTo8Bytes(bytesToDecrypt);

            String plainTextBytesStr = plainTextBytes == null ? null : ISOUtils.hexString(this.channel.padTo8Bytes(bytesToDecrypt));

            // 按8字节分块逐块解密
            for (int sourceIndex = 0; sourceIndex < (plainTextBytesStr.length()) / 16; sourceIndex++) {
                byte[] srcBytes = ISOUtils.hex2byte(plainTextBytesStr.substring(sourceIndex * 16, (sourceIndex + 1) * 16));
                // Each block is converted to 16 letters before decryptMainkey, which sends them as
                // they are.
                byte[] decryptMainkeyRes = decryptMainkey(this.nibblesToAscii(srcBytes, srcBytes.length), masterkeyIndex);
                transformEncryptBytes = transformEncryptBytes + ISOUtils.hexString(decryptMainkeyRes);
            }
            if (transformEncryptBytes == null || transformEncryptBytes == "") {
                return null;
            } else {
                return ISOUtils.hex2byte(transformEncryptBytes);
            }
        }else {
            return null;
        }
    }

    /**
     * Host-side MAC built from single-block desEncrypt calls. Its first parameter is passed to
     * desEncrypt as the algorithm code, and workingKeyIndex is the master index (0-167). SM4 works
     * on 16-byte blocks with two variants chosen by macFlag; the other algorithms work on 8-byte
     * blocks.
     */
    public byte[] calculateMac(int masterKeyIndex, int workingKeyIndex, byte[] srcBytes, MacAlgorithm macAlgorithm) {
        if (workingKeyIndex < 0 || workingKeyIndex > 167) {
            throw new DeviceInvokeException("主密钥索引不在0-167");
        }
        if (macAlgorithm == MacAlgorithm.SM4) {


            // channel.padTo16Bytes prepares the SM4 data, and the blocks are cut from its result.
            String pinpadPackage = channel.padTo16Bytes(srcBytes) == null ? null : ISOUtils.hexString(channel.padTo16Bytes(srcBytes));
            this.logger.debug("[calMac]:cursorSourceBytessrc" + pinpadPackage);

            srcBytes = ISOUtils.hex2byte(pinpadPackage);

            // macFlag 0 chains the blocks: encrypt the first block, then for each further block
            // XOR it with the last result and encrypt again. 48 bytes give three desEncrypt calls.
            // The first 16 bytes of the last result are the MAC.
            if (macFlag == 0) {
                byte[] firstBlock = new byte[16];
                System.arraycopy(srcBytes, 0, firstBlock, 0, 16);
                byte[] cursorSourceBytes2 = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, firstBlock);
                this.logger.debug("[calMac]:cursorSourceBytes-des" + ISOUtils.hexString(cursorSourceBytes2)+srcBytes.length);
                if (srcBytes.length > 16) {
                    // jishu − 1 further blocks follow the first, so the loop runs once for each
                    // block after the first.
                    int jishu = srcBytes.length / 16;
                    //计算有多少分块
                    for(int i =0;i<jishu-1;i++){
                        byte[] tempBytes = new byte[16] ;
                        System.arraycopy(srcBytes, 16*(i+1), tempBytes, 0, 16);

                        byte[] xorBlock = this.channel.xor(cursorSourceBytes2, tempBytes);
                        this.logger.debug("[calMac]:cursorSourceBytes-pinpadPackage.xor" + ISOUtils.hexString(xorBlock));
                        cursorSourceBytes2 = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, xorBlock);
                        this.logger.debug("[calMac]:cursorSourceBytes" + ISOUtils.hexString(cursorSourceBytes2));
                    }
                }
                this.logger.debug("[calMac]:cursorSourceBytes" + (cursorSourceBytes2 == null ? null : ISOUtils.hexString(cursorSourceBytes2)));
                if (cursorSourceBytes2 != null) {
                    byte[] toPinpadBytes = new byte[16];
                    System.arraycopy(cursorSourceBytes2, 0, toPinpadBytes, 0, 16);
                    return toPinpadBytes;
                }
                return null;
            } else if (macFlag == 1) {
                byte[] firstBlock = new byte[16];
                System.arraycopy(srcBytes, 0, firstBlock, 0, 16);
                this.logger.debug("[calMac]:cursorSourceBytes" + ISOUtils.hexString(firstBlock)+srcBytes.length);
                if (srcBytes.length > 16) {
                    int jishu = srcBytes.length / 16;
                    //计算有多少分块
                    for(int i =0;i<jishu-1;i++){
                        byte[] tempBytes = new byte[16] ;
                        System.arraycopy(srcBytes, 16*(i+1), tempBytes, 0, 16);
                        firstBlock = this.channel.xor(firstBlock, tempBytes);
                        this.logger.debug("[calMac]:cursorSourceBytes-pinpadPackage.xor" + ISOUtils.hexString(firstBlock));

                    }
                }
                this.logger.debug("[calMac]:cursorSourceBytes" + (firstBlock == null ? null : ISOUtils.hexString(firstBlock)));
                // The hex form of the XORed block is used as text, so a 16-byte block becomes 32
                // character bytes.
                byte[] tempBytes = ISOUtils.hexString(firstBlock).getBytes();

                this.logger.debug("[calMac]:cursorSourceBytes 32hex:" + (tempBytes == null ? null : ISOUtils.hexString(tempBytes)));
                byte[] tempBlock1 = new byte[16];
                byte[] tempBlock2 = new byte[16];

                System.arraycopy(tempBytes, 0, tempBlock1, 0, 16);
                System.arraycopy(tempBytes, 16, tempBlock2, 0, 16);
                this.logger.debug("" + ISOUtils.hexString(tempBlock1));

                this.logger.debug("" + ISOUtils.hexString(tempBlock2));
                byte[] plainText = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, tempBlock1);
                this.logger.debug("" + (plainText == null ? null : ISOUtils.hexString(plainText)));
                byte[] finalBlock = this.channel.xor(plainText, tempBlock2);
                this.logger.debug("[calMac]:tempBlock" + (finalBlock == null ? null : ISOUtils.hexString(finalBlock)));

                plainText = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, finalBlock);
                this.logger.debug("" + (plainText == null ? null : ISOUtils.hexString(plainText)));
                if (plainText != null) {
                    byte[] bytespinpad = ISOUtils.hexString(plainText).getBytes();
                    byte[] bytes = new byte[16];
                    System.arraycopy(bytespinpad, 0, bytes, 0, 16);
                    return bytes;
                }
                return null;
            }
        }

        // channel.padTo8Bytes prepares the data. A null result returns null.
        String pinpadPackage = channel.padTo8Bytes(srcBytes) == null ? null : ISOUtils.hexString(channel.padTo8Bytes(srcBytes));
        this.logger.debug("[calMac]:cursorSourceBytessrc" + pinpadPackage);
        if (pinpadPackage != null) {
            srcBytes = ISOUtils.hex2byte(pinpadPackage);
            byte[] srcFirstBlock = new byte[8];
            System.arraycopy(srcBytes, 0, srcFirstBlock, 0, 8);
            // X9.19: chain every block except the last using algorithm code 48, then XOR in the
            // last block and encrypt it with the first parameter's code. 24 bytes give three
            // calls: 48, 48, then the caller's code.
            if (macAlgorithm == MacAlgorithm.MAC_X919) {
                if (srcBytes.length > 8) {
                    byte[] last8byte = new byte[8];

                    byte[] top8byte = new byte[srcBytes.length - 8];
                    System.arraycopy(srcBytes, srcBytes.length - 8, last8byte, 0, 8);
                    System.arraycopy(srcBytes, 0, top8byte, 0, srcBytes.length - 8);
                    this.logger.debug("[calMac]:cursorSourceBytes后8个字节数据" + (last8byte == null ? "null" : ISOUtils.hexString(last8byte)));
                    this.logger.debug("[calMac]:cursorSourceBytes前部分数据" + (top8byte == null ? "null" : ISOUtils.hexString(top8byte)));


                    this.logger.debug("[calMac]:cursorSourceBytes" + ISOUtils.hexString(srcFirstBlock));
                    byte[] newData = this.desEncrypt(48, workingKeyIndex, instanceCount, srcFirstBlock);

                    this.logger.debug("[calMac]:cursorSourceBytes----des--" + ISOUtils.hexString(newData));

                    // top8byte holds all blocks but the last. The first was already encrypted, so
                    // the loop covers blocks 1 to n−2.
                    for (int i = 0; i < top8byte.length / 8 - 1; i++) {
                        byte[] tempBytes = new byte[8];
                        System.arraycopy(top8byte, 8 * (i + 1), tempBytes, 0, 8);
                        this.logger.debug("[calMac]:cursorSourceBytes-tempBytes--" + ISOUtils.hexString(tempBytes));
                        byte[] firstBlockXor = this.channel.xor(newData, tempBytes);
                        this.logger.debug("[calMac]:cursorSourceBytes--pinpadPackage.xor-" + ISOUtils.hexString(firstBlockXor));
                        newData = this.desEncrypt(48, workingKeyIndex, instanceCount, firstBlockXor);
                        this.logger.debug("[calMac]:cursorSourceBytes----des--" + ISOUtils.hexString(newData));

                    }
                    byte[] pinpadPackageXor = this.channel.xor(newData, last8byte);
                    byte[] cursorSourceBytes5 = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, pinpadPackageXor);
                    this.logger.debug("" + (cursorSourceBytes5 == null ? "null" : ISOUtils.hexString(cursorSourceBytes5)));
                    return cursorSourceBytes5;
                }
                // With a single block, one encryption with the caller's code gives the result.
                byte[] cursorSourceBytes5 = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, srcFirstBlock);
                return cursorSourceBytes5;
            } else if (macAlgorithm == MacAlgorithm.MAC_X99) {
                // X9.9: every block is chained with the caller's code, and the last result is the
                // MAC.
                if (srcBytes.length > 8) {
                    this.logger.debug("[calMac]:cursorSourceBytes" + ISOUtils.hexString(srcFirstBlock));
                    byte[] newData = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, srcFirstBlock);
                    this.logger.debug("[calMac]:cursorSourceBytes----des--" + ISOUtils.hexString(newData));
                    for (int i = 0; i < srcBytes.length / 8 - 1; i++) {
                        byte[] tempBytes = new byte[8];
                        System.arraycopy(srcBytes, 8 * (i + 1), tempBytes, 0, 8);
                        this.logger.debug("[calMac]:cursorSourceBytes-tempBytes--" + ISOUtils.hexString(tempBytes));
                        byte[] firstBlockXor = this.channel.xor(newData, tempBytes);
                        this.logger.debug("[calMac]:cursorSourceBytes--pinpadPackage.xor-" + ISOUtils.hexString(firstBlockXor));
                        newData = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, firstBlockXor);
                        this.logger.debug("[calMac]:cursorSourceBytes----des--" + ISOUtils.hexString(newData));
                    }
                    return newData;
                }
                byte[] cursorSourceBytes5 = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, srcFirstBlock);
                return cursorSourceBytes5;
            } else {
                if (srcBytes.length > 8) {
                    // The remaining algorithms start by XORing all blocks into one. For MAC_9606
                    // that block is encrypted once and returned.
                    for (int i = 0; i < srcBytes.length / 8 - 1; i++) {
                        byte[] tempBytes = new byte[8];
                        System.arraycopy(srcBytes, 8 * (i + 1), tempBytes, 0, 8);
                        srcFirstBlock = this.channel.xor(srcFirstBlock, tempBytes);
                    }
                }

                this.logger.debug("[calMac]:cursorSourceBytes" + ISOUtils.hexString(srcFirstBlock)+"cursorSourceByteslen"+srcFirstBlock.length);
                if (macAlgorithm == MacAlgorithm.MAC_9606) {
                    byte[] cursorSourceBytes5 = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, srcFirstBlock);
                    return cursorSourceBytes5;
                }
                // The other algorithms expand the XORed 8-byte block to 16 hex characters. They
                // encrypt the first 8, XOR the result with the last 8 and encrypt again, then
                // return the first 8 characters of the hex result as bytes.
                byte[] tempBytes = ISOUtils.hexString(srcFirstBlock).getBytes();

                this.logger.debug("[calMac]:cursorSourceBytes" + ISOUtils.hexString(tempBytes));
                byte[] tempBlock1 = new byte[8];
                byte[] tempBlock2 = new byte[8];

                System.arraycopy(tempBytes, 0, tempBlock1, 0, 8);

                System.arraycopy(tempBytes, 8, tempBlock2, 0, 8);
                this.logger.debug("" + ISOUtils.hexString(tempBlock1));

                this.logger.debug("" + ISOUtils.hexString(tempBlock2));
                byte[] plainText = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, tempBlock1);
                this.logger.debug("" + (plainText == null ? null : ISOUtils.hexString(plainText)));
                byte[] finalBlock = this.channel.xor(plainText, tempBlock2);
                this.logger.debug("[calMac]:tempBlock" + (finalBlock == null ? null : ISOUtils.hexString(finalBlock)));

                plainText = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, finalBlock);
                this.logger.debug("" + (plainText == null ? null : ISOUtils.hexString(plainText)));
                if (plainText != null) {
                    byte[] bytespinpad = ISOUtils.hexString(plainText).getBytes();
                    byte[] bytes = new byte[8];
                    System.arraycopy(bytespinpad, 0, bytes, 0, 8);
                    return bytes;
                }
                return null;


            }

        } else {
            return null;
        }

    }

    /**
     * Sends 0x1B 'T' 0x00 and the data as letters, then reads the status, length and fetch
     * sequence. It returns the decoded result, or null when there is no reply or the status byte
     * is not 0x02.
     */
    public byte[] encryptData(byte[] contentData) {
        // Frame size is 3 + twice the data length + 2: 8 data bytes give 21.
        byte[] sendBuf = new byte[(3 + contentData.length * 2 + 2)];
        sendBuf[0] = (byte) 0x1b;
        sendBuf[1] = (byte) 'T';
        sendBuf[2] = (byte) 0x00;

        byte[] tmp = nibblesToAscii(contentData, contentData.length);

        System.arraycopy(tmp, 0, sendBuf, 3, contentData.length * 2);

        sendBuf[3 + contentData.length * 2] = (byte) '\r';
        sendBuf[3 + contentData.length * 2 + 1] = (byte) '\n';
        logger.debug("" + ISOUtils.hexString(sendBuf));

        byte[] response = channel.exchange(null, sendBuf, 5000, true);
        if (response == null) {
            logger.error("");
            return null;
        }
        // The status, length and fetch replies are each judged by their last byte, and the result
        // is taken from the end of the fetch reply.
        response = channel.receive(new byte[]{}, 5000);
        logger.debug("" + (response == null ? "null" : ISOUtils.hexString(response)));
        byte[] sw = new byte[]{response[response.length - 1]};
        byte[] sw_success = new byte[]{(byte) 0x02};
        if (!Arrays.equals(sw, sw_success)) {
            return null;
        }

        logger.debug("");
        response = channel.receive(new byte[]{}, 5000);
        int len = response[response.length - 1] & 0xff;
        logger.debug("" + len);
        // The fetch request ends with the two length bytes from PinpadChannel.toBytes.
        byte[] lenByte = PinpadChannel.toBytes(len);
        response = channel.receive(new byte[]{(byte) 0xc0, (byte) 0x02, 0x00, (byte) 0x3c,
                lenByte[0], lenByte[1]}, 5000);
        logger.debug("" + (response == null ? "null" : ISOUtils.hexString(response)));
        byte[] encryptDataTmp = new byte[len];
        // The last len letters decode to len/2 bytes.
        System.arraycopy(response, response.length - len, encryptDataTmp, 0, len);
        logger.debug("" + (asciiToNibbles(encryptDataTmp, len) == null ? "null" : ISOUtils.hexString(asciiToNibbles(encryptDataTmp, len))));
        return asciiToNibbles(encryptDataTmp, len);
    }

    /**
     * 清除主密钥
     *
     * @param keyIndex 主密钥索引，小于0时不带索引
     * @return 成功返回true
     */
    public boolean clearMainKey(int keyIndex) {
        // Two frame shapes: with an index, 0x1B 'R', the index as two letters, then 0x0D 0x0A (6
        // bytes); with a negative index, 0x1B 'R' 0x0D 0x0A (4 bytes). Index 5 is sent as 'A' 'F'.
        byte[] sendBuf = null;
        if (keyIndex >= 0) {
            sendBuf = new byte[6];

            sendBuf[0] = 0x1b;
            sendBuf[1] = (byte) 'R';
            byte[] index = nibblesToAscii(new byte[]{(byte) keyIndex}, 1);

            System.arraycopy(index, 0, sendBuf, 2, 2);

            sendBuf[4] = '\r';
            sendBuf[5] = '\n';
        } else {
            sendBuf = new byte[4];
            sendBuf[0] = 0x1b;
            sendBuf[1] = (byte) 'R';
            sendBuf[2] = '\r';
            sendBuf[3] = '\n';
        }

        // Success requires a non-null send result and 0xAA as the last byte of the next reply.
        byte[] response = channel.exchange(null, sendBuf, 5000, true);
        if (response == null) {
            logger.error("");
            return false;
        }

        response = channel.receive(new byte[]{}, 5000);
        byte[] sw = new byte[]{response[response.length - 1]};
        byte[] sw_success = new byte[]{(byte) 0xaa};
        if (Arrays.equals(sw, sw_success)) {
            logger.debug("[clearMainKey]:初始化pinpad成功");
            return true;
        } else {
            logger.debug("" + (response == null ? "null" : ISOUtils.hexString(response)));
            return false;
        }
    }

    /**
     * 装载主密钥
     *
     * @param keyData 主密钥
     * @param keyIndex 主密钥索引
     * @return 完成返回true
     */
    private boolean loadMainKeyBlock(byte[] keyData, int keyIndex) {
        // A null key returns false before the slot is touched.
        if (null == keyData) {
            logger.error("[loadMainKey]:参数错误，主密钥值为空");
            return false;
        }

        // The slot is cleared first, and clearMainKey's result is not checked.
        clearMainKey(keyIndex);

        byte[] sendBuf;
        // A check field of sixteen '8' characters is expanded into 32 letters ahead of the key.
        byte[] mainkey_check = new byte[]{'8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8',
                '8', '8'};
        // Frame: 0x1B 'M', the index as a raw byte, 32 check letters, the key as letters, and two
        // zero bytes. A 16-byte key gives 3 + 32 + 32 + 2 = 69 bytes.
        sendBuf = new byte[(3 + 16 * 2 + keyData.length * 2 + 2)];
        sendBuf[0] = (byte) 0x1b;
        sendBuf[1] = (byte) 'M';
        sendBuf[2] = (byte) keyIndex;
        byte[] checkAscii = nibblesToAscii(mainkey_check, 16);

        System.arraycopy(checkAscii, 0, sendBuf, 3, checkAscii.length);
        byte[] tmp = nibblesToAscii(keyData, keyData.length);
        System.arraycopy(tmp, 0, sendBuf, 3 + checkAscii.length, tmp.length);

        // crc没有计算
        byte[] crc = new byte[2];

        System.arraycopy(crc, 0, sendBuf, 3 + checkAscii.length + tmp.length, 2);

        // Success requires a non-null send result and 0xAA as the last byte of the next reply.
        byte[] response = channel.exchange(null, sendBuf, 5000, true);
        if (response == null) {
            logger.error("");
            return false;
        }

        response = channel.receive(new byte[]{}, 5000);
        byte[] sw = new byte[]{response[response.length - 1]};
        byte[] sw_success = new byte[]{(byte) 0xaa};
        if (Arrays.equals(sw, sw_success)) {
            logger.debug("[loadMainKey]:装载主密钥成功");
            return true;
        } else {
            logger.error("" + (response == null ? "null" : ISOUtils.hexString(response)));
            return false;
        }
    }

    /**
     * 装载主密钥
     *
     * @param keyUsingType 主密钥加密方式
     * @param keyData      主密钥,明文主密钥、密文主密钥或者加密主密钥的密文
     * @param checkData    校验值
     * @param keyIndex     主密钥索引：0~167
     * @param desMode      DESmodel
     * @return 无
     */
    @Override
    public byte[] loadMainKey(KekUsingType keyUsingType, int keyIndex, byte[] keyData, byte[] checkData, int desMode) {
        // Loads a master key in plain or encrypted form. SP10 handles encrypted keys with its own
        // frame and sends plain keys to the deprecated loadMainKey. Other pad types send one
        // request naming the algorithm family and, for encrypted keys, desMode. Success returns
        // null, and failures throw.
        int kbpk_type = 3;
        int sym_algo = 2;
        int des_mode;
        byte[] request_data;

        if (pinpadType == ExternalPinpadType.SP10) {
            // SP10 slots are numbered 0-167; an index outside that range throws.
            if (keyIndex >= 0 && keyIndex <= 167) {

                // A new master key invalidates any cached working-key activation.
                cachedIndexW = -1;
                cachedIndexX = -1;
                cachedIndexY = -1;
                cachedKeyType = null;

                // des_mode becomes the character '1' (49) or '2' (50). It is only used for the
                // activation below, while desMode itself goes into the frame.
                if (keyUsingType == KekUsingType.MAIN_KEY) {
                    // des3
                    des_mode = '1';
                } else if (keyUsingType == KekUsingType.MAIN_KEY_SM4) {
                    // sm4
                    des_mode = '2';
                } else if (keyUsingType == KekUsingType.PLAIN_KEY || keyUsingType == KekUsingType.PLAIN_KEY_SM4) {
                    return loadMainKey(keyIndex, keyData);
                } else {
                    throw new DeviceInvokeException("unsupport this KekUsingType");
                }

                // The slot must be cleared and the key activated at slot 0 before the encrypted
                // key is sent, and each step throws if it fails.
                if (!clearMainKey(keyIndex)) {
                    logger.error("[loadMainKey]:clearMainKey failed----");
                    throw new DeviceInvokeException("clearMainKey failed");
                }

                if (!activeWorkingKey(des_mode, keyIndex, 0)) {
                    logger.error("[loadMainKey]:active failed");
                    throw new DeviceInvokeException("active failed");
                }

                byte[] mainkey_check = new byte[]{'8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8',
                        '8', '8'};
                // Frame: 0x1B 'm', desMode, index, 32 check letters, the key as letters, and two
                // zero bytes. That is 4 + 32 + 2 × key length + 2 bytes.
                byte[] sendBuf = new byte[(4 + 16 * 2 + keyData.length * 2 + 2)];
                sendBuf[0] = (byte) 0x1b;
                sendBuf[1] = (byte) 'm';
                sendBuf[2] = (byte) desMode;
                sendBuf[3] = (byte) keyIndex;

                byte[] checkAscii = nibblesToAscii(mainkey_check, 16);
                System.arraycopy(checkAscii, 0, sendBuf, 4, checkAscii.length);
                byte[] tmp = nibblesToAscii(keyData, keyData.length);
                System.arraycopy(tmp, 0, sendBuf, 4 + checkAscii.length, tmp.length);

                // crc没有计算
                byte[] crc = new byte[2];

                System.arraycopy(crc, 0, sendBuf, 4 + checkAscii.length + tmp.length, 2);

                byte[] response = channel.exchange(null, sendBuf, 5000, true);
                if (response == null) {
                    logger.error("");
                    throw new DeviceRTException(-103, "");
                }

                // Success requires 0xAA as the last byte of the status reply; anything else
                // throws.
                response = channel.receive(new byte[]{}, 5000);
                byte[] sw = new byte[]{response[response.length - 1]};
                byte[] sw_success = new byte[]{(byte) 0xaa};
                if (Arrays.equals(sw, sw_success)) {
                    logger.debug("[loadMainKey]:装载秘文主密钥成功");
                    return null;
                } else {
                    logger.error("" + (response == null ? "null" : ISOUtils.hexString(response)));
                    throw new DeviceRTException(-103, "load main key failed");
                }
            } else {
                logger.error("[loadMainKey]:参数错误,主密钥索引不在0-167范围内");
                throw new DeviceInvokeException("主密钥索引不在0-167");
            }
        } else {// 其余的类型
            // Algorithm family byte: SM4 3, AES 1, DES 2, and any other value keeps the initial 2.
            switch (keyUsingType) {
                case PLAIN_KEY_SM4:
                case MAIN_KEY_SM4:
                    sym_algo = 3;
                    break;
                case PLAIN_KEY_AES:
                case MAIN_KEY_AES:
                    sym_algo = 1;
                    break;
                case PLAIN_KEY:
                case MAIN_KEY:
                    sym_algo = 2;
                    break;
                default:
                    break;
            }

            boolean plainKey = keyUsingType == KekUsingType.PLAIN_KEY || keyUsingType == KekUsingType.PLAIN_KEY_SM4
                    || keyUsingType == KekUsingType.PLAIN_KEY_AES;
            // Only the three plain kinds and the three MAIN_KEY kinds are accepted, and the rest
            // throw.
            if (!plainKey && keyUsingType != KekUsingType.MAIN_KEY && keyUsingType != KekUsingType.MAIN_KEY_SM4
                    && keyUsingType != KekUsingType.MAIN_KEY_AES) {
                throw new UnsupportedOperationException("Don't support the loadkey mode" + keyUsingType);
            }

            byte[] buf = new byte[]{'5', '0'};
            byte[] request_head = new byte[(6 + keyData.length)];
            // 明文主密钥不带DES模式
            des_mode = plainKey ? 0 : desMode;
            // Layout: [0] DES mode (0 for plain keys), [1] family, [2] KBPK type 3, [3] index,
            // [4-5] key length, the key, then optionally the first 3 bytes of checkData. Check
            // data shorter than 3 bytes is not sent.
            request_data = keyData;
            if (checkData != null && checkData.length >= 3) {
                request_head = new byte[(6 + keyData.length + 3)];
            }

            request_head[0] = (byte) des_mode;
            request_head[1] = (byte) sym_algo;
            request_head[2] = (byte) kbpk_type;
            request_head[3] = (byte) keyIndex;

            byte[] lenByte = ISOUtils.intToBytes(request_data.length, 2, true);
            System.arraycopy(lenByte, 0, request_head, 4, lenByte.length);
            System.arraycopy(request_data, 0, request_head, 6, request_data.length);

            if (checkData != null && checkData.length >= 3) {
                System.arraycopy(checkData, 0, request_head, 6 + request_data.length, 3);
            }

            // A null or 0x15-led reply throws with a message that says whether the key was plain
            // or encrypted.
            byte[] response = channel.exchange(buf, request_head, 5000, true);
            if (response == null || response[0] == (byte) 0x15) {
                String failure = plainKey ? "load master key failed" : "load encry master key failed";
                logger.error("[loadMasterKey]:" + failure + ",res=" + (response == null ? "null" : ISOUtils.hexString(response)));
                throw new DeviceRTException(-103, "[loadMasterKey]" + failure + ",res=" + (response == null ? "null" : ISOUtils.hexString(response)));
            } else {
                // The channel is reset before the reply is parsed. The answer code is at offsets
                // 3-4, and non-"00" codes throw with labels for "02", "42", "43", "45" and "46".
                channel.reset();
                byte[] responHead = new byte[]{response[0], response[1]};
                byte[] succesCode = new byte[]{};
                if (Arrays.equals(responHead, succesCode)) {
                    // response[2] 是版本
                    succesCode = new byte[]{response[3], response[4]};
                    byte[] success = new byte[]{'0', '0'};
                    if (Arrays.equals(succesCode, success)) {
                        logger.info("[loadMasterKey]:load master key success");
                        return null;
                    } else {
                        String answerCode = new String(succesCode);
                        String errorCode = "Error";

                        if ("02".equals(answerCode)) {
                            errorCode = "General error";
                        } else if ("42".equals(answerCode)) {
                            errorCode = "bad key tag";
                        } else if ("43".equals(answerCode)) {
                            errorCode = "bad key index";
                        } else if ("45".equals(answerCode)) {
                            errorCode = "bad data length ";
                        } else if ("46".equals(answerCode)) {
                            errorCode = "Invalid block";
                        }

                        logger.error("[loadMasterKey]:load master key failure: AnswerCode = " + answerCode + "ERROR = " + errorCode + ",res=" + (response == null ? "null" : ISOUtils.hexString(response)));
                        throw new DeviceRTException(-103, "[loadMasterKey]load master key failure: AnswerCode = " + answerCode + "ERROR = " + errorCode + ",res=" + (response == null ? "null" : ISOUtils.hexString(response)));
                    }
                } else {
                    logger.error("[loadMasterKey]:load master key failure,res=" + (response == null ? "null" : ISOUtils.hexString(response)));
                    throw new DeviceRTException(-103, "[loadMasterKey]load master key failure,res=" + (response == null ? "null" : ISOUtils.hexString(response)));
                }
            }
        }
    }

    /**
     * 产生密钥对
     *
     * @param keyIndex     密钥索引：P0
     * @param keyUsage     密钥用途：P1
     * @param keyAlgorithm 密钥算法：P2
     * @param keyLength    密钥长度：P3
     * @param keyOption    密钥选项：P4
     * @return 成功返回true
     */
    @Override
    public boolean genKeyPair(int keyIndex, int keyUsage, int keyAlgorithm, int keyLength, int keyOption) {
        // Frame of 10 bytes: 0x1B 't', index, usage, algorithm, a two-byte key length, option,
        // then 0x0D 0x0A.
        byte[] sendBuf = new byte[(1 + 2 + 6 + 2)];

        sendBuf[0] = (byte) 0x1b;
        sendBuf[1] = (byte) 't';
        sendBuf[2] = (byte) keyIndex;
        sendBuf[3] = (byte) keyUsage;
        sendBuf[4] = (byte) keyAlgorithm;
        byte[] plainLen = ISOUtils.intToBytes(keyLength, 2, true);
        System.arraycopy(plainLen, 0, sendBuf, 1 + 4, 2);

        sendBuf[7] = (byte) keyOption;
        sendBuf[8] = '\r';
        sendBuf[9] = '\n';

        // Success requires a non-null send result and 0xAA as the last byte of the next reply.
        byte[] response = channel.exchange(null, sendBuf, 5000, true);
        if (response == null) {
            logger.error("");
            return false;
        }
        response = channel.receive(new byte[]{}, 5000);
        byte[] sw = new byte[]{response[response.length - 1]};
        byte[] sw_success = new byte[]{(byte) 0xaa};
        if (Arrays.equals(sw, sw_success)) {
            logger.debug("[genKeyPair]:genKeyPair 成功");
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取公钥
     *
     * @param keyIndex  密钥索引：P0
     * @param keyUsage  密钥用途：P1
     * @param keyFormat 密钥格式：P2
     * @return 公钥，失败返回null
     */
    @Override
    public byte[] getPubKey(int keyIndex, int keyUsage, int keyFormat) {
        // Frame: 0x1B 'u', index, usage, format, then 0x0D 0x0A, written in the first seven bytes
        // of the array.
        byte[] sendBuf = new byte[(2 + 5 + 2)];

        sendBuf[0] = (byte) 0x1b;
        sendBuf[1] = (byte) 'u';
        sendBuf[2] = (byte) keyIndex;
        sendBuf[3] = (byte) keyUsage;
        sendBuf[4] = (byte) keyFormat;

        sendBuf[5] = '\r';
        sendBuf[6] = '\n';
        byte[] response = channel.exchange(null, sendBuf, 5000, true);
        if (response == null) {
            logger.error("");
            return null;
        }
        // The status byte must be 0x02. The next reply's last byte gives the length, and the fetch
        // returns that many bytes.
        response = channel.receive(new byte[]{}, 5000);
        byte[] sw = new byte[]{response[response.length - 1]};
        byte[] sw_success = new byte[]{(byte) 0x02};
        if (!Arrays.equals(sw, sw_success)) {
            return null;
        }

        logger.debug("[getPubKey]:成功");
        response = channel.receive(new byte[]{}, 5000);
        int len = response[response.length - 1] & 0xff;
        logger.debug("[getPubKey]:长度：" + len);

        byte[] lenByte = PinpadChannel.toBytes(len);
        response = channel.receive(new byte[]{(byte) 0xc0, (byte) 0x02, 0x00, (byte) 0x3c,
                lenByte[0], lenByte[1]}, 5000);
        logger.debug("[getPubKey]:结果" + (response == null ? "null" : ISOUtils.hexString(response)));
        byte[] retByte = new byte[len];
        // The public key is the last len bytes of the fetch reply, returned as raw bytes without
        // letter decoding.
        System.arraycopy(response, response.length - len, retByte, 0, len);
        return retByte;
    }
	
	/**
	 * Loads a working key with both its plain and encrypted forms in one SP10-style frame. Success
	 * is 0xAA as the last byte of the status reply.
	 */
	@Override
    public boolean loadKey(int masterKeyType,int masterKeyIndex,int keyType,int workingKeyIndex,byte[] workingKeyPlaintext,byte[] workingKeyCiphertext){
		// Layout: 0x1B 0x76, masterKeyType, masterKeyIndex, masterKeyType again, workingKeyIndex,
		// keyType, 0x00, two-byte plaintext length, plaintext, one-byte ciphertext length,
		// ciphertext, 0x0D 0x0A. That is 13 bytes plus both keys.
		byte[] temp_out=new byte[13+workingKeyPlaintext.length+workingKeyCiphertext.length];
		int destPoint=0;
		temp_out[destPoint++]=0x1B;
		temp_out[destPoint++]=0x76;
		temp_out[destPoint++]=(byte) masterKeyType;
		temp_out[destPoint++]=(byte) masterKeyIndex;
		temp_out[destPoint++]=(byte) masterKeyType;
		temp_out[destPoint++]=(byte) workingKeyIndex;//工作密钥索引
		temp_out[destPoint++]=(byte) keyType;
		temp_out[destPoint++]=0x00;
		byte[] want_read=ISOUtils.intToBytes(workingKeyPlaintext.length, 2, true);
		System.arraycopy(want_read, 0, temp_out, destPoint, 2);
		destPoint=destPoint+2;
		System.arraycopy(workingKeyPlaintext, 0, temp_out, destPoint, workingKeyPlaintext.length);
		destPoint=destPoint+workingKeyPlaintext.length;
		
		// The ciphertext length is one byte, so only lengths up to 255 keep their true value.
		temp_out[destPoint++]=(byte) workingKeyCiphertext.length;
		System.arraycopy(workingKeyCiphertext, 0, temp_out, destPoint, workingKeyCiphertext.length);
		destPoint=destPoint+workingKeyCiphertext.length;
		temp_out[destPoint++]=0x0d;
		temp_out[destPoint++]=0x0a;
		// Only a null send result is treated as failure before the status read.
		byte[] temp_write=channel.send(null,temp_out, 5000, true);
		if(temp_write==null){
			logger.error("");
			return false;
		}
		
		byte[] temp_read=channel.transceive(new byte[]{},5000);
		byte[] temp_ret=new byte[]{temp_read[temp_read.length-1]};
		if(Arrays.equals(temp_ret, new byte[]{(byte) 0xaa})){
			logger.debug("[loadKey]:"+"成功");
			return true;
		}else{
			return false;
		}
		
	}
	/**
	 * Computes an SM3 hash on the pad. The frame is 0x1B 0x77, a two-byte length, the raw data and
	 * 0x0D 0x0A, that is HEADER_LENGTH + data bytes.
	 */
	@Override
    public byte[] calcSM3(byte[] inputData){
		byte[] temp_out=new byte[HEADER_LENGTH+inputData.length];
		int destPoint=0;
		temp_out[destPoint++]=0x1B;
		temp_out[destPoint++]=0x77;
		byte[] want_read=ISOUtils.intToBytes(inputData.length, 2, true);
		System.arraycopy(want_read, 0, temp_out, destPoint, 2);
		destPoint=destPoint+2;
		System.arraycopy(inputData, 0, temp_out, destPoint, inputData.length);
		destPoint=destPoint+inputData.length;
		temp_out[destPoint++]=0x0d;
		temp_out[destPoint++]=0x0a;
		byte[] temp_write=channel.send(null,temp_out, 5000, true);
		if(temp_write==null){
			logger.error("");
			return null;
		}
		
		byte[] temp_read=channel.transceive(new byte[]{},5000);
		byte[] temp_ret=new byte[]{temp_read[temp_read.length-1]};
		// A last byte of 0x02 means the hash is ready. The next reply's last byte, read unsigned,
		// gives its length.
		if(Arrays.equals(temp_ret, new byte[]{(byte) 0x02})){
			logger.debug("[calcSM3]:"+"成功");
			temp_read=channel.transceive(new byte[]{},5000);
			int want_return=temp_read[temp_read.length-1];
			want_return = want_return&0xff;
			logger.debug(""+want_return);
			
			temp_write=PinpadChannel.lengthToBytes(want_return);
			temp_write=new byte[]{(byte) 0xc0,0x02,0x00,0x3c,temp_write[0],temp_write[1]};
			
			// The fetch reply is returned whole, not cut to the last want_return bytes as the
			// other readers do.
			byte[] temp_before=channel.transceive(temp_write,5000);
			logger.debug("[calcSM3]:"+"结果"+(temp_before==null?"null":ISOUtils.hexString(temp_before)));
			return temp_before;
			
		}else{
			return null;
		}
		
	}

	/**
	 * Decryption chosen by EncryptAlgorithm. SP10 decrypts ECB blocks one at a time through
	 * decryptData after installing the stored data key. SP100 sends pieces of up to 7968 hex
	 * characters through sm4Crypt, dukptCrypt or encryptOverseas in decrypt mode, carrying the CBC
	 * chain across pieces. Unsupported combinations return null.
	 */
	@Override
    public byte[] decrypt(EncryptAlgorithm algorithm,	WorkingKey key, byte[] input,byte[] originalCbcInit, int masterKeyIndex){
		logger.debug("[decrypt]:"+"algorithms:"+algorithm+""+key+";masterKeyIndex:"+masterKeyIndex);
		logger.debug("[decrypt]:"+"originalCbcInit:"+originalCbcInit+"input:"+(input==null?null:ISOUtils.hexString(input)));
		byte[] cbcIv=null;
		// Without a caller IV, a zero IV of 16 bytes (AES, SM4) or 8 bytes (STANDARD) is used. A
		// given IV is copied, so the caller's array is never changed.
		if(originalCbcInit==null){
			switch(algorithm.getAlgorithm()){
			case AES:
			case SM4:
				cbcIv=new byte[16];break;
			case STANDARD:
				cbcIv=new byte[8];break;
			default:break;
			}
		}else{
			cbcIv=new byte[originalCbcInit.length];
			System.arraycopy(originalCbcInit, 0, cbcIv, 0, originalCbcInit.length);
		}

		//==========================SP10加解密=============================
		if(pinpadType==ExternalPinpadType.SP10){
			// SP10 supports ECB only; CBC throws before any data is checked.
			if(algorithm.getKeyMode()==KeyMode.CBC){
				logger.error("");
				throw new UnsupportedOperationException(" Don`t support CBC way.");
			}
			int keyId=49;//标准密钥id 49(0x31)  sm4密钥 50(0x32)
			String wkData="";
			if(input==null||input.length<1){
				logger.error("[decrypt]:inputData should not be null.");
				return null;
			}
			if(algorithm.getAlgorithm()==ManufacturerAlgorithm.STANDARD){
				keyId=0x31;
				// The activation result is not checked here. loadWorkingKey2 below activates again
				// before it sends the key.
				activeWorkingKey(0x31, masterKeyIndex, sequence);
				wkData=readKeyValue("DATAENCRYPT");
			}else if(algorithm.getAlgorithm()==ManufacturerAlgorithm.SM4){
				activeWorkingKey(0x32, masterKeyIndex, sequence);
				keyId=0x32;
				wkData=readKeyValue("DATAENCRY_SM4");
			}
			logger.debug("[decrypt]:"+"wkData:"+wkData);
			// A missing key entry returns null. Algorithms other than STANDARD and SM4 leave
			// wkData empty and return here.
			if(wkData==null||wkData.length()==0){
				logger.error("Don`t exist the workingkey");
				return null;
			}else{
				if(!loadWorkingKey2(keyId, masterKeyIndex, sequence, ISOUtils.hex2byte(wkData), WorkingKeyType.DATAENCRYPT)){
					logger.error("[decrypt]:"+"Don`t exist the workingkey");
					return null;
				}
				// The cache is cleared right after loading, so the next loadWorkingKey2 call sends
				// its key again.
				cachedIndexW = -1;
				cachedIndexX = -1;
				cachedIndexY = -1;
				cachedKeyType = null;
				
				
				logger.debug("[decrypt]:"+"input length:"+input.length+"input data:"+(input==null?null:ISOUtils.hexString(input)));
				
				String lastHexStr="";
				
				// channel.prepareData prepares the input, and its hex form is consumed 16
				// characters per standard block and 32 per SM4 block.
				String tempDataToDecry=(channel.prepareData(input)==null?null:ISOUtils.hexString(channel.prepareData(input)));
				logger.debug("[decrypt]:"+"dataToDecry src:"+tempDataToDecry);
				
				
				if(algorithm.getAlgorithm()==ManufacturerAlgorithm.STANDARD){
					int dataLength=tempDataToDecry.length()/16;
					for(int i=0;i<dataLength;i++){
						byte[] temp=ISOUtils.hex2byte(tempDataToDecry.substring(i*16, (i+1)*16));
						logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
						// Each block is a separate pad exchange. A null from any block stops the
						// loop and returns null.
						byte[] temp_before=(decryptData(algorithm.getAlgorithm(),masterKeyIndex, temp));
						
						if(temp_before==null){
							logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
							return null;
						}
						
						lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
						logger.debug("[decrypt]:"+"outData"+lastHexStr);
					}
					if(lastHexStr==null||lastHexStr==""){
						return null;
					}else{
						return ISOUtils.hex2byte(lastHexStr);
					}
				}else if(algorithm.getAlgorithm()==ManufacturerAlgorithm.SM4){
					int dataLength=tempDataToDecry.length()/32;
					for(int i=0;i<dataLength;i++){
						byte[] temp=ISOUtils.hex2byte(tempDataToDecry.substring(i*32, (i+1)*32));
						logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
						byte[] temp_before=(decryptData(algorithm.getAlgorithm(),masterKeyIndex, temp));
						
						if(temp_before==null){
							logger.error("[decrypt]:"+"ECB proDesEncry 0x32 return null");
							return null;
						}
						
						lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
						logger.debug("[decrypt]:"+"outData"+lastHexStr);
					}
					if(lastHexStr==null||lastHexStr==""){
						return null;
					}else{
						return ISOUtils.hex2byte(lastHexStr);
					}
				}
			}
			//==========================SP100_OVERSEAS加解密=============================
		}else if(pinpadType==ExternalPinpadType.SP100_OVERSEAS){
			
			String lastHexStr="";
			byte[] temp_before=null;
			// The prepared hex string is used for the length decision and for piece cutting; SM4
			// uses prepareSm4Data instead.
			String tempDataToDecry=(channel.prepareData(input)==null?null:ISOUtils.hexString(channel.prepareData(input)));
			
			if(algorithm.getAlgorithm() == ManufacturerAlgorithm.SM4){
				
				String tempDataToDecry_SM4=(channel.prepareSm4Data(input)==null?null:ISOUtils.hexString(channel.prepareSm4Data(input)));
				
				switch (algorithm.getKeyMode()) {
				case ECB:
					//ECB数据长度大于7968需要特殊处理吧
					if(tempDataToDecry_SM4.length()>7968){
						// Pieces of 7968 hex characters, or 3984 bytes: 10000 characters give one
						// full piece and a 2032-character remainder.
						int dataLength=tempDataToDecry_SM4.length()/7968;
						for(int i=0;i<dataLength;i++){
							byte[] temp=ISOUtils.hex2byte(tempDataToDecry_SM4.substring(i*7968, (i+1)*7968));
							logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
							temp_before=(sm4Crypt(key.getIndex(),
									temp,null,false));
							
							if(temp_before==null){
								logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
								return null;
							}
							
							lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
							logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
						}
						
						if(tempDataToDecry_SM4.length()/7968*7968!=tempDataToDecry_SM4.length()){
							byte[] temp=ISOUtils.hex2byte(tempDataToDecry_SM4.substring(tempDataToDecry_SM4.length()/7968*7968));
							logger.error("[decrypt]:"+"ECB---"+temp.length);
							logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
							temp_before=(sm4Crypt(key.getIndex(),
									temp,null,false));
							
							if(temp_before==null){
								logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
								return null;
							}
							
							lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
							logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
						}
						
						if(lastHexStr==null||lastHexStr==""){
							return null;
						}else{
							logger.debug("[decrypt]"+"outData"+lastHexStr);
							return ISOUtils.hex2byte(lastHexStr);
						}
					}else{
						// At or below the limit, the raw input is sent as-is, without the
						// prepareSm4Data result.
						temp_before=(sm4Crypt(key.getIndex(), input,null,false));
						if(temp_before==null){
							logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
							return null;
						}
						
						return temp_before;
					}
				case CBC:
					//CBC数据长度大于7968需要特殊处理吧
					if(tempDataToDecry_SM4.length()>7968){
						int dataLength=tempDataToDecry_SM4.length()/7968;
						for(int i=0;i<dataLength;i++){
							byte[] temp=ISOUtils.hex2byte(tempDataToDecry_SM4.substring(i*7968, (i+1)*7968));
							logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
							temp_before=(sm4Crypt(key.getIndex(),
									temp,cbcIv,false));
							
							
							if(temp_before==null){
								logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
								return null;
							}
							lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
							// For the next SM4 piece, the IV becomes the last 16 bytes of this
							// piece's ciphertext input, which keeps the CBC chain intact across
							// requests.
							cbcIv=new byte[16];
							System.arraycopy(temp, temp.length-16, cbcIv, 0, cbcIv.length);
							logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
							
						}
						if(tempDataToDecry_SM4.length()/7968*7968!=tempDataToDecry_SM4.length()){
							byte[] temp=ISOUtils.hex2byte(tempDataToDecry_SM4.substring(tempDataToDecry_SM4.length()/7968*7968));
							logger.error("[decrypt]:"+"ECB---"+temp.length);
							logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
							temp_before=(sm4Crypt(key.getIndex(),
									temp,cbcIv,false));
							
							if(temp_before==null){
								logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
								return null;
							}
							
							lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
							logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
						}
						if(lastHexStr==null||lastHexStr==""){
							return null;
						}else{
							logger.debug("[decrypt]:"+"outData"+lastHexStr);
							return ISOUtils.hex2byte(lastHexStr);
						}
						
					}else{
						temp_before=(sm4Crypt(key.getIndex(),
								input,cbcIv,false));
						
						if(temp_before==null){
							logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
							return null;
						}
						return temp_before;
					}
					
					
				default:
					break;
				}
			
			}else{
				
				switch (algorithm.getKeyMode()) {
					case ECB:
						// Non-SM4 ECB: DUKPT pieces go to dukptCrypt and all others to
						// encryptOverseas, both with decrypt mode codes (false).
						if(tempDataToDecry.length()>7968){
							int dataLength=tempDataToDecry.length()/7968;
							for(int i=0;i<dataLength;i++){
								byte[] temp=ISOUtils.hex2byte(tempDataToDecry.substring(i*7968, (i+1)*7968));
								logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
								if(algorithm.getAlgorithm() == ManufacturerAlgorithm.DUKPT){
									temp_before=(dukptCrypt(key.getIndex(), temp,null,false));
								}else{

									temp_before=(encryptOverseas(key.getIndex(), temp,null,false));
								}
								if(temp_before==null){
									logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
									return null;
								}
								
								lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
								logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
							}
							
							if(tempDataToDecry.length()/7968*7968!=tempDataToDecry.length()){
								byte[] temp=ISOUtils.hex2byte(tempDataToDecry.substring(tempDataToDecry.length()/7968*7968));
								logger.error("[decrypt]:"+"ECB---"+temp.length);
								logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
								if(algorithm.getAlgorithm() == ManufacturerAlgorithm.DUKPT){
									temp_before=(dukptCrypt(key.getIndex(), temp,null,false));
								}else{

									temp_before=(encryptOverseas(key.getIndex(), temp,null,false));
								}
								if(temp_before==null){
									logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
									return null;
								}
								
								lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
								logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
							}
							
							if(lastHexStr==null||lastHexStr==""){
								return null;
							}else{
								logger.debug("[decrypt]:"+"outData"+lastHexStr);
								return ISOUtils.hex2byte(lastHexStr);
							}
						}else{
							if(algorithm.getAlgorithm() == ManufacturerAlgorithm.DUKPT){
								temp_before=(dukptCrypt(key.getIndex(), input,null,false));
							}else{
								temp_before=(encryptOverseas(key.getIndex(), input,null,false));
							}
							if(temp_before==null){
								logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
								return null;
							}
							
							return temp_before;
						}
					case CBC:
						// cbcIv_1 starts as the caller's copied IV or the zero IV and is replaced
						// after each full piece.
						byte[] cbcIv_1 = cbcIv;
						if(tempDataToDecry.length()>7968){
							int dataLength=tempDataToDecry.length()/7968;
							for(int i=0;i<dataLength;i++){
								byte[] temp=ISOUtils.hex2byte(tempDataToDecry.substring(i*7968, (i+1)*7968));
								logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
								if(algorithm.getAlgorithm() == ManufacturerAlgorithm.DUKPT){
									temp_before=(dukptCrypt(key.getIndex(), temp,cbcIv_1,false));
								}else{
									temp_before=(encryptOverseas(key.getIndex(), temp,cbcIv_1,false));
								}
								
								if(temp_before==null){
									logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
									return null;
								}
								lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
								logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
								// 下一段的向量取本段密文的最后一块
								cbcIv_1=new byte[8];
								// The new IV is the last 8 bytes of this piece's ciphertext input.
								System.arraycopy(temp, temp.length-8, cbcIv_1, 0, cbcIv_1.length);
								logger.debug("[decrypt]:"+"i:"+i+"--cbcIv:"+(cbcIv_1==null?null:ISOUtils.hexString(cbcIv_1)));
							}
							if(tempDataToDecry.length()/7968*7968!=tempDataToDecry.length()){
								byte[] temp=ISOUtils.hex2byte(tempDataToDecry.substring(tempDataToDecry.length()/7968*7968));
								logger.error("[decrypt]:"+"ECB---"+temp.length);
								logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
								if(algorithm.getAlgorithm() == ManufacturerAlgorithm.DUKPT){
									temp_before=(dukptCrypt(key.getIndex(), temp,cbcIv_1,false));
								}else{
									temp_before=(encryptOverseas(key.getIndex(), temp,cbcIv_1,false));
								}
								
								if(temp_before==null){
									logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
									return null;
								}
								
								lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
								logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
							}
							if(lastHexStr==null||lastHexStr==""){
								return null;
							}else{
								logger.debug("[decrypt]:"+"outData"+lastHexStr);
								return ISOUtils.hex2byte(lastHexStr);
							}
							
						}else{
							// At or below the limit, the raw input is decrypted in one request
							// with the starting IV.
							if(algorithm.getAlgorithm() == ManufacturerAlgorithm.DUKPT){
								temp_before=(dukptCrypt(key.getIndex(), input,cbcIv_1,false));
							}else{
								temp_before=(encryptOverseas(key.getIndex(), input,cbcIv_1,false));
							}
							if(temp_before==null){
								logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
								return null;
							}
							
							return temp_before;
						}
							
					default:
						break;
				}
			}
		}
		return null;
		
	}

    /**
     * Loads an RSA public key. SP10 sends a 0x1B 0x67 frame and expects 0xAA. Other types send a
     * tagged request, which counts as success when the reply is non-null and does not start with
     * 0x15. keyLen, and each length field, are sent as two bytes.
     */
    @Override
    public boolean loadRSA(int rsaIndex, int keyLen, byte[] modulus, byte[] exponent) {
        int index = rsaIndex;
        byte[] keyLength = ISOUtils.intToBytes(keyLen, 2, true);
        logger.debug("[loadRSA]:keyLength:" + (keyLength == null ? null : ISOUtils.hexString(keyLength)));
        byte[] moduleLen = ISOUtils.intToBytes(modulus.length, 2, true);
        logger.debug("[loadRSA]:moduleLen:" + (moduleLen == null ? null : ISOUtils.hexString(moduleLen)));
        byte[] exponentLen = ISOUtils.intToBytes(exponent.length, 2, true);
        logger.debug("[loadRSA]:exponentLen:" + (exponentLen == null ? null : ISOUtils.hexString(exponentLen)));

        if (pinpadType == ExternalPinpadType.SP10) {
            try {
                // SP10 layout: 0x1B 0x67, index, key length, modulus length, modulus, exponent
                // length, exponent, four zero bytes and two zero bytes. That is 15 bytes plus the
                // modulus and the exponent.
                byte[] sendData = new byte[7 + modulus.length + 2 + exponent.length + 4 + 2];
                sendData[0] = (byte) 0x1B;
                sendData[1] = (byte) 0x67;
                sendData[2] = (byte) index;
                System.arraycopy(keyLength, 0, sendData, 3, 2);

                System.arraycopy(moduleLen, 0, sendData, 5, 2);
                logger.debug("[loadRSA]:sendData:" + (sendData == null ? null : ISOUtils.hexString(sendData)));
                System.arraycopy(modulus, 0, sendData, 7, modulus.length);
                logger.debug("[loadRSA]:sendData:" + (sendData == null ? null : ISOUtils.hexString(sendData)));
                System.arraycopy(exponentLen, 0, sendData, 7 + modulus.length, 2);
                logger.debug("[loadRSA]:sendData:" + (sendData == null ? null : ISOUtils.hexString(sendData)));
                System.arraycopy(exponent, 0, sendData, 9 + modulus.length, exponent.length);
                logger.debug("[loadRSA]:sendData:" + (sendData == null ? null : ISOUtils.hexString(sendData)));
                System.arraycopy(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}, 0, sendData, 9 + modulus.length + exponent.length, 4);

                //无LRC状态，末尾填充两个字节
                System.arraycopy(new byte[2], 0, sendData, 13 + modulus.length + exponent.length, 2);
                logger.debug("[loadRSA]:sendData:" + (sendData == null ? null : ISOUtils.hexString(sendData)));
                // Only a null result counts as a send failure; the outcome is the last byte of the
                // following reply.
                byte[] respData1 = channel.sendAndReceive(null, sendData, 5000, true);

                if (respData1 == null) {
                    logger.error("[loadRSA]:oversea sp100 loadRSA()---Serial port communication failure");
                    return false;
                }
                byte[] respData = channel.receive(new byte[]{}, 5000);

                byte[] respData2 = {respData[respData.length - 1]};
                if (!Arrays.equals(respData2, new byte[]{(byte) 0xAA})) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        byte[] msgType = {0x37, 0x69};
        // Tagged layout: index, key length, modulus length, modulus, exponent length, exponent,
        // four zero bytes. That is 11 bytes plus the modulus and the exponent.
        byte[] reqData = new byte[3 + modulus.length + 2 + exponent.length + 2 + 4];
        reqData[0] = (byte) index;
        System.arraycopy(keyLength, 0, reqData, 1, 2);

        System.arraycopy(moduleLen, 0, reqData, 3, 2);
        logger.debug("[loadRSA]:reqData:" + (reqData == null ? null : ISOUtils.hexString(reqData)));

        System.arraycopy(modulus, 0, reqData, 5, modulus.length);
        logger.debug("[loadRSA]:reqData:" + (reqData == null ? null : ISOUtils.hexString(reqData)));
        System.arraycopy(exponentLen, 0, reqData, 5 + modulus.length, 2);
        logger.debug("[loadRSA]:reqData:" + (reqData == null ? null : ISOUtils.hexString(reqData)));

        System.arraycopy(exponent, 0, reqData, 7 + modulus.length, exponent.length);
        logger.debug("[loadRSA]:reqData:" + (reqData == null ? null : ISOUtils.hexString(reqData)));
        System.arraycopy(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}, 0, reqData, 7 + modulus.length + exponent.length, 4);

        byte[] respData = channel.sendAndReceive(msgType, reqData, 5000, true);

        logger.debug("[loadRSA]:load rsa rspCode:" + (respData == null ? null : ISOUtils.hexString(respData)));
        if (respData == null || respData[0] == (byte) 0x15) {
            logger.error("[loadRSA]:load RSA failure,response code:" + (respData == null ? "null" : ISOUtils.hexString(respData)));
            return false;
        }

        // complete is called on the channel only after a usable reply.
        channel.complete();
        return true;
    }

    /**
     * RSA operation on the key at rsaIndex. SP10 parses a nested reply with two length checks.
     * Other types read a tagged reply and return null on a wrong tag or answer, and throw only on
     * a null or 0x15-led reply.
     */
    @Override
    public byte[] rsaEncryDecry(int rsaIndex, byte[] data) {

        logger.debug("[rsaEncryDecry]:index:" + rsaIndex + ";data:" + (data == null ? null : ISOUtils.hexString(data)));
        byte[] result = null;

        if (pinpadType == ExternalPinpadType.SP10) {
            if (data == null || data.length < 1) {
                logger.error("[rsaEncryDecry]:input data shouldn't be null");
                return null;
            }

            logger.debug("[rsaEncryDecry]:data.length:" + data.length);
            // SP10 frame: 0x1B 0x69, index, two-byte data length, data, two zero bytes. That is 7
            // bytes plus the data.
            byte[] sendData = new byte[5 + data.length + 2];
            sendData[0] = (byte) 0x1B;
            sendData[1] = (byte) 0x69;

            sendData[2] = (byte) rsaIndex;
            System.arraycopy(ISOUtils.intToBytes(data.length, 2, true), 0, sendData, 3, 2);
            System.arraycopy(data, 0, sendData, 5, data.length);


            System.arraycopy(new byte[2], 0, sendData, 5 + data.length, 2);
            logger.debug("[rsaEncryDecry]:sendData:" + (sendData == null ? null : ISOUtils.hexString(sendData)));
            byte[] respData1 = channel.sendAndReceive(null, sendData, 5000, true);
            if (respData1 == null) {
                logger.error("[rsaEncryDecry]:Serial port communication failure");
                return null;
            }
            logger.debug("[rsaEncryDecry]:rsa-respData1:" + ISOUtils.hexString(respData1));
            byte[] respData2 = channel.receive(new byte[]{}, 5000);
            logger.debug("[rsaEncryDecry]:rsa-respData2:" + ISOUtils.hexString(respData2));

            logger.debug("[rsaEncryDecry]:the result：" + (respData2 == null ? "null" : ISOUtils.hexString(respData2)));
            if (null == respData2) {
                return null;
            } else {
                //去掉包头
                byte[] header = new byte[2];
                System.arraycopy(respData2, 0, header, 0, 2);

                // The SP10 reply must start with 0xC0 0x02, followed by status 0x00 0x00, a
                // two-byte length that equals the reply length minus 6, and the payload from
                // offset 6.
                if (Arrays.equals(header, new byte[]{(byte) 0xC0, 0x02})) {
                    //设备状态码
                    byte[] rs = new byte[2];
                    System.arraycopy(respData2, 2, rs, 0, 2);

                    if (Arrays.equals(rs, new byte[]{0, 0})) {
                        //提炼字节长度
                        byte[] bytesLength = new byte[2];
                        System.arraycopy(respData2, 4, bytesLength, 0, 2);
                        int encryptDataLength = ISOUtils.bytesToInt(bytesLength, 0, 2, true);
                        byte[] encryptData = new byte[encryptDataLength];
                        if (respData2.length - 2 - 2 - 2 != encryptDataLength) {
                            logger.error("[rsaEncryDecry]:RSrspEncryDecryCode.lengthAEncryDecry failed,encrypt data length error,expected:" + encryptDataLength + ", but received:" + (respData2.length - 6));
                            return null;
                        }
                        System.arraycopy(respData2, 6, encryptData, 0, encryptDataLength);
                        logger.debug("[rsaEncryDecry]:the result：" + (encryptData == null ? "null" : ISOUtils.hexString(encryptData)));
                        // A payload of the single byte 0x55 means the pad refused, and null is
                        // returned.
                        if (encryptData.length == 1 && Arrays.equals(encryptData, new byte[]{(byte) 0x55})) {
                            return null;
                        }
                        byte[] resultLengthData = new byte[2];
                        // Inside the payload, bytes 1-2 give the result length, which must equal
                        // the payload length minus 3. The result starts at offset 3.
                        System.arraycopy(encryptData, 1, resultLengthData, 0, 2);
                        int resultLength = ISOUtils.bytesToInt(resultLengthData, 0, 2, true);
                        if (encryptData.length - 3 != resultLength) {
                            logger.error("[rsaEncryDecry]:RSrspEncryDecryCode.lengthAEncryDecry failed, expected:" + resultLength + ", but received:" + (respData2.length - 6));
                            return null;
                        }
                        byte[] resultData = new byte[resultLength];
                        System.arraycopy(encryptData, 3, resultData, 0, resultLength);
                        logger.debug("[rsaEncryDecry]:the result：" + (resultData == null ? "null" : ISOUtils.hexString(resultData)));
                        return resultData;
                    } else {
                        logger.error("[rsaEncryDecry]:failed,status:" + ISOUtils.hexString(rs));
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }
        byte[] msgType = {0x37, 0x6B};
        //[1]索引_[2]数据长度_[3]数据
        byte[] reqData = new byte[1 + 2 + data.length];
        // Tagged request: index, two-byte length, data.
        reqData[0] = (byte) rsaIndex;
        System.arraycopy(ISOUtils.intToBytes(data.length, 2, true), 0, reqData, 1, 2);
        System.arraycopy(data, 0, reqData, 3, data.length);
        logger.debug("[rsaEncryDecry]:rsa encry reqData:" + (reqData == null ? null : ISOUtils.hexString(reqData)));

        byte[] respData = channel.sendAndReceive(msgType, reqData, 5000, true);
        logger.debug("[rsaEncryDecry]:rsa encry rspCode:" + (respData == null ? null : ISOUtils.hexString(respData)));
        if ((respData == null || respData[0] == (byte) 0x15)) {
            throw new DeviceRTException(
                    -103,
                    "RSA Encryption data failure,res=" + (respData == null ? "null" : ISOUtils.hexString(respData)));
        }
        channel.complete();
        // The reply must carry tag 0x37 0x6C and answer "00". The result length is at offsets 5-6
        // and the result starts at 7.
        if (Arrays.equals(new byte[]{respData[0], respData[1]}, new byte[]{0x37, 0x6C})) {
            if (Arrays.equals(new byte[]{respData[3], respData[4]}, new byte[]{0x30, 0x30})) {
                byte[] rsaOutLen = {respData[5], respData[6]};
                int rsaLen = ISOUtils.bytesToInt(rsaOutLen, 0, 2, true);
                logger.debug("[rsaEncryDecry]:rsa len :" + rsaLen);
                result = new byte[rsaLen];
                System.arraycopy(respData, 7, result, 0, rsaLen);
                logger.debug("[rsaEncryDecry]:rsa encry/decry result:" + (result == null ? null : ISOUtils.hexString(result)));
            } else {
                logger.error("[rsaEncryDecry]:error code:" + ISOUtils.hexString(new byte[]{respData[3], respData[4]}));
            }
        } else {
            logger.error("[rsaEncryDecry]:message type error---");
        }

        return result;
    }

    /**
     * Asks the SP100 pad whether a key exists. SP10 throws. The KeyType is mapped to a code from
     * 0x00 to 0x0b: main, PIN, MAC and track keys for DES, then AES, then SM4.
     */
    @Override
    public boolean checkKeyIsExist(KeyType keyType, int keyIndex, byte[] checkValue) {
        logger.debug("[checkKeyIsExist]:keyType:" + keyType + "keyIndex:" + keyIndex + ";checkValue:" + (checkValue == null ? null : ISOUtils.hexString(checkValue)));

        if (pinpadType == ExternalPinpadType.SP10) {
            throw new UnsupportedOperationException("Don't support this method");
        }

        int keyTypeIndex = 0x00;
        switch (keyType) {
            case MAIN_KEY:
                break;

            case PIN_KEY:
                keyTypeIndex = 0x01;
                break;
            case MAC_KEY:
                keyTypeIndex = 0x02;
                break;
            case TRACK_KEY:
                keyTypeIndex = 0x03;
                break;

            case MAIN_KEY_AES:
                keyTypeIndex = 0x04;
                break;
            case PIN_KEY_AES:
                keyTypeIndex = 0x05;
                break;
            case MAC_KEY_AES:
                keyTypeIndex = 0x06;
                break;
            case TRACK_KEY_AES:
                keyTypeIndex = 0x07;
                break;

            case MAIN_KEY_SM4:
                keyTypeIndex = 0x08;
                break;
            case PIN_KEY_SM4:
                keyTypeIndex = 0x09;
                break;
            case MAC_KEY_SM4:
                keyTypeIndex = 0x0a;
                break;
            case TRACK_KEY_SM4:
                keyTypeIndex = 0x0b;
                break;
            default:
                throw new UnsupportedOperationException("Don't support this KeyType:" + keyType);
        }

        byte[] msgType = {0x35, 0x32};
        byte[] destinationData = new byte[2];
        // The request is just the key index and the type code.
        destinationData[0] = (byte) keyIndex;
        destinationData[1] = (byte) keyTypeIndex;
        byte[] respData = channel.sendAndReceive(msgType, destinationData, 5000, true);
        logger.debug("[checkKeyIsExist]:check key is exist rspCode:" + (respData == null ? null : ISOUtils.hexString(respData)));

        // A null or 0x15-led reply throws. Any other reply is completed on the channel before it
        // is examined.
        if ((respData == null || respData[0] == (byte) 0x15)) {
            throw new DeviceRTException(
                    -103,
                    "check key is exist failure,res=" + (respData == null ? "null" : ISOUtils.hexString(respData)));
        }
        channel.complete();

        if (Arrays.equals(new byte[]{respData[0], respData[1]}, new byte[]{})) {
            // The key is reported as present only when the reply is longer than 4 bytes.
            if (respData.length > 4) {
                logger.debug("[checkKeyIsExist]: exist.");
                return true;
            } else {
                logger.error("[checkKeyIsExist]: the key doesn't exist");
                return false;
            }
        } else {
            logger.error("[checkKeyIsExist]: message type error");
            return false;
        }
    }

    /**
     * Loads a DUKPT initial key on the SP100 pad. SP10 throws before the try. Every failure inside
     * the try, including the DeviceRTException thrown there, is caught and gives false.
     */
    @Override
    public boolean loadIPEK(KSNKeyType loadKeyMode, int dukptKeyIndex, byte[] ksn, byte[] encryptedIPEK, int mainKeyIndex, byte[] ksnIncreaseType) {

        logger.debug("[loadIPEK]:loadKeyMode:;ipekIndex:;ksn:" + (ksn == null ? null : ISOUtils.hexString(ksn)) + ";encryptedIPEK:" + (encryptedIPEK == null ? null : ISOUtils.hexString(encryptedIPEK)));
        if (pinpadType == ExternalPinpadType.SP10) {
            throw new UnsupportedOperationException("Don't support this method");
        }
        try {
            byte[] msgType = {0x37, 0x63};
            // Layout: [0] 0 for a plain key, or the master index otherwise, [1] DUKPT index, [2]
            // 0x01, [3-4] key length, the key, the KSN. That is 5 bytes plus both.
            byte[] reqData = new byte[5 + encryptedIPEK.length + ksn.length];
            if (loadKeyMode == KSNKeyType.PLAIN) {
                reqData[0] = (byte) 0x00;// 密钥方式-明文
            } else {
                reqData[0] = (byte) mainKeyIndex;
            }

            reqData[1] = (byte) dukptKeyIndex;
            reqData[2] = 0x01;

            System.arraycopy(ISOUtils.intToBytes(encryptedIPEK.length, 2, true), 0, reqData, 3, 2);
            System.arraycopy(encryptedIPEK, 0, reqData, 5, encryptedIPEK.length);
            System.arraycopy(ksn, 0, reqData, 5 + encryptedIPEK.length, ksn.length);
            logger.debug("[loadIPEK]:reqData:" + ISOUtils.hexString(reqData));

            byte[] respData = channel.sendAndReceive(msgType, reqData, 5000, true);
            logger.debug("[loadIPEK]:rspCode:" + (respData == null ? null : ISOUtils.hexString(respData)));

            if ((respData == null || respData[0] == (byte) 0x15)) {
                throw new DeviceRTException(
                        -103,
                        "loadIPEK failure,res=" + (respData == null ? "null" : ISOUtils.hexString(respData)));
            }

            channel.complete();

            // Success needs reply tag 0x37 0x64 and answer "00" at offsets 3-4.
            if (Arrays.equals(new byte[]{respData[0], respData[1]}, new byte[]{0x37, 0x64})) {
                if (Arrays.equals(new byte[]{respData[3], respData[4]}, new byte[]{0x30, 0x30})) {
                    logger.info("[loadIPEK]:success.");
                    return true;
                } else {
                    logger.error("[loadIPEK]:error code:" + ISOUtils.hexString(new byte[]{respData[3], respData[4]}));
                }
            } else {
                logger.error("[loadIPEK]:message type error-------");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * Advances the KSN of a DUKPT slot. SP10 throws. Every failure in the try is caught and gives
     * false, and success needs tag 0x37 0x68 with answer "00".
     */
    @Override
    public boolean ksnIncrease(int dukptKeyIndex) {
        logger.debug("[ksnIncrease]:dukptKeyIndex:" + dukptKeyIndex);
        if (pinpadType == ExternalPinpadType.SP10) {
            throw new UnsupportedOperationException("Don't support this method");
        }
        try {
            byte[] msgType = {0x37, 0x67};
            byte[] reqData = new byte[1];
            reqData[0] = (byte) dukptKeyIndex;

            byte[] respData = channel.sendAndReceive(msgType, reqData, 5000, true);
            logger.debug("[ksnIncrease]:rspCode:" + (respData == null ? null : ISOUtils.hexString(respData)));

            if ((respData == null || respData[0] == (byte) 0x15)) {
                throw new DeviceRTException(
                        -103,
                        "ksnIncrease failure,res=" + (respData == null ? "null" : ISOUtils.hexString(respData)));
            }

            channel.complete();

            if (Arrays.equals(new byte[]{respData[0], respData[1]}, new byte[]{0x37, 0x68})) {
                if (Arrays.equals(new byte[]{respData[3], respData[4]}, new byte[]{0x30, 0x30})) {
                    return true;
                } else {
                    logger.error("[ksnIncrease]:error code:" + ISOUtils.hexString(new byte[]{respData[3], respData[4]}));
                }
            } else {
                logger.error("[ksnIncrease]:message type error-------");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the 10-byte KSN of a DUKPT slot from offset 5 of a reply tagged 0x33 0x35 with answer
     * "00". SP10 throws, and every failure in the try gives null.
     */
    @Override
    public byte[] getDukptKsn(int dukptKeyIndex) {
        logger.debug("" + dukptKeyIndex);
        if (pinpadType == ExternalPinpadType.SP10) {
            throw new UnsupportedOperationException("Don't support this method");
        }
        try {
            byte[] msgType = {0x33, 0x34};
            byte[] reqData = new byte[1];

            reqData[0] = (byte) dukptKeyIndex;

            byte[] respData = channel.sendAndReceive(msgType, reqData, 5000, true);
            logger.debug("" + (respData == null ? null : ISOUtils.hexString(respData)));
            if ((respData == null || respData[0] == (byte) 0x15)) {
                throw new DeviceRTException(
                        -103,
                        "getDukptKsn failure,res=" + (respData == null ? "null" : ISOUtils.hexString(respData)));
            }
            channel.complete();
            if (Arrays.equals(new byte[]{respData[0], respData[1]}, new byte[]{0x33, 0x35})) {
                if (Arrays.equals(new byte[]{respData[3], respData[4]}, new byte[]{0x30, 0x30})) {
                    byte[] keySerialNo = new byte[10];
                    System.arraycopy(respData, 5, keySerialNo, 0, keySerialNo.length);
                    logger.debug("" + ISOUtils.hexString(keySerialNo));
                    return keySerialNo;
                } else {
                    logger.error("[getDukptKsn]:error code:" + ISOUtils.hexString(new byte[]{respData[3], respData[4]}));
                }
            } else {
                logger.error("[getDukptKsn]:message type error-------");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean deleteKey(KeyType keyType, int keyIndex) {
        throw new UnsupportedOperationException("Don't support this method");
    }

    @Override
    public boolean deleteAllKeys() {

        logger.debug("[deleteAllKeys]");
        // SP10 sends the index-less clear command (clearMainKey(-1)), and the method returns
        // false.
        if (pinpadType == ExternalPinpadType.SP10) {
            clearMainKey(-1);
            return false;
        }
        boolean b = false;

        // Other types send an empty request. A null or 0x15-led reply gives false, and any other
        // reply is completed on the channel before the check.
        byte[] msgType = {0x36, 0x30};
        byte[] respData = channel.sendAndReceive(msgType, null, 5000, true);
        if ((respData == null || respData[0] == (byte) 0x15)) {
            logger.error("[deleteAllKeys]:failure.res=" + (respData == null ? "null" : ISOUtils.hexString(respData)));
            return b;
        }

        channel.complete();
        if (Arrays.equals(new byte[]{respData[0], respData[1]}, new byte[]{})) {
            b = true;
        }
        return b;
    }

	@Override
	public void backToMainScreen() {
		logger.debug("[backToMainScreen]");
		// check sp10
		if (pinpadType == ExternalPinpadType.SP10) {

			// Only SP10 sends this command. A null or 0x15-led reply throws, and the other pad
			// types do nothing.
			byte[] cmd_head_bytes = new byte[] { 0x38, 0x38 };
			byte[] result = channel.sendCommand(cmd_head_bytes, null, 5000, true);
			if (result == null || result[0] == 0x15) {
				logger.error("[backToMainScreen]:failure.res=" + ((result==null)?"null":ISOUtils.hexString(result)));
				throw new DeviceInvokeException("Return to main screen failure.");
			}

			channel.reset();
		}

	}

	@Override
	public byte[] getVersion() {
		logger.debug("[getVersion]");
		// The version is read from the channel on every call and returned as the bytes of its
		// string.
		byte[] b = channel.getVersion().getBytes();
		logger.info("[getVersion]:" + new String(b));
		return b;
	}

	@Override
	public void setRestructureCommand(boolean isRestructure) {
		logger.debug("[setRestructureCommand] isRestructureCommand:"
				+ isRestructure);
		autoConnect = isRestructure;
	}




	/**
	 * Renders up to two lines of text to dot images and sends them with their display widths in
	 * one SP100 request. Success is a reply whose first byte is 0x06. SP10 and other types return
	 * false, and exceptions give false.
	 */
	@Override
	public boolean showMessage(List<String> inputData, MessageExtParams extParams) {

		try {
			logger.debug("[showMessage]externalPinpadType:" + this.pinpadType);
			if (inputData == null || inputData.size() < 1) {
				logger.error("[showMessage] inputData should not be null.");
				return false;
			}

			if (this.pinpadType == ExternalPinpadType.SP10){
			    logger.error("Don't support this method [showMessage2]");
			    return false;
            }else if(this.pinpadType == ExternalPinpadType.SP100_OVERSEAS){
                // The version is read from the channel through getVersion.
                byte[] versionBytes = getVersion();
                String version = versionBytes == null ? "" : new String(versionBytes);
                if("".compareTo(version) >0 ){
					logger.error("Don't support this method [showMessage2], the version must be greater than or equal to V04.00.03");
					return false;
				}
            }else{
                return false;
            }

			byte[] cmd_head_bytes = new byte[] { 0x33, 0x36 };

			// 行长度
			int line1Len = 0, line2Len = 0;
			byte[] line1_dotArray = new byte[] {};
			byte[] line2_dotArray = new byte[] {};

			FontUtils fontUtils = new FontUtils();

			// Each non-empty line is first cut to 16 display cells by truncateToWidth; an empty or
			// null line sends width 0 and no dots. With more than two entries neither branch runs,
			// so both lines go out empty.
			if (inputData.size() ==1) {
				if (inputData.get(0) != null && inputData.get(0).length() > 0) {

					DisplayLine line1 = truncateToWidth(inputData.get(0));
					// FontUtils renders the cut text with the stored context. The width written to
					// the header is the cell count, not the dot-array length.
					line1_dotArray = fontUtils.getDotArray(context, line1.getText());
					line1Len = line1.getCode();

					logger.debug("[showMessage] line1Len:" + line1Len
							+ ", line1:" + line1.getText()
							+ ", dot:" + ISOUtils.hexString(line1_dotArray));
				} else {
					line1Len = 0;
					line1_dotArray = new byte[]{};
				}

			}else if (inputData.size() ==2){
				if (inputData.get(0) != null && inputData.get(0).length() > 0) {

					DisplayLine line1 = truncateToWidth(inputData.get(0));
					line1_dotArray = fontUtils.getDotArray(context, line1.getText());
					line1Len = line1.getCode();

					logger.debug("[showMessage] line1Len:" + line1Len
							+ ", line1:" + line1.getText()
							+ ", dot:" + ISOUtils.hexString(line1_dotArray));
				} else {
					line1Len = 0;
					line1_dotArray = new byte[]{};
				}
				if (inputData.get(1) != null && inputData.get(1).length() > 0) {

					DisplayLine line2 = truncateToWidth(inputData.get(1));
					line2_dotArray = fontUtils.getDotArray(context, line2.getText());
					line2Len = line2.getCode();

					logger.debug("[showMessage] line2Len:" + line2Len
							+ "" + line2.getText()
							+ ", dot:" + ISOUtils.hexString(line2_dotArray));
				} else {
					line2Len = 0;
					line2_dotArray = new byte[]{};
				}
			}


				// Layout: width 1, width 2, dots 1, 0x1C, dots 2, 0x1C. Two empty lines give 0, 0,
				// 0x1C, 0x1C.
				byte[] l3c_bytes = new byte[2 + line1_dotArray.length + 1 + line2_dotArray.length + 1];
				l3c_bytes[0] = (byte) line1Len;
				l3c_bytes[1] = (byte) line2Len;

				// Both cases put the separator at offset 2 + dots-1 length, so an empty first line
				// gives its 0x1C at offset 2.
				if(line1_dotArray.length==0){
					l3c_bytes[2]=0x1C;
				}else{
					System.arraycopy(line1_dotArray, 0, l3c_bytes, 2,
							line1_dotArray.length);
					l3c_bytes[2+line1_dotArray.length] =0x1C;
				}

				if(line2_dotArray.length==0){
					l3c_bytes[2 + line1_dotArray.length +1+ line2_dotArray.length] =0x1C;
				}else {
					System.arraycopy(line2_dotArray, 0, l3c_bytes,
							2 + line1_dotArray.length + 1,
							line2_dotArray.length);
					l3c_bytes[2 + line1_dotArray.length + 1 + line2_dotArray.length] =0x1C;
				}


			byte[] result = channel.sendCommand(cmd_head_bytes, l3c_bytes, 2000, true);

			// The channel is reset whenever any reply arrives, before the 0x06 check.
			if (result != null){
				channel.reset();
			}
			if (result != null && result [0] == 0x06){
				return true;
			}else {
				logger.error("[showMessage] Show message failure, the result:"
						+ ((result == null) ? "null" : ISOUtils.hexString(result)));
				return false;
			}
		} catch (Exception e){
		    e.printStackTrace();
		    return false;
        }
	}


	/**
	 * Installs a working key on the SP10 pad under (algorithm, master index indexX, slot indexY).
	 * It returns true at once when that exact key and type are already cached. The key must be 8
	 * or 16 bytes and is sent as letters; success is 0xAA as the last byte of the status read. MAC
	 * keys are never cached, so they are always sent again.
	 */
	private boolean loadWorkingKey2(int algorithm,int indexX,
			int indexY, byte[] mk_sk, WorkingKeyType type) {
		logger.debug("[loadWorkingKey]:对象:"+cachedIndexW+""+indexX+""+indexY+":"+cachedKeyType);
		if (algorithm == cachedIndexW
				&& indexX == cachedIndexX
				&& indexY == cachedIndexY
				&& type.equals(cachedKeyType)) {
			logger.debug("[loadWorkingKey]:工作密钥已安装");
			return true;
		}

		// The cached type is dropped before the attempt, so a failed load cannot leave a stale
		// match.
		cachedKeyType = null;

		if (mk_sk.length != 8 && mk_sk.length != 16) {
			logger.error("[loadWorkingKey]:参数错误,密钥长度不为8或者16");
			return false;
		}

		// Activation comes before the key is sent, and its result is not checked; it also
		// overwrites the three cached indices.
		activeWorkingKey(algorithm, indexX, indexY);

		// Frame: 0x1B 0x53, indexX, indexY, the letter count (twice the key length), the letters,
		// then 0x0D 0x0A. A 16-byte key gives 5 + 32 + 2 = 39 bytes.
		byte[] cmd_head_bytes = new byte[] { 0x1b, 0x53, (byte) indexX,
				(byte) indexY, (byte) (mk_sk.length * 2) };

		byte[] l3c_bytes = new byte[cmd_head_bytes.length + mk_sk.length * 2
				+ 2];
		System.arraycopy(cmd_head_bytes, 0, l3c_bytes, 0, cmd_head_bytes.length);

		byte[] mk_sk_array = this.nibblesToAscii(mk_sk, mk_sk.length);
		System.arraycopy(mk_sk_array, 0, l3c_bytes, cmd_head_bytes.length,
				mk_sk_array.length);
		// The terminator is placed just after the five header bytes and the letters.
		l3c_bytes[mk_sk_array.length + 5] = 0x0D;
		l3c_bytes[mk_sk_array.length + 6] = 0x0A;

		byte[] result = channel.sendCommand(null, l3c_bytes, 5000, true);

		if (result == null) {
			logger.error("");
			return false;
		}

		byte[] cmd_tail_bytes = new byte[] {};

		byte[] cmd_tail = channel.readResponse(cmd_tail_bytes, 5000);

		byte[] r = new byte[]{cmd_tail[cmd_tail.length-1]};
		if (Arrays.equals(r, new byte[]{(byte) 0xaa})) {
			logger.debug("[loadWorkingKey]:装载工作密钥成功");
			// Only non-MAC keys record the full tuple, so the next identical request can skip the
			// exchange.
			if (type != WorkingKeyType.MAC) {
				cachedIndexW = algorithm;
				cachedIndexX = indexX;
				cachedIndexY = indexY;
				cachedKeyType = type;
			}
			return true;
		} else {
			logger.error("" + ((cmd_tail == null) ? "null" :ISOUtils.hexString(cmd_tail)));
			return false;
		}
	}

	/**
	 * Encrypts one block on the SP10 pad. When sk_index equals sequence it first installs the
	 * stored data key (standard for 0x31, SM4 otherwise). It then activates and sends 0x1B 0x48
	 * 0x31 with the letter-encoded data, and decodes the result from the status, length and fetch
	 * sequence. Null means a missing key, a failed activation, or a bad status byte.
	 */
	public byte[] desEncrypt(int algorithm, int index, int sk_index, byte[] data) {
		logger.debug("[proDesEncry]:激活工作秘钥begin");
		// This first activation's result is only logged; the activation before the send is the one
		// that decides.
		boolean rslt = activeWorkingKey(algorithm, index, sk_index);
		logger.debug("[proDesEncry]:激活工作秘钥end："+rslt);


		byte[] INPUT_ = null;
		int key_index = 0;
		// Slot instanceCount (used by the MAC paths) skips this block and relies on a key loaded
		// earlier.
		if (sk_index == sequence) {

			logger.debug("[proDesEncry]:安装工作秘钥begin");

			String lrc;
			if(algorithm == 0x31) {
				lrc = readKeyValue("DATAENCRYPT");
			} else{
				lrc= readKeyValue("DATAENCRYPT_SM4");
			}

			if (lrc == null || lrc.length() == 0) {
				logger.error("[proDesEncry]:加密秘钥不存在");
				return null;
			}

			// installing work key
			if (!loadWorkingKey2(algorithm, index, sequence, ISOUtils.hex2byte(lrc), WorkingKeyType.DATAENCRYPT)) {
				logger.error("[proDesEncry]:des计算失败，加密秘钥不存在");
				return null;
			}

			logger.debug("[proDesEncry]:安装工作秘钥end");

			// Clearing the cache right after loading makes the next loadWorkingKey2 call send its
			// key again.
			cachedIndexW = -1;
			cachedIndexX = -1;
			cachedIndexY = -1;
			cachedKeyType = null;
		}

		logger.debug("[proDesEncry]:发送命令begin");

		if (activeWorkingKey(algorithm, index, sk_index) == true) {
			// Frame: 0x1B 0x48 0x31, the letter count, the letters, 0x0D 0x0A. An 8-byte block
			// gives 4 + 16 + 2 = 22 bytes.
			byte[] cmd_head_bytes = new byte[] { 0x1B, 0x48, 0x31,
					(byte) (data.length * 2) };
			byte[] l3c_bytes = new byte[cmd_head_bytes.length + data.length
					* 2 + 2];
			System.arraycopy(cmd_head_bytes, 0, l3c_bytes, 0,
					cmd_head_bytes.length);
			System.arraycopy(this.nibblesToAscii(data, data.length), 0,
					l3c_bytes, cmd_head_bytes.length, data.length * 2);
			l3c_bytes[l3c_bytes.length - 2] = 0x0D;
			l3c_bytes[l3c_bytes.length - 1] = 0x0A;

			byte[] result = this.channel.sendCommand(null,
					l3c_bytes, 5000, true);
			if (result == null) {
				logger.error("");
				return null;
			}

			logger.debug("[proDesEncry]:发送命令end");

			logger.debug("[proDesEncry]:获取响应pinpadPackage.getPinpadRspCode begin");
			byte[] cmd_tail_bytes = new byte[] {};
			byte[] cmd_tail = this.channel.readResponse(cmd_tail_bytes, 5000);
			logger.debug(""
					+ ((cmd_tail == null) ? "null" : ISOUtils
							.hexString(cmd_tail)));

			// The status read's last byte must be 0x02. The next read's last byte, read unsigned,
			// is the result length in letters: 16 for an 8-byte result.
			byte[] r = new byte[]{cmd_tail[cmd_tail.length-1]};
			if (Arrays.equals(r, new byte[]{(byte) 0x02})) {
				cmd_tail_bytes = new byte[] {};
				cmd_tail = this.channel.readResponse(cmd_tail_bytes, 5000);

				key_index = (cmd_tail[cmd_tail.length - 1]& 0xFF);

				logger.debug("[proDesEncry]:des计算结果长度：" + key_index);

				// The fetch request ends with the two length bytes from
				// PinpadChannel.toLengthBytes, and the result is the last key_index letters of the
				// fetch reply.
				byte[] key_length_array = PinpadChannel.toLengthBytes(key_index);

				// read back the result of the given length
				cmd_tail_bytes = new byte[] { (byte) 0xC0, 0x02, 0x00, 0x3C,
						key_length_array[0], key_length_array[1] };

				INPUT_ = this.channel.readResponse(cmd_tail_bytes, 5000);
				logger.debug(""
						+ ((INPUT_ == null) ? "null" : ISOUtils
								.hexString(INPUT_)));

				cmd_tail_bytes = new byte[key_index];
				System.arraycopy(INPUT_, INPUT_.length - key_index,
						cmd_tail_bytes, 0, cmd_tail_bytes.length);
				logger.debug("[proDesEncry]:最终获得des计算的结果："
						+ ((this.asciiToNibbles(cmd_tail_bytes, key_index) == null) ? "null"
								: ISOUtils.hexString(this.asciiToNibbles(
										cmd_tail_bytes, key_index))));

				logger.debug("[proDesEncry]:获取响应pinpadPackage.getPinpadRspCode end");

				// The letters are decoded two per byte, so 16 letters give 8 bytes.
				return this.asciiToNibbles(cmd_tail_bytes, key_index);
			} else {
				logger.error("[proDesEncry]:des计算，响应格式不对，是0x02开头");
				return null;
			}

		} else {
			logger.error("");
			return null;
		}

	}




	/**
	 * Asks the SP10 pad for a MAC. It activates (algorithm, index, sk_index), sends 0x1B 0x54 with
	 * the type byte cmdKey and the letter-encoded data, and decodes the reply from the status,
	 * length and fetch sequence. Null means a failed activation, no reply, or a status byte other
	 * than 0x02.
	 */
	public byte[] calcMac2(byte cmdKey, int algorithm, int index, int sk_index, byte[] data) {
		logger.debug("[calcMacByPinpad]:激活工作秘钥begin");
		boolean rslt = activeWorkingKey(algorithm, index, sk_index);
		logger.debug("[calcMacByPinpad]:激活工作秘钥end："+rslt);

		if (rslt) {

			// Frame: 0x1B 0x54, cmdKey, the letters, 0x0D 0x0A. 240 data bytes give 3 + 480 + 2 =
			// 485 bytes.
			byte[] cmd_head_bytes = new byte[]{0x1B, 0x54, cmdKey };
			byte[] l3c_bytes = new byte[cmd_head_bytes.length + data.length * 2
					+ 2];
			System.arraycopy(cmd_head_bytes, 0, l3c_bytes, 0,
					cmd_head_bytes.length);

			byte[] dataToSend = this.nibblesToAscii(data, data.length);
			System.arraycopy(dataToSend, 0, l3c_bytes, cmd_head_bytes.length,
					data.length * 2);

			l3c_bytes[l3c_bytes.length-2] = 0x0D;
			l3c_bytes[l3c_bytes.length-1] = 0x0A;

			byte[] result = this.channel.sendCommand(null,
					l3c_bytes,5000, true);
			if (result == null){
				logger.error("");
				return null;
			}
			logger.debug("[calcMacByPinpad]:发送命令end");

			logger.debug("[calcMacByPinpad]:获取响应pinpadPackage.getPinpadRspCode begin");

			byte[] cmd_tail_bytes = new byte[] {};
			byte[] cmd_tail = this.channel.readResponse(cmd_tail_bytes, 5000);
			logger.debug(""
					+ ((cmd_tail == null) ? "null" : ISOUtils
					.hexString(cmd_tail)));

			byte[] r = new byte[]{cmd_tail[cmd_tail.length-1]};
			if (Arrays.equals(r, new byte[]{(byte) 0x02})) {
				cmd_tail_bytes = new byte[] {};
				cmd_tail = this.channel.readResponse(cmd_tail_bytes, 5000);

				// The last byte of the second read, read unsigned, gives the MAC length in
				// letters, and the fetch request carries it as two bytes.
				int key_index = (cmd_tail[cmd_tail.length - 1] & 0xFF);
				logger.debug("[calcMacByPinpad]:Mac计算结果长度：" + key_index);

				byte[] key_length_array = PinpadChannel.toLengthBytes(key_index);

				// read back the result of the given length
				cmd_tail_bytes = new byte[]{(byte) 0xC0, 0x02, 0x00, 0x3C,
						key_length_array[0], key_length_array[1]};

				byte[] result2 = this.channel.readResponse(cmd_tail_bytes, 5000);
				logger.debug("" + ((result2 == null) ? "null" : ISOUtils.hexString(result2)));

				cmd_tail_bytes = new byte[key_index];
				// The MAC is the last key_index letters of the fetch reply, decoded to half as
				// many bytes.
				System.arraycopy(result2, result2.length - key_index, cmd_tail_bytes, 0, cmd_tail_bytes.length);
				logger.debug("[calcMacByPinpad]:最终获得Mac计算的结果："
						+ ((this.asciiToNibbles(cmd_tail_bytes, key_index) == null) ? "null"
						: ISOUtils.hexString(this.asciiToNibbles(
						cmd_tail_bytes, key_index))));

				logger.debug("[calcMacByPinpad]:获取响应pinpadPackage.getPinpadRspCode end");
				return this.asciiToNibbles(cmd_tail_bytes, key_index);
			} else {
				logger.error("[calcMacByPinpad]:Mac计算，响应格式不对，是0x02开头");
				return null;
			}
		} else {
			logger.error("");
			return null;
		}
	}

	/**
	 * Sets the SP10 PIN length limits: maximum first, then minimum, each as 0x1B, a command byte,
	 * the value and two zero bytes. Both values must be 0-30 (0x1E) with the maximum strictly
	 * larger, so 4 and 12 pass and 6 and 6 fail. Each step needs 0xAA as the last status byte.
	 */
	public boolean setPinLen(int minLen, int maxLen) {
		if (maxLen <= minLen || minLen < 0 || minLen > 0x1e || maxLen < 0 || maxLen > 0x1e) {
			logger.debug("[setPinLen]:参数错误，密码长度必须0x00 =< XX <= 0x1E-并且最大长度需大于最小长度"
			);
			return false;
		}

		byte[] l3c_bytes = new byte[2 + 1 + 2];
		System.arraycopy(new byte[]{0x1B, 0x4C}, 0, l3c_bytes, 0, 2);
		// The value is a raw byte, and the last two bytes of the five-byte frame stay zero.
		l3c_bytes[2] = (byte) maxLen;
		System.arraycopy(new byte[]{}, 0, l3c_bytes, 3, 2);

		byte[] result = channel.sendCommand(null, l3c_bytes, 5000, true);
		if (result == null) {
			logger.error("");
			return false;
		}
		byte[] resp = channel.readResponse(new byte[]{},
				5000);
		if (Arrays.equals(new byte[]{resp[resp.length - 1]}, new byte[]{(byte) 0xAA})) {
			logger.debug("[setPinLen]:设置最大密码长度成功");
		} else {
			logger.debug("[setPinLen]:设置最大密码长失败，结果"
					+ ((resp == null) ? "null" : ISOUtils.hexString(resp)));
			return false;
		}


		// The minimum is sent only after the maximum has been accepted.
		l3c_bytes = new byte[2 + 1 + 2];
		System.arraycopy(new byte[]{0x1B, 0x4E}, 0, l3c_bytes, 0, 2);
		l3c_bytes[2] = (byte) minLen;
		System.arraycopy(new byte[]{}, 0, l3c_bytes, 3, 2);

		result = channel.sendCommand(null, l3c_bytes, 5000, true);
		if (result == null) {
			logger.error("");
			return false;
		}
		resp = channel.readResponse(new byte[]{},
				5000);
		if (Arrays.equals(new byte[]{resp[resp.length - 1]}, new byte[]{(byte) 0xAA})) {
			logger.debug("[setPinLen]:设置最小密码长度成功");
		} else {
			logger.debug("[setPinLen]:设置最小密码长度失败，响应结果"
					+ ((resp == null) ? "null" : ISOUtils.hexString(resp)));
			return false;
		}

		return true;
	}

	/**
	 * Activate WorkingKey
	 */
	public boolean activeWorkingKey(int indexW, int indexX, int indexY)

	{
		logger.debug("[activeWorkingKey]:对象:" + cachedIndexW + "" + cachedIndexX + "" + cachedIndexY + ":"
				+ cachedKeyType);

		// The cached indices are overwritten before the pad answers, so a failed activation still
		// changes what loadWorkingKey2 compares against.
		cachedIndexW = indexW;
		cachedIndexX = indexX;
		cachedIndexY = indexY;
		byte[] headData = new byte[5];
		byte[] bodyData = new byte[] {};
		// Frame of 7 bytes: 0x1B 'A', master index X, slot Y, algorithm W, 0x0D 0x0A.
		byte[] protocolContent = new byte[headData.length + bodyData.length + 2];
		protocolContent[0] = 0x1b;
		protocolContent[1] = 'A';
		protocolContent[2] = ((byte) indexX);
		protocolContent[3] = ((byte) indexY);
		protocolContent[4] = (byte) indexW;

		System.arraycopy(new byte[] { 0x0D, 0x0A }, 0, protocolContent,
				headData.length + bodyData.length, 2);
		logger.debug("[activeWorkingKey]:激活工作密钥的数据：" + ISOUtils.hexString(protocolContent));
		// Send payload
		byte[] rspLoadWorkingCode = channel.sendPacket(null, protocolContent, 5000, true);
		// Only a null send result counts as a send failure; acceptance is 0xAA as the last byte of
		// the next reply.
		if (rspLoadWorkingCode == null) {
			logger.error("");
			return false;
		} else {
			byte[] res = channel.receive(new byte[] {}, 5000);
			if (Arrays.equals(new byte[] { res[res.length - 1] }, new byte[] { (byte) 0xAA })) {
				logger.debug("[activeWorkingKey]:激活工作密钥成功");
				return true;
			} else {
				logger.debug(""
						+ (res == null ? "null" : ISOUtils.hexString(res)));
				return false;
			}
		}
	}

	/**
	 * Bytes to ASCII nibbles: each half byte becomes one character from 'A' to 'P'.
	 */
	public byte[] nibblesToAscii(byte[] aExContent, int length) {
		// Output is twice the input length, and only the first length bytes of the input are read.
		// 0x3C gives 'D' 'M', because 3 + 65 and 12 + 65.
		byte[] bTemp = new byte[length * 2];
		int j = 0;
		for (int i = 0; i < length; i++) {
			bTemp[j++] = (byte) (((aExContent[i] & 0xf0) >> 4) + 65);
			bTemp[j++] = (byte) ((aExContent[i] & 0x0f) + 65);
		}
		return bTemp;
	}

	/**
	 * ASCII nibbles to bytes: every two characters from 'A' to 'P' become one byte.
	 */

	public byte[] asciiToNibbles(byte[] aExContent, int aiExLen) {
		// Inputs over 256 letters return null, so at most 128 bytes come back. An even count gives
		// half as many bytes: "AB" becomes 0x01 and "PP" becomes 0xFF.
		if (aiExLen > 256) {
			logger.error("[getData]:转换数据长度大于256");
			return null;
		}
		byte[] bTemp = new byte[aiExLen / 2];
		int j = 0;

		for (int i = 0; i < aiExLen; i++) {
			// Subtracting 65 maps 'A' to 0 and 'P' to 15. Letters at even positions fill the high
			// nibble and those at odd positions the low nibble.
			byte data = (byte) (aExContent[i] - 65);

			if ((i % 2) == 0) {
				bTemp[j] = (byte) (data << 4);

			} else {

				bTemp[j] |= (data & 0x0f);
				j++;
			}

		}
		return bTemp;
	}

	// wkType KEY名称 、value 密钥密文
	private boolean saveKeyValue(String wkType, String value) {
		// Stores one hex key under the name wkType in the per-package properties file. The other
		// entries are kept because the file is loaded before it is rewritten. IOException gives
		// false.
		FileInputStream inputfile = null;
		FileOutputStream outputFile = null;
		File f = null;
		try {
			logger.debug("[keyFileWriter]:wkType:" + wkType + "value:" + value + "context:" + context.getPackageName());
			// The file is PARAMETER_DIR plus the package name plus ".properties", relative to the
			// working directory.
			f = new File(PARAMETER_DIR, context.getPackageName() + ".properties");
			// A missing file is created, and its parent directories are made readable, writable
			// and executable for everyone.
			if (!f.exists()) {
				f.getParentFile().mkdirs();
				f.getParentFile().setWritable(true, false);
				f.getParentFile().setReadable(true, false);
				f.getParentFile().setExecutable(true, false);
				f.createNewFile();
			}
			// The file itself is reset to read and write for the owner only, with no access for
			// others.
			f.setReadable(false, false);
			f.setWritable(false, false);
			f.setExecutable(false, false);
			f.setReadable(true, true);
			f.setWritable(true, true);

			Properties prop = new Properties();
			inputfile = new FileInputStream(f);
			prop.load(inputfile);
			// FileOutputStream truncates the file, so the properties must be loaded before this
			// stream is opened; the order matters.
			outputFile = new FileOutputStream(f);
			prop.setProperty(wkType, value);
			prop.store(outputFile, "Update " + wkType + " data");

			inputfile.close();
			outputFile.close();
			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
			logger.error(ex.getMessage());
			return false;
		}
	}

	// 读取文件内容
	private String readKeyValue(String wkKcv) {
		// Returns the hex string stored under wkKcv. It gives null when the entry is missing, or
		// when the file cannot be read, for example before any key was saved.
		BufferedInputStream in = null;
		String Value = null;
		logger.debug("[keyFileRead]:wkType:" + wkKcv + "context:" + context.getPackageName());
		File f = new File(PARAMETER_DIR, context.getPackageName() + ".properties");
		Properties pro = new Properties();
		try {
			in = new BufferedInputStream(new FileInputStream(f));
			pro.load(in);
			Value = pro.getProperty(wkKcv);

			logger.debug("wkType:" + wkKcv + "value:" + Value);
			in.close();
			return Value;

		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			return null;
		}

	}

	/**
	 * 解密数据
	 * 
	 * @param algorithm
	 *            the manufacturer algorithm
	 * @param keyIndex
	 *            int :主密钥索引.
	 * @param decryData
	 *            the data to decrypt
	 * @return 解密后的结果
	 */
	public byte[] decryptData(EncryptAlgorithm.ManufacturerAlgorithm algorithm, int keyIndex, byte[] decryData) {

		// Decrypts one block on the SP10 pad. It sends 0x1B, then 'k' for STANDARD or 'a' for SM4,
		// the key index, sequence, the letter-encoded data and 0x0D 0x0A, and decodes the result
		// from the status, length and fetch sequence. For other algorithms the second byte stays
		// 0.
		byte[] contentBytes = nibblesToAscii(decryData, decryData.length);
		// Protocol header data
		byte[] textHeadData = new byte[HEADER_LENGTH];
		// Protocol Body data
		byte[] textBodyData = contentBytes;
		// The frame is HEADER_LENGTH bytes longer than the letters: an 8-byte block gives 6 + 16 =
		// 22.
		byte[] protocolContent = new byte[textHeadData.length + textBodyData.length];
		protocolContent[0] = 0x1b;
		if (algorithm == EncryptAlgorithm.ManufacturerAlgorithm.STANDARD) {
			protocolContent[1] = 'k';
		} else if (algorithm == EncryptAlgorithm.ManufacturerAlgorithm.SM4) {
			protocolContent[1] = 'a';
		}

		protocolContent[2] = (byte) keyIndex;
		protocolContent[3] = (byte) sequence;

		System.arraycopy(textBodyData, 0, protocolContent, 4, textBodyData.length);

		System.arraycopy(new byte[] { 0x0D, 0x0A }, 0, protocolContent, 4 + textBodyData.length, 2);
		logger.debug("[proDesdecrypt]:payload:" + (protocolContent == null ? null : ISOUtils.hexString(protocolContent)));
		// Send payload
		byte[] rspDecryKeyCode = channel.sendPacket(null, protocolContent, 5000, true);
		// A null or empty send result is a communication failure. Otherwise the next reply must
		// end in 0x02.
		if (rspDecryKeyCode == null || rspDecryKeyCode.length < 1) {
			logger.error("[proDesdecrypt]:Serial port communication failure");
			return null;
		} else {
			byte[] res = channel.receive(new byte[] {}, 5000);
			logger.debug("[proDesdecrypt]:rspDecryKeyCode:" + (rspDecryKeyCode == null ? null : ISOUtils.hexString(res)));

			if (Arrays.equals(new byte[] { res[res.length - 1] }, new byte[] { 0x02 })) {

				byte[] lenData = channel.receive(new byte[] {}, 5000);
				// The length is taken as a signed byte, so it is used as-is only up to 127.
				byte byteLen = lenData[lenData.length - 1];
				logger.debug("[proDesdecrypt]:Decryption len:" + byteLen);

				byte[] lenBytes = PinpadChannel.lengthToBytes(byteLen);
				byte[] data = channel.receive(new byte[] { (byte) 0xc0, (byte) 0x02, (byte) 0x00, (byte) 0x3c,
						lenBytes[0], lenBytes[1] }, 5000);
				logger.debug("[proDesdecrypt]:Decryption result:" + (data == null ? "null" : ISOUtils.hexString(data)));
				byte[] cipherText = new byte[byteLen];
				// The result is the last byteLen letters of the fetch reply, decoded to half as
				// many bytes.
				System.arraycopy(data, data.length - byteLen, cipherText, 0, cipherText.length);

				logger.debug("[proDesdecrypt]:Decryption result2:" + (cipherText == null ? "null" : ISOUtils.hexString(cipherText)));

				logger.debug("[proDesdecrypt]:Decryption result3:" + (asciiToNibbles(cipherText, byteLen) == null ? "null" : ISOUtils.hexString(asciiToNibbles(cipherText, byteLen))));
				return asciiToNibbles(cipherText, byteLen);
			} else {
				logger.error("[proDesdecrypt]:The format is wrong. Not end with 02");
				return null;
			}
		}
	}

	/**
	 * Loads a working key for each pad type. PP60 returns the check value. SP10 either stores PIN
	 * and data keys in the key file for later installation, or loads MAC keys on the pad at once.
	 * SP100 sends one tagged request with an optional 3-byte check value. Success returns null for
	 * SP10 and SP100, and failures throw.
	 */
	private byte[] loadWorkingKey3(WorkingKeyType wkType, int mainKeyIndex, int wordKeyIndex, byte[] wkData,
			byte[] checkValue) {
		logger.debug("[loadWorkingKeyWithCheckValue]:type" + wkType + ";mainKeyIndex:" + mainKeyIndex
				+ ";workingKeyIndex:" + wordKeyIndex);
		logger.debug("[loadWorkingKeyWithCheckValue]:data" + (wkData == null ? "null" : ISOUtils.hexString(wkData))
				+ "checkValue:" + (checkValue == null ? "null" : ISOUtils.hexString(checkValue)));
		if (pinpadType == ExternalPinpadType.PP60) {
			// Answer "00" returns the check value. "41", "42", "43", "45" and "46" get labels
			// before the exception.
			LoadWorkingKeyCommand.Response answer = sendCommand(
					new LoadWorkingKeyCommand(wkType, mainKeyIndex, wordKeyIndex, wkData));
			String answerCode = answer.getAnswerCode();
			if ("00".equals(answerCode)) {
				byte[] kcv = answer.getCheckValue();
				logger.info("[loadWorkingKeyWithCheckValue]:load wk check:" + Dump.getHexDump(kcv));
				return kcv;
			} else {
				String error = "Error";
				if ("41".equals(answerCode))
					error = "Kcv error";
				else if ("42".equals(answerCode))
					error = "key tag error";
				else if ("43".equals(answerCode))
					error = "Invalid index";
				else if ("45".equals(answerCode))
					error = "Mainkey data length error";
				else if ("46".equals(answerCode))
					error = "Invalid TR31 format";
				throw new DeviceRTException(-103,
						"load working key failed: AnswerCode = " + answerCode + "ERROR = " + error);
			}
		} else if (pinpadType == ExternalPinpadType.SP10) {
			boolean ret = false;
			// SP10 master-key slots are numbered 0-167.
			if (mainKeyIndex < 0 || mainKeyIndex > 167) {
				logger.error("[loadWorkingKeyWithCheckValue]:参数错误，主密钥索引不在0-167范围内");
				throw new DeviceInvokeException("主密钥索引不在0-167");
			}
			// The cache is cleared before every SP10 load, so the next activation starts fresh.
			cachedIndexW = -1;
			cachedIndexX = -1;
			cachedIndexY = -1;
			cachedKeyType = null;
			// PIN and data keys are only saved here; runPinInput, desEncrypt and the decrypt
			// methods install them on the pad when needed. MAC keys go to the pad now, in slot
			// instanceCount, with 0x31 or 0x32. Any other type leaves ret false and throws.
			switch (wkType) {
			case PININPUT:
				ret = saveKeyValue("PININPUT", ISOUtils.hexString(wkData));
				break;
			case MAC:
				ret = loadWorkingKey2(0x31, mainKeyIndex, instanceCount, wkData, WorkingKeyType.MAC);
				break;
			case DATAENCRYPT:
				ret = saveKeyValue("DATAENCRYPT", ISOUtils.hexString(wkData));
				break;
			case MAC_SM4:
				ret = loadWorkingKey2(0x32, mainKeyIndex, instanceCount, wkData, WorkingKeyType.MAC);
				break;
			case PININPUT_SM4:
				ret = saveKeyValue("PININPUT_SM4", ISOUtils.hexString(wkData));
				break;
			case DATAENCRYPT_SM4:
				ret = saveKeyValue("DATAENCRYPT_SM4", ISOUtils.hexString(wkData));
				break;
			default:
				break;
			}
			if (!ret) {
				throw new DeviceRTException(-103, "load working key failed");
			}

		} else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
			byte[] textHeadData = new byte[] { 0x35, 0x30 };
			// Layout: [0] master index, [1] family (DES 2, SM4 3, AES 1), [2] usage (PIN 0, MAC 1,
			// data 2), [3] working index, [4-5] key length, the key from offset 6, and then the
			// first 3 check bytes when at least 3 are given.
			byte[] textBodyData = new byte[wkData.length + HEADER_LENGTH];
			if (checkValue == null || checkValue.length < 3) {
			} else {
				textBodyData = new byte[wkData.length + HEADER_LENGTH + 3];
			}
			textBodyData[0] = (byte) mainKeyIndex;
			switch (wkType) {
			case PININPUT:
				textBodyData[1] = 0x02;
				textBodyData[2] = 0x00;
				break;
			case MAC:
				textBodyData[1] = 0x02;
				textBodyData[2] = 0x01;
				break;
			case DATAENCRYPT:
				textBodyData[1] = 0x02;
				textBodyData[2] = 0x02;
				break;
			case PININPUT_SM4:
				textBodyData[1] = 0x03;
				textBodyData[2] = 0x00;
				break;
			case MAC_SM4:
				textBodyData[1] = 0x03;
				textBodyData[2] = 0x01;
				break;
			case DATAENCRYPT_SM4:
				textBodyData[1] = 0x03;
				textBodyData[2] = 0x02;
				break;
			case PININPUT_AES:
				textBodyData[1] = 0x01;
				textBodyData[2] = 0x00;
				break;
			case MAC_AES:
				textBodyData[1] = 0x01;
				textBodyData[2] = 0x01;
				break;
			case DATAENCRYPT_AES:
				textBodyData[1] = 0x01;
				textBodyData[2] = 0x02;
				break;
			default:
				break;
			}
			textBodyData[3] = (byte) wordKeyIndex;
			byte[] workingKeyLen = ISOUtils.intToBytes(wkData.length, 2, true);
			System.arraycopy(workingKeyLen, 0, textBodyData, 4, workingKeyLen.length);
			System.arraycopy(wkData, 0, textBodyData, HEADER_LENGTH, wkData.length);

			if (checkValue == null || checkValue.length < 3) {
			} else {
				System.arraycopy(checkValue, 0, textBodyData, wkData.length + HEADER_LENGTH, 3);
			}
			byte[] rspLoadWorkingCode = channel.sendPacket(textHeadData, textBodyData, 5000, true);
			// 21 is 0x15, the same failure marker the other SP100 paths check. On a usable reply
			// the channel is cleared before parsing.
			if (rspLoadWorkingCode != null && rspLoadWorkingCode[0] != 21) {
				channel.clear();
				logger.debug("[loadWorkingKeyWithCheckValue]:装载工作响应结果"
						+ (rspLoadWorkingCode == null ? "null" : ISOUtils.hexString(rspLoadWorkingCode)));
				if (Arrays.equals(new byte[] { rspLoadWorkingCode[0], rspLoadWorkingCode[1] }, new byte[] {})) {
					// The answer code is at offsets 3-4. Non-"00" codes throw, with labels for
					// "02", "42", "43", "45" and "46".
					if (Arrays.equals(new byte[] { rspLoadWorkingCode[3], rspLoadWorkingCode[4] },
							new byte[] { 0x30, 0x30 })) {
						logger.info("[loadWorkingKeyWithCheckValue]:装载工作密钥成功");
						return null;
					} else {
						logger.error("[loadWorkingKeyWithCheckValue]:装载工作密钥失败");
						String error = "Error";
						String answerCode = new String(
								new byte[] { rspLoadWorkingCode[3], rspLoadWorkingCode[4] });
						if ("02".equals(answerCode))
							error = "General error";
						else if ("42".equals(answerCode))
							error = "bad key tag";
						else if ("43".equals(answerCode))
							error = "bad key index";
						else if ("45".equals(answerCode))
							error = "bad data length ";
						else if ("46".equals(answerCode))
							error = "Invalid block";
						throw new DeviceRTException(-103,
								"load working key failed: AnswerCode = " + answerCode + "ERROR = " + error + ",res="
										+ (rspLoadWorkingCode == null ? "null"
												: ISOUtils.hexString(rspLoadWorkingCode)));
					}

				} else {
					throw new DeviceRTException(-103, "load working key failed,res="
							+ (rspLoadWorkingCode == null ? "null" : ISOUtils.hexString(rspLoadWorkingCode)));
				}
			} else {
				logger.debug(""
						+ (rspLoadWorkingCode == null ? "null" : ISOUtils.hexString(rspLoadWorkingCode)));
				throw new DeviceRTException(-103,
						"load working key failed,res=" + (rspLoadWorkingCode == null ? "null"
								: ISOUtils.hexString(rspLoadWorkingCode)));
			}
		}
		return null;

	}

	public boolean isRestructureCommand() {
		logger.debug("[isRestructureCommand] isRestructureCommand:" + autoConnect);
		return autoConnect;
	}
	
	// Cuts the text to a display width of 16, counting wide characters as 2.
	private DisplayLine truncateToWidth(String content) {
		// A char whose binary form is longer than 8 digits, meaning a code of 256 or more, takes
		// two cells; any other char takes one. A wide char is accepted only while width is under
		// 15, so the total never exceeds 16. Fifteen ASCII characters followed by a wide one stop
		// at width 15.
		int width = 0;
		int index = 0;
		char[] charList = content.toCharArray();
		for (int i = 0; i < charList.length; i++) {
			String code = Integer.toBinaryString(charList[i]);
			if (code.length() > 8) {
				if (width < 15) {
					width += 2;
				} else {
					break;
				}
			} else {
				if (width < 16) {
					width++;
				} else {
					break;
				}
			}
			index++;
		}
		// The returned text keeps only the accepted characters, and the width is the total number
		// of cells they use.
		content = content.substring(0, index);
		return new DisplayLine(content, width);
	}

	// The encrypt and decrypt paths call the DUKPT and SM4 helpers under these names as well.
	private byte[] encryptDukpt(int index, byte[] data, byte[] iv, boolean encrypt) {
		// encrypt=true gives DUKPT encryption modes, and false gives decryption modes.
		return encryptDukptOverseas(index, data, iv, encrypt);
	}

	private byte[] dukptCrypt(int index, byte[] data, byte[] iv, boolean encrypt) {
		// Same call as encryptDukpt; the decrypt path passes false here.
		return encryptDukptOverseas(index, data, iv, encrypt);
	}

	private byte[] encryptPinDes(int index, byte[] data, byte[] iv, boolean encrypt) {
		// encrypt=true gives SM4 encryption modes, and false gives decryption modes.
		return encryptSm4Overseas(index, data, iv, encrypt);
	}

	private byte[] sm4Crypt(int index, byte[] data, byte[] iv, boolean encrypt) {
		// Same call as encryptPinDes; the decrypt path passes false here.
		return encryptSm4Overseas(index, data, iv, encrypt);
	}
}
