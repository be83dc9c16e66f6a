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
import com.newland.me.module.pinpad.DeviceConnection;
import com.newland.mtypex.DeviceInvocation;
import com.newland.mtypex.protocol.DeviceResponse;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class ExternalPinInputImpl extends AbstractDeviceModule implements ExternalPinInput {

    private static final byte HEADER_LENGTH = 6;
    private static final byte ERROR_HEADER = 0x15;
    private static final int MODE_NONE = 0;
    private static final int MODE_SINGLE = 1;
    private static final int MODE_DOUBLE = 2;

    private ExternalPinpadType pinpadType = ExternalPinpadType.SP100_OVERSEAS;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputImpl.class);
    private PinInputCommand pendingRequest;

    private static final int TYPE_MKSK = 0;
    private static final int DEFAULT_FLAG = 1;
    private static final int TYPE_SM4 = 2;
    private static final int TYPE_OTHER = 3;
    private static final int BUFFER_SIZE = 1024;
    private static final int COMMAND_TIMEOUT = 7968;
    private static final String PARAMETER_DIR = "data" + File.separator + "share" + File.separator + "ParameterFile" + File.separator;
    private static final int CANCEL_RETURN_CODE = 6;
    private static int instanceCount = 1;
    private static int sequence = 0;
    private int cipherMode = 49;
    private Context context;
    private int cachedIndexW = -1;
    private int cachedIndexX = -1;
    private int cachedIndexY = -1;
    private WorkingKeyType cachedKeyType = null;
    private int portType;

    private int macFlag = 0;
    public PinpadChannel channel;
    private boolean autoConnect = true;

    public ExternalPinInputImpl(DeviceConnection deviceConnection) {
        super(deviceConnection);
    }

    public ExternalPinInputImpl(DeviceConnection deviceConnection, Context context) {
        super(deviceConnection);
        this.context = context;
        // Only this constructor creates the channel. With the one-argument constructor, channel
        // stays null, and the SP10 and SP100_OVERSEAS paths that use it fail.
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

    @Override
    public void setPinpadType(ExternalPinpadType pinpadType) {
        this.pinpadType = pinpadType;
    }

    @Override
    public void setPinpadType(ExternalPinpadType pinpadType, int portType) {
        this.pinpadType = pinpadType;
        this.portType = portType;
        // On models whose name contains "fpos", any port type other than 3 is stored as 0. The
        // channel, however, still receives the argument as passed.
        if (portType != 3 && Build.MODEL.toLowerCase().contains("fpos")) {
            this.portType = 0;
        }
        channel.setPortType(portType);
        // The cached indexes and key type are cleared whenever the pad or port changes, so state
        // from the previous pad is not reused.
        cachedIndexW = -1;
        cachedIndexX = -1;
        cachedIndexY = -1;
        cachedKeyType = null;
        logger.debug("[setPinpadType]:对象:" + cachedIndexW + "：" + cachedIndexX + "：" + cachedIndexY + ":" + this.pinpadType + " portType:" + this.portType);
    }

    @Override
    @Deprecated
    public void startExternalPinInput(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType, String panBlock, int pinMaxLen, byte[] keyDiv, boolean isIso9564_format_0, long pinTimeout, TimeUnit timeoutUnit, int validCardDigits, final DeviceEventListener<PinInputEvent> pinInputEventListener) {
        int timeoutSec = (int) timeoutUnit.toSeconds(pinTimeout);
        if (pinpadType == ExternalPinpadType.PP60) {
            // The transport timeout is 3 seconds longer than the PIN timeout given to the device,
            // so the device's own timeout reply can arrive first.
            int timeOutSeconds = timeoutSec + 3;
            final PinInputCommand req = new PinInputCommand(workingKey, keyManageType, accountInputType, panBlock, pinMaxLen, keyDiv, isIso9564_format_0, timeoutSec, validCardDigits);
            invokeAsync(req, timeOutSeconds, TimeUnit.SECONDS, pinInputEventListener, new DeviceInvocation.EventConverter() {
                public PinInputEvent toPinInputEvent(DeviceResponse resp) {
                    PinInputEvent pinInputEvent = null;
                    try {
                        DeviceResponse res = ExternalPinInputImpl.this.checkResponse(resp);
                        if (res == null) {
                            pinInputEvent = new PinInputEvent();
                        } else if (res instanceof PinInputCommand.KeyNotification) {
                            PinInputCommand.KeyNotification notification = (PinInputCommand.KeyNotification) res;
                            // Key code 0x0d is reported as ENTER and 0x0a as BACKSPACE. Any other
                            // notification becomes an error event that includes the code in hex.
                            if (notification.getKeyCode() == 0x0d)
                                pinInputEvent = new PinInputEvent(PinInputEvent.NotifyStep.ENTER);
                            else if (notification.getKeyCode() == 0x0a)
                                pinInputEvent = new PinInputEvent(PinInputEvent.NotifyStep.BACKSPACE);
                            else
                                pinInputEvent = new PinInputEvent(new DeviceInvokeException("unknown notification type!" + Dump.getHexDump(new byte[]{(byte) notification.getKeyCode()})));
                        } else {
                            PinInputCommand.PinInputResult result = (PinInputCommand.PinInputResult) res;
                            // A return code equal to CANCEL_RETURN_CODE is a user cancel and is
                            // reported as an empty event rather than an error.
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
            // The request is kept so cancelPinInput can cancel it. It is set only after
            // invokeAsync returns, so a cancel issued before that point finds nothing to cancel.
            pendingRequest = req;
        } else if (pinpadType == ExternalPinpadType.SP10) {
            if (keyManageType == KeyManageType.MKSK) {
                if (accountInputType == AccountInputType.USE_ACCOUNT) {
                    try {
                        // The first argument selects the key system: 49 for MKSK and 50 for SM4.
                        // When the account is not used, the PAN is passed as null.
                        runPinInput(49, 4, pinMaxLen, validCardDigits, panBlock, timeoutSec, pinInputEventListener);
                    } catch (Exception e) {
                        pinInputEventListener.onEvent(new PinInputEvent(e), null);
                    }
                } else if (accountInputType == AccountInputType.UNUSE_ACCOUNT) {
                    try {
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
            // panBlock is dereferenced here without a check, so a null PAN fails before anything
            // is sent. An empty PAN still produces a 14-byte request.
            byte[] PAN = panBlock.getBytes();
            final byte[] command = {0x33, 0x32};
            // Request layout: [0] key index, [1] key-system code, [2] zero, then the PAN bytes,
            // then 11 fixed bytes. That is why the array is 14 + PAN length. With a 16-digit PAN
            // it is 30 bytes, and the trailer starts at index 19.
            byte[] param = new byte[14 + PAN.length];
            param[0] = (byte) workingKey.getIndex();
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
            // pinMaxLen and timeoutSec are narrowed to one byte each. Values above 127 wrap to
            // negative bytes, and values above 255 lose their high bits. For example, a 300-second
            // timeout goes out as 44.
            param[6 + PAN.length] = (byte) pinMaxLen;
            param[7 + PAN.length] = 0x00;
            param[8 + PAN.length] = (byte) (timeoutSec);
            param[9 + PAN.length] = 0x00;
            param[10 + PAN.length] = 0x1C;//间隔符
            param[11 + PAN.length] = 0x1C;//间隔符
            param[12 + PAN.length] = 0x1C;//间隔符
            param[13 + PAN.length] = 0x1C;//间隔符
            try {
                // The channel wait is the PIN timeout plus 3 seconds, in milliseconds. For
                // example, a 60-second timeout waits 63000 ms, so the pad can answer on its own
                // timeout before the host gives up.
                final byte[] res = channel.sendCommand(command, param, (timeoutSec + 3) * 1000, true);
                // A null reply, or a reply whose first byte is ERROR_HEADER, means the request was
                // rejected. That path throws below and is reported to the listener by the catch
                // block, not thrown to the caller.
                if (res != null && res[0] != ERROR_HEADER) {
                    logger.error("[startExternalPinInput]:输密码响应结果" + (res == null ? "null" : ISOUtils.hexString(res)));
                    channel.reset();
                    byte[] pinTag = new byte[2];
                    System.arraycopy(res, 0, pinTag, 0, pinTag.length);
                    // Only a reply tagged 0x33 0x33 is parsed further. Its answer code sits at
                    // bytes 3 and 4, and the key value is at byte 5. Any other tag is reported as
                    // a failure carrying the raw reply.
                    if (Arrays.equals(pinTag, new byte[]{0x33, 0x33})) {
                        byte[] answerCode = new byte[2];
                        System.arraycopy(res, 3, answerCode, 0, answerCode.length);
                        if (Arrays.equals(answerCode, new byte[]{0x30, 0x30})) {
                            logger.debug("[startExternalPinInput]:输密码成功，键值" + res[5]);
                            // Key value 0x36 is reported as an empty PinInputEvent, the same event
                            // that PP60 uses for a user cancel.
                            if (Arrays.equals(new byte[]{res[5]}, new byte[]{0x36})) {
                                logger.debug("[startExternalPinInput]:按了取消键");
                                pinInputEventListener.onEvent(new PinInputEvent(), null);
                            } else if (Arrays.equals(new byte[]{res[5]}, new byte[]{0x30})
                                    && res[6] == 0x00) {
                                logger.debug("[startExternalPinInput]:直接按确认键");
                                pinInputEventListener.onEvent(new PinInputEvent(0, null, null), null);
                            } else {
                                // The length is taken from byte 6 and exactly 8 PIN-block bytes
                                // from bytes 7 through 14. A reply shorter than 15 bytes makes the
                                // copy throw, which the catch block turns into an error event.
                                int pinLength = res[6];
                                logger.debug("[startExternalPinInput]:密码长度" + pinLength);
                                byte[] pinResult = new byte[8];
                                System.arraycopy(res, 7, pinResult, 0, pinResult.length);
                                logger.debug("[startExternalPinInput]:获取密码，响应结果" + (pinResult == null ? "null" : ISOUtils.hexString(pinResult)));
                                pinInputEventListener.onEvent(new PinInputEvent(pinLength, pinResult, null), null);

                            }
                        } else {
                            String ERROR = "Error";
                            logger.debug("[startExternalPinInput]:输密码失败");
                            // The failure answer code is read as two ASCII characters. Code "04"
                            // is treated as a cancel and returns an empty event. Every other code
                            // ends in an error event, and "02", "42" and "43" only change the
                            // message text.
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
                        logger.error("[startExternalPinInput]:input pin  failed,res=" + (res == null ? "null" : ISOUtils.hexString(res)));
                        pinInputEventListener.onEvent(new PinInputEvent(new DeviceInvokeException("input pin  failed,res=" + (res == null ? "null" : ISOUtils.hexString(res)))), null);
                    }
                } else {
                    logger.error("[startExternalPinInput]:输密码发起失败，响应结果" + (res == null ? "null" : ISOUtils.hexString(res)));
                    throw new DeviceRTException(-103, "start input pin failed,res=" + (res == null ? "null" : ISOUtils.hexString(res)));
                }

            } catch (Exception e) {
                e.printStackTrace();
                Throwable throwable = e.getCause();
                // fillInStackTrace returns the exception itself, so this tests the caught
                // exception's own type. Either way the channel is cancelled before the listener is
                // told, so the pad does not stay in PIN entry.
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

    @Override
    @Deprecated
    public PinInputEvent startExternalPinInput(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType, String panBlock, int pinMaxLen, byte[] keyDiv, boolean isIso9564_format_0, long pinTimeout, TimeUnit timeoutUnit, int validCardDigits) {
        // The blocking form works only for PP60. SP10 and SP100_OVERSEAS throw, and any other type
        // returns null.
        if (pinpadType == ExternalPinpadType.PP60) {
            int timeoutSec = (int) timeoutUnit.toSeconds(pinTimeout);
            int timeOutSeconds = timeoutSec + 3;
            PinInputCommand req = new PinInputCommand(workingKey, keyManageType, accountInputType, panBlock, pinMaxLen, keyDiv, isIso9564_format_0, timeoutSec, validCardDigits);
            pendingRequest = req;
            DeviceResponse response = invoke(req, timeOutSeconds, TimeUnit.SECONDS);
            if (response == null)
                return null;
            // A key notification cannot be delivered through a blocking call, so it is returned as
            // null, the same result as no response.
            if (response instanceof PinInputCommand.KeyNotification) {
                logger.debug("[startExternalPinInput]:not support notification using blocking method!");
                return null;
            } else {
                PinInputCommand.PinInputResult result = (PinInputCommand.PinInputResult) response;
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

    @Override
    public void cancelPinInput() {
        // Each pad type cancels differently. PP60 cancels the pending command and clears it. SP10
        // cancels the channel on a separate thread so the caller does not block. SP100_OVERSEAS
        // sends a cancel command and waits up to 5 seconds for the reply.
        if (pinpadType == ExternalPinpadType.PP60) {
            // The field is cleared before cancel is called, so a second cancel does nothing.
            if (pendingRequest != null) {
                PinInputCommand req = pendingRequest;
                pendingRequest = null;
                req.cancel();
            }
        } else if (pinpadType == ExternalPinpadType.SP10) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    channel.cancel();
                }
            }).start();
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            final byte[] command = {0x33, 0x38};
            byte[] res = channel.sendCommand(command, null, 5000, false);
            logger.debug("[cancelPinInput]:取消输密码结果：" + (res == null ? "null" : ISOUtils.hexString(res)));
        }
    }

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
}
