/*
 * Drives an external PIN pad and exposes PIN entry, key loading, MAC, encryption, decryption,
 * display and key-pair functions behind one interface. Each public method branches on pinpadType.
 * PP60 sends typed command objects through execute and invoke. SP10 sends ESC-letter payloads
 * whose binary fields travel two characters per byte (encryptData and decryptData), and its
 * results usually come back in three reads: a status ending in 0x02, a length byte, then the
 * encoded data. SP100_OVERSEAS sends two-byte command codes in BCD-length frames built by
 * exchangeData, and most of its good replies are answered with an ACK from reset(). SP10 PIN and
 * data working keys are kept as hex in a properties file and installed by loadWorkingKey2 just
 * before use; four cache fields let that call skip a reload, and many callers clear them to force
 * one.
 */
package com.newland.me.module.pinpad;

import android.content.Context;
import android.os.Build;
import com.newland.me.command.pinpad.MacCommand;
import com.newland.me.command.pinpad.PinCommand;
import com.newland.me.module.serial.SerialPortChannel;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDevice;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.ResponseHandler;
import com.newland.mtypex.command.CommandResponse;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import com.newland.me.SupportMSDAlgorithm;
import com.newland.me.command.pinpad.EncryptCommand;
import com.newland.me.command.pinpad.LoadWorkingKeyCommand;
import com.newland.me.command.pinpad.PortInitCommand;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;
import com.newland.me.command.pinpad.DecryptRequest;
import com.newland.me.command.pinpad.ExtKeyboardRequest;
import com.newland.me.command.pinpad.MainKeyLoadRequest;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.module.common.externalPin.ExtTransResult;
import com.newland.me.command.pinpad.DataEncryptRequest;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import java.util.List;
import com.newland.mtype.module.common.pin.KekUsingType;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * 外设PIN键盘模块
 * 外置密码键盘模块
 * External PIN pad module driving PP60, SP10 and overseas SP100 pinpads.
 */
// External pinpad input: commands sent to the pinpad for master key and key loading,
// key pair generation, SM3 calculation, decryption and working key activation.
public class ExternalPinpadModule extends AbstractModule implements ExternalPinInput {

    /**
     * Only the Context constructor creates this channel, so the serial-based paths need that
     * constructor; each transport method opens it, writes, reads and closes it again.
     */
    private SerialPortChannel serialPort; /* 串口设备通道 */
    /**
     * Baud rate handed to serialPort.setconfig. pinPadPortInit replaces it from the BaudrateType
     * enum, and an enum value outside its switch keeps the previous rate.
     */
    private int baudRate = 115200;
    /**
     * Algorithm code that encrypt(WorkingKey, ...) passes to activateWorkingKey for SP10. 0x31 is
     * the same value startPinEntry tests to choose the non-SM4 PIN key.
     */
    private int PIN_CMD_BASE = 0x31;

    /**
     * Format bytes given to setconfig together with baudRate: data bits, parity text, stop bits,
     * then a fixed "NN" suffix, as pinPadPortInit rebuilds it.
     */
    private String frameFormat = "8N1NN";
    /**
     * Chooses the protocol branch in almost every public method. It stays PP60 until one of the
     * setPinpadType methods is called.
     */
    private ExternalPinpadType pinpadType = ExternalPinpadType.PP60;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinpadModule.class);
    /**
     * Used by saveProperty and loadProperty, which name the properties file after this context's
     * package. It is null when the one-argument constructor is used.
     */
    private Context context;

    /**
     * These four fields cache the last working-key install. loadWorkingKey2 returns early when its
     * algorithm, main key index, slot and key type all equal them. The three-argument
     * activateWorkingKey overwrites the first three, and callers reset all four to -1/null so that
     * the next load goes to the pad.
     */
    private int lastKeyIndex = -1;
    private int activeKeyVersion = -1;
    private int activeKeySlot = -1;
    private WorkingKeyType currentWorkingKeyType = null;
    /**
     * Serial port type from setPinpadType. With value 2, pinPadPortInit applies setconfig once;
     * with any other value, readResponse, reset, sendFrame and sendAndReceive reapply it each time
     * they open the port.
     */
    private int connectMode;

    /**
     * Leaves serialPort and context null, so the serial paths and the properties-file paths need
     * the other constructor.
     */
    public ExternalPinpadModule(AbstractDevice dev) {
        super(dev);
        device = dev;
    }

    private Device device;


    /**
     * Builds the serial channel from the device and context. The same context later names the
     * properties file that holds SP10 working keys.
     */
    public ExternalPinpadModule(AbstractDevice dev, Context context) {
        super(dev);
        this.context = context;
        device = dev;
        serialPort = new SerialPortChannel(dev, context);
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

    /**
     * Changes only the protocol branch. Unlike the two-argument form, it leaves the port type,
     * connectMode and the working-key cache as they were.
     */
    @Override
    public void setPinpadType(ExternalPinpadType pinpadType) {
        this.pinpadType = pinpadType;
    }

    /**
     * @param pinpadType 外部键盘的类型
     * @param portType 串口类型
     */
    @Override
    public void setPinpadType(ExternalPinpadType pinpadType, int portType) {
        this.pinpadType = pinpadType;
        connectMode = portType;
        // The channel gets portType before the model check below. The channel keeps portType even
        // when connectMode is then forced to 0, and a 0 makes the transport methods reapply
        // setconfig on every open.
        serialPort.selectSerialPortType(portType);
        // On the two listed device models, connectMode becomes 0 whatever portType was passed.
        if (Build.MODEL.equals("CPOS X5") || Build.MODEL.equals("CPOS X3")){
            connectMode = 0;
        }
        // Clearing the cache makes the next loadWorkingKey2 send its key to the pad instead of
        // trusting a match left from the previous pad type.
        lastKeyIndex = -1;
        activeKeyVersion = -1;
        activeKeySlot = -1;
        currentWorkingKeyType = null;
        logger.debug("对象:" + lastKeyIndex + "：" + activeKeyVersion + "：" + activeKeySlot + ":" + pinpadType+ " portType:" + connectMode);
    }


    /**
     * Starts PIN entry and reports the result through pinInputListener. PP60 runs asynchronously
     * through invokeAsync. SP10 runs startPinEntry on the calling thread, so the listener fires
     * before this returns. SP100_OVERSEAS blocks for one request and reply, then either fires the
     * listener or throws DeviceRTException with code -103.
     */
    @Override
    public void startExternalPinInput(WorkingKey mkskWorkingKey, KeyManageType keyManageType,
                                      AccountInputType accountUsage, String pan, int pinLeastLength, byte[] customData,
                                      boolean sensitiveData, long timeout, TimeUnit tu, int pinMaxLength,
                                      DeviceEventListener<PinInputEvent> pinInputListener) {
        /* PP60 按照自己的走，SP10 调用响应的接口 */
        if (pinpadType == ExternalPinpadType.PP60) {
            // The command gets the timeout in whole seconds, truncated by toSeconds, so 1500 ms
            // becomes 1. The host waits 3 seconds longer, so the pad's own timeout result can
            // arrive before invokeAsync stops waiting.
            int timeout_second = (int) tu.toSeconds(timeout);
            int asynTimeout = timeout_second + 3;

            PinCommand c = new PinCommand(mkskWorkingKey, keyManageType, accountUsage, pan, pinLeastLength,
                    customData, sensitiveData, timeout_second, pinMaxLength);

            invokeAsync(c, asynTimeout, TimeUnit.SECONDS, pinInputListener,
                    new ResponseHandler.EventConverter() {
                        public PinInputEvent toPinInputEvent(CommandResponse resp) {
                            PinInputEvent event;

                            try {
                                resp = logTransferCmdSend(resp);
                                // A null response becomes an empty PinInputEvent, the same event
                                // form used below for a user cancel.
                                if (null == resp) {
                                    event = new PinInputEvent();
                                } else {
                                    // instance of PinNotification
                                    if (resp instanceof PinCommand.PinNotification) {
                                        PinCommand.PinNotification notify = (PinCommand.PinNotification) resp;
                                        // Notify code 13 maps to ENTER and 10 to BACKSPACE. Any
                                        // other code becomes an error event that carries the code
                                        // as a hex dump.
                                        if (notify.getNotifyCode() == 13) {
                                            event = new PinInputEvent(PinInputEvent.NotifyStep.ENTER);
                                        } else if (notify.getNotifyCode() == 10) {
                                            event = new PinInputEvent(PinInputEvent.NotifyStep.BACKSPACE);
                                        } else {
                                            DeviceInvokeException cause = new DeviceInvokeException(
                                                    "unknown notification type!"
                                                            + Dump.getHexDump(new byte[]{(byte) notify.getNotifyCode()}));
                                            event = new PinInputEvent(cause);
                                        }

                                    } else {
                                        // it is pinResult
                                        PinCommand.PinResult pinResult = (PinCommand.PinResult) resp;

                                        // Return code 6 (CANCEL_RETURN_CODE) means a user cancel
                                        // and yields an empty event. Any other result is passed on
                                        // as PIN length and PIN block without further checks on
                                        // the code.
                                        if (CANCEL_RETURN_CODE == pinResult.getReturnCode()) {
                                            logger.debug("user cancel input:return code:" + pinResult.getReturnCode());
                                            event = new PinInputEvent();
                                        } else {
                                            event = new PinInputEvent(pinResult.getPinLength(), pinResult.getPinBlock(),
                                                    null);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception, including a failed cast when the response is
                                // neither a notification nor a result, is delivered as an error
                                // event instead of leaving the converter.
                                event = new PinInputEvent(e);
                            }
                            return event;
                        }

                        @Override
                        public DeviceEvent toDeviceEvent(CommandResponse resp) {
                            return toPinInputEvent(resp);
                        }
                    });

            // Kept so that cancelPinInput can cancel this command later. It is assigned after
            // invokeAsync has already started the command.
            pendingPinRequest = c;

        } else if (pinpadType == ExternalPinpadType.SP10) {

            // MKSK uses algorithm 49 (0x31) and SM4 uses 50 (0x32). startPinEntry loads PININPUT
            // only for 0x31 and PININPUT_SM4 otherwise. Without an account the PAN is passed as
            // null, and startPinEntry replaces it with sixteen zeros.
            if (keyManageType == KeyManageType.MKSK) {
                if (accountUsage == AccountInputType.USE_ACCOUNT) {
                    try {
                        startPinEntry(49,4,pinLeastLength,pinMaxLength,pan,(int)tu.toSeconds(timeout),pinInputListener);
                    } catch (Exception e) {
                        // Exceptions from startPinEntry become error events. The
                        // UnsupportedOperationException for other account modes sits outside these
                        // try blocks and reaches the caller.
                        pinInputListener.onEvent(new PinInputEvent(e), null);
                    }
                } else if (accountUsage == AccountInputType.UNUSE_ACCOUNT) {
                    try {
                        startPinEntry(49,4,pinLeastLength,pinMaxLength,null,(int)tu.toSeconds(timeout),pinInputListener);
                    } catch (Exception e) {
                        pinInputListener.onEvent(new PinInputEvent(e), null);
                    }

                } else
                    throw new UnsupportedOperationException(accountUsage
                            + "不支持该账户模式，只支持带主账号或者不带主账号");

            } else if (keyManageType == KeyManageType.SM4) {// SM4加密
                if (accountUsage == AccountInputType.USE_ACCOUNT) {
                    try {
                        startPinEntry(50,4,pinLeastLength,pinMaxLength,pan,(int)tu.toSeconds(timeout),pinInputListener);
                    } catch (Exception e) {
                        pinInputListener.onEvent(new PinInputEvent(e), null);
                    }

                } else if (accountUsage == AccountInputType.UNUSE_ACCOUNT) {
                    try {
                        startPinEntry(50,4,pinLeastLength,pinMaxLength,null,(int)tu.toSeconds(timeout),pinInputListener);                    } catch (Exception e) {
                        pinInputListener.onEvent(new PinInputEvent(e), null);
                    }
                } else
                    throw new UnsupportedOperationException(accountUsage
                            + "不支持该账户模式，只支持带主账号或者不带主账号");
            } else
                throw new UnsupportedOperationException("不支持该密钥体系，只支持MKSK");

        }else  if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {

            // pan must be non-null here. Its characters are taken in the platform default charset
            // as the card number field.
            byte[]pan1= pan.getBytes();

            byte[] cmd_min_max_pin=new byte[2];
            cmd_min_max_pin[0]=0x33;
            cmd_min_max_pin[1]=0x32;

            // Fixed fields add 14 bytes around the PAN. With a 16-digit PAN the content is 30
            // bytes: index at 0, zeros at 1-2, PAN at 3-18, FS at 19, zeros at 20-21, minimum PIN
            // length at 22, zero at 23, timeout at 24, zero at 25, and four FS bytes at 26-29.
            byte[]content = new byte[14 + pan1.length];

            // byte 0  密钥索引
            content[0] = (byte) mkskWorkingKey.getIndex();

            content[1] = (byte) 0x00;

            content[2] =  ( byte)0x00;

            //byte   3 到  3 + pan1.length 卡号
            logger.debug("clearPan length：" + pan1.length);

            System.arraycopy(pan1,0,content,3,pan1.length);

            //3 + pan1.length	FS		0x1C

            content[3 + pan1.length] = 0x1C;
            content[4 + pan1.length] = 0x00;

            content[5 + pan1.length] = 0x00;

            //6 + pan1.length	最小密码长度
            content[6 + pan1.length] =(byte) pinLeastLength;

            // A zero follows, then the timeout as one byte of seconds. Values above 255 wrap, so
            // 300 s is sent as 44.
            content[7 + pan1.length] = 0x00;

            //8 + pan1.length	超时时间
            content[8 + pan1.length] =(byte) ((int) tu.toSeconds(timeout));

            content[9 + pan1.length] = 0x00;

            //10 + pan1.length	FS		0x1C
            content[10 + pan1.length] = 0x1C;

            //11 + pan1.length	FS		0x1C
            content[11 + pan1.length] = 0x1C;

            //12 + pan1.length	FS		0x1C
            content[12 + pan1.length] = 0x1C;

            //13 + pan1.length	FS		0x1C
            content[13 + pan1.length] = 0x1C;

            // The 60 is the number of single-byte read attempts sendFrame makes while waiting for
            // the reply to start, not a count of seconds.
            byte[] re = sendFrame(cmd_min_max_pin,content,60);
            // A null reply, or a reply that is a lone NAK (0x15), means the pad did not accept the
            // request.
            if (re == null || re[0] == ERROR_MARKER) {
                logger.error("输密码发起失败，响应结果"+(re==null?"null":ISOUtils.hexString(re)));
                throw new DeviceRTException(-103, "start input pin failed,"+"res="+(re==null?"null":ISOUtils.hexString(re)));
            } else {
                logger.error("输密码响应结果"+(re==null?"null":ISOUtils.hexString(re)));
                // A usable reply is acknowledged with one 0x06 byte from reset() before it is
                // interpreted.
                reset();
                // The reply must start with command code 0x33 0x33. Bytes 3-4 carry the ASCII
                // answer code, and 0x30 0x30 ("00") means success.
                if (Arrays.equals(new byte[]{re[0], re[1]}, new byte[]{0x33, 0x33})) {
                    if (Arrays.equals(new byte[]{re[3], re[4]}, new byte[]{0x30, 0x30})) {
                        logger.debug("输密码成功，键值"+re[5]);
                        // On success, byte 5 decides the case. 0x36 is a cancel and gives an empty
                        // event. 0x30 with a PIN length of 0 in byte 6 gives a zero-length event.
                        // Anything else is read as a length in byte 6 followed by an 8-byte PIN
                        // block from byte 7.
                        if (Arrays.equals(new byte[]{re[5]}, new byte[]{0x36})) {
                            logger.debug("按了取消键");
                            pinInputListener.onEvent(new PinInputEvent(),null);
                        } else if (Arrays.equals(new byte[]{re[5]}, new byte[]{0x30}) && re[6] == 0) {
                            logger.debug("直接按确认键");
                            pinInputListener.onEvent(new PinInputEvent(0, null,
                                    null), null);

                        } else {

                            byte pinLen = re[6];
                            logger.debug("密码长度"+pinLen);
                            byte[] pinBlock = new byte[8];
                            // A reply of at least 15 bytes is needed here. The block is passed on
                            // exactly as received.
                            System.arraycopy(re, 7, pinBlock, 0, pinBlock.length);

                            logger.debug("获取密码，响应结果"+ (pinBlock == null ? "null" : ISOUtils.hexString(pinBlock)));
                            pinInputListener.onEvent(new PinInputEvent(pinLen, pinBlock,
                                    null), null);
                        }
                    } else {
                        logger.debug("输密码失败");
                        String err = "Error";
                        String answerCode = new String(
                                new byte[]{re[3], re[4]});

                        // Answer code "04" is reported through the listener like a cancel. Every
                        // other failing code only chooses the text of the -103 exception.
                        if ("02".equals(answerCode)) {
                            err = "General error";
                        } else if ("04".equals(answerCode)) {
                            err = "Cancelled";
                            pinInputListener.onEvent(new PinInputEvent(), null);
                            return;
                        } else if ("42".equals(answerCode)) {
                            err = " Bad Key Tag";
                        } else if ("43".equals(answerCode)) {
                            err = "Bad Key Index";
                        }

                        throw new DeviceRTException(
                                -103,
                                "input pin failed: AnswerCode = " + answerCode
                                        + "ERROR = " + err + ",res="+(re == null ? "null" : ISOUtils.hexString(re)));
                    }
                } else {
                    throw new DeviceRTException(-103, "input pin  failed,"+"res="+(re == null ? "null" : ISOUtils.hexString(re)));
                }
            }

        }
    }

    /**
     * Blocking PIN entry, supported only for PP60. It returns null on timeout or when a
     * notification arrives instead of a result, and an empty event for a user cancel. SP10 and
     * SP100_OVERSEAS throw UnsupportedOperationException.
     */
    @Override
    public PinInputEvent startExternalPinInput(WorkingKey mkskWorkingKey, KeyManageType keyManageType,
                                               AccountInputType accountUsage, String pan, int pinLeastLength, byte[] customData,
                                               boolean sensitiveData, long timeout, TimeUnit tu, int pinMaxLength) {
        if (pinpadType == ExternalPinpadType.PP60) {
            int timeout_second = (int) tu.toSeconds(timeout);
            int asynTimeout = timeout_second + 3;

            PinCommand c = new PinCommand(mkskWorkingKey, keyManageType, accountUsage, pan, pinLeastLength,
                    customData, sensitiveData, timeout_second, pinMaxLength);

            // Stored before the blocking invoke, so that cancelPinInput, called from another
            // thread, can find and cancel the command while this call waits.
            pendingPinRequest = c;

            CommandResponse resp = invoke(c, asynTimeout, TimeUnit.SECONDS);

            // synch method: return null  for timeout
            if (null == resp) {
                return null;
            } else {
                // instance of PinNotification
                if (resp instanceof PinCommand.PinNotification) {
                    logger.debug("not support notification using blocking method!");
                    return null;

                } else {
                    // it is pinResult
                    PinCommand.PinResult pinResult = (PinCommand.PinResult) resp;

                    if (CANCEL_RETURN_CODE == pinResult.getReturnCode()) {
                        logger.debug("user cancel input:return code:" + pinResult.getReturnCode());
                        return new PinInputEvent();
                    } else {
                        return new PinInputEvent(pinResult.getPinLength(), pinResult.getPinBlock(),
                                null);
                    }
                }
            }
        } else if (pinpadType == ExternalPinpadType.SP10 || pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            throw new UnsupportedOperationException("不支持该方法");
        }
        return null;
    }


    /**
     * Cancels PIN entry in the way each pad type needs. No result is reported to the caller.
     */
    @Override
    public void cancelPinInput() {
        // PP60 clears pendingPinRequest before cancelling, so a repeated cancel finds nothing and
        // does not cancel the same command twice.
        if (pinpadType == ExternalPinpadType.PP60) {
            // cancel current pin request.
            if (pendingPinRequest != null) {
                PinCommand tmp = pendingPinRequest;
                pendingPinRequest = null;
                tmp.cancel();
            }

        } else if (pinpadType == ExternalPinpadType.SP10) {
            // SP10 sends the ESC 'Z' frame from checkReady on a new thread, so the caller does not
            // sit through sendFrame's read attempts.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkReady();
                }
            }).start();
        }else if ( pinpadType== ExternalPinpadType.SP100_OVERSEAS){
            // SP100_OVERSEAS sends command 0x33 0x38 with no data and only logs the reply.
            // sendAndReceive would skip the wait for this code, but sendFrame, used here, still
            // reads for up to 5 attempts.
            byte [] cmd_exit_pin=new byte[2];
            cmd_exit_pin[0]=0x33;
            cmd_exit_pin[1]=0x38;
            int timeout = 5;
            byte [] respData = sendFrame(cmd_exit_pin, null,timeout);
            logger.debug("取消输密码结果："+(respData == null ? "null" : ISOUtils.hexString(respData)));
        }
    }

    /**
     * Computes a MAC. PP60 uses MacCommand. SP10 either chains single-block pad operations in
     * calcMac2 or has the pad compute the MAC through calculateMac. SP100_OVERSEAS sends command
     * 0x38 0x43. For SP10 the mode argument is used as the main key index and the static keyIndex
     * (1) as the working-key slot.
     */
    @Override
    public byte[] calcMac(MacAlgorithm algorithm, WorkingKey key, byte[] data, int mode) {
        if (pinpadType == ExternalPinpadType.PP60) {
            return ((MacCommand.MacCommandResult) invoke(new MacCommand(algorithm, key, data, mode))).getMac();
        }
        if (pinpadType == ExternalPinpadType.SP10) {
            if (algorithm == MacAlgorithm.MAC_ECB) {
                return calcMac2(49, mode, data, algorithm);
            }
            if (algorithm == MacAlgorithm.SM4) {
                return calcMac2(50, mode, data, algorithm);
            }
            if (algorithm == MacAlgorithm.MAC_X99) {
                // The version bytes are turned into hex text and compared as strings with the
                // literal, so the comparison is lexicographic. A null version always falls through
                // to calcMac2.
                byte[] version = getFirmwareVersion();
                logger.debug("version= " + (version == null ? null : ISOUtils.hexString(version)));
                // 固件版本不低于该值时使用另一条MAC指令
                if (version != null && "000056312E3035".compareTo(ISOUtils.hexString(version)) <= 0) {
                    return calculateMac((byte) 0, 49, mode, keyIndex, data);
                }
                return calcMac2(49, mode, data, algorithm);
            }
            if (algorithm == MacAlgorithm.MAC_X919) {
                // X919 always goes to the pad-side calculation, with scheme 2 and algorithm code
                // 51.
                return calculateMac((byte) 2, 51, mode, keyIndex, data);
            }
            if (algorithm == MacAlgorithm.MAC_9606) {
                return calcMac2(49, mode, data, algorithm);
            }
            // Any other algorithm gives null for SP10 rather than an exception.
            return null;
        }
        if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] cmd_calc_mac = {0x38, 0x43};
            String macData = prepareMacData(data) == null ? null : ISOUtils.hexString(prepareMacData(data));
            logger.debug("mac计算的数据为：" + macData);
            byte[] macBytes = ISOUtils.hex2byte(macData);
            // Content layout: key index, 0, algorithm code, packet flag, two-byte length, the
            // data, then two zero bytes. It is 8 bytes longer than macBytes.
            byte[] content = new byte[8 + macBytes.length];
            content[0] = (byte) key.getIndex();
            content[1] = 0x00;
            // The pad's algorithm codes do not follow the enum order: ECB 2, X99 0, X919 1, 9606
            // 3. SM4 and any other value are rejected.
            switch (algorithm) {
                case MAC_ECB:
                    content[2] = 2;
                    break;
                case MAC_X99:
                    content[2] = 0;
                    break;
                case MAC_X919:
                    content[2] = 1;
                    break;
                case MAC_9606:
                    content[2] = 3;
                    break;
                default:
                    throw new UnsupportedOperationException("The overseas  of sp100 does not support this macAlgorithm");
            }
            byte[] resp;
            // Up to 1024 bytes (MAC_BLOCK_SIZE) go out in one frame with flag 3. Longer data is
            // sent over several frames.
            if (null != macBytes && macBytes.length > MAC_BLOCK_SIZE) {
                // 数据超长时分包发送：0 首包，1 中间包，2 末包
                boolean isFirst = true;
                byte[] remaining = macBytes;
                // remaining shrinks by 1024 on each pass and decides the next flag. For 2500
                // bytes, pass one uses flag 0 and leaves 1476, pass two uses flag 1 and leaves
                // 452, and pass three uses flag 2 and leaves 0. Three frames go out, and only the
                // last reply is kept in resp.
                do {
                    if (isFirst) {
                        byte[] block = new byte[MAC_BLOCK_SIZE];
                        System.arraycopy(remaining, 0, block, 0, block.length);
                        byte[] rest = new byte[remaining.length - block.length];
                        System.arraycopy(remaining, block.length, rest, 0, rest.length);
                        remaining = rest;
                        content[3] = 0;
                        byte[] len = ISOUtils.intToBytes(macBytes.length, 2, true);
                        System.arraycopy(len, 0, content, 4, len.length);
                        System.arraycopy(macBytes, 0, content, 6, macBytes.length);
                        content[6 + macBytes.length] = 0;
                        content[7 + macBytes.length] = 0;
                        isFirst = false;
                    } else if (remaining.length <= MAC_BLOCK_SIZE) {
                        content[3] = 2;
                        byte[] len = ISOUtils.intToBytes(macBytes.length, 2, true);
                        System.arraycopy(len, 0, content, 4, len.length);
                        System.arraycopy(macBytes, 0, content, 6, macBytes.length);
                        content[6 + macBytes.length] = 0;
                        content[7 + macBytes.length] = 0;
                        remaining = new byte[0];
                    } else {
                        byte[] block = new byte[MAC_BLOCK_SIZE];
                        System.arraycopy(remaining, 0, block, 0, block.length);
                        byte[] rest = new byte[remaining.length - block.length];
                        System.arraycopy(remaining, block.length, rest, 0, rest.length);
                        remaining = rest;
                        content[3] = 1;
                        byte[] len = ISOUtils.intToBytes(macBytes.length, 2, true);
                        System.arraycopy(len, 0, content, 4, len.length);
                        System.arraycopy(macBytes, 0, content, 6, macBytes.length);
                        content[6 + macBytes.length] = 0;
                        content[7 + macBytes.length] = 0;
                    }
                    // MAC_TIMEOUT_SECONDS (5) is used here as sendFrame's count of read attempts.
                    resp = sendFrame(cmd_calc_mac, content, MAC_TIMEOUT_SECONDS);
                } while (remaining.length > 0);
            } else {
                content[3] = 3;
                byte[] len = ISOUtils.intToBytes(macBytes.length, 2, true);
                System.arraycopy(len, 0, content, 4, len.length);
                System.arraycopy(macBytes, 0, content, 6, macBytes.length);
                content[6 + macBytes.length] = 0;
                content[7 + macBytes.length] = 0;
                resp = sendFrame(cmd_calc_mac, content, MAC_TIMEOUT_SECONDS);
            }
            if (resp != null && resp[0] != ERROR_MARKER) {
                logger.debug("mac计算响应结果" + (resp == null ? "null" : ISOUtils.hexString(resp)));
                reset();
                // A good reply starts with 0x38 0x44 and holds the answer code at bytes 4-5. On
                // "00" the MAC is the 8 bytes from index 6; it stays all zeros when the reply is 6
                // bytes or shorter.
                if (Arrays.equals(new byte[]{resp[0], resp[1]}, new byte[]{0x38, 0x44})) {
                    if (Arrays.equals(new byte[]{resp[4], resp[5]}, new byte[]{0x30, 0x30})) {
                        logger.debug("mac计算成功");
                        byte[] mac = new byte[8];
                        if (resp.length > 6) {
                            System.arraycopy(resp, 6, mac, 0, mac.length);
                        }
                        return mac;
                    }
                    logger.error("mac计算失败");
                    String err = "Error";
                    String answerCode = new String(new byte[]{resp[4], resp[5]});
                    if ("02".equals(answerCode)) {
                        err = "General error";
                    } else if ("42".equals(answerCode)) {
                        err = "bad key usage ";
                    } else if ("43".equals(answerCode)) {
                        err = "bad key index";
                    } else if ("45".equals(answerCode)) {
                        err = "bad data length ";
                    } else if ("04".equals(answerCode)) {
                        err = "Invalid command sequenc";
                    }
                    throw new DeviceRTException(-103,
                            "calcaute mac failed: AnswerCode = " + answerCode + "ERROR = " + err + ",res="
                                    + (resp == null ? "null" : ISOUtils.hexString(resp)));
                }
                throw new DeviceRTException(-103,
                        "calcaute mac failed,res=" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            }
            logger.debug("mac计算失败，响应结果" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            throw new DeviceRTException(-103,
                    "calcaute mac failed,res=" + (resp == null ? "null" : ISOUtils.hexString(resp)));
        }
        // Reached only for pad types other than the three handled above, because each of those
        // branches returns or throws.
        throw new UnsupportedOperationException("不支持该算法");
    }

    /**
     * Static, so shared by every instance: the working-key slot for SP10 MAC keys, both when
     * loadWorkingKey installs them and when calcMac and calcMac2 use them.
     */
    private static int keyIndex = 1; /* mac密钥索引值 */
    /**
     * Static slot for SP10 PIN and data keys. The four-argument activateWorkingKey treats this
     * slot as the one whose data key must be reinstalled from the properties file before each
     * block.
     */
    private static int workingKeyIndex = 0;



    /**
     * PP60 PIN command in progress. Both PP60 startExternalPinInput forms set it, and
     * cancelPinInput clears it.
     */
    private PinCommand pendingPinRequest;


    /*
     * used for mac
     */
    private static final int ALGO_ECB_FLAG = 1;
    private static final int KEY_TYPE_MKSK_FLAG = 1;
    private static final int KEY_TYPE_SM4_FLAG = 1;
    private static final int MAC_PARTIAL_FLAG = 2;
    private static final int ACCOUNT_USE_FLAG = 0;
    private static final int ACCOUNT_UNUSE_FLAG = 1;
    private static final int DEFAULT_FLAG = 0;

    /**
     * SM4 MAC variant chosen through setMacAlg. 0 chains blocks through the pad, and 1 XORs them
     * on the host first. Any other value falls through to the 8-byte path in calcMac2.
     */
    private int macAlg = 0;
    private static final int MAC_MIDDLE_FLAG = 1;
    private static final int MAC_SINGLE_FLAG = 2;

    private static final int ALGO_X99_FLAG = 2;
    private static final int ALGO_X919_FLAG = 2;

    /*
     * the static const
     */
    private static final int PORT_TYPE_DEFAULT = 1;
    /**
     * Return code that a PP60 PinResult uses for a user cancel.
     */
    private static final int CANCEL_RETURN_CODE = 6;

    private static final byte STX_CODE = (byte) 0x02;
    private static final byte ETX_CODE = (byte) 0x03;
    private static final byte STX_BYTES[] = new byte[]{STX_CODE};
    private static final byte ETX_BYTES[] = new byte[]{ETX_CODE};
    /**
     * Inserted after the two-byte command code in every SP100_OVERSEAS frame that exchangeData
     * builds.
     */
    private static final byte CMD_MAC_SELECTOR[] = new byte[]{0x2f};
    private static final byte CMD_PIN_SELECTOR[] = new byte[]{0x2e};
    /**
     * Used as the read-attempt count for SP100_OVERSEAS MAC frames.
     */
    private static final int MAC_TIMEOUT_SECONDS = 5;
    private static final byte RETURN_CODE_CANCEL = (byte)0x06;
    /**
     * NAK byte. A reply consisting of this single byte, from sendFrame or sendAndReceive, means
     * the pad refused the frame.
     */
    private static final byte ERROR_MARKER = 0x15;


    /**
     * Largest MAC chunk before calcMac switches to multi-frame sending. It matches the 1024-byte
     * chunk size the frame readers use for reply bodies.
     */
    private static final int MAC_BLOCK_SIZE = 1024;



    /**
     * A relative path, so java.io.File resolves it against the process working directory.
     * saveProperty and loadProperty append the package name plus ".properties".
     */
    private static final String PARAMETER_FILE_PATH = "data" + File.separator
            + "share" + File.separator + "ParameterFile" + File.separator;




    private static final byte ETX = 3;

    /**
     * Loads a working key under a main key. PP60 returns the pad's check value. SP10 sends MAC
     * keys to the pad at once but only stores PIN and data keys as hex, and returns null.
     * SP100_OVERSEAS sends command 0x35 0x30. Failures throw DeviceRTException -103, and an SP10
     * index outside 0-167 throws DeviceInvokeException.
     */
    @Override
    public byte[] loadWorkingKey(WorkingKeyType wkType, int mkIndex, int version, byte[] wk) {
        logger.debug("------loadWorkingKey-----" + ISOUtils.hexString(wk) + "mainKeyIndex:" + mkIndex);
        boolean wkResult = false;
        if (ExternalPinpadType.PP60 == pinpadType) {
            LoadWorkingKeyCommand.LoadWorkingKeyResponse loadWorkingKeyResp = (LoadWorkingKeyCommand.LoadWorkingKeyResponse) execute(
                    new LoadWorkingKeyCommand(wkType, mkIndex, version, wk));
            String answerCode = loadWorkingKeyResp.getAnswerCode();
            // Answer "00" returns the check value. Codes 41, 42, 43, 45 and 46 only change the
            // text of the -103 exception.
            if ("00".equals(answerCode)) {
                byte[] kcv = loadWorkingKeyResp.getCheckValue();
                logger.debug("load wk check:" + Dump.getHexDump(kcv));
                return kcv;
            } else {
                String error = "Error";
                if ("41".equals(answerCode)) {
                    error = "Kcv error";
                } else if ("42".equals(answerCode)) {
                    error = "key tag error";
                } else if ("43".equals(answerCode)) {
                    error = "Invalid index";
                } else if ("45".equals(answerCode)) {
                    error = "Mainkey data length error";
                } else if ("46".equals(answerCode)) {
                    error = "Invalid TR31 format";
                }
                throw new DeviceRTException(-103, "load working key failed: AnswerCode = " + answerCode + "ERROR = " + error);
            }
        } else if (ExternalPinpadType.SP10 == pinpadType) {
            String wkTypeFlag;
            // The SP10 range check runs before any state change or device traffic.
            if(mkIndex<0 || mkIndex>167){
                logger.error("-----------参数错误，主密钥索引不在0-167范围内");
                throw new DeviceInvokeException("主密钥索引不在0-167");
            }
            // Clearing the cache first makes a MAC load below always reach the pad, even if the
            // same tuple was installed earlier.
            lastKeyIndex = -1;
            activeKeyVersion = -1;
            activeKeySlot = -1;
            currentWorkingKeyType = null;
            switch (wkType) {
                case MAC:
                    wkTypeFlag = "MAC";
                    // MAC keys go to the pad now, with algorithm 49 for MAC and 50 for MAC_SM4,
                    // into the shared static slot keyIndex. MAC_SM4 is passed with type MAC, so
                    // neither load updates the cache.
                    wkResult = loadWorkingKey2(49, mkIndex, keyIndex, wk, WorkingKeyType.MAC);
                    break;
                case PININPUT:
                    wkTypeFlag = "PININPUT";
                    // PIN and data keys are not sent here. They are stored as hex under the type
                    // name and installed later by startPinEntry, decrypt or the four-argument
                    // activateWorkingKey, just before use.
                    wkResult = saveProperty(wkTypeFlag, ISOUtils.hexString(wk));
                    break;
                case DATAENCRYPT:
                    wkTypeFlag = "DATAENCRYPT";
                    wkResult = saveProperty(wkTypeFlag, ISOUtils.hexString(wk));
                    break;
                case MAC_SM4:
                    wkTypeFlag = "MAC_SM4";
                    wkResult = loadWorkingKey2(50, mkIndex, keyIndex, wk, WorkingKeyType.MAC);
                    break;
                case PININPUT_SM4:
                    wkTypeFlag = "PININPUT_SM4";
                    wkResult = saveProperty(wkTypeFlag, ISOUtils.hexString(wk));
                    break;
                case DATAENCRYPT_SM4:
                    wkTypeFlag = "DATAENCRYPT_SM4";
                    wkResult = saveProperty(wkTypeFlag, ISOUtils.hexString(wk));
                    break;
            }
            // A type outside the switch leaves wkResult false and ends in this exception.
            if (!wkResult) {
                throw new DeviceRTException(-103, "load working key failed");
            }
        } else if (ExternalPinpadType.SP100_OVERSEAS == pinpadType) {
            byte[] header = new byte[]{0x35, 0x30};
            // Frame body: main key index, 2, key type code (PIN 0, MAC 1, data 2), version,
            // two-byte key length, then the key. A 16-byte key gives 22 bytes.
            byte[] data = new byte[6 + wk.length];
            data[0] = (byte) mkIndex;
            data[1] = (byte) 2;
            switch (wkType) {
                case MAC:
                    data[2] = (byte) 1;
                    break;
                case PININPUT:
                    data[2] = (byte) 0;
                    break;
                case DATAENCRYPT:
                    data[2] = (byte) 2;
                    break;
                default:
                    throw new UnsupportedOperationException("The overseas  of sp100 does not support this workingkey type");
            }
            data[3] = (byte) version;
            byte[] passwordSizeArray = ISOUtils.intToBytes(wk.length, 2, true);
            System.arraycopy(passwordSizeArray, 0, data, 4, passwordSizeArray.length);
            System.arraycopy(wk, 0, data, 6, wk.length);
            // 5 is the read-attempt budget passed to sendFrame.
            byte[] response = sendFrame(header, data, 5);
            if (null == response || ERROR_MARKER == response[0]) {
                logger.debug("" + (response == null ? "null" : ISOUtils.hexString(response)));
                throw new DeviceRTException(-103, "load working key failed,res=" + (response == null ? "null" : ISOUtils.hexString(response)));
            }
            reset();

            logger.debug("装载工作响应结果" + (response == null ? "null" : ISOUtils.hexString(response)));
            if(!Arrays.equals(new byte[]{response[0],response[1]}, new byte[]{})){
                throw new DeviceRTException(-103, "load working key failed,res=" + (response == null ? "null" : ISOUtils.hexString(response)));
            }
            // Bytes 3-4 hold the ASCII answer code, and 48 48 is "00".
            if(Arrays.equals(new byte[]{response[3],response[4]}, new byte[]{48,48})){
                logger.debug("装载工作密钥成功");
            }else{
                logger.error("装载工作密钥失败");
                String error = "Error";
                String answerCode = new String(new byte[]{response[3],response[4]});
                if ("02".equals(answerCode)) {
                    error = "General error";
                } else if ("42".equals(answerCode)) {
                    error = "bad key tag";
                } else if ("43".equals(answerCode)) {
                    error = "bad key index";
                } else if ("45".equals(answerCode)) {
                    error = "bad data length ";
                } else if ("46".equals(answerCode)) {
                    error = "Invalid block";
                }
                throw new DeviceRTException(-103, "load working key failed: AnswerCode = " + answerCode + "ERROR = " + error + ",res=" + (response == null ? "null" : ISOUtils.hexString(response)));
            }
            return null;
        }
        return null;
    }

    /**
     * Configures the link and checks that the pad answers. PP60 sends a PortInitCommand. SP10 and
     * SP100_OVERSEAS store the baud rate and frame format in fields that the transport methods
     * reuse, then send one probe frame. Any exception is caught and reported as false.
     */
    @Override
    public boolean pinPadPortInit(BaudrateType baudrateType, DataBitType dataBitType, OddEvenCheckType oddEvenCheckType, StopBitType stopBitType) {
        try {
            if (ExternalPinpadType.PP60 == pinpadType) {
                execute(
                        new PortInitCommand(baudrateType, dataBitType, oddEvenCheckType, stopBitType));
            } else if (ExternalPinpadType.SP10 == pinpadType || ExternalPinpadType.SP100_OVERSEAS == pinpadType) {
                // Each enum value maps to its plain rate. A value outside the switch leaves
                // baudRate unchanged.
                switch (baudrateType) {
                    case BPS300:
                        baudRate = 300;
                        break;
                    case BPS1200:
                        baudRate = 1200;
                        break;
                    case BPS2400:
                        baudRate = 2400;
                        break;
                    case BPS4800:
                        baudRate = 4800;
                        break;
                    case BPS7200:
                        baudRate = 7200;
                        break;
                    case BPS9600:
                        baudRate = 9600;
                        break;
                    case BPS19200:
                        baudRate = 19200;
                        break;
                    case BPS38400:
                        baudRate = 38400;
                        break;
                    case BPS57600:
                        baudRate = 57600;
                        break;
                    case BPS115200:
                        baudRate = 115200;
                        break;
                }
                String dataBitTypeStore = "8";
                switch (dataBitType) {
                    case DATA_BIT_8:
                        dataBitTypeStore = "8";
                        break;
                    case DATA_BIT_7:
                        dataBitTypeStore = "7";
                        break;
                    case DATA_BIT_6:
                        dataBitTypeStore = "6";
                        break;
                    case DATA_BIT_5:
                        dataBitTypeStore = "5";
                        break;
                }
                String OddEvenCheckTypeStore = "";
                switch (oddEvenCheckType) {
                    case NO_CHECK:
                        OddEvenCheckTypeStore = "";
                        break;
                    case EVEN:
                        OddEvenCheckTypeStore = "";
                        break;
                    case ODD:
                        OddEvenCheckTypeStore = "";
                        break;
                }
                String stopBitTypeStore = "1";
                switch (stopBitType) {
                    case STOP_BIT_TWO:
                        stopBitTypeStore = "2";
                        break;
                    case STOP_BIT_ONE_POINT_FIVE:
                        stopBitTypeStore = "1.5";
                        break;
                    case STOP_BIT_ONE:
                        stopBitTypeStore = "1";
                        break;
                }
                // Example: DATA_BIT_8 with STOP_BIT_ONE gives "81NN", and with
                // STOP_BIT_ONE_POINT_FIVE it gives "81.5NN".
                frameFormat = dataBitTypeStore + OddEvenCheckTypeStore + stopBitTypeStore + "NN";
                logger.debug("" + frameFormat + "" + baudRate + " portType: " + connectMode);
                // With connectMode 2 the port is configured once, here, and a non-zero setconfig
                // result fails the init. Other modes configure on every open instead.
                if (connectMode == 2 && serialPort.setconfig(baudRate, 0, frameFormat.getBytes()) != 0) {
                    logger.error("init pinapd failed");
                    return false;
                }
            }
            if (ExternalPinpadType.SP10 == pinpadType) {
                // Here 400 is in milliseconds. sendAndReceive divides it by its 200 ms read step,
                // so two reads can succeed before the third attempt counts as a timeout.
                byte[] resp = sendAndReceive(null, new byte[]{}, 400);
                logger.debug("-----read data:" + (resp == null ? null : ISOUtils.hexString(resp)));
                if (resp == null) {
                    logger.error("serial communication failed");
                    return false;
                } else {
                    return true;
                }
            } else if (ExternalPinpadType.SP100_OVERSEAS == pinpadType) {
                byte[] rspCode = sendAndReceive(new byte[]{}, null, 400);
                if (rspCode == null || ERROR_MARKER == rspCode[0]) {
                    logger.error("serial communication failed,rspCode == null or rspCode[0] == NAK");
                    return false;
                }else{
                    // A non-NAK reply is acknowledged with one 0x06 byte before the method returns
                    // true.
                    reset();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Encrypts raw under a data working key. PP60 uses EncryptCommand. SP10 pads to 8 bytes and
     * runs ECB or CBC on the host, one 8-byte block per activateWorkingKey call. SP100_OVERSEAS
     * sends the padded data to the pad with command 0x38 0x30. For SP10, activeCipher is the main
     * key index and must lie in 0-167.
     */
    @Override
    public byte[] encrypt(WorkingKey key, EncryptType encryptType, byte[] raw, byte[] inputIV, int activeCipher) {
        if (ExternalPinpadType.PP60 == pinpadType) {
            return ((EncryptCommand.EncryptResponse) execute(
                    new EncryptCommand(key, encryptType, raw, inputIV, activeCipher))).getEncryptedData();
        } else if (ExternalPinpadType.SP10 == pinpadType) {
            if(activeCipher<0 || activeCipher>167){
                logger.error("-----------参数错误，主密钥索引不在0-167范围内");
                throw new DeviceInvokeException("主密钥索引不在0-167");
            }
            String encData = "";
            // Zero-pads to a multiple of 8. For example, 12 bytes become 16, so two blocks are
            // encrypted and 16 bytes come back.
            byte[] src = encryptBlock(raw);
            String srcString = src == null ? null : ISOUtils.hexString(src);
            if(srcString != null){
            // CBC is chained on the host. The first block is XORed with inputIV, and each later
            // block with the previous ciphertext, so inputIV must hold at least 8 bytes.
            if (encryptType == EncryptType.ENCRYPT_CBC) {
                byte[] tmpBuf = new byte[8];
                byte[] iv = inputIV;
                for (int i = 0; i < (srcString.length() / 16); i++) {
                    byte[] srcTmp = ISOUtils.hex2byte(srcString.substring(i * 16, (i + 1) * 16));
                    for (int j = 0; j < tmpBuf.length; j++) {
                        tmpBuf[j] = (byte) (iv[j] ^ srcTmp[j]);
                    }
                    // Slot workingKeyIndex makes activateWorkingKey reinstall the stored
                    // DATAENCRYPT key from the properties file before every block.
                    byte[] encByte = activateWorkingKey(PIN_CMD_BASE, activeCipher, workingKeyIndex, tmpBuf);
                    iv = encByte;
                    encData += ISOUtils.hexString(encByte);
                }
                if (encData == null || encData == "") {
                    return null;
                } else {
                    return ISOUtils.hex2byte(encData);
                }
            } else if (encryptType == EncryptType.ENCRYPT_ECB) {
                // ECB encrypts each 8-byte block on its own with the same call.
                for (int i = 0; i < (srcString.length() / 16); i++) {
                    byte[] srcTmp = ISOUtils.hex2byte(srcString.substring(i * 16, (i + 1) * 16));
                    byte[] encByte = activateWorkingKey(PIN_CMD_BASE, activeCipher, workingKeyIndex, srcTmp);
                    encData += ISOUtils.hexString(encByte);
                }
                if (encData == null || encData == "") {
                    return null;
                } else {
                    return ISOUtils.hex2byte(encData);
                }
            } else {
                throw new UnsupportedOperationException("不支持该加密方式，只支持ECB以及CBC");
            }
            }
        } else if (ExternalPinpadType.SP100_OVERSEAS == pinpadType) {
            byte[] header = new byte[]{0x38, 0x30};

            byte[] srcByte;
            String srcStr;
            srcByte = encryptBlock(raw);
            srcStr = srcByte == null ? null : ISOUtils.hexString(srcByte);
            logger.debug("" + srcStr);
            byte[] srcs = ISOUtils.hex2byte(srcStr);
            byte[] data;
            // CBC appends inputIV after the two zero bytes, and ECB leaves it out. The mode byte
            // is 2 for ECB and 1 for CBC.
            if (encryptType == EncryptType.ENCRYPT_CBC) {
                data = new byte[6 + srcs.length + inputIV.length];
            } else {
                data = new byte[6 + srcs.length];
            }
            data[0] = (byte) key.getIndex();
            if (encryptType == EncryptType.ENCRYPT_ECB) {
                data[1] = (byte) 2;
            } else {
                data[1] = (byte) 1;
            }
            // The length field counts the padded data, so 12 input bytes are sent as 16 with a
            // length of 16.
            byte[] DataLength = ISOUtils.intToBytes(srcs.length, 2, true);
            System.arraycopy(DataLength, 0, data, 2, DataLength.length);
            System.arraycopy(srcs, 0, data, 4, srcs.length);
            data[4 + srcs.length] = 0;
            data[5 + srcs.length] = 0;
            if (encryptType == EncryptType.ENCRYPT_CBC) {
                System.arraycopy(inputIV, 0, data, 6 + srcs.length, inputIV.length);
            }
            byte[] response = sendFrame(header, data, 5);
            if (null == response || ERROR_MARKER == response[0]) {
                logger.debug("" + (response == null ? "null" : ISOUtils.hexString(response)));
                throw new DeviceRTException(-103, "Encrypt data failed,res=" + (response == null ? "null" : ISOUtils.hexString(response)));
            }
            logger.debug("" + (response == null ? "null" : ISOUtils.hexString(response)));
            reset();
            if(!Arrays.equals(new byte[]{response[0],response[1]}, new byte[]{})){
                throw new DeviceRTException(-103, "Encrypt data failed,res=" + (response == null ? "null" : ISOUtils.hexString(response)));
            }
            // Bytes 4-5 hold the ASCII answer code, and 48 48 means "00".
            if(Arrays.equals(new byte[]{response[4],response[5]}, new byte[]{48,48})){
                logger.debug("数据加密失成功");
            }else{
                logger.error("");
                String error = "Error";
                String answerCode = new String(new byte[]{response[4],response[5]});
                if ("02".equals(answerCode)) {
                    error = "General error";
                } else if ("42".equals(answerCode)) {
                    error = "bad key tag";
                } else if ("43".equals(answerCode)) {
                    error = "bad key index";
                } else if ("45".equals(answerCode)) {
                    error = "bad data length ";
                }
                throw new DeviceRTException(-103, "Encrypt data failed: AnswerCode = " + answerCode + "ERROR = " + error + ",res=" + (response == null ? "null" : ISOUtils.hexString(response)));
            }

        }
        return null;
    }


    @Override
    public byte[] calculateTrackData(WorkingKey key, byte[] track, int activeCipher,MSDAlgorithm algorithm) {
        String encData = "";
        if(activeCipher<0 || activeCipher>167){
            logger.error("-----------参数错误，主密钥索引不在0-167范围内");
            throw new DeviceInvokeException("主密钥索引不在0-167");
        }
        if (track == null || track.length == 0) {
            return null;
        }

        String src = new String(track);
        logger.debug("" + src);
        // len is the byte count, with an odd text length rounded up. For a 38-character track, len
        // is 19, upSrc is 36 and downSrc is 20, so characters 20-35 are encrypted and the last two
        // are kept.
        int len = (src.length() + 1) / 2;
        // the 16 hex digits ahead of the track's final byte get encrypted
        int upSrc = (len-1)*2;
        int downSrc = (len - 1 - 8) * 2;
        logger.debug("" + len + ",start:" + downSrc + ", end:" + upSrc);

        // A track of 9 bytes or fewer (18 characters or fewer) has no room for a block before its
        // last byte, and null is returned.
        if (downSrc <= 0) {
            logger.debug("444 encryptTrackData length error:" + src);
            return null;
        }

        if (algorithm == SupportMSDAlgorithm.getMSDAlgorithm("BY_UNIONPAY_MODEL")) {
            String tmpSrc = src.substring(downSrc, upSrc);
            byte [] tmpSrcByte = encryptBlock(ISOUtils.hex2byte(tmpSrc));
            String tmpSrcString = tmpSrcByte == null ? null : ISOUtils.hexString(encryptBlock(ISOUtils.hex2byte(tmpSrc)));
            logger.debug("" + tmpSrc);
            logger.debug("444 SRC:" + tmpSrcString);
            // The 16-character window is already block-aligned, so this loop runs once and
            // encrypts 8 bytes with algorithm 49.
            for (int i = 0; i < (tmpSrcString.length() / 16); i++) {
                byte[] tmpTrack = ISOUtils.hex2byte(tmpSrc.substring(i * 16, (i + 1) * 16));
                byte[] tmp = activateWorkingKey(49, activeCipher, workingKeyIndex, tmpTrack);
                logger.debug("444 calTrackData:" + tmp);
                encData += ISOUtils.hexString(tmp);
            }
            logger.debug("444 result:" + encData);
            track = ISOUtils.hex2byte(encData);
        } else if (algorithm.getKeyManageType() == KeyManageType.SM4) {
            // The SM4 branch pads the 8-byte window to 16 bytes with zeros and encrypts it with
            // algorithm 50. That produces 32 hex characters, so the returned track is 16
            // characters longer than the input.
            String tmpSrc = src.substring(downSrc, upSrc);
            byte [] tmpSrcByte = decryptBlock(ISOUtils.hex2byte(tmpSrc));
            String tmpSrcString = tmpSrcByte == null ? null : ISOUtils.hexString(decryptBlock(ISOUtils.hex2byte(tmpSrc)));
            logger.debug("" + tmpSrc);
            logger.debug("444 SRC:" + tmpSrcString);
            for (int i = 0; i < (tmpSrcString.length() / 32); i++) {
                byte[] tmpTrack = ISOUtils.hex2byte(tmpSrcString.substring(i * 32, (i + 1) * 32));
                byte[] tmp = activateWorkingKey(50, activeCipher, workingKeyIndex, tmpTrack);
                logger.debug("444 calTrackData:" + tmp);
                encData += ISOUtils.hexString(tmp);
            }
            logger.debug("444 result:" + encData);
            track = ISOUtils.hex2byte(encData);
        } else {
            throw new UnsupportedOperationException("不支持该算法");
        }

        logger.debug("" + (track == null ? "null" : ISOUtils.hexString(track)));
        String trackStr = track == null ? "null" : ISOUtils.hexString(track);
        if (trackStr == null || trackStr.length() == 0) {
            return null;
        }
        // Joins the prefix, the encrypted hex and the untouched tail, and returns them as bytes in
        // the default charset.
        String newTrackStr = src.substring(0, downSrc) + trackStr + src.substring(upSrc);
        logger.debug("" + trackStr);
        logger.debug("444 track :" + src);
        logger.debug("444 encTrack :" + newTrackStr);
        return newTrackStr.getBytes();
    }


    /**
     * Zero-pads to a multiple of 8 bytes: 5 bytes become 8 and 9 become 16. An aligned input,
     * including an empty one, is returned as the same array, not a copy.
     */
    private byte[] encryptBlock(byte[] sourceString) {

        if (sourceString == null) {
            return null;
        }
        try {
            int mod = sourceString.length % 8;
            if (mod == 0) {
                return sourceString;
            } else {
                byte[] destination = new byte[sourceString.length + 8 - mod];
                System.arraycopy(sourceString, 0, destination, 0, sourceString.length);
                for (int i = 0; i < 8 - mod; i++) {
                    destination[sourceString.length + i] = ISOUtils.hex2byte("00")[0];
                }
                return destination;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("" + e);
        }
        return null;
    }

    /**
     * The same padding with a 16-byte unit, used for SM4 data: 20 bytes become 32, and null gives
     * null.
     */
    private byte[] decryptBlock(byte[] sourceString) {
        if (sourceString == null) {
            return null;
        }
        try {
            int mod = sourceString.length % 16;
            if (mod == 0) {
                return sourceString;
            } else {
                byte[] destination = new byte[sourceString.length + 16 - mod];
                System.arraycopy(sourceString, 0, destination, 0, sourceString.length);
                for (int i = 0; i < 16 - mod; i++) {
                    destination[sourceString.length + i] = ISOUtils.hex2byte("00")[0];
                }
                return destination;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("" + e);
        }
        return null;

    }


    /**
     * Decrypts data under a data working key. PP60 uses DecryptRequest. SP10 rejects ENCRYPT_CBC
     * and lets the pad decrypt through an ESC 0x6b frame. SP100_OVERSEAS sends the same 0x38 0x30
     * command as encrypt, with its own mode values.
     */
    @Override
    public byte[] decrypt(final WorkingKey key, final EncryptType encryptType, byte[] data,
                          byte[] iv, int keyIndex) {
        if (pinpadType == ExternalPinpadType.PP60) {
            DecryptRequest.DecryptResponse response = (DecryptRequest.DecryptResponse) execute(new DecryptRequest(key, encryptType, data, iv, keyIndex));
            return response.getDecryptedData();
        } else if (pinpadType == ExternalPinpadType.SP10) {

            if (data == null || data.length < 1) {
                logger.error("待计算数据不能为空");
                return null;
            }
            // Only the EncryptType.ENCRYPT_CBC value is rejected here. Any other value continues
            // down the SP10 ECB-style path.
            if (encryptType == EncryptType.ENCRYPT_CBC) {
                logger.error("");
                throw new UnsupportedOperationException("不支持CBC模式解密操作");
            }

            String wkData = loadProperty("DATAENCRYPT");
            logger.debug("--------wkData length:" + (wkData == null ? 0 : wkData.length()));
            // The stored DATAENCRYPT key is installed under algorithm 0x31 into slot
            // workingKeyIndex of main key keyIndex. If no such key was ever saved, loadProperty
            // returns null.
            boolean keyActivity = loadWorkingKey(0x31, keyIndex, workingKeyIndex, ISOUtils.hex2byte(wkData), WorkingKeyType.DATAENCRYPT);
            if (!keyActivity) {
                logger.error("磁道秘钥不存在");
                return null;
            }
            // Cleared after the install, so the next loadWorkingKey2 call sends its key again
            // instead of matching this one.
            lastKeyIndex = -1;
            activeKeyVersion = -1;
            activeKeySlot = -1;
            currentWorkingKeyType = null;
            logger.debug("------input:" + (data == null ? null : ISOUtils.hexString(data)));
            // The data is sent nibble-encoded, two characters per byte, without block padding.
            byte[] dataToDecrypt = encryptData(data, data.length);
            logger.debug("------dataToDecry:" + (dataToDecrypt == null ? null : ISOUtils.hexString(dataToDecrypt)));

            // 填充字符
            byte[] cfd = new byte[dataToDecrypt.length + 6];
            // Frame: ESC, 0x6b, main key index, slot, encoded data, CR LF. Eight data bytes give
            // 16 + 6 = 22 bytes.
            cfd[0] = 0x1b;  // ESC
            cfd[1] = 0x6b;
            cfd[2] = (byte)keyIndex;
            cfd[3] = (byte)workingKeyIndex;
            System.arraycopy(dataToDecrypt, 0, cfd, 4, dataToDecrypt.length);
            cfd[4+dataToDecrypt.length] = 0x0d;
            cfd[5+dataToDecrypt.length] = 0x0a;
            logger.debug("------payload:" + (cfd == null ? null : ISOUtils.hexString(cfd)));
            byte[] res1 = sendFrame(null, cfd, 5);
            if (res1 == null || res1.length <1) {
                logger.error("");
                return null;
            }

            // The reply comes in three reads. The first status must end in 0x02, the second read's
            // last byte is a length, and the third read uses a header carrying that length.
            byte[] rspDecryKeyCode = readResponse(new byte[]{}, 5);
            logger.debug("rspDecryKeyCode:" + (res1 == null ? null : ISOUtils.hexString(rspDecryKeyCode)));

            byte[] b1 = new byte[] { rspDecryKeyCode[rspDecryKeyCode.length-1] };
            byte[] b2 = new byte[] { (byte) 0x02 };
            if (!Arrays.equals(b1, b2)) {
                logger.error("解密计算，响应格式不对，是0x02开头");
                return null;
            }

            // 接收密文长度响应
            byte[] cipherLenRes = readResponse(new byte[]{}, 60);

            // 再分配一个长度就是密文的长度
            int cipherLen = cipherLenRes[cipherLenRes.length-1];
            logger.debug("解密结果长度："+cipherLen);

            // 申请一个接收密文的数组
            byte[] lenTo = encodeLength(cipherLen);
            // Header: 0xC0, 0x02, the two-byte value 0x003C in the slot that startPinEntry fills
            // with its timeout, then the expected length. The last cipherLen bytes of the reply
            // are the encoded result, and decryptData halves them back into bytes.
            byte[] csd = new byte[] {(byte) 0xC0,0x02,0x00,0x3C, lenTo[0],lenTo[1]};
            byte[] cipherPin = readResponse(csd, 60);
            logger.debug(""+(cipherPin==null?"null":ISOUtils.hexString(cipherPin)));
            byte[] cipher = new byte[cipherLen];
            System.arraycopy(cipherPin,cipherPin.length-cipherLen,cipher,0,cipherLen);
            byte[] b = decryptData(cipher, cipherLen);
            logger.debug("最终获得解密的结果："+(b==null?"null":ISOUtils.hexString(b)));
            return b;
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {

            byte[] b = new byte[]{0x38, 0x30};
            // Padded to 8 bytes before sending. The reply's length field, not the padding, decides
            // how many bytes come back.
            String data2 = encryptBlock(data) == null ? null : ISOUtils.hexString(encryptBlock(data));
            logger.debug(""+data2);
            byte[] inputData = ISOUtils.hex2byte(data2);
            byte[] temp = null;
            if (encryptType == EncryptType.ENCRYPT_CBC) {
                temp = new byte[6+inputData.length+iv.length];
            }else {
                temp = new byte[6+inputData.length];
            }

            temp[0] = (byte)(key.getIndex());
            // Mode byte 4 for ECB and 3 for CBC, against 2 and 1 in encrypt, which uses the same
            // command code.
            if (encryptType == EncryptType.ENCRYPT_ECB) {
                temp[1] = 0x04;
            } else {
                temp[1] = 0x03;
            }
            byte[] lenByte = ISOUtils.intToBytes(inputData.length, 2, true);
            System.arraycopy(lenByte,0,temp,2,lenByte.length);
            System.arraycopy(inputData,0,temp,4,inputData.length);
            temp[4+inputData.length] = 0x00;
            temp[5+inputData.length] = 0x00;

            if (encryptType==EncryptType.ENCRYPT_CBC) {
                System.arraycopy(iv, 0, temp, 6+inputData.length, iv.length);
            }

            byte[] res = sendFrame(b, temp, 5);
            if (res == null || res[0] == 0x15) {
                logger.debug(""+(res==null?"null":ISOUtils.hexString(res)));
                throw new DeviceRTException(-103, "decrypt data failed,res="+
                        (res==null?"null":ISOUtils.hexString(res)));

            } else {
                logger.debug(""+(res==null?"null":ISOUtils.hexString(res)));
                reset();
                b = new byte[]{res[0],res[1]};
                if (Arrays.equals(b,new byte[]{})) {
                    b = new byte[]{res[4],res[5]};
                    if (Arrays.equals(b,new byte[]{0x30,0x30})) {
                        // On "00", bytes 6-7 give the result length and the result starts at byte
                        // 8.
                        byte[] lenByte2 = new byte[2];
                        System.arraycopy(res,6,lenByte2,0,lenByte2.length);
                        logger.debug("数据解密结果长度"+(lenByte2==null?"null":ISOUtils.hexString(lenByte2)));
                        logger.debug(""+ISOUtils.bytesToInt(lenByte2,0,2,true));
                        byte[] ddi = new byte[ISOUtils.bytesToInt(lenByte2,0,2,true)];
                        System.arraycopy(res,8,ddi,0,ISOUtils.bytesToInt(lenByte2,0,2,true));
                        return ddi;
                    } else {
                        logger.error("");
                        String errorStr = "Error";
                        String err_code = new String(new byte[]{res[4], res[5]});
                        if ("02".equals(err_code)) {
                            errorStr = "General error";
                        } else if ("42".equals(err_code)) {
                            errorStr = "bad key tag";
                        } else if ("43".equals(err_code)) {
                            errorStr = "bad key index";
                        } else if ("45".equals(err_code)) {
                            errorStr = "bad data length ";
                        }
                        throw new DeviceRTException(
                                -103,
                                "decrypt data failed: AnswerCode = "
                                        + err_code
                                        + "ERROR = " + errorStr+",res="+
                                        (res==null?"null":ISOUtils.hexString(res)));
                    }
                } else {
                    throw new DeviceRTException(-103, "decrypt data failed,res="+
                            (res==null?"null":ISOUtils.hexString(res)));
                }
            }
        }
        return null;
    }


    /**
     * Loads a main key in clear. PP60 returns the pad's check value. SP10 writes the key through
     * loadMasterKey after a 0-167 index check. SP100_OVERSEAS sends command 0x35 0x30. The SP10
     * and SP100_OVERSEAS paths return null on success and throw DeviceRTException -103 on failure.
     */
    @Override
    public byte[] loadMainKey(int mainKeyIndex, byte[] keyValue) {
        logger.debug("------loadMainKey-----" + "mainKeyIndex:" + mainKeyIndex);
        if (pinpadType == ExternalPinpadType.PP60) {

            // The host waits at most 5 seconds for the PP60 reply.
            MainKeyLoadRequest.MainKeyLoadResponse response = (MainKeyLoadRequest.MainKeyLoadResponse) execute(new MainKeyLoadRequest(mainKeyIndex, keyValue), 5L, TimeUnit.SECONDS);
            String err_code = response.getAnswerCode();
            String errorStr = "Error";
            if (!"00".equals(err_code)) {
                if ("41".equals(err_code)) {
                    errorStr = "Kcv error";
                } else if ("43".equals(err_code)) {
                    errorStr = "Invalid index";
                } else if ("45".equals(err_code)) {
                    errorStr = "Mainkey data length error";
                }
                throw new DeviceRTException(
                        -103,
                        "load main key failed: AnswerCode = "
                                + err_code
                                + "ERROR = " + errorStr);
            }
            byte[] kcv = response.getCheckValue();
            logger.debug("load mk check:" + Dump.getHexDump(kcv));
            return kcv;
        } else if (pinpadType == ExternalPinpadType.SP10) {
            if (mainKeyIndex < 0 || mainKeyIndex > 167) {
                logger.error("-----------参数错误,主密钥索引不在0-167范围内");
                throw new DeviceInvokeException(
                        "主密钥索引不在0-167");
            }
            // Clearing the cache makes the next loadWorkingKey2 send its key rather than match an
            // install made under the old main key.
            lastKeyIndex = -1;
            activeKeyVersion = -1;
            activeKeySlot = -1;
            currentWorkingKeyType = null;
            if (!loadMasterKey(keyValue, mainKeyIndex)) {
                throw new DeviceRTException(-103, "load main key failed");
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] b = new byte[]{0x35, 0x30};
            // Body: 0, 0, 3, main key index, two-byte key length, then the key. It shares its
            // command code with loadWorkingKey, whose body puts the index in byte 0 and a type
            // code from 0 to 2 in byte 2.
            byte[] temp = new byte[6 + keyValue.length];
            temp[0] = 0x00;
            temp[1] = 0x00;
            temp[2] = 0x03;
            temp[3] = (byte)mainKeyIndex;  //指定主密钥存储位置
            byte[] lenByte = ISOUtils.intToBytes(keyValue.length, 2, true);
            System.arraycopy(lenByte,0,temp,4,lenByte.length);
            System.arraycopy(keyValue,0,temp,6,keyValue.length);
            byte[] res = sendFrame(b, temp, 5);
            if (res == null || res[0] == 0x15) {
                logger.debug("明文装载主密钥失败，响应结果"+(res==null?"null":ISOUtils.hexString(res)));
                throw new DeviceRTException(-103, "load main key failed,res="
                        +(res==null?"null":ISOUtils.hexString(res)));

            } else {
                reset();
                logger.debug("明文装载主秘钥响应结果"+(res==null?"null":ISOUtils.hexString(res)));
                b = new byte[]{res[0],res[1]};
                if (Arrays.equals(b,new byte[]{})) {
                    b = new byte[]{res[3], res[4]};
                    if (Arrays.equals(b, new byte[]{0x30, 0x30})) {
                        logger.debug("明文装载主密钥成功");
                    } else {
                        logger.error("明文装载主密钥失败");
                        String errorStr = "Error";
                        String err_code = new String(new byte[]{res[3], res[4]});
                        if ("02".equals(err_code)) {
                            errorStr = "General error";
                        } else if ("42".equals(err_code)) {
                            errorStr = "bad key tag";
                        } else if ("43".equals(err_code)) {
                            errorStr = "bad key index";
                        } else if ("45".equals(err_code)) {
                            errorStr = "bad data length ";
                        } else if ("46".equals(err_code)) {
                            errorStr = "Invalid block";
                        }
                        throw new DeviceRTException(
                                -103,
                                "load main key failed: AnswerCode = "
                                        + err_code
                                        + "ERROR = " + errorStr+",res="+
                                        (res==null?"null":ISOUtils.hexString(res)));
                    }
                }else {
                    throw new DeviceRTException(-103, "load main key failed,res="
                            +(res==null?"null":ISOUtils.hexString(res)));
                }
            }
        }
        return null;
    }

    /**
     * Pass-through command for PP60 only. The pad gets the timeout in milliseconds, and the host
     * waits 3000 ms longer. SP10 throws UnsupportedOperationException, and other types return
     * null.
     */
    @Override
    public ExtTransResult extKeyboardUnvTransmission(int cmdType, int time, TimeUnit timeUnit,
                                                     byte[] reqData) {

        if (pinpadType == ExternalPinpadType.PP60) {
            long timeout = timeUnit.toMillis(time);
            // For example, a time of 2 seconds becomes 2000 ms for the pad and 5000 ms for
            // execute.
            ExtKeyboardRequest.ExtKeyboardResponse extKeyboardResponse = (ExtKeyboardRequest.ExtKeyboardResponse) execute(new ExtKeyboardRequest(cmdType,
                    (int) timeout, reqData), timeout + 3000, TimeUnit.MILLISECONDS);
            if (extKeyboardResponse == null) {
                return null;
            } else {
                return new ExtTransResult(extKeyboardResponse.getResultCode(), extKeyboardResponse.getData());
            }
        } else if (pinpadType == ExternalPinpadType.SP10) {
            throw new UnsupportedOperationException("");
        }

        return null;
    }

    /**
     * 安全密码键盘输入
     * @param pinAlgorithm 密码算法
     * @param minPinLength 最小密码长度
     * @param maxPinLength 最大密码长度
     * @param keyType    密钥主索引
     * @param accountNo  账号可以为空
     * @param timeout    读取超时时间
     * @param pinInputListener 输入密码事件监听
     */
    public void startPinEntry(final int pinAlgorithm, final int minPinLength, final int maxPinLength,
                              final int keyType,
                              final String accountNo, final int timeout,
                              final DeviceEventListener<PinInputEvent> pinInputListener) {

        // Runs an SP10 PIN entry on the calling thread and reports every outcome through
        // pinInputListener instead of returning it. The steps run in a fixed order: install the
        // stored PIN key, activate it, set the length range, send the card-number frame, then read
        // the status, the length and the encoded PIN block.
        String pininput = "";
        // 0x31 selects the PININPUT key that loadWorkingKey saved, and any other algorithm uses
        // PININPUT_SM4. A missing key ends with an error event before any frame is sent.
        if (pinAlgorithm == 0x31) {
            pininput = loadProperty("PININPUT");
        } else {
            pininput = loadProperty("PININPUT_SM4");
        }
        if (pininput == null || pininput.length() == 0) {
            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
            return;
        }
        // The key goes into slot workingKeyIndex (0) of main key keyType.
        boolean b = loadWorkingKey(pinAlgorithm, keyType, workingKeyIndex, ISOUtils.hex2byte(pininput), WorkingKeyType.PININPUT);
        if (!b) {
            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
            return;
        }
        // Cleared so that the following activation and later loads are not skipped by a cached
        // match.
        lastKeyIndex = -1;
        activeKeyVersion = -1;
        activeKeySlot = -1;
        currentWorkingKeyType = null;
        boolean b1 = activateWorkingKey(pinAlgorithm, keyType,workingKeyIndex);
        boolean b2 = setPinLengthRange(minPinLength,maxPinLength);
        if (!b1) {
            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException("激活工作密钥失败")), null);
            return;
        }
        if (!b2) {
            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException("设置密码长度失败")), null);
            return;
        }

        String cardNo = "";
        if (keyType < 0 || keyType > 167) {
            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException(
                    "主密钥索引不在0-167范围内")), null);
            return;
        }

        //将卡号分配到cardNo变量上，不足16位时右补0
        if (accountNo != null && !"".equals(accountNo)) {
            cardNo = accountNo;
            if (accountNo.length() < 16) {
                int i = 16 - accountNo.length();
                while (i > 0) {
                    cardNo = cardNo + "0";
                    i--;
                }
            }
        } else {
            logger.debug("不带主账号加密");
            cardNo = "0000000000000000";
        }
        // For "6222021234567890123", substring(6, 18) gives "123456789012". A padded "12345"
        // becomes "450000000000".
        logger.debug("完整的的卡号：" + cardNo);

        // 取除最后一位校验位外的卡号右12位
        cardNo = cardNo.substring(cardNo.length() - 13,
                cardNo.length() - 1);
        logger.debug("截取后的卡号：" + cardNo);

        logger.debug("截取后的卡号：" + cardNo.getBytes().length);

        // Frame: ESC, 'X', 0x30, the 12 digit characters, CR LF, 17 bytes in all.
        byte[] data = new byte[17];
        data[0] = 0x1b;
        data[1] = 'X';
        data[2] = 0x30;
        System.arraycopy(cardNo.getBytes(), 0, data, 3,
                12);
        data[15] = 0x0d;
        data[16] = 0x0a;

        // timeout, in seconds from the caller, is reused here as sendFrame's read-attempt count.
        byte[] res1 = sendFrame(null, data, timeout);
        if (res1 == null) {
            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException(
                    "")), null);
            return;
        }

        // The timeout also fills the two-byte slot of the read header, so 60 seconds becomes 0x00
        // 0x3C.
        byte[] b11 = encodeLength(timeout);
        try {
            byte[] csd = new byte[]{(byte) 0xC0, 0x02, b11[0], b11[1], 0x00, 0x01};
            byte[] res = readResponse(csd, timeout);
            logger.debug(""+(res==null?"null":ISOUtils.hexString(res)));
            // The last status byte decides the outcome. Null or 0x55 gives an empty event, 0x56 a
            // zero-length event, and 0x02 announces an encoded PIN block. 0x00 gives an empty
            // event, and anything else an error event.
            if (res == null||Arrays.equals(new byte[] {res[res.length-1]}, new byte[] {(byte) 0x55})) {
                logger.debug("");
                pinInputListener.onEvent(new PinInputEvent(), null);
                return;
            } else if(Arrays.equals(new byte[] {res[res.length-1]}, new byte[] {(byte) 0x56})) {
                logger.debug("");
                PinInputEvent pinInputEvent = new PinInputEvent(0, null, null);
                pinInputListener.onEvent(pinInputEvent, null);
                return;
            } else if (Arrays.equals(new byte[] {res[res.length-1]}, new byte[] {(byte) 0x02})) {
                logger.debug("");
                // The second read gives the encoded length in its last byte. The third read's
                // header repeats the timeout and carries that length, and the last pinLength bytes
                // of that reply are decoded into the PIN block.
                byte[] pinLengthRes = readResponse(csd, timeout);
                byte pinLength = pinLengthRes[pinLengthRes.length - 1];
                logger.debug(""+pinLength);
                byte[] pinLen = encodeLength(pinLength);
                csd = new byte[]{(byte) 0xC0, 0x02, b11[0], b11[1], pinLen[0], pinLen[1]};
                byte[] pinKeyPinBlock = readResponse(csd, timeout);
                logger.debug(""+(pinKeyPinBlock==null?"null":ISOUtils.hexString(pinKeyPinBlock)));
                byte[] cipherPin = new byte[pinLength];
                System.arraycopy(pinKeyPinBlock,pinKeyPinBlock.length-pinLength,cipherPin,0,pinLength);
                PinInputEvent pinInputEvent = new PinInputEvent(pinLength, decryptData(cipherPin, pinLength), null);
                pinInputListener.onEvent(pinInputEvent, null);
                logger.debug("加密后的密码："+ (decryptData(cipherPin, pinLength) == null? "null": ISOUtils.hexString(decryptData(cipherPin, pinLength))));
                return;
            }  else if (Arrays.equals(new byte[] {res[res.length-1]}, new byte[] {(byte) 0x00})) {
                logger.debug("");
                PinInputEvent pinInputEvent = new PinInputEvent();
                pinInputListener.onEvent(pinInputEvent, null);
                return;
            } else {
                pinInputListener.onEvent(new PinInputEvent(
                        new DeviceInvokeException("")), null);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getCause();
            // fillInStackTrace returns the same exception object, so this tests the caught
            // exception's own type. A timeout from readResponse sends the ESC 'Z' frame twice
            // before reporting ProcessTimeoutException.
            if (e.fillInStackTrace() instanceof ProcessTimeoutException) {
                checkReady();
                checkReady();
                pinInputListener.onEvent(new PinInputEvent(new ProcessTimeoutException(
                        "")), null);
                return;
            } else {
                // Other failures send the ESC 'Z' frame once and report the exception text.
                checkReady();
                pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException(
                        ""+e)), null);
                return;
            }
        }
    }
	private static final byte[] STX = new byte[] { (byte) 0x02 };
	private static final byte[] MAC_CMD = new byte[] { (byte) 0x2F };
	/**
	 * Same value as ERROR_MARKER. processWithAlgorithm tests its replies against this name.
	 */
	private static final byte NAK = 0x15;
	private static final int SUCCESS = 0;

	/**
	 * 明文方式输入密码
	 */
	@Override
	public void startExternalPlainPinInput(int minLength, int maxLength, int timeout, final DeviceEventListener<PinInputEvent> deviceEventListener) {
		// Plain-text PIN entry uses the SP10-style exchange whatever pinpadType is set. It sets
		// the length range, sends a request, expects 0xaa, sends a second request, expects status
		// 0x02, reads the length, then reads and decodes the PIN. Every outcome, failures
		// included, goes to the listener.
		if(setPinLengthRange(minLength,maxLength)){

			// 进行明文方式输密码报文
			byte[] headerEncrByte = null;
			byte[] requestData = new byte[]{};
			byte[] res=sendFrame(headerEncrByte,requestData,timeout);
			if(res==null){
				deviceEventListener.onEvent(new PinInputEvent(new DeviceInvokeException("")),null);
				return;
			}
			byte[] rspPlainPinCode = null;
			byte[] rspPlainPinCodeTmp = null;
			try
			{
				byte[] headerEncrPin = new byte[]{};//无数据

				// Status 0xaa continues, 0x55 is reported as an empty event, and any other byte as
				// an error.
				rspPlainPinCode= readResponse(headerEncrPin,timeout);
				rspPlainPinCodeTmp = new byte[]{rspPlainPinCode[rspPlainPinCode.length-1]};
				if(Arrays.equals(rspPlainPinCodeTmp,new byte[]{(byte)0xaa})){
					logger.debug("明文方式输密码正确");
				}else if(Arrays.equals(rspPlainPinCodeTmp,new byte[]{(byte)0x55})){
					logger.debug("");
					deviceEventListener.onEvent(new PinInputEvent(),null);
					return;
				}else{
					deviceEventListener.onEvent(new PinInputEvent(new DeviceInvokeException("")),null);
					return;
				}

				byte[] rspWaittingPinCode = null;
				byte[] rspWaittingPinCodeTmp = null;
				byte pinByteLen = 0x00;
				byte[] headerWaittingPin = new byte[]{};//无数据
				byte[] requestWaittingPinData = new byte[]{};//无数据
				rspWaittingPinCode = sendFrame(null,requestWaittingPinData,timeout);
				if(rspWaittingPinCode==null){
					deviceEventListener.onEvent(new PinInputEvent(new DeviceInvokeException("")),null);
					return;
				}
				// timeout is used both as the read-attempt count and, through encodeLength, as the
				// two-byte value in the final read header.
				byte[] timeoutInfo = encodeLength(timeout);
				rspWaittingPinCode= readResponse(headerWaittingPin,timeout);

				rspWaittingPinCodeTmp = new byte[]{rspWaittingPinCode[rspWaittingPinCode.length-1]};
				if(Arrays.equals(rspWaittingPinCodeTmp,new byte[]{0x02})){
					// 输密码命令响应正确，接下来读密码
					logger.debug("");
					rspWaittingPinCode=readResponse(headerWaittingPin,timeout);
					pinByteLen = rspWaittingPinCode[rspWaittingPinCode.length-1];
					logger.debug(""+pinByteLen);
				}else{
					deviceEventListener.onEvent(new PinInputEvent(new DeviceInvokeException("输密码响应格式错误，不是0x02开头")),null);
					return;
				}

				byte[] pinInfo = encodeLength(pinByteLen);
				// 读取密码
				byte[] rspEncryPin = null;
				byte[] headerReadPin = new byte[]{(byte) 0xC0,0x02,timeoutInfo[0],timeoutInfo[1],pinInfo[0],pinInfo[1]};

				rspEncryPin= readResponse(headerReadPin,timeout);
				logger.debug(""+(rspEncryPin == null ? "null" : ISOUtils.hexString(rspEncryPin)));

				// The last pinByteLen bytes of the reply are the encoded PIN, which decodes to
				// half as many bytes.
				byte[] pinCiper = new byte[pinByteLen];
				System.arraycopy(rspEncryPin,rspEncryPin.length-pinByteLen,pinCiper,0,pinByteLen);
				deviceEventListener.onEvent(new PinInputEvent(pinByteLen,decryptData(pinCiper,pinByteLen),null),null);
				logger.debug(""+(decryptData(pinCiper,pinByteLen) == null ? "null" : ISOUtils.hexString(decryptData(pinCiper,pinByteLen))));
				return;
			}
			catch(Exception e) {
				e.printStackTrace();

				// As in startPinEntry, a timeout sends the ESC 'Z' frame twice and any other
				// failure sends it once.
				if(e.fillInStackTrace() instanceof ProcessTimeoutException){
					checkReady();
					checkReady();
					deviceEventListener.onEvent(new PinInputEvent(new ProcessTimeoutException("")),null);

					return;

				} else{
					checkReady();
					deviceEventListener.onEvent(new PinInputEvent(new DeviceInvokeException(e+"")),null);
					return;
				}
			}
		}else{
			logger.error("设置密码长度失败");
			deviceEventListener.onEvent(new PinInputEvent(new DeviceInvokeException("设置密码长度错误")),null);
		}
	}
	/**
	 * Encrypts according to an EncryptAlgorithm. PP60 sends a DataEncryptRequest. SP10 runs ECB or
	 * CBC on the host, block by block, with algorithm 0x31 for STANDARD and 0x32 for SM4.
	 * SP100_OVERSEAS sends its blocks through processWithAlgorithm. Other pad types throw
	 * UnsupportedOperationException.
	 */
	@Override
	public byte[] encrypt(EncryptAlgorithm encryptAlgorithm, WorkingKey workingKey, byte[] data, byte[] iv, int keyIndex){
		if(pinpadType == ExternalPinpadType.PP60){
			DataEncryptRequest.Response idRes = null;
			if(encryptAlgorithm.getKeyMode()==EncryptAlgorithm.KeyMode.ECB){
				idRes = (DataEncryptRequest.Response) execute(new DataEncryptRequest(workingKey, EncryptType.DECRYPT_ECB, data,
						iv, keyIndex));
			}else if(encryptAlgorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC){
				idRes = (DataEncryptRequest.Response) execute(new DataEncryptRequest(workingKey, EncryptType.DECRYPT_ECB, data,
						iv, keyIndex));
			}else{
				return null;
			}
			return idRes.getData();
		}else if(pinpadType == ExternalPinpadType.SP10){
			String ciphertext = "";
			// The data is zero-padded to a multiple of 8 in every SP10 mode, and null data gives
			// null.
			String encryDatahexData = encryptBlock(data) == null ? null : ISOUtils.hexString(encryptBlock(data));

			if(encryDatahexData!=null){
				// STANDARD CBC works on 8-byte blocks. The first block is XORed with iv and each
				// later block with the previous output before encryption, so iv needs at least 8
				// bytes.
				if(encryptAlgorithm.getKeyMode()==EncryptAlgorithm.KeyMode.CBC && encryptAlgorithm.getAlgorithm()==EncryptAlgorithm.ManufacturerAlgorithm.STANDARD){
					byte[] xor = new byte[8];//异或出来的结果
					for(int i = 0; i < encryDatahexData.length()/16; i++){
						String tmpDatahexText = encryDatahexData.substring(i*16, (i+1)*16);

						byte[] tmpDataTxt = ISOUtils.hex2byte(tmpDatahexText);
						for(int j=0; j<xor.length; j++){
							xor[j] = (byte) (iv[j]^tmpDataTxt[j]);
						}
						byte[] out = activateWorkingKey(0x31,keyIndex,workingKeyIndex,xor);
						iv = out;
						ciphertext = ciphertext+ISOUtils.hexString(out);
					}
					if (ciphertext == null || ciphertext == ""){
						return null;
					}else{
						return ISOUtils.hex2byte(ciphertext);
					}
				}else if(encryptAlgorithm.getKeyMode()==EncryptAlgorithm.KeyMode.CBC && encryptAlgorithm.getAlgorithm()==EncryptAlgorithm.ManufacturerAlgorithm.SM4){
					// SM4 CBC works on 16-byte blocks, so iv needs at least 16 bytes. The loop
					// runs once per whole 32 hex characters.
					byte[] xor = new byte[16];//异或出来的结果
					for(int i = 0; i < encryDatahexData.length()/32; i++){
						String tmpDatahexText = encryDatahexData.substring(i*32, (i+1)*32);

						byte[] tmpDataTxt = ISOUtils.hex2byte(tmpDatahexText);
						for(int j=0; j<xor.length; j++){
							xor[j] = (byte) (iv[j]^tmpDataTxt[j]);
						}
						byte[] out = activateWorkingKey(0x32,keyIndex,workingKeyIndex,xor);
						iv = out;
						ciphertext = ciphertext+ISOUtils.hexString(out);
					}
					if (ciphertext == null || ciphertext == ""){
						return null;
					}else{
						return ISOUtils.hex2byte(ciphertext);
					}
				}else if(encryptAlgorithm.getKeyMode()==EncryptAlgorithm.KeyMode.ECB && encryptAlgorithm.getAlgorithm()== EncryptAlgorithm.ManufacturerAlgorithm.STANDARD){
					// STANDARD ECB encrypts each 8-byte block on its own with 0x31.
					for(int i = 0; i < encryDatahexData.length()/16; i++){
						String tmpDatahexText = encryDatahexData.substring(i*16, (i+1)*16);

						byte[] tmpDataTxt = ISOUtils.hex2byte(tmpDatahexText);

						byte[] out = activateWorkingKey(0x31,keyIndex,workingKeyIndex,tmpDataTxt);

						ciphertext = ciphertext+ISOUtils.hexString(out);
					}
					if (ciphertext == null || ciphertext == ""){
						return null;
					}else{
						return ISOUtils.hex2byte(ciphertext);
					}
				}else if(encryptAlgorithm.getKeyMode()==EncryptAlgorithm.KeyMode.ECB && encryptAlgorithm.getAlgorithm()==EncryptAlgorithm.ManufacturerAlgorithm.SM4){
					// SM4 ECB encrypts each 16-byte block on its own with 0x32.
					for(int i = 0; i < encryDatahexData.length()/32; i++){
						String tmpDatahexText = encryDatahexData.substring(i*32, (i+1)*32);

						byte[] tmpDataTxt = ISOUtils.hex2byte(tmpDatahexText);

						byte[] out = activateWorkingKey(0x32,keyIndex,workingKeyIndex,tmpDataTxt);

						ciphertext = ciphertext+ISOUtils.hexString(out);
					}
					if (ciphertext == null || ciphertext == ""){
						return null;
					}else{
						return ISOUtils.hex2byte(ciphertext);
					}
				}

			}
			// Any other combination of key mode and algorithm returns null.
			return null;
		}else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
			byte[] STX_TXS = {(byte) 0x38,(byte) 0x30};

			String ciphertext = "";
			String encryDatahexData = encryptBlock(data) == null ? null : ISOUtils.hexString(encryptBlock(data));
			logger.debug(""+encryDatahexData);
			if(encryDatahexData!=null){
				byte[] byteEncryDataHex = ISOUtils.hex2byte(encryDatahexData);
				// SP100_OVERSEAS CBC is chained on the host in 8-byte blocks, and each XORed block
				// goes out as its own processWithAlgorithm frame. ECB sends all the padded data in
				// a single frame.
				if(encryptAlgorithm.getKeyMode()==EncryptAlgorithm.KeyMode.CBC){
					byte[] xor = new byte[8];//异或出来的结果
					for(int i = 0; i < encryDatahexData.length()/16; i++){
						String tmpDatahexText = encryDatahexData.substring(i*16, (i+1)*16);

						byte[] tmpDataTxt = ISOUtils.hex2byte(tmpDatahexText);
						for(int j=0; j<xor.length; j++){
							xor[j] = (byte) (iv[j]^tmpDataTxt[j]);
						}

						// workingKey supplies the pad's key index for each block.
						byte[] out = processWithAlgorithm( encryptAlgorithm,workingKey.getIndex(),  xor);
						iv = out;
						ciphertext = ciphertext+ISOUtils.hexString(out);
					}
					if (ciphertext == null || ciphertext == ""){
						return null;
					}else{
						return ISOUtils.hex2byte(ciphertext);
					}
				}else{
					return  processWithAlgorithm( encryptAlgorithm,workingKey.getIndex(),  byteEncryDataHex);
				}
			}else{
				return null;
			}
		}else{
			throw new UnsupportedOperationException("不支持该加密方式");
		}
	}
	/**
	 * Sends one SP100_OVERSEAS encryption frame with command 0x38 0x30 and returns the result
	 * bytes. A 16-byte block gives a 22-byte body.
	 */
	private byte[] processWithAlgorithm(EncryptAlgorithm encryptAlgorithm, int keyindex, byte[] data){
		byte[] STX_TXS = {(byte) 0x38,(byte) 0x30};
		String encryDatahexData = data == null ? null : ISOUtils.hexString(encryptBlock(data));
		logger.debug(""+encryDatahexData);
		byte[] hexByte = ISOUtils.hex2byte(encryDatahexData);

		// 密钥索引 | 0x02 | 数据长度(2字节) | 数据 | 0x01 | 0x00
		byte[] requestData = new byte[6 + hexByte.length];
		requestData[0] = (byte) keyindex;
		requestData[1] = 0x02;
		byte[] lenTmp = ISOUtils.intToBytes(hexByte.length, 2, true);
		System.arraycopy(lenTmp, 0, requestData, 2, lenTmp.length);
		System.arraycopy(hexByte, 0, requestData, 4, hexByte.length);
		requestData[4 + hexByte.length] = 0x01;
		requestData[5 + hexByte.length] = 0x00;
		// Five read attempts are allowed for the reply.
		int timeout = 5;
		byte[] out = sendFrame(STX_TXS, requestData, timeout);

		if(out==null||out[0]==NAK){
			logger.debug(""+(out == null ? "null" : ISOUtils.hexString(out)));


			throw new DeviceRTException(-103, "Encrypt data failed,res="+(out == null ? "null" : ISOUtils.hexString(out)));

		}else{
			logger.debug(""+(out == null ? "null" : ISOUtils.hexString(out)));
			reset();
			String answerHeadCode = "";
			if(Arrays.equals(new byte[]{out[0],out[1]},new byte[]{})){
				// On "00", bytes 6-7 give the result length and the result starts at byte 8, as in
				// decrypt.
				if (Arrays.equals(new byte[]{out[4],out[5]},new byte[]{0x30,0x30})){
					byte[] data_len = new byte[2];
					System.arraycopy(out, 6, data_len, 0, data_len.length);
					logger.debug("数据加密结果长度"+(data_len == null ? "null" : ISOUtils.hexString(data_len)));
					logger.debug(""+ISOUtils.bytesToInt(data_len, 0, 2, true));
					byte[] encriDataRetByte = new byte[ISOUtils.bytesToInt(data_len, 0, 2, true)];
					System.arraycopy(out, 8, encriDataRetByte, 0, ISOUtils.bytesToInt(data_len, 0, 2, true));
					return 	encriDataRetByte;
				} else{
					logger.error("");

					String ERROR = "Error";
					answerHeadCode = new String(new byte[]{out[4],out[5]});
					if("02".equals(answerHeadCode)){
						ERROR="General error";
					}else if("42".equals(answerHeadCode)){
						ERROR="bad key tag";
					}else if("43".equals(answerHeadCode)){
						ERROR="bad key index";
					}else if("45".equals(answerHeadCode)){
						ERROR="bad data length ";
					}
					throw new DeviceRTException(-103, "Encrypt data failed: AnswerCode = "+answerHeadCode + "ERROR = "+ERROR+",res="+(out == null ? "null" : ISOUtils.hexString(out)));

				}
			} else{
				throw new DeviceRTException(-103, "Encrypt data failed,res="+(out == null ? "null" : ISOUtils.hexString(out)));

			}
		}
	}
	/**
	 * Read only by the SM4 path of calcMac2. The value stays in effect for later calls on this
	 * instance.
	 */
	@Override
	public void setMacAlg(int alg){
		macAlg = alg;
	}
	/**
	 * Shows lines of text on the pad. It returns false for an empty list, a failed send, an
	 * unexpected reply, any exception, or a PP60 pad.
	 */
	@Override
	public boolean showMessage(List<byte[]> list){
		try {
			if (list == null || list.size() < 1) {
				logger.error("显示内容不能为空");
				return false;
			}
			if (pinpadType == ExternalPinpadType.SP10) {
				// SP10 numbers the non-empty lines from 1. Null or empty entries are skipped and
				// do not use up a number.
				int num = 1;
				for (byte[] s : list) {
					if(s != null && s.length > 0){
						// A 4-byte line gives a 9-byte frame.
						byte[] data = new byte[5+s.length];
						//ESC D n line1 CR LF
						data[0]=(byte)0x1B;
						data[1]=(byte)'D';
						data[2]=(""+num).getBytes("")[0];
						num ++;
						System.arraycopy(s, 0, data, 3, s.length);
						data[data.length-2]=(byte)'\r';
						data[data.length-1]=(byte)'\n';
						byte[] rspShowMsg = sendFrame(null,data,3);
						if (rspShowMsg == null) {
							logger.error("");
							return false;
						}
						// Each line waits for its own status. A last byte of 0xaa continues, and
						// anything else stops with false.
						byte[] rspShowMsgCode = readResponse(new byte[]{}, 5);
						logger.debug("rspShowMsgCode="+(rspShowMsgCode == null?null:ISOUtils.hexString(rspShowMsgCode)));
						if (!(rspShowMsgCode == null || Arrays.equals(new byte[] { rspShowMsgCode[rspShowMsgCode.length - 1]}, new byte[] { (byte) 0xaa }))){
							return false;
						}
					}
				}
				return true;
			} else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {

				byte[] header = new byte[]{(byte) 0x33,(byte) 0x43};

				byte[] requestData = null ;
				int len = 0;
				// A null or empty entry adds only the separator, so later lines keep their
				// positions. ["AB", null, "C"] becomes 'A', 'B', 0x1C, 0x1C, 'C', 0x1C, all sent
				// in one frame.
				for (byte[] s : list) {
					byte[] messageCode;
					// 每行内容后追加分隔符0x1c
					if(s != null && s.length > 0){
						messageCode = new byte[s.length+1];
						System.arraycopy(s, 0, messageCode, 0, s.length);
						len += s.length;
						System.arraycopy(new byte[]{0x1c}, 0, messageCode, s.length, 1);
						len += 1;
					}else{
						messageCode = new byte[]{0x1c};
						len += 1;
					}

					// requestData is reallocated to the running total len on each line, and the
					// earlier bytes are copied in first.
					if(requestData!=null&&requestData.length>0){
						logger.debug("offset2======"+len);
						byte[] lastData = new byte[requestData.length];
						System.arraycopy(requestData, 0, lastData, 0, requestData.length);
						logger.debug("lastData="+(lastData == null?null:ISOUtils.hexString(lastData)));
						requestData = new byte[len];
						System.arraycopy(lastData, 0, requestData, 0, lastData.length);
						logger.debug("finalReqData1="+(requestData == null?null:ISOUtils.hexString(requestData)));
						System.arraycopy(messageCode, 0, requestData, lastData.length, messageCode.length);
						logger.debug("finalReqData2="+(requestData == null?null:ISOUtils.hexString(requestData)));
					}else{
						logger.debug("offset2======"+len);
						requestData = new byte[len];
						System.arraycopy(messageCode, 0, requestData, 0, messageCode.length);
						logger.debug("finalReqData="+(requestData == null?null:ISOUtils.hexString(requestData)));
					}
				}
				//发送数据
				byte[] out = sendFrame(header, requestData,5);

				// Success requires the reply's first byte to be ACK (0x06).
				if(out==null || out[0]!=0x06){
					logger.error(""+(out == null ? "null" : ISOUtils.hexString(out)));
					return false;
				}else{
					return true;
				}

			}
			return false;
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Clears the pad's display. SP10 expects a last status byte of 0xaa and SP100_OVERSEAS a first
	 * reply byte of 0x06. PP60, or any exception, gives false.
	 */
	@Override
	public boolean clearScreen(){
		try {
			if (pinpadType == ExternalPinpadType.SP10) {
				byte[] rspShowMsg = sendFrame(null,new byte[]{},3);
				if (rspShowMsg == null) {
					logger.error("");
					return false;
				}
				byte[] rspClearCode = readResponse(new byte[]{}, 5);
				logger.debug("rspClearCode="+(rspClearCode == null?null:ISOUtils.hexString(rspClearCode)));
				if ((rspClearCode == null || !Arrays.equals(new byte[] { rspClearCode[rspClearCode.length - 1]}, new byte[] { (byte) 0xaa }))){
					return false;
				}
				return true;
			} else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {

				//发送数据
				byte[] out = sendFrame(new byte[]{}, new byte[]{}, 5);

				if(out==null || out[0]!=0x06){
					logger.error(""+(out == null ? "null" : ISOUtils.hexString(out)));
					return false;
				}else{
					return true;
				}
			}
			return false;

		} catch (Exception e){
			e.printStackTrace();
			return false;
		}


	}
	/**
	 * Variant with a main key slot. For SP10 it hands slot to startPinEntry, with algorithm 0x31
	 * for MKSK and 0x32 for SM4. PP60 and SP100_OVERSEAS drop slot and call the eleven-argument
	 * form.
	 */
	@Override
	public void startExternalPinInput(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType, String account, int slot, int pinLength, byte[] bytes, boolean b, long timeout, TimeUnit timeUnit, int maxLength, final DeviceEventListener<PinInputEvent> deviceEventListener){
		if (pinpadType == ExternalPinpadType.PP60) {
			startExternalPinInput(workingKey, keyManageType, accountInputType, account, pinLength, bytes, b, timeout, timeUnit, maxLength, deviceEventListener);
		} else if (pinpadType == ExternalPinpadType.SP10) {


			if (keyManageType == KeyManageType.MKSK) {

				if (accountInputType == AccountInputType.USE_ACCOUNT) {
					try{
						startPinEntry(0x31,slot,pinLength,maxLength,account,((int)timeUnit.toSeconds(timeout)),deviceEventListener);
					}catch(Exception e){
						deviceEventListener.onEvent(new PinInputEvent(e), null);
					}

				} else if (accountInputType == AccountInputType.UNUSE_ACCOUNT) {
					try{
						startPinEntry(0x31,slot,pinLength,maxLength,null,((int)timeUnit.toSeconds(timeout)),deviceEventListener);
					}catch(Exception e){
						deviceEventListener.onEvent(new PinInputEvent(e), null);
					}
				} else {
					// 是否含主账号
					throw new UnsupportedOperationException(accountInputType + "不支持该账户模式，只支持带主账号或者不带主账号");
				}

			} else if (keyManageType == KeyManageType.SM4){   //sm4


				//发送
				if (accountInputType == AccountInputType.USE_ACCOUNT) {
					try{
						startPinEntry(0x32,slot,pinLength,maxLength,account,((int)timeUnit.toSeconds(timeout)),deviceEventListener);
					}catch(Exception e){
						deviceEventListener.onEvent(new PinInputEvent(e), null);
					}
				} else if (accountInputType == AccountInputType.UNUSE_ACCOUNT) {
					try{
						startPinEntry(0x32,slot,pinLength,maxLength,null,((int)timeUnit.toSeconds(timeout)),deviceEventListener);
					}catch(Exception e){
						deviceEventListener.onEvent(new PinInputEvent(e), null);
					}
				} else {
					// 是否含主账号
					throw new UnsupportedOperationException(accountInputType + "不支持该账户模式，只支持带主账号或者不带主账号");
				}


			} else {
				//分两种情况，sm4/标准算法
				throw new UnsupportedOperationException("");
			}
		} else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
			startExternalPinInput(workingKey, keyManageType, accountInputType, account, pinLength, bytes, b, timeout, timeUnit, maxLength, deviceEventListener);
		}
	}

    private static final byte ATR_ERROR_CODE = (byte) 0x15;

    private static final int balance = 0;
    private static final byte FlagEnd = (byte) 0x03;

    private static final byte[] XorSelectMacAlg = {(byte) 0x2f};

    /**
     * Reads the pad's serial number as text. SP10 uses the status, length and encoded-data reads
     * and decodes the result. SP100_OVERSEAS takes 16 bytes from index 3 of the reply. Most
     * failures, and other pad types, give an empty string.
     */
    @Override
    public String getSn() {
        try {
            if (this.pinpadType == ExternalPinpadType.SP10) {
                byte[] rspGetSnCodeLen = this.sendFrame(null, new byte[0], 5);
                this.logger.debug("" + (rspGetSnCodeLen == null ? null : ISOUtils.hexString(rspGetSnCodeLen)));
                if (rspGetSnCodeLen == null) {
                    this.logger.error("");
                    return "";
                } else {
                    byte[] cmdGetSnCodeLen = this.readResponse(new byte[0], 5);
                    this.logger.debug("" + (rspGetSnCodeLen == null ? null : ISOUtils.hexString(cmdGetSnCodeLen)));
                    // The first status must end in 0x02 before the length and data reads follow.
                    if (Arrays.equals(new byte[]{cmdGetSnCodeLen[cmdGetSnCodeLen.length - 1]}, new byte[]{(byte) 0x02})) {
                        byte[] getSnCode = this.readResponse(new byte[0], 5);
                        this.logger.debug("rspGetSnCodeLen:" + (rspGetSnCodeLen == null ? null : ISOUtils.hexString(getSnCode)));
                        byte snCodeLen = getSnCode[getSnCode.length - 1];
                        this.logger.debug("" + snCodeLen);
                        byte[] snCodeLenBytes = this.encodeLength(snCodeLen);
                        // The header carries 0x000A in the two-byte slot where the other reads use
                        // 0x003C, followed by the announced length.
                        byte[] cmdGetSnCode = new byte[]{(byte) 0xC0, (byte) 0x02, (byte) 0x00, (byte) 0x0A, snCodeLenBytes[0], snCodeLenBytes[1]};
                        byte[] rspDecryKeyCode = this.readResponse(cmdGetSnCode, 5);
                        this.logger.debug("" + (rspDecryKeyCode == null ? "null" : ISOUtils.hexString(rspDecryKeyCode)));
                        byte[] snCodeinit = new byte[snCodeLen];
                        System.arraycopy(rspDecryKeyCode, rspDecryKeyCode.length - snCodeLen, snCodeinit, 0, snCodeLen);
                        this.logger.debug("" + (snCodeinit == null ? null : ISOUtils.hexString(snCodeinit)));
                        byte[] finalSnCode = this.decryptData(snCodeinit, snCodeLen);
                        this.logger.debug("finalSn:" + (finalSnCode == null ? null : ISOUtils.hexString(finalSnCode)));
                        return finalSnCode == null ? "" : new String(finalSnCode, "");
                    } else {
                        this.logger.error("返回格式不对，不是02结尾");
                        return "";
                    }
                }
            } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
                byte[] tmp = this.sendFrame(new byte[0], null, 5);
                if (tmp == null || tmp[0] == ATR_ERROR_CODE) {
                    this.logger.error("" + (tmp == null ? "null" : ISOUtils.hexString(tmp)));
                    throw new DeviceRTException(-103, "Encrypt data failed,res=" + (tmp == null ? "null" : ISOUtils.hexString(tmp)));
                } else {
                    this.logger.debug("" + (tmp == null ? "null" : ISOUtils.hexString(tmp)));
                    this.reset();
                    if (!Arrays.equals(new byte[]{tmp[0], tmp[1]}, new byte[0])) {
                        return "";
                    }
                    byte[] snCode = new byte[16];
                    // The reply must hold at least 19 bytes for this copy.
                    System.arraycopy(tmp, 3, snCode, 0, snCode.length);
                    this.logger.debug("" + (snCode == null ? "null" : ISOUtils.hexString(snCode)));
                    return snCode == null ? "" : new String(snCode, "");
                }
            } else return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Has the SP10 pad decrypt one already-encoded block under main key keyIndex through an ESC
     * 0x4b frame, then reads the status, length and encoded result and decodes it. It returns null
     * when the send or the status check fails.
     */
    private byte[] decryptFrame(byte[] cipherBlock, int keyIndex) {
        logger.debug("------dataToDecry:" + (cipherBlock == null ? null : ISOUtils.hexString(cipherBlock)));
        byte[] keyI = new byte[1];


        // Frame: ESC, 0x4b, key index, the encoded block, CR LF. A 16-character block gives 21
        // bytes.
        byte[] payload = new byte[5 + cipherBlock.length];
        payload[0] = 0x1b;
        payload[1] = 0x4b;
        keyI[0] = (byte) keyIndex;
        payload[2] = keyI[0];

        System.arraycopy(cipherBlock, 0, payload, 3, cipherBlock.length);

        payload[3 + cipherBlock.length] = 0x0d;
        payload[4 + cipherBlock.length] = 0x0a;
        logger.debug("------payload:" + (payload == null ? null : ISOUtils.hexString(payload)));


        byte[] rspDecryKeyCode = this.sendFrame(null, payload, 5);

        if (rspDecryKeyCode != null && rspDecryKeyCode.length >= 1) {

            byte[] cmdDecryKeyCode = this.readResponse(new byte[0], 5);

            this.logger.debug("rspDecryKeyCode:" + (rspDecryKeyCode == null ? null : ISOUtils.hexString(cmdDecryKeyCode)));
            // Only a status ending in 0x02 leads on to the length and data reads.
            if (Arrays.equals(new byte[]{cmdDecryKeyCode[cmdDecryKeyCode.length - 1]}, new byte[]{(byte) 0x02})) {
                byte[] rspDecryDataLen = this.readResponse(new byte[0], 60);

                byte decryDataLen = rspDecryDataLen[rspDecryDataLen.length - 1];
                logger.debug("解密结果长度：" + decryDataLen);
                byte[] decryDataLenBytes = this.encodeLength(decryDataLen);

                byte[] cmdDecryData = new byte[]{(byte) 0xC0, (byte) 0x02, (byte) 0x00, (byte) 0x3C, decryDataLenBytes[0], decryDataLenBytes[1]};
                byte[] rspDecryData = this.readResponse(cmdDecryData, 60);
                logger.debug("" + (rspDecryData == null ? "null" : ISOUtils.hexString(rspDecryData)));
                byte[] rsacipherData = new byte[decryDataLen];
                System.arraycopy(rspDecryData, rspDecryData.length - decryDataLen, rsacipherData, 0, decryDataLen);
                byte[] decrySrc = decryptData(rsacipherData, decryDataLen);
                logger.debug("最终获得解密的结果：" + (decrySrc == null ? "null" : ISOUtils.hexString(decrySrc)));

                return decrySrc;
            } else {
                this.logger.error("解密计算，响应格式不对，是0x02开头");
                return null;
            }
        } else {
            this.logger.error("");
            return null;
        }
    }

    /**
     * SP10 only: pads the cipher text to a multiple of 8, sends each 8-byte block encoded through
     * decryptFrame and joins the results. For example, 10 bytes become two blocks. Other pad types
     * get null.
     */
    @Override
    public byte[] decryptByMainkey(byte[] cipherBlock, int keyIndex) {
        logger.debug("--decryptByMainkey--");
        byte[] decryDataHex = null;
        if (this.pinpadType == ExternalPinpadType.SP10) {
            String decryDataAllHex = "";
            byte[] rsacipherData = cipherBlock;
            byte[] data = encryptBlock(rsacipherData);
            String rsacipherDataHex = data == null ? null : ISOUtils.hexString(encryptBlock(rsacipherData));
            for (int j = 0; j < rsacipherDataHex.length() / 16; j++) {
                byte[] rsacipherData_tmp = ISOUtils.hex2byte(rsacipherDataHex.substring(16 * j, 16 * (j + 1)));
                byte[] decryData_tmp = decryptFrame(encodeBytes(rsacipherData_tmp, rsacipherData_tmp.length), keyIndex);
                byte[] decryData = decryData_tmp;
                decryDataAllHex += ISOUtils.hexString(decryData);
            }
            if (decryDataAllHex == null || decryDataAllHex == "")
                return null;
            decryDataHex = ISOUtils.hex2byte(decryDataAllHex);

        }
        return decryDataHex;
    }


    /**
     * Sends the ESC 'Z' CR LF frame used after PIN timeouts and for SP10 cancel, and returns true
     * whatever the reply. sendAndReceive recognises this exact payload and skips its wait, but
     * sendFrame, used here, still reads for up to 5 attempts.
     */
    public boolean checkReady() {
        byte[] payload = new byte[4];
        payload[0] = 0x1b;
        payload[1] = 0x5a;
        payload[2] = 0x0d;
        payload[3] = 0x0a;
        logger.debug("");
        sendFrame(null, payload, 5);
        return true;

    }

    /**
     * XORs dataSource with keySource byte by byte over keySource's length. A shorter dataSource
     * raises an index error, which is caught and turned into null. For example, {0x0F, 0xF0} with
     * key {0xFF, 0xFF} gives {0xF0, 0x0F}.
     */
    public byte[] encryptWithKey(byte[] keySource, byte[] dataSource) { //逐字节异或
        // filter null
        if (dataSource == null || dataSource.length < 1 || keySource == null || keySource.length < 1) {
            return null;
        }
        try {
            byte[] encryData = new byte[keySource.length];
            for (int i = 0; i < encryData.length; i++) {
                encryData[i] = (byte) (dataSource[i] ^ keySource[i]);
            }
            return encryData;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("" + e);
            return null;
        }
    }

    /**
     * Builds a MAC on the host from single-block pad operations in activateWorkingKey, with the
     * static MAC slot keyIndex; mainKeyIndex must lie in 0-167. SM4 uses 16-byte blocks in the
     * form chosen by macAlg. The other algorithms use 8-byte blocks: X99 chains every block, X919
     * chains all but the last before a final step, 9606 XORs the blocks and encrypts once, and ECB
     * XORs, expands to hex and runs two more block steps.
     */
    public byte[] calcMac2(int keyType, int mainKeyIndex, byte[] pinKeyValueSource, MacAlgorithm macAlgorithm) {
        if (mainKeyIndex < 0 || mainKeyIndex > 167) {
            throw new DeviceInvokeException("主密钥索引不在0-167");
        }

        if (macAlgorithm == MacAlgorithm.SM4) {
            // The data is zero-padded to a multiple of 16.
            String cursorSourceHexStr = decryptBlock(pinKeyValueSource) == null ? null : ISOUtils.hexString(decryptBlock(pinKeyValueSource));
            logger.debug("cursorSourceBytessrc" + cursorSourceHexStr);
            pinKeyValueSource = ISOUtils.hex2byte(cursorSourceHexStr);

            // macAlg 0 encrypts the first block, then XORs each following block with the last
            // result and encrypts again. 48 bytes take three pad calls, and the 16-byte result is
            // returned.
            if (macAlg == 0) {
                byte[] desSessionKey = new byte[16];
                System.arraycopy(pinKeyValueSource, 0, desSessionKey, 0, desSessionKey.length);
                byte[] encBlock = activateWorkingKey(keyType, mainKeyIndex, keyIndex, desSessionKey);
                logger.debug("cursorSourceBytes-des" + ISOUtils.hexString(encBlock) + pinKeyValueSource.length);
                if (pinKeyValueSource.length > 16) {
                    for (int i = 0; i < pinKeyValueSource.length / 16 - 1; i++) {
                        byte[] data2 = new byte[16];
                        System.arraycopy(pinKeyValueSource, 16 * (i + 1), data2, 0, 16);
                        byte[] tempBlock = encryptWithKey(encBlock, data2);
                        logger.debug("cursorSourceBytes-xor" + ISOUtils.hexString(tempBlock));
                        encBlock = activateWorkingKey(keyType, mainKeyIndex, keyIndex, tempBlock);
                        logger.debug("cursorSourceBytes" + ISOUtils.hexString(encBlock));
                    }
                }
                logger.debug("cursorSourceBytes" + (encBlock == null ? null : ISOUtils.hexString(encBlock)));
                if (encBlock != null) {
                    byte[] encBlockBytes = new byte[16];
                    System.arraycopy(encBlock, 0, encBlockBytes, 0, encBlockBytes.length);
                    return encBlockBytes;
                }
                return null;

            } else if (macAlg == 1) {
                // macAlg 1 XORs all 16-byte blocks on the host and writes the result as 32 hex
                // characters. It encrypts the first 16 characters, XORs them with the second 16
                // and encrypts again, then returns the first 16 hex characters of that result as
                // ASCII bytes.
                byte[] encBlock = new byte[16];
                System.arraycopy(pinKeyValueSource, 0, encBlock, 0, encBlock.length);
                logger.debug("cursorSourceBytes" + ISOUtils.hexString(encBlock) + pinKeyValueSource.length);
                if (pinKeyValueSource.length > 16) {
                    for (int i = 0; i < pinKeyValueSource.length / 16 - 1; i++) {
                        byte[] data2 = new byte[16];
                        System.arraycopy(pinKeyValueSource, 16 * (i + 1), data2, 0, 16);
                        encBlock = encryptWithKey(encBlock, data2);
                        logger.debug("cursorSourceBytes-xor" + ISOUtils.hexString(encBlock));
                    }
                }

                logger.debug("cursorSourceBytes" + (encBlock == null ? null : ISOUtils.hexString(encBlock)));
                //16进制字符串按ASCII码保存
                byte[] encBlockBytes = ISOUtils.hexString(encBlock).getBytes();
                logger.debug("cursorSourceBytes 32hex:" + (encBlockBytes == null ? null : ISOUtils.hexString(encBlockBytes)));


                byte[] encBlock1 = new byte[16];
                byte[] encBlock2 = new byte[16];
                System.arraycopy(encBlockBytes, 0, encBlock1, 0, 16);
                System.arraycopy(encBlockBytes, 16, encBlock2, 0, 16);
                logger.debug("" + ISOUtils.hexString(encBlock1));
                logger.debug("" + ISOUtils.hexString(encBlock2));


                byte[] temp = activateWorkingKey(keyType, mainKeyIndex, keyIndex, encBlock1);
                logger.debug("encBlock" + (temp == null ? null : ISOUtils.hexString(temp)));
                byte[] tempBlock = encryptWithKey(temp, encBlock2);//异或
                logger.debug("tempBlock" + (tempBlock == null ? null : ISOUtils.hexString(tempBlock)));
                byte[] encBlock11 = activateWorkingKey(keyType, mainKeyIndex, keyIndex, tempBlock);
                logger.debug("encBlock2" + (encBlock11 == null ? null : ISOUtils.hexString(encBlock11)));


                if (encBlock11 != null) {
                    byte[] encBlockBytes2 = ISOUtils.hexString(encBlock11).getBytes();
                    byte[] encBlockBytes1 = new byte[16];
                    System.arraycopy(encBlockBytes2, 0, encBlockBytes1, 0, encBlockBytes1.length);
                    return encBlockBytes1;
                }
                return null;

            }
        }
        // Non-SM4 algorithms, and SM4 with macAlg outside 0 and 1, continue here with zero padding
        // to a multiple of 8.
        String cursorSourceHexStr = encryptBlock(pinKeyValueSource) == null ? null : ISOUtils.hexString(encryptBlock(pinKeyValueSource));
        logger.debug("cursorSourceBytessrc" + cursorSourceHexStr);
        if (cursorSourceHexStr != null) {
            pinKeyValueSource = ISOUtils.hex2byte(cursorSourceHexStr);
            byte[] desSessionKey = new byte[8];
            System.arraycopy(pinKeyValueSource, 0, desSessionKey, 0, desSessionKey.length);
            if (macAlgorithm == MacAlgorithm.MAC_X919) {
                byte[] tempBytes;
                byte[] iterm;
                // X919 with more than one block sets the final 8 bytes aside and chains the rest
                // with algorithm 48, then XORs in the last block and encrypts it with keyType. For
                // 24 bytes, blocks 0 and 1 go through 48 and block 2 through keyType.
                if (pinKeyValueSource.length > 8) {
                    byte[] lastBytes = new byte[8];
                    tempBytes = new byte[pinKeyValueSource.length - 8];
                    System.arraycopy(pinKeyValueSource, pinKeyValueSource.length - 8, lastBytes, 0, 8);
                    System.arraycopy(pinKeyValueSource, 0, tempBytes, 0, pinKeyValueSource.length - 8);
                    logger.debug("cursorSourceBytes后8个字节数据" + (lastBytes == null ? "null" : ISOUtils.hexString(lastBytes)));

                    logger.debug("" + (tempBytes == null ? "null" : ISOUtils.hexString(tempBytes)));

                    logger.debug("cursorSourceBytes" + ISOUtils.hexString(desSessionKey));
                    byte[] encBlock = activateWorkingKey(48, mainKeyIndex, keyIndex, desSessionKey);
                    logger.debug("cursorSourceBytes----des--" + ISOUtils.hexString(encBlock));
                    for (int i = 0; i < tempBytes.length / 8 - 1; i++) {
                        byte[] data = new byte[8];
                        System.arraycopy(tempBytes, 8 * (i + 1), data, 0, 8);


                        logger.debug("cursorSourceBytes-tempBytes--" + ISOUtils.hexString(data));
                        iterm = encryptWithKey(encBlock, data);

                        logger.debug("cursorSourceBytes--xor-" + ISOUtils.hexString(iterm));
                        encBlock = activateWorkingKey(48, mainKeyIndex, keyIndex, iterm);
                        logger.debug("cursorSourceBytes----des--" + ISOUtils.hexString(encBlock));

                    }
                    encBlock = encryptWithKey(encBlock, lastBytes);
                    encBlock = activateWorkingKey(keyType, mainKeyIndex, keyIndex, encBlock);
                    logger.debug("后8个字节加密结果" + (encBlock == null ? "null" : ISOUtils.hexString(encBlock)));
                    return encBlock;
                } else {
                    // A single block is encrypted once with keyType.
                    byte[] keyValue = activateWorkingKey(keyType, mainKeyIndex, keyIndex, desSessionKey);
                    return keyValue;
                }


            } else if (macAlgorithm == MacAlgorithm.MAC_X99) {
                // X99 encrypts block 0, then XORs and encrypts each following block, all with
                // keyType; 16 bytes take two pad calls.
                if (pinKeyValueSource.length > 8) {
                    logger.debug("cursorSourceBytes" + ISOUtils.hexString(desSessionKey));
                    byte[] encBlock = activateWorkingKey(keyType, mainKeyIndex, keyIndex, desSessionKey);
                    logger.debug("cursorSourceBytes----des--" + ISOUtils.hexString(encBlock));
                    for (int i = 0; i < pinKeyValueSource.length / 8 - 1; i++) {
                        byte[] data = new byte[8];
                        System.arraycopy(pinKeyValueSource, 8 * (i + 1), data, 0, 8);
                        logger.debug("cursorSourceBytes-tempBytes--" + ISOUtils.hexString(data));
                        byte[] tempBlock = encryptWithKey(encBlock, data);
                        logger.debug("cursorSourceBytes--xor-" + ISOUtils.hexString(tempBlock));
                        encBlock = activateWorkingKey(keyType, mainKeyIndex, keyIndex, tempBlock);
                        logger.debug("cursorSourceBytes----des--" + ISOUtils.hexString(encBlock));
                    }
                    return encBlock;
                } else {
                    byte[] keyValue = activateWorkingKey(keyType, mainKeyIndex, keyIndex, desSessionKey);
                    return keyValue;
                }
            } else {
                // ECB and 9606 first XOR every 8-byte block together on the host, and 9606 then
                // encrypts that value once.
                byte[] encBlock = desSessionKey;
                if (pinKeyValueSource.length > 8) {
                    for (int i = 0; i < pinKeyValueSource.length / 8 - 1; i++) {
                        byte[] tempBytes = new byte[8];
                        System.arraycopy(pinKeyValueSource, 8 * (i + 1), tempBytes, 0, 8);
                        encBlock = encryptWithKey(encBlock, tempBytes);
                    }
                }
                logger.debug("cursorSourceBytes" + ISOUtils.hexString(encBlock) + "cursorSourceByteslen" + encBlock.length);

                if (macAlgorithm == MacAlgorithm.MAC_9606) {
                    return activateWorkingKey(keyType, mainKeyIndex, keyIndex, encBlock);
                }
                //16进制字符串按ASCII码保存
                byte[] encBlockBytes = ISOUtils.hexString(encBlock).getBytes();
                logger.debug("cursorSourceBytes" + ISOUtils.hexString(encBlockBytes));


                // ECB goes on with the XOR result as 16 hex characters. The first 8 are encrypted,
                // XORed with the last 8 and encrypted again, and the first 8 hex characters of
                // that result come back as ASCII bytes.
                byte[] encBlock1 = new byte[8];
                byte[] encBlock2 = new byte[8];
                System.arraycopy(encBlockBytes, 0, encBlock1, 0, 8);
                System.arraycopy(encBlockBytes, 8, encBlock2, 0, 8);
                logger.debug("" + ISOUtils.hexString(encBlock1));
                logger.debug("" + ISOUtils.hexString(encBlock2));

                byte[] temp = activateWorkingKey(keyType, mainKeyIndex, keyIndex, encBlock1);
                logger.debug("encBlock" + (temp == null ? null : ISOUtils.hexString(temp)));
                byte[] tempBlock = encryptWithKey(temp, encBlock2);//异或
                logger.debug("tempBlock" + (tempBlock == null ? null : ISOUtils.hexString(tempBlock)));
                byte[] encBlock11 = activateWorkingKey(keyType, mainKeyIndex, keyIndex, tempBlock);
                logger.debug("encBlock2" + (encBlock11 == null ? null : ISOUtils.hexString(encBlock11)));


                if (encBlock11 != null) {
                    encBlockBytes = ISOUtils.hexString(encBlock11).getBytes();
                    encBlock1 = new byte[8];
                    System.arraycopy(encBlockBytes, 0, encBlock1, 0, encBlock1.length);
                    return encBlock1;
                }


            }
        }

        // Reached when the input is null or the final ECB pad step returns null.
        return null;

    }

    /**
     * Sends data in an ESC 0x54 frame with a zero scheme byte, the same layout calculateMac builds
     * but without activating a key. It then reads the status, length and encoded result and
     * returns the result decoded. It returns null when nothing answers or the status does not end
     * in 0x02.
     */
    public byte[] encryptData(byte[] dataBytes) {

        // The frame is 3 + 2n + 2 bytes long, so 8 data bytes give 21.
        byte[] payload = new byte[3 + dataBytes.length * 2 + 2];
        payload[0] = 0x1b;
        payload[1] = 0x54;
        payload[2] = 0;
        System.arraycopy(encodeBytes(dataBytes, dataBytes.length), 0, payload, 3, dataBytes.length * 2);
        payload[3 + dataBytes.length * 2] = 0x0d;
        payload[3 + dataBytes.length * 2 + 1] = 0x0a;
        logger.debug("" + ISOUtils.hexString(payload));

        byte[] rspEncy = this.sendFrame(null, payload, 5);

        if (rspEncy == null) {
            this.logger.error("");
            return null;
        } else {
            byte[] cmdEncy = this.readResponse(new byte[0], 60);

            this.logger.debug("" + (cmdEncy == null ? "null" : ISOUtils.hexString(cmdEncy)));
            if (Arrays.equals(new byte[]{cmdEncy[cmdEncy.length - 1]}, new byte[]{(byte) 0x02})) {
                this.logger.debug("");
                byte[] rspEncSnLen = this.readResponse(new byte[0], 60);


                byte snCodeLen = rspEncSnLen[rspEncSnLen.length - 1];
                this.logger.debug("" + snCodeLen);
                byte[] snCodeLenBytes = this.encodeLength(snCodeLen);

                byte[] cmdEncSn = new byte[]{(byte) 0xC0, (byte) 0x02, (byte) 0x00, (byte) 0x3C, snCodeLenBytes[0], snCodeLenBytes[1]};
                byte[] rspEncSn = this.readResponse(cmdEncSn, 60);

                logger.debug("" + (rspEncSn == null ? "null" : ISOUtils.hexString(rspEncSn)));

                byte[] snCodeinit = new byte[snCodeLen];
                System.arraycopy(rspEncSn, rspEncSn.length - snCodeLen, snCodeinit, 0, snCodeLen);
                logger.debug("" + (decryptData(snCodeinit, snCodeLen) == null ? "null" : ISOUtils.hexString(decryptData(snCodeinit, snCodeLen))));
                return decryptData(snCodeinit, snCodeLen);
            } else {
                return null;
            }
        }

    }


    /**
     * Sends ESC 'R' with the index nibble-encoded, or with no index when keyIndex is negative. It
     * reports whether the last status byte is 0xAA. For example, index 5 is sent as 'A', 'F'.
     */
    public boolean selectKeyIndex(int keyIndex) {
        byte[] cmdEncSn;
        if (keyIndex >= 0) {
            cmdEncSn = new byte[6];
            cmdEncSn[0] = 0x1b;
            cmdEncSn[1] = 0x52;
            System.arraycopy(encodeBytes(new byte[]{(byte) keyIndex}, 1), 0, cmdEncSn, 2, 2);
            cmdEncSn[4] = 0x0d;
            cmdEncSn[5] = 0x0a;
        } else {
            cmdEncSn = new byte[4];
            cmdEncSn[0] = 0x1b;
            cmdEncSn[1] = 0x52;
            cmdEncSn[2] = 0x0d;
            cmdEncSn[3] = 0x0a;
        }
        byte[] key = this.sendFrame(null, cmdEncSn, 5);
        if (key == null) {
            this.logger.error("");
            return false;
        } else {
            byte[] rspEncSnlen = this.readResponse(new byte[0], 5);
            if (Arrays.equals(new byte[]{rspEncSnlen[rspEncSnlen.length - 1]}, new byte[]{(byte) 0xAA})) {
                this.logger.debug("");
                return true;
            } else {
                this.logger.debug("" + (rspEncSnlen == null ? "null" : ISOUtils.hexString(rspEncSnlen)));
                return false;
            }
        }
    }

	private static final byte ETX_BYTE = 3;

	/**
	 * Writes a main key to SP10 slot keyIndex. It selects the slot, then sends ESC 'M', the index,
	 * an encoded check pattern and the encoded key, and expects a status of 0xaa.
	 */
	public boolean loadMasterKey(byte[] keyValue, int keyIndex) {
		if (keyValue == null) {
			logger.error("-----------参数错误，主密钥值为空");
			return false;
		}
		selectKeyIndex(keyIndex);
		// The size is 3 + 2n + 2 + 32, where the 32 bytes hold the sixteen encoded check
		// characters. A 16-byte key gives 69.
		byte[] loadMainKeyCommand = new byte[3 + keyValue.length * 2 + 2 + 32];
		loadMainKeyCommand[0] = 0x1b;
		loadMainKeyCommand[1] = 'M';
		loadMainKeyCommand[2] = (byte) keyIndex;

		// 校验值：16个'8'加密后写入命令
		byte[] energyKey = { '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8' };
		byte[] encrypteEnergeKey = encryptData(energyKey, energyKey.length);
		System.arraycopy(encrypteEnergeKey, 0, loadMainKeyCommand, 3, encrypteEnergeKey.length);

		byte[] encrypteMainKey = encryptData(keyValue, keyValue.length);

		System.arraycopy(encrypteMainKey, 0, loadMainKeyCommand, 3 + encrypteEnergeKey.length, encrypteMainKey.length);
		byte[] checkValue = new byte[] {};
		System.arraycopy(checkValue, 0, loadMainKeyCommand, 3 + encrypteEnergeKey.length + encrypteMainKey.length, 2);

		byte[] result = sendFrame(null, loadMainKeyCommand, 5);
		if (result == null) {
			logger.error("");
			return false;
		}

		byte[] rspCmd = readResponse(new byte[] {}, 5);
		byte[] rspCMD = new byte[] { rspCmd[rspCmd.length - 1] };
		if (Arrays.equals(rspCMD, new byte[] { (byte) 0xaa })) {
			logger.debug("装载主密钥成功");
			return true;
		} else {
			logger.error("" + (rspCmd == null ? "null" : ISOUtils.hexString(rspCmd)));
			return false;
		}
	}
	/**
	 * SP10 only: loads a main key through an ESC 'm' frame carrying purchaseType, the index
	 * loadNO, the encoded check pattern and the encoded checkValue bytes. It returns null on
	 * status 0xaa and otherwise throws -0x67, the same -103 used elsewhere. Other pad types throw
	 * UnsupportedOperationException.
	 */
	@Override
	public byte[] loadMainKey(KekUsingType usingType, int loadNO, byte[] checkValue, byte[] cipherKey, int purchaseType) {
		if (pinpadType == ExternalPinpadType.SP10) {
			if (loadNO < 0 || loadNO > 167) {
				logger.error("-----------参数错误,主密钥索引不在0-167范围内");
				throw new DeviceInvokeException("主密钥索引不在0-167");
			}
			lastKeyIndex = -1;
			activeKeyVersion = -1;
			activeKeySlot = -1;
			currentWorkingKeyType = null;
			selectKeyIndex(loadNO);
			byte[] loadMainKeyCommand = new byte[4 + checkValue.length * 2 + 2 + 32];
			loadMainKeyCommand[0] = 0x1b;
			loadMainKeyCommand[1] = 'm';
			loadMainKeyCommand[2] = (byte) purchaseType;
			loadMainKeyCommand[3] = (byte) loadNO;

			// 校验值：16个'8'加密后写入命令
			byte[] energyKey = { '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8' };
			byte[] encrypteEnergeKey = encryptData(energyKey, energyKey.length);
			System.arraycopy(encrypteEnergeKey, 0, loadMainKeyCommand, 4, encrypteEnergeKey.length);

			byte[] encrypteMainKey = encryptData(checkValue, checkValue.length);

			System.arraycopy(encrypteMainKey, 0, loadMainKeyCommand, 4 + encrypteEnergeKey.length, encrypteMainKey.length);
			byte[] checkKey = new byte[] {};
			System.arraycopy(checkKey, 0, loadMainKeyCommand, 4 + encrypteEnergeKey.length + encrypteMainKey.length, 2);

			byte[] result = sendFrame(null, loadMainKeyCommand, 5);
			if (result == null) {
				logger.error("");
				throw new DeviceRTException(-0x67, "");
			}
			byte[] rspResult = readResponse(new byte[] {}, 5);
			byte[] rspCode = new byte[] { rspResult[rspResult.length - 1] };
			if (Arrays.equals(rspCode, new byte[] { (byte) 0xaa })) {
				logger.debug("装载秘文主密钥成功");
				return null;
			} else {
				logger.error(rspResult == null ? "null" : ISOUtils.hexString(rspResult));
				throw new DeviceRTException(-0x67, "load main key failed");
			}

		} else {
			throw new UnsupportedOperationException("");
		}
	}

	/**
	 * Sends ESC 't' with the storage medium, sign flag, algorithm, two-byte key length and usage
	 * count, then CR LF, and returns true on status 0xaa. There is no pinpadType check, so this
	 * always uses the serial SP10-style exchange.
	 */
	@Override
	public boolean genKeyPair(int storageMedia, int isSign, int algorithmType, int keyLen, int keyUsagesNum) {
		byte[] selectMainKeyCommand = new byte[10];
		selectMainKeyCommand[0] = 0x1b;
		selectMainKeyCommand[1] = 't';
		selectMainKeyCommand[2] = (byte) storageMedia;
		selectMainKeyCommand[3] = (byte) isSign;
		selectMainKeyCommand[4] = (byte) algorithmType;
		byte[] lenb = ISOUtils.intToBytes(keyLen, 2, true);
		System.arraycopy(lenb, 0, selectMainKeyCommand, 5, 2);
		selectMainKeyCommand[7] = (byte) keyUsagesNum;
		selectMainKeyCommand[8] = '\r';
		selectMainKeyCommand[9] = '\n';

		byte[] result = sendFrame(null, selectMainKeyCommand, 5);
		if (result == null) {
			logger.error("");
			return false;
		}

		byte[] rspCmd = readResponse(new byte[] {}, 5);
		byte[] rspCMD = new byte[] { rspCmd[rspCmd.length - 1] };
		if (Arrays.equals(rspCMD, new byte[] { (byte) 0xaa })) {
			logger.debug("genKeyPair 成功");
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sends ESC 't'-style frame ESC 'u' with the storage medium, sign flag and algorithm. On
	 * status 0x02 it reads a length byte, then the key, and returns the last len bytes exactly as
	 * received, without decryptData.
	 */
	@Override
	public byte[] getPubKey(int storageMedia, int isSign, int algorithmType) {
		byte[] selectMainKeyCommand = new byte[7];
		selectMainKeyCommand[0] = 0x1b;
		selectMainKeyCommand[1] = 'u';
		selectMainKeyCommand[2] = (byte) storageMedia;
		selectMainKeyCommand[3] = (byte) isSign;
		selectMainKeyCommand[4] = (byte) algorithmType;
		selectMainKeyCommand[5] = '\r';
		selectMainKeyCommand[6] = '\n';
		byte[] result = sendFrame(null, selectMainKeyCommand, 5);
		if (result == null) {
			logger.error("");
			return null;
		}

		byte[] rspCmd = readResponse(new byte[] {}, 5);
		byte[] rspStatus = new byte[] { rspCmd[rspCmd.length - 1] };
		if (Arrays.equals(rspStatus, STX_BYTES)) {
			logger.debug("getPubKey 成功");
			byte[] lenByte = readResponse(new byte[] {}, 0x3c);
			byte len = lenByte[lenByte.length - 1];
			logger.debug("" + len);

			byte[] rspLn = encodeLength(len);
			byte[] rspMessage = readResponse(new byte[] { (byte) 0xc0, STX_BYTES[0], (byte) DEFAULT_FLAG, 0x3c, rspLn[0], rspLn[1] }, 0x3c);
			logger.debug("getPubKey 结果" + (rspMessage == null ? "null" : ISOUtils.hexString(rspMessage)));
			// A length byte of 0x80 or above reads as negative in Java and is rejected here, as is
			// a length larger than the reply.
			if (rspMessage == null || len < 0 || len > rspMessage.length) {
				logger.error("getPubKey 响应长度错误:" + len);
				return null;
			}
			byte[] pubKeyBytes = new byte[len];
			System.arraycopy(rspMessage, rspMessage.length - len, pubKeyBytes, 0, len);
			return pubKeyBytes;
		} else {
			return null;
		}
	}
	/**
	 * Sends ESC 'v' with the medium, key type, medium again, algorithm, usage, 0, two-byte key
	 * length, the key, a one-byte check length, the check value and CR LF. The array is 13 + k + c
	 * bytes, so a 16-byte key with a 4-byte check value gives 33. Returns true on status 0xaa.
	 */
	@Override
	public boolean loadKey(int storageMedia, int keyType, int keyUsage, int algorithmType, byte[] encryptKey, byte[] checkValue) {
		byte[] loadKeyCommand = new byte[3 + 10 + encryptKey.length + checkValue.length];
		loadKeyCommand[0] = 0x1b;
		loadKeyCommand[1] = 'v';
		loadKeyCommand[2] = (byte) storageMedia;
		loadKeyCommand[3] = (byte) keyType;
		loadKeyCommand[4] = (byte) storageMedia;
		loadKeyCommand[5] = (byte) algorithmType;
		loadKeyCommand[6] = (byte) keyUsage;
		loadKeyCommand[7] = (byte) 0;
		byte[] len = ISOUtils.intToBytes(encryptKey.length, 2, true);
		System.arraycopy(len, 0, loadKeyCommand, 8, 2);
		System.arraycopy(encryptKey, 0, loadKeyCommand, 10, encryptKey.length);
		loadKeyCommand[10 + encryptKey.length] = (byte) checkValue.length;
		System.arraycopy(checkValue, 0, loadKeyCommand, 11 + encryptKey.length, checkValue.length);
		loadKeyCommand[11 + encryptKey.length + checkValue.length] = '\r';
		loadKeyCommand[12 + encryptKey.length + checkValue.length] = '\n';

		byte[] result = sendFrame(null, loadKeyCommand, 5);
		if (result == null) {
			logger.error("");
			return false;
		}

		byte[] rspCmd = readResponse(new byte[] {}, 5);
		byte[] rspCMD = new byte[] { rspCmd[rspCmd.length - 1] };
		if (Arrays.equals(rspCMD, new byte[] { (byte) 0xaa })) {
			logger.debug("loadKey 成功");
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Sends ESC 'w', a two-byte data length, the data and CR LF. On status 0x02 it reads a length
	 * byte and returns the whole payload of the final read unchanged.
	 */
	@Override
	public byte[] calcSM3(byte[] caclData) {
		byte[] calcSM3Command = new byte[2 + 4 + caclData.length];
		calcSM3Command[0] = 0x1b;
		calcSM3Command[1] = 'w';
		byte[] len = ISOUtils.intToBytes(caclData.length, 2, true);
		System.arraycopy(len, 0, calcSM3Command, 2, 2);
		System.arraycopy(caclData, 0, calcSM3Command, 4, caclData.length);

		calcSM3Command[4 + caclData.length] = '\r';
		calcSM3Command[5 + caclData.length] = '\n';

		byte[] result = sendFrame(null, calcSM3Command, 5);
		if (result == null) {
			logger.error("");
			return null;
		}

		byte[] rspCmd = readResponse(new byte[] {}, 5);
		byte[] rspCMD = new byte[] { rspCmd[rspCmd.length - 1] };
		if (Arrays.equals(rspCMD, STX_BYTES)) {
			logger.debug("calcSM3 成功");
			byte[] lenByte = readResponse(new byte[] {}, 0x3c);
			byte len1 = lenByte[lenByte.length - 1];
			logger.debug("" + len1);

			byte[] rspLn = encodeLength(len1);
			byte[] rspMessage = readResponse(new byte[] { (byte) 0xc0, STX_BYTES[0], (byte) DEFAULT_FLAG, 0x3c, rspLn[0], rspLn[1] }, 0x3c);
			logger.debug("calcSM3 结果" + (rspMessage == null ? "null" : ISOUtils.hexString(rspMessage)));
			return rspMessage;
		} else {
			return null;
		}
	}
	/**
	 * STANDARD maps ECB and CBC onto the EncryptType form as DECRYPT_ECB and DECRYPT_CBC. SM4 is
	 * handled only for SP10 in ECB mode, and other combinations log and return null.
	 */
	@Override
	public byte[] decrypt(EncryptAlgorithm encrptAlgorithm, WorkingKey workingKey, byte[] data, byte[] iv, int keyIndex) {
		if (encrptAlgorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.STANDARD) {
			if (encrptAlgorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB) {
				return decrypt(workingKey, EncryptType.DECRYPT_ECB, data, iv, keyIndex);
			} else if (encrptAlgorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC) {
				return decrypt(workingKey, EncryptType.DECRYPT_CBC, data, iv, keyIndex);
			}
		} else if (encrptAlgorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.SM4) {
			if (pinpadType == ExternalPinpadType.SP10 && encrptAlgorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB) {
				if (data == null || data.length < 1) {
					logger.error("待计算数据不能为空");
					return null;
				}
				// In this path, activation comes before the stored DATAENCRYPT_SM4 key is
				// installed, and its result is checked only after the install.
				boolean activeResult = activateWorkingKey(0x32, keyIndex, workingKeyIndex);
				logger.debug(activeResult + "");
				logger.debug("--------------安装工作秘钥begin");
				String WKString = loadProperty("DATAENCRYPT_SM4");
				logger.debug("----DATAENCRYPT_SM4----wkData:" + WKString);
				if (WKString == null || WKString.length() == 0) {
					logger.error("SM4解密秘钥不存在");
					return null;
				}
				byte[] wkData = ISOUtils.hex2byte(WKString);
				// Unlike the SP10 path of decrypt, the cache is not cleared afterwards, so a
				// repeat call with the same tuple skips the ESC 'S' frame.
				if (!loadWorkingKey2(0x32, keyIndex, workingKeyIndex, wkData, WorkingKeyType.DATAENCRYPT)) {
					logger.error("磁道秘钥不存在");
					return null;
				}
				logger.debug("");
				if (activeResult) {
					logger.debug("------input:" + (data == null ? null : ISOUtils.hexString(data)));
					byte[] dataByte = encryptData(data, data.length);
					logger.debug("------dataToDecry:" + (dataByte == null ? null : ISOUtils.hexString(dataByte)));
					// Frame: ESC, 'a', main key index, slot, encoded data, CR LF.
					byte[] Bytes = new byte[6 + dataByte.length];
					Bytes[0] = 0x1b;
					Bytes[1] = 'a';// a -- 61
					Bytes[2] = (byte) keyIndex;
					Bytes[3] = (byte) workingKeyIndex;
					System.arraycopy(dataByte, 0, Bytes, 4, dataByte.length);
					Bytes[4 + dataByte.length] = '\r';
					Bytes[5 + dataByte.length] = '\n'; // 0A
					logger.debug("------payload:" + (Bytes == null ? null : ISOUtils.hexString(Bytes)));

					byte[] result = null;
					result = sendFrame(null, Bytes, 5);
					if (result == null || result.length < 1) {
						logger.error("");
						return null;
					}
					byte[] rspDecryKeyCode = readResponse(new byte[] {}, 5);
					logger.debug("rspDecryKeyCode:" + (result == null ? null : ISOUtils.hexString(rspDecryKeyCode)));
					if (Arrays.equals(new byte[] { rspDecryKeyCode[rspDecryKeyCode.length - 1] }, STX_BYTES)) {
						byte[] rspLen = readResponse(new byte[] {}, 0x3c);
						byte len = rspLen[rspLen.length - 1];
						logger.debug("解密结果长度：" + len);
						byte[] rspLn = encodeLength(len);
						byte[] rspMessage = readResponse(new byte[] { (byte) 0xc0, STX_BYTES[0], (byte) DEFAULT_FLAG, 0x3c, rspLn[0], rspLn[1] }, 0x3c);
						logger.debug(rspMessage == null ? "null" : ISOUtils.hexString(rspMessage));

						if (rspMessage == null || len < 0 || len > rspMessage.length) {
							logger.error("解密结果长度错误:" + len);
							return null;
						}
						byte[] rspTemp = new byte[len];
						System.arraycopy(rspMessage, rspMessage.length - len, rspTemp, 0, len);
						byte[] resData = decryptData(rspTemp, len);
						logger.debug("最终获得解密的结果：" + (resData == null ? "null" : ISOUtils.hexString(resData)));
						return resData;
					} else {
						logger.error("解密计算，响应格式不对，是0x02开头");
						return null;
					}
				} else {
					logger.error("active working key failed");
				}
			} else {
				logger.error("unsupport this methord,externalPinpadType:" + pinpadType);
			}
		}
		return null;
	}

	/**
	 * Installs a working key into SP10 slot purchaseType of main key keyIndex through an ESC 'S'
	 * frame, and returns true on status 0xaa. A call whose four values equal the cache returns
	 * true with no traffic. Non-MAC loads record themselves in the cache and MAC loads never do,
	 * so a MAC key is always sent.
	 */
	public boolean loadWorkingKey2(int algorithm, int keyIndex, int purchaseType, byte[] key, WorkingKeyType wkType) {
		logger.debug("loadWorkingKey对象:" + lastKeyIndex + "" + keyIndex + "" + purchaseType + ":" + currentWorkingKeyType);
		if (algorithm == lastKeyIndex && keyIndex == activeKeyVersion && purchaseType == activeKeySlot && wkType.equals(currentWorkingKeyType)) {
			logger.debug("工作密钥已安装");
			return true;
		} else {
			if (wkType != WorkingKeyType.MAC) {
				lastKeyIndex = algorithm;
				activeKeyVersion = keyIndex;
				activeKeySlot = purchaseType;
				currentWorkingKeyType = wkType;
			}
		}
		// Only 8- and 16-byte keys are accepted.
		if (key.length != 8 && key.length != 16) {
			logger.error("-----------参数错误,密钥长度不为8或者16");
			return false;
		}
		activateWorkingKey(algorithm, keyIndex, purchaseType);
		// Frame: ESC, 'S', main key index, slot, encoded key length, encoded key, CR LF. A 16-byte
		// key gives 39 bytes.
		byte[] loadMainKeyCommand = new byte[5 + key.length * 2 + 2];
		loadMainKeyCommand[0] = 0x1b;
		loadMainKeyCommand[1] = 'S';
		loadMainKeyCommand[2] = (byte) keyIndex;
		loadMainKeyCommand[3] = (byte) purchaseType;
		loadMainKeyCommand[4] = (byte) (key.length * 2);
		byte[] WKBytes = encryptData(key, key.length);
		System.arraycopy(WKBytes, 0, loadMainKeyCommand, 5, WKBytes.length);
		loadMainKeyCommand[WKBytes.length + 5] = '\r';
		loadMainKeyCommand[WKBytes.length + 6] = '\n';

		byte[] result = sendFrame(null, loadMainKeyCommand, 5);
		if (result == null) {
			logger.error("");
			return false;
		}
		byte[] rspResult = readResponse(new byte[] {}, 5);
		byte b = rspResult[rspResult.length - 1];
		byte[] rspCode = new byte[] { b };
		if (Arrays.equals(rspCode, new byte[] { (byte) 0xaa })) {
			logger.debug("装载工作密钥成功");
			return true;
		} else {
			logger.error(rspResult == null ? "null" : ISOUtils.hexString(rspResult));
			return false;
		}
	}

	/**
	 * 激活工作密钥并对数据做DES计算
	 */
	public byte[] activateWorkingKey(int algorithm, int purchaseType, int keyIndex, byte[] data) {
		// Runs one block through the pad's ESC 'H' '1' operation and returns the decoded result,
		// or null on any failure. Activation is sent twice, once before the optional key install
		// and once before the data frame.
		logger.debug("--------------激活工作秘钥begin");
		boolean activeResult = activateWorkingKey(algorithm, purchaseType, keyIndex);
		logger.debug(activeResult + "");
		// Slot 0 holds SP10 data keys, so the stored DATAENCRYPT or DATAENCRYPT_SM4 key is
		// reinstalled before every block. The MAC slot skips this step.
		if (keyIndex == workingKeyIndex) {
			logger.debug("--------------安装工作秘钥begin");
			String WKString = "";
			if (algorithm == 0x31) {
				WKString = loadProperty("DATAENCRYPT");
			} else {
				WKString = loadProperty("DATAENCRYPT_SM4");
			}
			if (WKString == null || WKString.length() == 0) {
				logger.error("加密秘钥不存在");
				return null;
			}
			if (!loadWorkingKey2(algorithm, purchaseType, workingKeyIndex, ISOUtils.hex2byte(WKString), WorkingKeyType.DATAENCRYPT)) {
				logger.error("");
				return null;
			}
			logger.debug("");
			lastKeyIndex = -1;
			activeKeyVersion = -1;
			activeKeySlot = -1;
			currentWorkingKeyType = null;
		}

		logger.debug("--------------发送命令begin");
		if (activateWorkingKey(algorithm, purchaseType, keyIndex)) {
			// Frame: ESC, 'H', '1', encoded length, encoded data, CR LF. Eight bytes give 22.
			byte[] desCommand = new byte[4 + data.length * 2 + 2];
			desCommand[0] = 0x1b;
			desCommand[1] = 'H';
			desCommand[2] = '1';
			desCommand[3] = (byte) (data.length * 2);

			byte[] dataEncrypted = encryptData(data, data.length);

			System.arraycopy(dataEncrypted, 0, desCommand, 4, data.length * 2);

			desCommand[4 + data.length * 2] = '\r';
			desCommand[5 + data.length * 2] = '\n';

			byte[] result = sendFrame(null, desCommand, 5);
			if (result == null) {
				logger.error("");
				return null;
			}
			logger.debug("");
			logger.debug("--------------获取响应getPinpadRspCode begin");
			// Each of the three reply reads allows 0x3c (60) attempts: a status ending in 0x02, a
			// length byte, then the encoded data, whose last len bytes are decoded.
			byte[] rspCmd = readResponse(new byte[] {}, 0x3c);
			logger.debug(rspCmd == null ? "null" : ISOUtils.hexString(rspCmd));
			byte[] rspStatus = new byte[] { rspCmd[rspCmd.length - 1] };
			if (Arrays.equals(rspStatus, STX_BYTES)) {
				byte[] lenByte = readResponse(new byte[] {}, 0x3c);
				byte len = lenByte[lenByte.length - 1];
				logger.debug("" + len);

				byte[] rspLn = encodeLength(len);
				byte[] rspMessage = readResponse(new byte[] { (byte) 0xc0, STX_BYTES[0], (byte) DEFAULT_FLAG, 0x3c, rspLn[0], rspLn[1] }, 0x3c);
				logger.debug(rspMessage == null ? "null" : ISOUtils.hexString(rspMessage));

				if (rspMessage == null || len < 0 || len > rspMessage.length) {
					logger.error("des计算结果长度错误:" + len);
					return null;
				}
				byte[] rspTemp = new byte[len];
				System.arraycopy(rspMessage, rspMessage.length - len, rspTemp, 0, len);
				logger.debug((decryptData(rspTemp, len) == null ? "null" : ISOUtils.hexString(decryptData(rspTemp, len))));
				logger.debug("--------------获取响应getPinpadRspCode end");
				return decryptData(rspTemp, len);
			} else {
				logger.error("des计算，响应格式不对，是0x02开头");
				return null;
			}

		} else {
			logger.error("");
			return null;
		}
	}

	/** Two-byte big-endian length. */
	private static final byte[] encodeLength(int length) {
		// For example, 300 gives 0x01 0x2C. Callers often pass signed length bytes, so a byte of
		// 0x90 arrives as -112 and encodes as 0xFF 0x90.
		byte[] lengthBuf = new byte[2];
		lengthBuf[0] = (byte) ((length >> 8) & 0xFF);
		lengthBuf[1] = (byte) (length & 0xFF);
		return lengthBuf;
	}

    /**
     * Accepts the range only when maxLength exceeds minLength and minLength lies in 0-30. The
     * maximum is sent and confirmed before the minimum, and a failure at either step returns false
     * without sending the other.
     */
    public boolean setPinLengthRange(int minLength, int maxLength) {
        if ((maxLength > minLength) && (minLength >= 0) && (minLength <= 30) && (minLength >= 0) && (minLength <= 30)) {
            int i = 0;
            byte[] maxLenBytes = new byte[5];
            System.arraycopy(new byte[] {}, 0, maxLenBytes, 0, maxLenBytes.length - 3);
            i += maxLenBytes.length - 3;
            maxLenBytes[i++] = (byte) maxLength;
            System.arraycopy(new byte[] {}, 0, maxLenBytes, i, 2);
            i += 2;

            byte[] response = sendFrame(null, maxLenBytes, 5);

			if (response == null) {
				logger.error("");
				return false;
			}
            response = readResponse(new byte[] {}, 5);

            if (Arrays.equals(new byte[] { response[response.length - 1] }, new byte[] {})) {
                logger.debug("设置最大密码长度成功");
                i = 0;
                byte[] minLenBytes = new byte[5];
                System.arraycopy(new byte[] {}, 0, minLenBytes, 0, minLenBytes.length - 3);

                i += minLenBytes.length - 3;
                minLenBytes[i++] = (byte) minLength;
                System.arraycopy(new byte[] {}, 0, minLenBytes, i, 2);
				response = sendFrame(null, minLenBytes, 5);

				if (response == null) {
					logger.error("");
					return false;
				}
                response = readResponse(new byte[] {}, 5);
                if (Arrays.equals(new byte[] { response[response.length - 1] }, new byte[] {})) {
                    logger.debug("设置最小密码长度成功");
                    return true;
                }
                logger.debug("设置最小密码长度失败，响应结果" + (response == null ? "null" : ISOUtils.hexString(response)));
                return false;
            }
            logger.debug("设置最大密码长失败，结果" + (response == null ? "null" : ISOUtils.hexString(response)));
            return false;
        }
        logger.debug("");
        return false;
    }

    /**
     * Asks the SP10 pad, through an ESC 'A' frame, to activate a working key. Every caller passes
     * the algorithm code (0x31 or 0x32) first, the main key index second and the slot third. The
     * frame carries the main key index, then the slot, then the algorithm. Returns true when the
     * reply status matches.
     */
    public boolean activateWorkingKey(int keyIndex, int keyType, int atn) {

        logger.debug("activeWorkingKey对象:" + lastKeyIndex + "" + activeKeyVersion + "" + activeKeySlot + ":"
                + currentWorkingKeyType);
        // The cache fields are set before the frame is sent, so they hold the requested values
        // whatever the pad answers.
        lastKeyIndex = keyIndex;
        activeKeyVersion = keyType;
        activeKeySlot = atn;
        int i = 0;
        byte[] frame = new byte[7];
        frame[i++] = 0x1B;
        frame[i++] = 'A';
        frame[i++] = (byte) keyType;
        frame[i++] = (byte) atn;
        frame[i++] = (byte)keyIndex;
        System.arraycopy(new byte[] {}, 0, frame, i, 2);

		logger.debug("激活工作密钥的数据："+ISOUtils.hexString(frame));
		byte[] activeWorkingKey = sendFrame(null, frame, 5);
		if (activeWorkingKey == null) {
			logger.error("");
			return false;
		}
		byte[] response = readResponse(new byte[] {}, 5);
		if (Arrays.equals(new byte[] { response[response.length - 1] }, new byte[] {})) {
			logger.debug("激活工作密钥成功");
			return true;
		}
		logger.debug("" + (response == null ? "null" : ISOUtils.hexString(response)));
		return false;
    }

    /**
     * Has the SP10 pad compute a MAC. It activates the algorithm, main key and slot, sends ESC
     * 0x54 with the scheme byte and the encoded data, then reads the status, length and encoded
     * MAC and returns it decoded. calcMac calls it with scheme 0 and algorithm 49, and with scheme
     * 2 and algorithm 51.
     */
    public byte[] calculateMac(byte scheme, int keyType, int index, int atn, byte[] data) {
        logger.debug("--------------激活工作秘钥begin");
        boolean isActive = activateWorkingKey(keyType, index, atn);
        logger.debug("" + isActive);
        byte[] mac = null;
        if (isActive) {
            int i = 0;
            // The frame is 3 + 2n + 2 bytes, so 16 data bytes give 37.
            byte[] frame = new byte[3 + data.length * 2 + 2];
            frame[i++] = 0x1b;
            frame[i++] = 0x54;
            frame[i++] = scheme;
            byte[] encryData = encryptData(data, data.length);
            System.arraycopy(encryData, 0, frame, i, data.length * 2);
            i += data.length * 2;
             frame[i++] = 0x0d;
						frame[i++] = 0x0a;
			byte[] mac1 = sendFrame(null, frame, 5);
			if (mac1 == null) {
				logger.error("");
				return null;
			}
			logger.debug("");
       
            logger.debug("--------------获取响应getPinpadRspCode begin");
            byte[] MacCode = new byte[] {};
            MacCode = readResponse(MacCode, 60);
            logger.debug("" + (MacCode == null ? "null" : ISOUtils.hexString(MacCode)));

            if (Arrays.equals(new byte[] { MacCode[MacCode.length - 1] }, new byte[] {})) {

                MacCode = new byte[] {};
                MacCode = readResponse(MacCode, 60);

                byte ELen = MacCode[MacCode.length - 1];
                logger.debug("" + ELen);
                byte[] elens = encodeLength(ELen);

                byte[] MacCode1 = new byte[] { (byte) 0xc0, (byte) 0x02, (byte) 0x00, (byte) 0x3C, elens[0],elens[1]};
                MacCode = readResponse(MacCode1, 60);

                logger.debug("" + (MacCode == null ? "null" : ISOUtils.hexString(MacCode)));
                mac = new byte[ELen];
                System.arraycopy(MacCode, MacCode.length - mac.length, mac, 0, mac.length);
                logger.debug("" + (decryptData(mac, mac.length) == null ? "null" : ISOUtils.hexString(decryptData(mac, mac.length))));
                logger.debug("--------------获取响应getPinpadRspCode end");
                return decryptData(mac, mac.length);

            } else {
                logger.error("Mac计算，响应格式不对，是0x02开头");
            }
        } else {
            logger.error("");
            return null;
        }
        return mac;
    }

    /** Splits each byte into two nibbles, each sent as 'A' plus the nibble value. */
    public byte[] encryptData(byte[] data, int dataLen) {
        // Output is twice dataLen. For example, 0x3C becomes 'D' (0x44) and 'M' (0x4D). The bytes
        // are only re-encoded; no cipher is applied.
        byte[] encrytData = new byte[dataLen * 2];
        int idex = 0;
        for (int i = 0; i < dataLen; i++) {
            encrytData[idex++] = (byte) ((((int) data[i] & 0xF0) >> 4) +65);
            encrytData[idex++] = (byte) (((int) data[i] & 0x0F) +65);
        }
        return encrytData;
    }

    /** Reverses {@link #encryptData}: joins pairs of 'A'-offset nibbles back into bytes. */
    public byte[] decryptData(byte[] Data, int Datalen) {
        // 'D', 'M' decodes to 0x3C. Datalen is the encoded length, and a value over 256 returns
        // null, so at most 128 bytes come back.
        if (Datalen > 256) {
            logger.error("转换数据长度大于256");
            return null;
        }
        byte[] decry = new byte[Datalen / 2];
        int idex = 0;
        for (int i = 0; i < Datalen; i++) {
            byte b= (byte) (Data[i] - 65);
            if (i % 2 == 0) {
                decry[idex] = (byte) (b << 4);
            } else {
                decry[idex] |= b & 0x0F;
                idex++;
            }
        }
        return decry;
    }

    /**
     * Sends a frame made of STX, the two-byte length of data, data, its LRC and ETX, then returns
     * the payload of the reply. timeOut counts single-byte read attempts while waiting for STX.
     * Past that count the port is closed and ProcessTimeoutException is thrown, which the PIN
     * methods catch. Other read errors return null, and the reply's LRC is not checked.
     */
    private byte[] readResponse(byte[] data, int timeOut) {
        int dealy = 0;

        serialPort.open();
        if (connectMode != 2) {
            serialPort.setconfig(baudRate, 0, frameFormat.getBytes());
        }
        byte[] sendData = new byte[1 + 2 + data.length + 1 + 1];
        sendData[0] = 0x02;

        byte[] lenBuf = encodeLength(data.length);
        System.arraycopy(lenBuf, 0, sendData, 1, 2);
        System.arraycopy(data, 0, sendData, 1 + 2, data.length);

        byte lrc = calcLrc(data, 0, data.length - 1);
        logger.debug("" + (data == null ? "null" : ISOUtils.hexString(data)));

        sendData[data.length + 1 + 2] = lrc;
        sendData[data.length + 1 + 2 + 1] = ETX_CODE;
        logger.debug("send:" + ISOUtils.hexString(sendData));
				serialPort.clearInputBuffer(new byte[] { 0 });
				serialPort.write(sendData, sendData.length, 0);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int count = 0;
        logger.debug("count:" + count);
        while (true) {
            byte[] dataBuf = new byte[1];
            int ret = serialPort.read(dataBuf, 1, 1);
            count++;
            logger.debug("count:" + count);
            // The check follows each read, so timeOut 5 allows five usable attempts and the sixth
            // throws.
            if (count > timeOut) {
                logger.debug("read timeout");
                serialPort.close();
                throw new ProcessTimeoutException("读串口数据超时");
            }
            if (ret < 0) {
                continue;
            }
            if (ret != 1) {
                continue;
            }
            // Bytes before STX are discarded. After STX come a two-byte big-endian length and then
            // length + 1 bytes: the payload plus one trailing byte.
            if (dataBuf[0] == 0x02) {
                try {
                    bos.write(dataBuf);
                } catch (IOException e) {
                    logger.error("bos write excetion", e);
                    serialPort.close();
                    return null;
                }
                byte[] lenData = new byte[2];
                ret = serialPort.read(lenData, 2, timeOut);
                if (ret != 2) {
                    serialPort.close();
                    return null;

                } else {
                    try {

                        bos.write(lenData);

                    } catch (IOException e) {
                        logger.error("bos write excetion", e);
                        serialPort.close();
                        return null;

                    }
                    int len = ((0xFF & lenData[0]) << 8) + (lenData[1] & 0xFF);

                    int i = 0;
                    // Reads in chunks of at most 1024 bytes. A length of 2000 needs 2001 bytes,
                    // read as 1024 then 977; i advances by 1024 per chunk, which also ends the
                    // loop after a short final chunk.
                    while (i < (len + 1)) {
                        int size = 0;
                        if (len + 1 - i >= 1024) {
                            size = 1024;
                        } else {

                            size = (len + 1 - i) % 1024;

                        }
                        dataBuf = new byte[size];
                        ret = serialPort.read(dataBuf, size, timeOut);
                        if (ret != size) {
                            serialPort.close();
                            return null;
                        } else {
                            try {
                                bos.write(dataBuf);
                                i += 1024;
                            } catch (IOException e) {
                                logger.error("bos write excetion", e);
                                serialPort.close();
                                return null;
                            }
                        }
                    }
                    byte[] src = bos.toByteArray();

                    if (src == null) {
                        serialPort.close();
                        return null;
                    }
                    logger.debug("recv:" + ISOUtils.hexString(src) + "" + src.length);

                    int pos = 0;

                    for (pos = 0; pos < src.length; pos++) {
                        if (src[pos] == 0x02) {
                            break;
                        }
                    }
                    if (pos + 2 + 1 > src.length) {
                        serialPort.close();
                        return null;
                    }
                    len = ((0xFF & src[pos + 1]) << 8) + (src[pos + 2] & 0xFF);
                    if (pos + 2 + len + 1 + 1 > src.length) {
                        serialPort.close();
                        return null;
                    }

                    // Returns only the payload between the length field and the trailing byte.
                    byte[] result = new byte[len];
                    System.arraycopy(src, pos + 2 + 1, result, 0, len);
                    serialPort.close();
                    return result;

                }

            }
        }
    }

    /**
     * Writes a single ACK byte (0x06) and reads nothing. It is used after a non-NAK SP100_OVERSEAS
     * reply and after the probe in pinPadPortInit.
     */
    private void reset() {
        int dealy = 0;
        serialPort.open();
        if (connectMode != 2) {
            serialPort.setconfig(baudRate, 0, frameFormat.getBytes());
        }
        serialPort.clearInputBuffer(new byte[] { 0 });
        serialPort.write(new byte[] { 0x06 }, 1, 0);
        serialPort.close();
    }

    /**
     * Core transport: frames the request for the current pad type and writes it, then waits for a
     * reply unless data is an empty array. timeOut counts single-byte read attempts for the first
     * byte. A lone NAK is returned as is; otherwise the STX frame is read, its LRC checked for
     * SP10 and SP100_OVERSEAS, and the payload returned. null means timeout, short read or LRC
     * mismatch.
     */
    private byte[] sendFrame(byte[] cmd, byte[] data, int timeOut) {
        int dealy = 0;
        serialPort.open();
        if (connectMode != 2) {
            serialPort.setconfig(baudRate, 0, frameFormat.getBytes());
        }
        byte[] sendData;
        logger.debug("data:" + (data == null ? "null" : ISOUtils.hexString(data)));

        // Stale input is cleared before writing, so leftover bytes are not taken as this reply.
        serialPort.clearInputBuffer(new byte[] { 0 });
				// SP100_OVERSEAS frames carry the two-byte command code through exchangeData. The
				// other types wrap only data, through buildFrame.
				if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
					sendData = exchangeData(cmd, data);
				} else {
					sendData = buildFrame(data);
				}
				logger.debug("send:" + ISOUtils.hexString(sendData));
        serialPort.write(sendData, sendData.length, 0);

        // An empty data array means no reply is awaited, and null is returned.
        if (Arrays.equals(data, new byte[] {})) {
            logger.debug("");
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int count = 0;

        if(null!=cmd&&Arrays.equals(new byte[] {cmd[0],cmd[1]}, new byte[] {})){
            return null;
        }

        while (true) {
            byte[] dataBuf = new byte[1];
            int ret = serialPort.read(dataBuf, 1, 1);
            count++;
            if (count > timeOut) {
                logger.debug("read timeout");
                serialPort.close();
                return null;
            }
            if (ret < 0) {
                continue;
            }
            if (ret != 1) {
                continue;
            }
            if(null!=cmd&&Arrays.equals(new byte[] {cmd[0],cmd[1]}, new byte[] {})&&dataBuf[0]==0x06){
                logger.debug("----"+ ISOUtils.hexString(new byte[] {cmd[0],cmd[1]}));
                logger.debug("-----"+ dataBuf[0]);
                if(Arrays.equals(new byte[] {cmd[0],cmd[1]}, new byte[] {})&&dataBuf[0]==0x06){
                    serialPort.close();
                    return dataBuf;
                }
            }
            // A NAK as the first byte returns at once as a one-byte array.
            if(dataBuf[0]==0x15){
                serialPort.close();
                return dataBuf;
            }
					if (dataBuf[0] == 0x02) {
                try {
                    bos.write(dataBuf);
                } catch (IOException e) {
                    logger.error("bos write excetion", e);
                    serialPort.close();
                    return null;
                }
                byte[] lenData = new byte[2];
                ret = serialPort.read(lenData, 2, timeOut);
					if (ret != 2) {
                    serialPort.close();
                    return null;

					} else {
                    try {

                        bos.write(lenData);

                    } catch (IOException e) {
                        logger.error("bos write excetion", e);
                        serialPort.close();
                        return null;

                    }
							int len = 0;
							// SP100_OVERSEAS lengths are four BCD digits, and the BCD count plus 2
							// bytes follow: the payload, one more byte, then the LRC. The other
							// types use a binary big-endian count, and the count plus 1 bytes
							// follow: the payload, then the LRC.
							if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
								len = ISOUtils.bcdToInt(lenData, 0, 4, true) + 1;
							} else {
								len = ((0xFF & lenData[0]) << 8) + (lenData[1] & 0xFF);
							}

                    int i = 0;
                    while (i < (len + 1)) {
                        int size = 0;
                        if (len + 1 - i >= 1024) {
                            size = 1024;
                        } else {

                            size = (len + 1 - i) % 1024;

                        }
                        dataBuf = new byte[size];
                        ret = serialPort.read(dataBuf, size, timeOut);
                        if (ret != size) {
                            serialPort.close();
                            return null;
									} else {
                            try {
                                bos.write(dataBuf);
                                i += 1024;
                            } catch (IOException e) {
                                logger.error("bos write excetion", e);
                                serialPort.close();
                                return null;
                            }
                        }
                    }
                    byte[] src = bos.toByteArray();

                    if (src == null) {
                        serialPort.close();
                        return null;
                    }
                    logger.debug("recv:" + ISOUtils.hexString(src) + "" + src.length);

                    int pos = 0;

                    for (pos = 0; pos < src.length; pos++) {
                        if (src[pos] == 0x02) {
                            break;
                        }
                    }
                    if (pos + 2 + 1 > src.length) {
                        serialPort.close();
                        return null;
                    }
							if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
								len = ISOUtils.bcdToInt(new byte[] { src[pos + 1], src[pos + 2] }, 0, 4, true);
							} else {
								len = ((0xFF & src[pos + 1]) << 8) + (src[pos + 2] & 0xFF);
							}
                    if (pos + 2 + len + 1 + 1 > src.length) {
                        serialPort.close();
                        return null;
                    }

                    // For SP10 the LRC is the XOR of the payload bytes and must equal the byte
                    // right after them. For SP100_OVERSEAS it covers everything from the length
                    // field through the byte after the payload and must equal the byte after that.
                    // PP60 skips the check.
                    byte lrc = calcLrc(src, pos + 3, pos + 3 + len - 1);
							if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
								lrc = calcLrc(src, 1, pos + 1 + 2 + len);
							}
							if (pinpadType == ExternalPinpadType.SP10) {
								if (lrc != src[pos + 2 + len + 1]) {
									logger.error("SP10 lrc not equal:" + lrc + " " + src[pos + 2 + len + 1]);
									serialPort.close();
									return null;
                    }
							}
							if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
								if (lrc != src[pos + 2 + len + 2]) {
									logger.error("SP100_OVERSEAS lrc not equal:" + lrc + " " + src[pos + 2 + len + 1]);
									serialPort.close();
									return null;
								}
							}

							byte[] result = new byte[len];
                    System.arraycopy(src, pos + 2 + 1, result, 0, len);
                    serialPort.close();
                    return result;

                }

            }
        }
    }

    /**
     * Wraps an SP10-style payload. The frame is STX, the two-byte big-endian length of the payload
     * plus 3, a three-byte prefix, the payload, the LRC of prefix and payload, then ETX. An 8-byte
     * payload gives a 16-byte frame with length 0x00 0x0B.
     */
    private byte[] buildFrame(byte[] src) {
        byte[] dst = new byte[1 + 2 + 3 + src.length + 1 + 1];
        dst[0] = 0x02;

			byte[] lenBuf = encodeLength(src.length + 3);
        System.arraycopy(lenBuf, 0, dst, 1, 2);
        System.arraycopy(new byte[] {}, 0, dst, 3, 3);
        System.arraycopy(src, 0, dst, 3 + 3, src.length);
        byte[] tmpBuf = new byte[3 + src.length];
        System.arraycopy(new byte[] {}, 0, tmpBuf, 0, 3);
        System.arraycopy(src, 0, tmpBuf, 3, src.length);
			byte lrc = calcLrc(tmpBuf, 0, tmpBuf.length - 1);
        logger.debug(""+ (tmpBuf == null ? "null" : ISOUtils.hexString(tmpBuf)));
        dst[3 + 3 + src.length] = lrc;
        dst[3 + 3 + src.length + 1] = ETX_CODE;
        return dst;
    }

	/**
	 * Builds an SP100_OVERSEAS frame: STX, a four-digit BCD length, the two-byte command code, the
	 * 0x2f selector, optional data, ETX, then an LRC. The BCD length counts command, selector and
	 * data, so 30 data bytes give 33, stored as 0x00 0x33, and null data gives 3. code must hold
	 * at least two bytes.
	 */
	private byte[] exchangeData(byte[] code, byte[] data) {
		int i = 0;
		byte[] reData = new byte[1 + 2 + 2 + 1 + (data == null ? 0 : data.length) + 1 + 1];

		logger.debug("start make request payload...");
		logger.debug("" + Dump.getHexDump(STX_BYTES) + "]");
		System.arraycopy(STX_BYTES, 0, reData, 0, 1);
		i += 1;

		if (!(data == null)) {
			byte[] bodyLen = ISOUtils.intToBCD(3 + data.length, 4, true);
			System.arraycopy(bodyLen, 0, reData, i, 2);
			logger.debug("pack up len[" + Dump.getHexDump(bodyLen) + "]");
			i += 2;
		} else {
			byte[] bodyLen = ISOUtils.intToBCD(3, 4, true);
			System.arraycopy(bodyLen, 0, reData, i, 2);
			logger.debug("pack up len[" + Dump.getHexDump(bodyLen) + "]");
			i += 2;

		}
		logger.debug("pack up cmd[" + Dump.getHexDump(code) + "]");
		System.arraycopy(code, 0, reData, i, 2);
		i += 2;

		logger.debug("pack up signedSymbol[" + Dump.getHexDump(CMD_MAC_SELECTOR) + "]");
		System.arraycopy(CMD_MAC_SELECTOR, 0, reData, i, 1);
		i += 1;

		if (!(data == null)) {
			logger.debug("pack up body[" + Dump.getHexDump(data) + "]");
			System.arraycopy(data, 0, reData, i, data.length);
			i += data.length;
		}

		logger.debug("" + Dump.getHexDump(ETX_BYTES) + "]");
		System.arraycopy(ETX_BYTES, 0, reData, i, 1);
		i += 1;

		// lrcData spans from the length field through ETX, leaving out STX and the LRC slot
		// itself.
		byte[] lrcData = new byte[reData.length - 1 - 1];
		System.arraycopy(reData, 1, lrcData, 0, lrcData.length);
		logger.debug("pack up lrcData[" + Dump.getHexDump(lrcData) + "]");
		byte[] mac = calculateLrc(lrcData);
		logger.debug("" + Dump.getHexDump(mac) + "]");
		System.arraycopy(mac, 0, reData, i, 1);
		logger.debug("make payload finish...[" + Dump.getHexDump(reData) + "],total len:" + reData.length);
		return reData;
	}

	/** XOR of all bytes of the input. */
	private byte[] calculateLrc(byte[] input) {
		// For example, 0x01, 0x02, 0x04 gives 0x07. The input needs at least two bytes, which
		// every frame from exchangeData provides.
		int i = 0;
		byte mac = input[0];
		do {
			i++;
			mac ^= input[i];
		} while (i < input.length - 1);
		return new byte[] { mac };
	}//扩展自定义数据持久化存储路径

	/**
	 * Inclusive XOR: calcLrc(f, 1, 3) is f[1] ^ f[2] ^ f[3].
	 */
	private static final byte calcLrc(byte[] frameData, int startIndex,
			int endIndex) {
		byte lrc = frameData[startIndex];
		for (int i = startIndex + 1; i <= endIndex; i++) {
			lrc = (byte) (lrc ^ frameData[i]);//异或运算并转为有效数字
		}
		return lrc;
	}
	
	/**
	 * 持久化自定数据到参数文件。
	 * 
	 * @param key
	 *            数据的key值，用于内部数据存储
	 * @param value
	 *            数据值
	 * @return 数据是否保存成功
	 */
	private boolean saveProperty(String key, String value) {
		// Stores one key/value pair, the hex of an SP10 working key under its type name, in the
		// properties file named after the application package. Returns false on any IOException.
		try {
			logger.debug("wkType:" + key + "value:" + value + "context:"
					+ context.getPackageName());
			// Parent folders and the file are created on first use. The false second argument of
			// setWritable, setReadable and setExecutable applies each permission to all users, not
			// only the owner.
			File propertyFile = new File(PARAMETER_FILE_PATH,
					context.getPackageName() + ".properties");
			if (!propertyFile.exists()) {
				//创建上级文件夹及文件，并放开读写执行权限
				propertyFile.getParentFile().mkdirs();
				propertyFile.getParentFile().setWritable(true, false);
				propertyFile.getParentFile().setReadable(true, false);
				propertyFile.getParentFile().setExecutable(true, false);

				propertyFile.createNewFile();
				propertyFile.setWritable(true, false);
				propertyFile.setReadable(true, false);
				propertyFile.setExecutable(true, false);
			}
			//以[key, value]键值对存储
			Properties properties = new Properties();
			// Existing entries are loaded before the output stream is opened, because
			// FileOutputStream truncates the file. In the reverse order the other stored keys
			// would be lost.
			InputStream inputStream = new FileInputStream(propertyFile);
			properties.load(inputStream);
			FileOutputStream outputFile = new FileOutputStream(propertyFile);
			properties.setProperty(key, value);
			properties.store(outputFile, "Update " + key + " data");
			inputStream.close();
			outputFile.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			return false;
		}
	}

	/**
	 * 从持久化参数文件中加载数据。
	 * 
	 * @param key
	 *            数据的key值，用于读取内部存储的数据。
	 * @return 数据的key值对应的数据值
	 */
	private String loadProperty(String key) {
		// Reads one value from the same file. A missing file gives null through the IOException
		// path, and a missing key gives null from getProperty.
		logger.debug("wkType:" + key + "context:" + context.getPackageName());
		File propertyFile = new File(PARAMETER_FILE_PATH,
				context.getPackageName() + ".properties");
		Properties properties = new Properties();
		String value;
		try {
			InputStream inputStream = new BufferedInputStream(
					new FileInputStream(propertyFile));
			properties.load(inputStream);
			value = properties.getProperty(key);
			logger.debug("wkType:" + key + "value:" + value);
			inputStream.close();
			return value;
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Always applies setconfig, writes a fixed handshake frame, then sleeps 100 ms before each
	 * read, with at most three reads, while waiting for STX. It parses the reply like
	 * sendAndReceive and returns the payload, a lone NAK, or null.
	 */
	private byte[] exchangeHandshake() {
		serialPort.open();
		int s = serialPort.setconfig(baudRate, 0, frameFormat.getBytes());
		logger.debug("------------设置波特率结果：" + s + ":" + 3);
		serialPort.clearInputBuffer(new byte[] { 0x00 });
		ByteArrayOutputStream bos;
		try {
			bos = new ByteArrayOutputStream();
			// 发送自动监测数据
			byte[] handshakeData = ISOUtils.hex2byte("02000231102103");
			logger.debug("send:" + ISOUtils.hexString(handshakeData));
			serialPort.write(handshakeData, handshakeData.length, 0);
			// 接收回应数据
			byte[] content;
			int readLen = 0;
			boolean totalTimeOutFlag;
			// 最大等待次数
			int totleWaitTimesCount = 3;
			// 每次读取间隔时间
			int singleWaitTime = 100;
			int currWaitTimesCount = 0;
			do {
				int len;
				content = new byte[1];
				Thread.sleep(singleWaitTime);
				len = serialPort.read(content, 1, -1);
				currWaitTimesCount += 1;
				totalTimeOutFlag = currWaitTimesCount > totleWaitTimesCount;
				if (totalTimeOutFlag) {
					logger.debug("read timeout");
					serialPort.close();
					return null;
				}
				if (len < 0 || len != 1)
					continue;
				if (content[0] == 0x15) { // 收到NAK则直接返回
					serialPort.close();
					return content;
				}
				if (content[0] != 0x02) { // 非STX则继续接收
					continue;
				}
				try {
					bos.write(content);
				} catch (IOException e) {
					logger.error("bos write excetion", e);
					serialPort.close();
					return null;
				}
				// 读取长度字段
				byte[] lenData = new byte[2];
				// totleWaitTimesCount (3) also serves as the timeout argument for the length and
				// body reads.
				if (serialPort.read(lenData, 2, totleWaitTimesCount) != 2) {
					serialPort.close();
					return null;
				}
				try {
					bos.write(lenData);
				} catch (IOException e) {
					logger.error("bos write excetion", e);
					serialPort.close();
					return null;
				}
				// 得到报文的实际长度
				int messageLen;
				if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
					int lenLen = 4;
					messageLen = ISOUtils.bcdToInt(lenData, 0, lenLen,
							true) + 1;
				} else {
					messageLen = ((0xFF & lenData[0]) << 8)
							+ (0xFF & lenData[1]);
				}
				int readLenSum = 0;
				while (readLenSum < messageLen + 1) {
					int maxReadLen = 1024;
					int readSingleLen = 0;
					if (messageLen + 1 - readLenSum >= maxReadLen) {
						readSingleLen = maxReadLen;
					} else {
						readSingleLen = messageLen + 1 - readLenSum;
					}
					byte[] tmpMessage = new byte[readSingleLen];
					readLen = serialPort.read(tmpMessage, readSingleLen,
							totleWaitTimesCount);
					if (readLen != readSingleLen) {
						serialPort.close();
						return null;
					}
					try {
						bos.write(tmpMessage);
						readLenSum = readLenSum + maxReadLen;
					} catch (IOException e) {
						logger.error("bos write excetion", e);
						serialPort.close();
						return null;
					}
				}
				content = bos.toByteArray();
				break;
			} while (true);
			if (content == null) {
				serialPort.close();
				return null;
			}
			logger.debug("recv:" + ISOUtils.hexString(content));
			int beginIndex;
			for (beginIndex = 0; beginIndex < content.length; beginIndex++) {
				if (content[beginIndex] == 2) {
					break;
				} else {
					continue;
				}
			}
			if (beginIndex + 2 + 1 > content.length) {
				serialPort.close();
				return null;
			}
			int len;
			if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
				// 判断长度是否正确
				byte[] lenBytes = new byte[2];
				lenBytes[0] = content[beginIndex + 1];
				lenBytes[1] = content[beginIndex + 2];
				len = ISOUtils.bcdToInt(lenBytes, 0, 4, true);
			} else {
				// 判断长度是否正确
				byte[] lenBytes = new byte[2];
				lenBytes[0] = content[beginIndex + 1];
				lenBytes[1] = content[beginIndex + 2];
				len = ((0xFF & lenBytes[0]) << 8) + (0xFF & lenBytes[1]);
			}
			if (beginIndex + 2 + len + 1 + 1 > content.length) {
				serialPort.close();
				return null;
			}
			byte lrc_calc = calcLrc(content, beginIndex + 3, beginIndex + 2 + len);
			if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
				lrc_calc = calcLrc(content, 1, beginIndex + 3 + len);
			}
			byte lrc = content[beginIndex + 2 + len + 1];
			if (pinpadType == ExternalPinpadType.SP10 && lrc_calc != lrc) {
				logger.error("SP10 lrc not equal:" + lrc_calc + " " + lrc);
				serialPort.close();
				return null;
			}
			if (pinpadType == ExternalPinpadType.SP100_OVERSEAS && lrc_calc != content[beginIndex + 2 + len + 2]) {
				logger.error("SP100_OVERSEAS lrc not equal:" + lrc_calc + " " + lrc);
				serialPort.close();
				return null;
			}
			byte[] ret = new byte[len];
			System.arraycopy(content, beginIndex + 2 + 1, ret, 0, len);
			serialPort.close();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Variant of sendFrame that waits in 200 ms steps, with timeOut in milliseconds. It skips the
	 * reply wait for checkReady's ESC 'Z' payload and for command 0x33 0x38, returns an ACK at
	 * once for command 0x33 0x43, and checks the LRC as sendFrame does. Any exception gives null.
	 */
	public byte[] sendAndReceive(byte[] cmd, byte[] data, int timeOut) {
		serialPort.open();
		if(connectMode != 2){
			//是否需要重新配置串口配置
			serialPort.setconfig(baudRate, 0, frameFormat.getBytes());
		}
		logger.debug("data:" + (data == null ? "null" : ISOUtils.hexString(data)));
		serialPort.clearInputBuffer(new byte[] { 0x00 });
		ByteArrayOutputStream bos;
		try {
			bos = new ByteArrayOutputStream();
			byte[] sendFrame;
			// 按设备类型组帧
			if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
				sendFrame = exchangeData(cmd,data);
			} else {
				sendFrame = buildFrame(data);
			}
			logger.debug("send:" + ISOUtils.hexString(sendFrame));
			serialPort.write(sendFrame, sendFrame.length, 0);
		    //撤销指令不等待应答
			if(Arrays.equals(data, 	new byte[] { (byte)0x1B,(byte)0x5A,(byte)0x0D,(byte)0x0A })){
				logger.debug("撤销指令:");
				return null;
			}
			// 接收回应数据
			byte[] content;
			int readLen = 0;
			boolean totalTimeOutFlag;
			int singleWaitTime = 200;
			// Command 0x33 0x38, which cancelPinInput sends, does not wait for a reply either.
			if(null!=cmd&&Arrays.equals(new byte[] { cmd[0],cmd[1] }, 	new byte[] { 0x33,0x38 })){
				return null;
			}
			logger.debug("timeOut"+timeOut);
			// Integer division: 400 gives 2 reads, and a timeOut under 200 gives 0, so the very
			// first read already counts as a timeout.
			int totleWaitTimesCount = (timeOut/200);
			logger.debug("timeOut"+totleWaitTimesCount);

			int currWaitTimesCount = 0;
			do {
				int len;
				content = new byte[1];
				len = serialPort.readWithTimeout(content, 1, singleWaitTime);
				currWaitTimesCount += 1;
				totalTimeOutFlag = currWaitTimesCount > totleWaitTimesCount;
				if (totalTimeOutFlag) {
					logger.debug("read timeout");
					serialPort.close();
					return null;
				}
				if (len < 0 || len != 1)
					continue;
				// 0x33 0x43 指令收到ACK则直接返回
				if(null!=cmd&&Arrays.equals(new byte[] { cmd[0],cmd[1] }, 	new byte[] { 0x33,0x43 }) && content[0] == 0x06){
					logger.debug("----"+ISOUtils.hexString(new byte[] { cmd[0],cmd[1] }));
					logger.debug( "-----" +content[0]);
					if(	Arrays.equals(new byte[] { cmd[0],cmd[1] }, 	new byte[] { 0x33,0x43 })&& content[0] == 0x06){
						serialPort.close();
						return content;
					}
				}
				if (content[0] == 0x15) {// 收到NAK则直接返回
					serialPort.close();
					return content;
				}
				if (content[0] != 0x02) { // 非STX则继续接收
					continue;
				}
				try {
					bos.write(content);
				} catch (IOException e) {
					logger.error("bos write excetion", e);
					serialPort.close();
					return null;
				}
				// 读取长度字段
				byte[] lenData = new byte[2];
				if (serialPort.readWithTimeout(lenData, 2, singleWaitTime) != 2) {
					serialPort.close();
					return null;
				}
				try {
					bos.write(lenData);
				} catch (IOException e) {
					logger.error("bos write excetion", e);
					serialPort.close();
					return null;
				}
				// 得到报文的实际长度
				int messageLen;
				if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
					int lenLen = 4;
					messageLen = ISOUtils.bcdToInt(lenData, 0, lenLen,
							true) + 1;
				} else {
					messageLen = ((0xFF & lenData[0]) << 8)
							+ (0xFF & lenData[1]);
				}
				int readLenSum = 0;
				while (readLenSum < messageLen + 1) {
					int maxReadLen = 1024;
					int readSingleLen = 0;
					if (messageLen + 1 - readLenSum >= maxReadLen) {
						readSingleLen = maxReadLen;
					} else {
						readSingleLen = messageLen + 1 - readLenSum;
					}
					byte[] tmpMessage = new byte[readSingleLen];
					readLen = serialPort.readWithTimeout(tmpMessage, readSingleLen,
							singleWaitTime);
					if (readLen != readSingleLen) {
						serialPort.close();
						return null;
					}
					try {
						bos.write(tmpMessage);
						// readLenSum grows by 1024 per chunk, which ends the loop after a shorter
						// final chunk.
						readLenSum = readLenSum + maxReadLen;
					} catch (IOException e) {
						logger.error("bos write excetion", e);
						serialPort.close();
						return null;
					}
				}
				content = bos.toByteArray();
				break;
			} while (true);
			if (content == null) {
				serialPort.close();
				return null;
			}
			logger.debug("recv:" + ISOUtils.hexString(content)+ "len："+content.length);
			int beginIndex;
			for (beginIndex = 0; beginIndex < content.length; beginIndex++) {
				if (content[beginIndex] == 2) {
					break;
				} else {
					continue;
				}
			}
			if (beginIndex + 2 + 1 > content.length) {
				serialPort.close();
				return null;
			}
			int len;
			if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
				// 判断长度是否正确
				byte[] lenBytes = new byte[2];
				lenBytes[0] = content[beginIndex + 1];
				lenBytes[1] = content[beginIndex + 2];
				len = ISOUtils.bcdToInt(lenBytes, 0, 4, true);
			} else {
				// 判断长度是否正确
				byte[] lenBytes = new byte[2];
				lenBytes[0] = content[beginIndex + 1];
				lenBytes[1] = content[beginIndex + 2];
				len = ((0xFF & lenBytes[0]) << 8) + (0xFF & lenBytes[1]);
			}
			if (beginIndex + 2 + len + 1 + 1 > content.length) {
				serialPort.close();
				return null;
			}
			byte lrc_calc = calcLrc(content, beginIndex + 3, beginIndex + 2 + len);
			if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
				lrc_calc = calcLrc(content, 1, beginIndex + 3 + len);
			}
			byte lrc = content[beginIndex + 2 + len + 1];
			if (pinpadType == ExternalPinpadType.SP10 && lrc_calc != lrc) {
				logger.error("SP10 lrc not equal:" + lrc_calc + " " + lrc);
				serialPort.close();
				return null;
			}
			if (pinpadType == ExternalPinpadType.SP100_OVERSEAS && lrc_calc != content[beginIndex + 2 + len + 2]) {
				logger.error("SP100_OVERSEAS lrc not equal:" + lrc_calc + " " + lrc);
				serialPort.close();
				return null;
			}
			byte[] ret = new byte[len];
			System.arraycopy(content, beginIndex + 2 + 1, ret, 0, len);
			serialPort.close();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Some paths call loadWorkingKey2 and encryptData under these names.
	private boolean loadWorkingKey(int algorithm, int keyIndex, int purchaseType, byte[] key, WorkingKeyType wkType) {
		return loadWorkingKey2(algorithm, keyIndex, purchaseType, key, wkType);
	}

	private byte[] encodeBytes(byte[] data, int dataLen) {
		return encryptData(data, dataLen);
	}
}
