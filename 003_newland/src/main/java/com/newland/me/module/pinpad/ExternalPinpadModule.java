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

/**
 * 外设PIN键盘模块
 */
public class ExternalPinpadModule extends AbstractModule implements ExternalPinInput {

    private SerialPortChannel serialPort; /* 串口设备通道 */
    private int baudRate = 115200;
    private int PIN_CMD_BASE = 0x31;

    private String frameFormat = "8N1NN";
    private ExternalPinpadType pinpadType = ExternalPinpadType.PP60;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinpadModule.class);
    private Context context;

    /**
     * -1 means no key has been selected yet. setPinpadType resets this and the next three fields
     * to that state.
     */
    private int lastKeyIndex = -1;
    private int activeKeyVersion = -1;
    private int activeKeySlot = -1;
    private WorkingKeyType currentWorkingKeyType = null;
    /**
     * Stores the portType passed to setPinpadType. On the CPOS X5 and X3 models it is forced to 0.
     */
    private int connectMode;

    public ExternalPinpadModule(AbstractDevice dev) {
        super(dev);
        device = dev;
    }

    private Device device;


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
        serialPort.selectSerialPortType(portType);
        // These two models always end with connectMode 0, whatever portType was passed. The serial
        // port has already been switched to portType above.
        if (Build.MODEL.equals("CPOS X5") || Build.MODEL.equals("CPOS X3")){
            connectMode = 0;
        }
        // Switching pinpad type or port clears the cached key state, so nothing chosen for the
        // previous keypad carries over.
        lastKeyIndex = -1;
        activeKeyVersion = -1;
        activeKeySlot = -1;
        currentWorkingKeyType = null;
        logger.debug("对象:" + lastKeyIndex + "：" + activeKeyVersion + "：" + activeKeySlot + ":" + pinpadType+ " portType:" + connectMode);
    }


    @Override
    public void startExternalPinInput(WorkingKey mkskWorkingKey, KeyManageType keyManageType,
                                      AccountInputType accountUsage, String pan, int pinLeastLength, byte[] customData,
                                      boolean sensitiveData, long timeout, TimeUnit tu, int pinMaxLength,
                                      DeviceEventListener<PinInputEvent> pinInputListener) {
        /* PP60 按照自己的走，SP10 调用响应的接口 */
        if (pinpadType == ExternalPinpadType.PP60) {
            int timeout_second = (int) tu.toSeconds(timeout);
            // The host waits 3 seconds longer than the keypad's own timeout, so the keypad's
            // timeout reply can arrive before the host gives up on the call.
            int asynTimeout = timeout_second + 3;

            PinCommand c = new PinCommand(mkskWorkingKey, keyManageType, accountUsage, pan, pinLeastLength,
                    customData, sensitiveData, timeout_second, pinMaxLength);

            invokeAsync(c, asynTimeout, TimeUnit.SECONDS, pinInputListener,
                    new ResponseHandler.EventConverter() {
                        public PinInputEvent toPinInputEvent(CommandResponse resp) {
                            PinInputEvent event;

                            try {
                                resp = logTransferCmdSend(resp);
                                if (null == resp) {
                                    event = new PinInputEvent();
                                } else {
                                    // instance of PinNotification
                                    if (resp instanceof PinCommand.PinNotification) {
                                        PinCommand.PinNotification notify = (PinCommand.PinNotification) resp;
                                        // Notification code 13 means the enter key and 10 means
                                        // backspace. Any other code becomes an error event that
                                        // carries the code as hex.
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

                                        // A return code of 6 means the user cancelled. It is
                                        // reported as an empty event, not as an error.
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
                                // Any failure while converting the response is delivered to the
                                // listener as an error event rather than thrown.
                                event = new PinInputEvent(e);
                            }
                            return event;
                        }

                        @Override
                        public DeviceEvent toDeviceEvent(CommandResponse resp) {
                            return toPinInputEvent(resp);
                        }
                    });

            // Kept so cancelPinInput can cancel this request. It is stored only after invokeAsync
            // returns, so a cancel issued before then does not see this request.
            pendingPinRequest = c;

        } else if (pinpadType == ExternalPinpadType.SP10) {

            // SP10 selects the key family by the first argument: 49 for MKSK and 50 for SM4. A
            // null pan means the PIN is entered without the account number.
            if (keyManageType == KeyManageType.MKSK) {
                if (accountUsage == AccountInputType.USE_ACCOUNT) {
                    try {
                        startPinEntry(49,4,pinLeastLength,pinMaxLength,pan,(int)tu.toSeconds(timeout),pinInputListener);
                    } catch (Exception e) {
                        // For SP10, failures reach the listener as error events. Unsupported modes
                        // still throw to the caller.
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

            // The pan must not be null here. An empty pan gives a 14-byte body with the FS byte at
            // index 3.
            byte[]pan1= pan.getBytes();

            byte[] cmd_min_max_pin=new byte[2];
            cmd_min_max_pin[0]=0x33;
            cmd_min_max_pin[1]=0x32;

            // Body layout: key index, two zero bytes, the pan text, FS (0x1C), zeros, the minimum
            // PIN length, the timeout in seconds and four trailing FS bytes. For example, a
            // 16-digit pan gives 30 bytes, with the first FS at index 19 and the timeout at index
            // 24.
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

            // The reply is awaited for up to 60 seconds, which covers the whole time the user
            // spends typing.
            byte[] re = sendFrame(cmd_min_max_pin,content,60);
            // A first byte of 0x15 marks a rejected frame. Only this case and a missing reply
            // throw before the reply is parsed.
            if (re == null || re[0] == ERROR_MARKER) {
                logger.error("输密码发起失败，响应结果"+(re==null?"null":ISOUtils.hexString(re)));
                throw new DeviceRTException(-103, "start input pin failed,"+"res="+(re==null?"null":ISOUtils.hexString(re)));
            } else {
                logger.error("输密码响应结果"+(re==null?"null":ISOUtils.hexString(re)));
                reset();
                // A valid reply starts with 0x33 0x33. Bytes 3 and 4 hold a two-character ASCII
                // status, where "00" means success, and byte 5 holds the key that ended entry.
                if (Arrays.equals(new byte[]{re[0], re[1]}, new byte[]{0x33, 0x33})) {
                    if (Arrays.equals(new byte[]{re[3], re[4]}, new byte[]{0x30, 0x30})) {
                        logger.debug("输密码成功，键值"+re[5]);
                        // Key 0x36 is cancel and is reported as an empty event.
                        if (Arrays.equals(new byte[]{re[5]}, new byte[]{0x36})) {
                            logger.debug("按了取消键");
                            pinInputListener.onEvent(new PinInputEvent(),null);
                        } else if (Arrays.equals(new byte[]{re[5]}, new byte[]{0x30}) && re[6] == 0) {
                            logger.debug("直接按确认键");
                            pinInputListener.onEvent(new PinInputEvent(0, null,
                                    null), null);

                        } else {

                            // Byte 6 is the PIN length and the 8-byte PIN block follows from byte
                            // 7. The reply therefore needs at least 15 bytes.
                            byte pinLen = re[6];
                            logger.debug("密码长度"+pinLen);
                            byte[] pinBlock = new byte[8];
                            System.arraycopy(re, 7, pinBlock, 0, pinBlock.length);

                            logger.debug("获取密码，响应结果"+ (pinBlock == null ? "null" : ISOUtils.hexString(pinBlock)));
                            pinInputListener.onEvent(new PinInputEvent(pinLen, pinBlock,
                                    null), null);
                        }
                    } else {
                        logger.debug("输密码失败");
                        String err = "Error";
                        // The status is read as ASCII text. "04" (cancelled) is reported to the
                        // listener as an empty event. Every other code throws, and known codes get
                        // a readable name.
                        String answerCode = new String(
                                new byte[]{re[3], re[4]});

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
     * Blocking variant, supported only on PP60. It returns null on timeout or if a notification
     * arrives, because notifications cannot be delivered through a single return value.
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

            // Stored before the blocking call so that cancelPinInput on another thread can
            // interrupt it.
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
        // Pinpad types not handled above get null.
        return null;
    }


    @Override
    public void cancelPinInput() {
        if (pinpadType == ExternalPinpadType.PP60) {
            // cancel current pin request.
            if (pendingPinRequest != null) {
                // The field is cleared before cancel() so a second cancel does not act on the same
                // request.
                PinCommand tmp = pendingPinRequest;
                pendingPinRequest = null;
                tmp.cancel();
            }

        } else if (pinpadType == ExternalPinpadType.SP10) {
            // SP10 cancel runs checkReady on a new thread, so the caller returns at once without
            // waiting for the keypad.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkReady();
                }
            }).start();
        }else if ( pinpadType== ExternalPinpadType.SP100_OVERSEAS){
            byte [] cmd_exit_pin=new byte[2];
            cmd_exit_pin[0]=0x33;
            cmd_exit_pin[1]=0x38;
            int timeout = 5;
            // The SP100 exit-PIN reply is only logged. A failed cancel is not reported to the
            // caller.
            byte [] respData = sendFrame(cmd_exit_pin, null,timeout);
            logger.debug("取消输密码结果："+(respData == null ? "null" : ISOUtils.hexString(respData)));
        }
    }

    @Override
    public byte[] calcMac(MacAlgorithm algorithm, WorkingKey key, byte[] data, int mode) {
        if (pinpadType == ExternalPinpadType.PP60) {
            // PP60 sends the MAC through MacCommand. A response of any other type fails on the
            // cast.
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
                // Only X99 depends on the firmware version. The choice between the two MAC
                // commands is made on every call.
                byte[] version = getFirmwareVersion();
                logger.debug("version= " + (version == null ? null : ISOUtils.hexString(version)));
                // 固件版本不低于该值时使用另一条MAC指令
                if (version != null && "000056312E3035".compareTo(ISOUtils.hexString(version)) <= 0) {
                    // This MAC path uses the static keyIndex, not the passed WorkingKey.
                    return calculateMac((byte) 0, 49, mode, keyIndex, data);
                }
                return calcMac2(49, mode, data, algorithm);
            }
            if (algorithm == MacAlgorithm.MAC_X919) {
                return calculateMac((byte) 2, 51, mode, keyIndex, data);
            }
            if (algorithm == MacAlgorithm.MAC_9606) {
                return calcMac2(49, mode, data, algorithm);
            }
            return null;
        }
        if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] cmd_calc_mac = {0x38, 0x43};
            // prepareMacData is run twice on the same data, once for the null check and once for
            // the value.
            String macData = prepareMacData(data) == null ? null : ISOUtils.hexString(prepareMacData(data));
            logger.debug("mac计算的数据为：" + macData);
            byte[] macBytes = ISOUtils.hex2byte(macData);
            // Body layout: key index, 0, algorithm code, packet flag, 2-byte big-endian data
            // length, the data and two zero bytes. For example, 100 data bytes give a 108-byte
            // body.
            byte[] content = new byte[8 + macBytes.length];
            content[0] = (byte) key.getIndex();
            content[1] = 0x00;
            // The SP100 algorithm codes are: X99 = 0, X919 = 1, ECB = 2, 9606 = 3. Other
            // algorithms are rejected before anything is sent.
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
            // Data longer than 1024 bytes is sent as several frames. The packet flag is 0 for the
            // first frame, 1 for middle frames and 2 for the last, and data of 1024 bytes or less
            // goes in one frame with flag 3. For example, 2500 bytes are sent with flags 0, 1 and
            // 2.
            if (null != macBytes && macBytes.length > MAC_BLOCK_SIZE) {
                // 数据超长时分包发送：0 首包，1 中间包，2 末包
                boolean isFirst = true;
                byte[] remaining = macBytes;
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
                    // Each frame gets its own reply, but only the reply to the last frame is
                    // checked.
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
            // A valid reply starts with 0x38 0x44. Its ASCII status is at bytes 4 and 5, and the
            // 8-byte MAC starts at byte 6.
            if (resp != null && resp[0] != ERROR_MARKER) {
                logger.debug("mac计算响应结果" + (resp == null ? "null" : ISOUtils.hexString(resp)));
                reset();
                if (Arrays.equals(new byte[]{resp[0], resp[1]}, new byte[]{0x38, 0x44})) {
                    if (Arrays.equals(new byte[]{resp[4], resp[5]}, new byte[]{0x30, 0x30})) {
                        logger.debug("mac计算成功");
                        byte[] mac = new byte[8];
                        // If the reply ends at byte 6, the returned MAC stays at its initial zero
                        // bytes.
                        if (resp.length > 6) {
                            System.arraycopy(resp, 6, mac, 0, mac.length);
                        }
                        return mac;
                    }
                    logger.error("mac计算失败");
                    String err = "Error";
                    // Every non-"00" status throws, and known codes get a readable name. Unlike
                    // PIN entry, "04" here is an error, not a cancel.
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
        // Reached only for pinpad types that none of the branches above handle.
        throw new UnsupportedOperationException("不支持该算法");
    }

    /**
     * This field is static, so every instance shares the same MAC key index.
     */
    private static int keyIndex = 1; /* mac密钥索引值 */
    private static int workingKeyIndex = 0;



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
     * Matches the PP60 PinResult return code that marks a user cancel.
     */
    private static final int CANCEL_RETURN_CODE = 6;

    private static final byte STX_CODE = (byte) 0x02;
    private static final byte ETX_CODE = (byte) 0x03;
    private static final byte STX_BYTES[] = new byte[]{STX_CODE};
    private static final byte ETX_BYTES[] = new byte[]{ETX_CODE};
    private static final byte CMD_MAC_SELECTOR[] = new byte[]{0x2f};
    private static final byte CMD_PIN_SELECTOR[] = new byte[]{0x2e};
    private static final int MAC_TIMEOUT_SECONDS = 5;
    private static final byte RETURN_CODE_CANCEL = (byte)0x06;
    /**
     * A first reply byte with this value means the SP100 rejected the frame.
     */
    private static final byte ERROR_MARKER = 0x15;


    /**
     * Largest data size sent in one MAC frame. Longer data is split into several frames.
     */
    private static final int MAC_BLOCK_SIZE = 1024;



    private static final String PARAMETER_FILE_PATH = "data" + File.separator
            + "share" + File.separator + "ParameterFile" + File.separator;


}
