/*
 * Drives an external PIN pad through one of two protocols, chosen per call by the configured
 * pinpad type. For PP60 each operation builds a command request object and runs it through the
 * inherited executor (execute, executeWithTimeout or executeAsync), then turns the typed response
 * into a PinInputEvent, a MAC, a key check value or a transmission result. For SP10 the class
 * talks to a UART port directly: it wraps escape-byte commands in STX/length/data/checksum/ETX
 * frames and reads framed replies, and most operations are sequences such as activate a working
 * key, set PIN length bounds, send a data command, then read a status byte, a length and a
 * letter-encoded payload. The fields tie these paths together: pinpadType picks the branch,
 * baudRate and portParams (set by pinPadPortInit) reopen the port on every exchange, and
 * pendingRequest lets cancelPinInput reach the last PP60 PIN request.
 */
package com.newland.me.pinpad;

import android.content.Context;

import com.newland.me.command.pinpad.DecryptRequest;
import com.newland.me.command.pinpad.EncryptRequest;
import com.newland.me.command.pinpad.KeyboardTransmitRequest;
import com.newland.me.command.pinpad.LoadMainKeyRequest;
import com.newland.me.command.pinpad.LoadWorkingKeyRequest;
import com.newland.me.command.pinpad.MacRequest;
import com.newland.me.command.pinpad.PinInputRequest;
import com.newland.me.command.pinpad.PortInitRequest;
import com.newland.me.serial.Uart3Port;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExtTransResult;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.CommandInvoker;
import com.newland.mtypex.DeviceExecutor;
import com.newland.mtypex.command.CommandResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Most public operations first test pinpadType against PP60 and then SP10; when it matches neither
 * they do nothing or return null. startExternalPlainPinInput does not test it and always uses the
 * serial path.
 */
public class ExternalPinpadModule extends AbstractDeviceModule implements ExternalPinInput {

    /**
     * Set only by the constructor that takes a Context. Every SP10 exchange opens, configures,
     * writes, reads and closes this port, so SP10 operations need an instance built that way.
     */
    private Uart3Port serialPort;

    /**
     * Starts at 115200 and is changed only by the SP10 branch of pinPadPortInit. A baud type that
     * the switch there does not list leaves the previous value in place.
     */
    private int baudRate = 115200;
    //parity 校验位
    //data bit数据位
    //stop bit结束位

    private String portParams = "";

    /**
     * Read again by each operation when it is called, so setPinpadType changes the protocol only
     * for later calls and not for work already in progress.
     */
    private ExternalPinpadType pinpadType = ExternalPinpadType.PP60;

    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinpadModule.class);

    /**
     * Leads every frame sent, and the readers throw away incoming bytes until they see it. A reply
     * is taken as STX, a two-byte big-endian length, then length+1 more bytes.
     */
    private static final byte STX = 0x02;
    /**
     * Closes frames that are sent. The readers do not look for it and simply read one byte past
     * the declared payload length.
     */
    private static final byte ETX = 0x03;
    /**
     * The last PP60 PinInputRequest started by either startExternalPinInput overload.
     * cancelPinInput reads it and clears it.
     */
    private PinInputRequest pendingRequest;
    /**
     * In both PP60 PIN paths, a PinInputResponse carrying this return code becomes an empty
     * PinInputEvent instead of a PIN result.
     */
    private static final int CANCEL_RETURN_CODE = 0x06;


    /**
     * serialPort stays null here. Only the PP60 branches, which go through the executor, avoid
     * dereferencing it.
     */
    public ExternalPinpadModule(DeviceExecutor executeModule) {
        super(executeModule);
    }

    /**
     * Gets the shared Uart3Port through getInstance, so the SP10 helpers have a port to open on
     * each exchange.
     */
    public ExternalPinpadModule(DeviceExecutor executeModule, Context context) {
        super(executeModule);
        this.serialPort = Uart3Port.getInstance(context);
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
     * Changes only the dispatch field. It does not touch pendingRequest or the port settings. A
     * null type makes every dispatch fall through to its do-nothing or null return.
     */
    @Override
    public void setPinpadType(ExternalPinpadType pinpadType) {
        this.pinpadType = pinpadType;

    }

    /**
     * Non-blocking entry point. For PP60 the request is queued with the executor and the handler
     * below maps each response to a listener event. For SP10 the whole serial dialogue runs at
     * once on the caller's thread and reports through the same listener. Any other type does
     * nothing.
     */
    @Override
    public void startExternalPinInput(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType, String cardExpr, int pinKeyIndex, byte[] randomData, boolean dukptResetFlag, long timeout, TimeUnit timeoutUnit, int keyIndex, final DeviceEventListener<PinInputEvent> pinInputEventListener) {

        if (this.pinpadType == ExternalPinpadType.PP60) {
            //PP60
            int timoutSecond = (int) timeoutUnit.toSeconds(timeout);
            //增加3秒容错
            int timeoutSecondInternal = timoutSecond + 3;
            // The device gets the caller's timeout in whole seconds, while the executor waits
            // three seconds longer. For 30 s the device gets 30 and the executor 33; for 1500 ms
            // toSeconds truncates to 1 and the executor waits 4.
            PinInputRequest pinInputRequest = new PinInputRequest(workingKey, keyManageType, accountInputType, cardExpr, pinKeyIndex, randomData, dukptResetFlag, timoutSecond, keyIndex);

            // The executor hands each response to this handler. toEvent delegates to
            // handleResponse, so listener events and returned events use the same mapping.
            executeAsync(pinInputRequest, timeoutSecondInternal, TimeUnit.SECONDS, pinInputEventListener,
                    new CommandInvoker.ResponseHandler<PinInputEvent>() {
                        @Override
                        public PinInputEvent handleResponse(CommandResponse response) {
                            PinInputEvent pinInputEvent = null;
                            try {
                                // If the inherited check yields null, the listener gets an empty
                                // PinInputEvent. If it throws, the catch below turns the exception
                                // into an error event.
                                response = ExternalPinpadModule.this.checkResponse(response);
                                if (response == null) {
                                    pinInputEvent = new PinInputEvent();
                                } else {
                                    // Intermediate key presses arrive as PinNotifyResponse. Any
                                    // other response object is treated as the final
                                    // PinInputResponse.
                                    if (response instanceof PinInputRequest.PinNotifyResponse) {
                                        PinInputRequest.PinNotifyResponse notifyResponse = (PinInputRequest.PinNotifyResponse) response;
                                        int keyCode = notifyResponse.getKeyCode();    //0x0D是回车/确认，0x0A是回退
                                        if (keyCode == 0x0D) {
                                            pinInputEvent = new PinInputEvent(PinInputEvent.NotifyStep.ENTER);
                                        } else if (keyCode == 0x0A) {
                                            pinInputEvent = new PinInputEvent(PinInputEvent.NotifyStep.BACKSPACE);
                                        } else {
                                            // A key code other than the two handled ones, for
                                            // example 0x1B, produces an error event whose message
                                            // ends with the hex dump of that single byte.
                                            pinInputEvent = new PinInputEvent(new DeviceInvokeException(
                                                    "unknown notification type!"
                                                            + Dump.getHexDump(new byte[]{(byte) keyCode})));
                                        }
                                    } else {
                                        // A response of some other type would throw
                                        // ClassCastException here. The catch below turns that into
                                        // an error event rather than letting it escape.
                                        PinInputRequest.PinInputResponse pinInputResponse = (PinInputRequest.PinInputResponse) response;
                                        if (CANCEL_RETURN_CODE == pinInputResponse.getReturnCode()) {
                                            logger.debug("user cancel input:return code:" + pinInputResponse.getReturnCode());
                                            pinInputEvent = new PinInputEvent();
                                        } else {
                                            // Result event: the device-reported PIN length plus
                                            // the encrypted PIN block, with null as the third
                                            // argument.
                                            pinInputEvent = new PinInputEvent(pinInputResponse.getPinLength(),
                                                    pinInputResponse.getEncryptedPin(), null);
                                        }

                                    }
                                }
                            } catch (Exception e) {
                                // Every failure inside the handler, including from checkResponse,
                                // becomes an error event, so the listener always receives an event
                                // for each response that reaches the handler.
                                pinInputEvent = new PinInputEvent(e);
                            }
                            return pinInputEvent;
                        }

                        @Override
                        public DeviceEvent toEvent(CommandResponse response) {
                            return handleResponse(response);
                        }
                    }
                    );

            // Stored only after executeAsync returns, so a cancelPinInput call made before this
            // line still sees the previous request or null.
            this.pendingRequest = pinInputRequest;
        } else if (this.pinpadType == ExternalPinpadType.SP10) {
            //SP10
            if (keyManageType != KeyManageType.MKSK) {
                // SP10 supports only MKSK key management. Other types are rejected before any
                // serial traffic, and the exception goes to the caller, not the listener.
                throw new UnsupportedOperationException("");
            }
            // With an account, cardExpr is sent as the card number. Without one, null is passed
            // and startSp10PinInput replaces it with sixteen '0' characters. In both calls the
            // minimum length is 4, pinKeyIndex fills the maximum-length slot, the constant 49
            // fills encType, keyIndex is the main-key index and the working key's own index is the
            // working-key slot.
            if (accountInputType == AccountInputType.USE_ACCOUNT) {
                try {
                    startSp10PinInput(4, pinKeyIndex, 49, keyIndex,
                            workingKey.getIndex(), cardExpr, (int) timeoutUnit.toSeconds(timeout),
                            pinInputEventListener);
                } catch (Exception e) {
                    // Exceptions that escape startSp10PinInput, such as from workingKey.getIndex()
                    // on a null key or from the unguarded exchanges before its inner try, reach
                    // the listener as error events.
                    pinInputEventListener.onEvent(new PinInputEvent(e), null);
                }
            } else if (accountInputType == AccountInputType.UNUSE_ACCOUNT) {
                try {
                    startSp10PinInput(4, pinKeyIndex, 49,
                            keyIndex, workingKey.getIndex(), null,
                            (int) timeoutUnit.toSeconds(timeout), pinInputEventListener);
                } catch (Exception e) {
                    pinInputEventListener.onEvent(new PinInputEvent(e), null);
                }
            } else {
                // Account modes other than the two supported ones throw to the caller instead of
                // being reported through the listener.
                throw new UnsupportedOperationException(
                        accountInputType + "不支持该账户模式，只支持带主账号或者不带主账号");
            }

        }


    }


    /**
     * Blocking variant, available only for PP60: it waits up to the timeout plus three seconds for
     * one final response and returns it as an event. SP10 throws, and any other type returns null.
     */
    @Override
    public PinInputEvent startExternalPinInput(WorkingKey workingKey, KeyManageType keyManageType,
                                               AccountInputType accountInputType, String cardExpr,
                                               int pinKeyIndex, byte[] randomData, boolean dukptResetFlag,
                                               long timeout, TimeUnit timeoutUnit, int keyIndex) {
        if (this.pinpadType == ExternalPinpadType.PP60) {

            //PP60
            int timoutSecond = (int) timeoutUnit.toSeconds(timeout);
            //增加3秒容错
            int timeoutSecondInternal = timoutSecond + 3;
            PinInputRequest pinInputRequest = new PinInputRequest(workingKey, keyManageType,
                    accountInputType, cardExpr, pinKeyIndex,
                    randomData, dukptResetFlag, timoutSecond, keyIndex);
            // Stored before the blocking wait starts, so a cancelPinInput call from another thread
            // during the wait finds this request.
            this.pendingRequest = pinInputRequest;
            CommandResponse response = executeWithTimeout(pinInputRequest, timeoutSecondInternal,
                    TimeUnit.SECONDS);
            // A null response from the executor is passed back to the caller as null, not as an
            // empty event.
            if (response == null) {
                return null;
            }
            // Key notifications have no listener to go to in blocking mode, so this path drops
            // them and returns null.
            if (response instanceof PinInputRequest.PinNotifyResponse) {
                logger.debug("not support notification using blocking method!");
                return null;
            }
            PinInputRequest.PinInputResponse pinInputResponse =
                    (PinInputRequest.PinInputResponse) response;
            if (CANCEL_RETURN_CODE == pinInputResponse.getReturnCode()) {
                logger.debug("user cancel input:return code:" + pinInputResponse.getReturnCode());
                return new PinInputEvent();
            }
            return new PinInputEvent(pinInputResponse.getPinLength(), pinInputResponse.getEncryptedPin(), null);
        } else if (pinpadType == ExternalPinpadType.SP10) {
            //SP10
            throw new UnsupportedOperationException("不支持该方法");
        }

        return null;
    }

    /**
     * For PP60, the field is copied and cleared before cancel runs, so a second call finds nothing
     * and does not cancel the same request again. For SP10 a reset command is sent, and its
     * boolean result is ignored.
     */
    @Override
    public void cancelPinInput() {
        if (this.pinpadType == ExternalPinpadType.PP60) {
            if (null != pendingRequest) {
                PinInputRequest pending = pendingRequest;
                pendingRequest = null;
                pending.cancel();
            }
        } else if (pinpadType == ExternalPinpadType.SP10) {
            //复位键盘
            resetKeyboard();
        }
    }

    /**
     * For PP60 the whole MAC comes from one request. For SP10 only X99 and ECB are accepted,
     * mapped to mode bytes 0 and 1. The constant 49 reaches activateWorkingKey, keyIndex is the
     * main-key index and the working key's index is the slot.
     */
    @Override
    public byte[] calcMac(MacAlgorithm macAlgorithm, WorkingKey workingKey, byte[] needMacData, int keyIndex) {
        if (this.pinpadType == ExternalPinpadType.PP60) {
            //PP60
            MacRequest mr = new MacRequest(macAlgorithm, workingKey, needMacData, keyIndex);
            // The cast assumes the executor returns a MacResponse for a MacRequest.
            MacRequest.MacResponse response = (MacRequest.MacResponse) execute(mr);
            return response.getMac();

        } else if (pinpadType == ExternalPinpadType.SP10) {
            //SP10
            if (macAlgorithm == MacAlgorithm.MAC_X99) {
                return calcMacSp10(49, keyIndex, workingKey.getIndex(), 0, needMacData);
            } else if (macAlgorithm == MacAlgorithm.MAC_ECB) {
                return calcMacSp10(49, keyIndex, workingKey.getIndex(), 1, needMacData);
            } else {
                throw new UnsupportedOperationException("不支持该算法，只支持x99和ecb");
            }

        }
        return null;
    }

    /**
     * For PP60 an answer code other than "00" throws DeviceRTException -103, and otherwise the
     * device's check value is returned. For SP10, keyIndex is checked as the main-key index
     * (0–167) and keyLength as the working-key slot (0 or 1); workingKeyType is not used. SP10
     * success returns null because that path has no check value.
     */
    @Override
    public byte[] loadWorkingKey(WorkingKeyType workingKeyType, int keyIndex, int keyLength, byte[] workingKey) {
        if (this.pinpadType == ExternalPinpadType.PP60) {
            //PP60
            LoadWorkingKeyRequest loadWorkingKeyRequest = new LoadWorkingKeyRequest(workingKeyType, keyIndex, keyLength, workingKey);
            LoadWorkingKeyRequest.LoadWorkingKeyResponse response = (LoadWorkingKeyRequest.LoadWorkingKeyResponse) execute(loadWorkingKeyRequest);

            String answerCode = response.getAnswerCode();

            if (!answerCode.equals("00")) {
                throw new DeviceRTException(-103, "load working key failed: " + "AnswerCode = " + answerCode);
            }
            byte[] checkValue = response.getCheckValue();
            logger.debug("load wk check:" + Dump.getHexDump(checkValue));
            return checkValue;

        } else if (pinpadType == ExternalPinpadType.SP10) {
            //SP10
            boolean loadWorkingKeySuccess = loadWorkingKeySp10(keyIndex, keyLength, workingKey);
            if (loadWorkingKeySuccess == false) {
                throw new DeviceRTException(-103, "load working key failed");
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * For PP60 the settings are sent to the device as a command. For SP10 nothing is sent: the
     * values are only stored in baudRate and portParams, and they take effect at the next
     * exchange, because every exchange reopens the port with them.
     */
    @Override
    public void pinPadPortInit(BaudrateType baudrateType, DataBitType dataBitType, OddEvenCheckType oddEvenCheckType, StopBitType stopBitType) {
        if (this.pinpadType == ExternalPinpadType.PP60) {
            //PP60
            PortInitRequest portInitRequest = new PortInitRequest(baudrateType, dataBitType, oddEvenCheckType, stopBitType);
            execute(portInitRequest);
        } else if (pinpadType == ExternalPinpadType.SP10) {
            //SP10
            switch (baudrateType) {
                // Converts the baud enum to its numeric rate. A constant not listed here falls to
                // default and keeps the current baudRate.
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
                default:
                    break;
            }
            // Data bits default to "8" when the enum constant is not listed.
            String dataBit_8 = "8";
            switch (dataBitType) {
                case DATA_BIT_5:
                    dataBit_8 = "5";
                    break;
                case DATA_BIT_6:
                    dataBit_8 = "6";
                    break;
                case DATA_BIT_7:
                    dataBit_8 = "7";
                    break;
                case DATA_BIT_8:
                    dataBit_8 = "8";
                    break;
                default:
                    break;
            }
            String oddEven_N = "";
            switch (oddEvenCheckType) {
                case NO_CHECK:
                    oddEven_N = "";
                    break;
                case EVEN:
                    oddEven_N = "";
                    break;
                case ODD:
                    oddEven_N = "";
                    break;
                default:
                    break;
            }
            // Stop bits are written as text; one and a half becomes "1.5".
            String stopBit_1 = "1";
            switch (stopBitType) {
                case STOP_BIT_ONE:
                    stopBit_1 = "1";
                    break;
                case STOP_BIT_ONE_POINT_FIVE:
                    stopBit_1 = "1.5";
                    break;
                case STOP_BIT_TWO:
                    stopBit_1 = "2";
                    break;
                default:
                    break;
            }
            // The string is data bits, then the parity text, then stop bits, then "NN". Its bytes
            // are passed to openAndConfigure on each later SP10 exchange.
            portParams = dataBit_8 + oddEven_N + stopBit_1 + "NN";
            logger.debug("" + portParams + "" + baudRate);
        }


    }

    /**
     * For SP10 only ECB is supported, through encryptEcbSp10 with the constant 49, keyIndex as the
     * main-key index and the working key's index. extendData is used only on the PP60 path.
     */
    @Override
    public byte[] encrypt(WorkingKey workingKey, EncryptType encryptType, byte[] encryptData, byte[] extendData, int keyIndex) {
        if (this.pinpadType == ExternalPinpadType.PP60) {
            //PP60
            EncryptRequest encryptRequest = new EncryptRequest(workingKey, encryptType, encryptData, extendData, keyIndex);
            // The cast assumes the executor answers an EncryptRequest with an EncryptResponse.
            EncryptRequest.EncryptResponse response = (EncryptRequest.EncryptResponse) execute(encryptRequest);
            return response.getEncryptedData();
        } else if (pinpadType == ExternalPinpadType.SP10) {
            //SP10
            if (encryptType == EncryptType.ENCRYPT_ECB) {
                return encryptEcbSp10(49, keyIndex, workingKey.getIndex(), encryptData);
            } else {
                throw new UnsupportedOperationException("不支持该加密方式，只支持ECB");
            }

        }

        return null;
    }

    /**
     * Decryption exists only on the PP60 path; SP10 throws UnsupportedOperationException.
     */
    @Override
    public byte[] decrypt(WorkingKey workingKey, EncryptType encryptType, byte[] decryptData, byte[] extenData, int keyIndex) {
        if (this.pinpadType == ExternalPinpadType.PP60) {
            //PP60
            DecryptRequest decryptRequest = new DecryptRequest(workingKey, encryptType, decryptData, extenData, keyIndex);
            DecryptRequest.DecryptResponse response = (DecryptRequest.DecryptResponse) execute(decryptRequest);
            return response.getDecryptedData();

        } else if (pinpadType == ExternalPinpadType.SP10) {
            //SP10
            throw new UnsupportedOperationException("不支持解密操作");
        }

        return null;
    }

    /**
     * For PP60 the executor waits a fixed 5 seconds, and an answer code other than "00" throws
     * -103. For SP10, success returns null because no check value is read back.
     */
    @Override
    public byte[] loadMainKey(int keyIndex, byte[] keyValueIndex) {
        if (this.pinpadType == ExternalPinpadType.PP60) {
            //PP60
            LoadMainKeyRequest loadMainKeyRequest = new LoadMainKeyRequest(keyIndex, keyValueIndex);
            LoadMainKeyRequest.LoadMainKeyResponse response = (LoadMainKeyRequest.LoadMainKeyResponse) executeWithTimeout(loadMainKeyRequest, 5L, TimeUnit.SECONDS);

            String answercode = response.getAnswerCode();

            // Written as "00".equals, so a null answer code counts as failure and does not throw
            // NullPointerException.
            if (!"00".equals(answercode)) {
                throw new DeviceRTException(-103, "load main key failed: "
                        + "AnswerCode = " + answercode);
            }
            byte[] checkValue = response.getCheckValue();
            logger.debug("load mk check:" + Dump.getHexDump(checkValue));
            return checkValue;
        } else if (pinpadType == ExternalPinpadType.SP10) {
            //SP10
            //参数：下载的主密钥， 主密钥下载的位置索引
            boolean loadMainKeySuccess = loadMainKeySp10(keyValueIndex, keyIndex);
            if (loadMainKeySuccess == false) {
                throw new DeviceRTException(-103, "load main key failed");
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * The device receives the timeout in milliseconds, and the executor waits 3000 ms longer. For
     * example, 10 s gives the device 10000 ms and the executor 13000 ms. A null response returns
     * null; SP10 throws.
     */
    @Override
    public ExtTransResult extKeyboardUnvTransmission(int transmitType, int timeout, TimeUnit timeUnit, byte[] transmitData) {
        if (this.pinpadType == ExternalPinpadType.PP60) {
            //PP60
            long timeoutMills = timeUnit.toMillis(timeout);
            //给3秒的误差
            long realTimeout = timeoutMills + (1000 * 3);
            KeyboardTransmitRequest request = new KeyboardTransmitRequest(transmitType, (int) timeoutMills, transmitData);
            KeyboardTransmitRequest.KeyboardTransmitResponse transmitResponse = (KeyboardTransmitRequest.KeyboardTransmitResponse) executeWithTimeout(request, realTimeout, TimeUnit.MILLISECONDS);
            if (null == transmitResponse) {
                return null;
            }
            return new ExtTransResult(transmitResponse.getResultCode(), transmitResponse.getData());
        } else if (pinpadType == ExternalPinpadType.SP10) {
            //SP10
            throw new UnsupportedOperationException("");
        }

        return null;
    }

    /**
     * Runs the full SP10 encrypted PIN dialogue on the calling thread: key activation, length
     * bounds, account frame, a status read, a length read and a PIN read. Each outcome is
     * delivered once through the listener, and the method returns normally.
     */
    public void startSp10PinInput(int minPinLength, int maxPinLength, int encType,
                                  int algorithOdd, int pinkeyID, String cardNo,
                                  int timeout, DeviceEventListener<PinInputEvent> listener) {
        boolean result = false;
        boolean setPinLengthResult = false;
        // Both device commands run before either result is checked, so the pad receives the length
        // command even when activation failed. The index range checks further down also run only
        // after the device has seen these values.
        result = activateWorkingKey(encType, algorithOdd, pinkeyID);
        setPinLengthResult = setPinLength(minPinLength, maxPinLength);

        if (!result) {
            listener.onEvent(new PinInputEvent(new DeviceInvokeException("激活工作密钥失败")), null);
            return;
        }
        if (!setPinLengthResult) {
            listener.onEvent(new PinInputEvent(new DeviceInvokeException("设置密码长度失败")), null);
            return;
        }

        // Main-key index must be 0–167 and working-key slot 0 or 1. A failure is reported through
        // the listener and ends the dialogue.
        if (algorithOdd < 0 || algorithOdd > 167) {
            listener.onEvent(new PinInputEvent(new DeviceInvokeException("主密钥索引不在0-167范围内")),
                    null);
            return;
        }

        if (pinkeyID < 0 || pinkeyID > 1) {
            listener.onEvent(
                    new PinInputEvent(new DeviceInvokeException("工作密钥索引不是0或者1")),
                    null);
            return;
        }

        String cardNoResult = "";
        //设置不带主账户号加密
        if (cardNo == null || "".equals(cardNo)) {
            logger.debug("不带主账号加密");
            // Without an account, sixteen '0' characters stand in for the card number, so the
            // extraction below yields twelve '0' characters.
            cardNo = "0000000000000000";
        } else {
            //不足16位则右补0
            if (cardNo.length() < 16) {
                // Right-pads a short number with '0' up to 16 characters. For example,
                // "123456789012" becomes "1234567890120000". Longer numbers are kept as they are.
                int overNum = 16 - cardNo.length();
                for (int i = 0; i < overNum; i++) {
                    cardNo = cardNo + "0";
                }
            }

        }
        // After padding, cardNo has at least 16 characters, so the substring below always yields
        // exactly 12. For "1234567890123456" it takes indices 3 to 14, which gives "456789012345".
        logger.debug("完整的的卡号：" + cardNo);
        //取卡号最右12位（不含校验位）
        cardNoResult = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
        logger.debug("截取后的卡号：" + cardNoResult);
        //1b，58，30,卡号（12位）,回车，换行
        byte[] resultCardNo = new byte[17];
        resultCardNo[0] = 0x1b;
        resultCardNo[1] = 0x58;
        resultCardNo[2] = 0x30;
        // Copies the 12 account characters into bytes 3–14, between the three fixed lead bytes and
        // the CR LF tail.
        System.arraycopy(cardNoResult.getBytes(), 0, resultCardNo, 3, 12);
        resultCardNo[15] = 0x0d;
        resultCardNo[16] = 0x0a;
        // The reply to the account frame is not examined; the next exchange decides the outcome.
        exchangeFrame(resultCardNo);

        // Splits the timeout into two big-endian bytes, for example 49 becomes 0x00 0x31 and 300
        // becomes 0x01 0x2C. They are reused in every later request of this dialogue.
        byte[] timeOutBytes = toLengthBytes(timeout);
        //开始密码输入
        byte[] realData = null;
        try {
            // The last two bytes are in the same toLengthBytes form, here 1. The PIN read further
            // down replaces them with the reported length.
            realData = exchangeFrameTimed(new byte[]{(byte) 0xC0, 0x02, timeOutBytes[0], timeOutBytes[1], 0x00, 0x01}, timeout);
            logger.debug("" + (null == realData ? "null" : ISOUtils.hexString(realData)));

            // Only the reply's last byte is checked. 'U' gives an empty event, 'V' gives an ENTER
            // notification, 0x02 continues, and anything else is an error. A null reply throws
            // here and is handled by the catch below.
            if (Arrays.equals(new byte[]{realData[realData.length - 1]}, new byte[]{'U'})) {
                logger.debug("");
                listener.onEvent(new PinInputEvent(), null);
                return;
            } else if (Arrays.equals(new byte[]{realData[realData.length - 1]}, new byte[]{'V'})) {
                logger.debug("");
                listener.onEvent(new PinInputEvent(PinInputEvent.NotifyStep.ENTER), null);
                return;
            } else if (Arrays.equals(new byte[]{realData[realData.length - 1]},
                    new byte[]{0x02})) {
                logger.debug("");
            } else {
                listener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
                return;
            }

            //获取密码长度
            byte[] getPinLength =
                    exchangeFrameTimed(new byte[]{(byte) 0xC0, 0x02, timeOutBytes[0], timeOutBytes[1], 0x00, 0x01}, timeout);
            // The PIN length is the last byte of the second reply. A value above 127 would be
            // negative as a byte.
            byte pinLength = getPinLength[getPinLength.length - 1];
            logger.debug("" + pinLength);
            // The reported length goes back to the device as the requested count, for example 16
            // becomes 0x00 0x10.
            byte[] supportPinLength = toLengthBytes(pinLength);
            //拿密码,密码长度依赖于上一条结果
            byte[] realPinvalue =
                    exchangeFrameTimed(new byte[]{(byte) 0xC0, 0x02, timeOutBytes[0], timeOutBytes[1], supportPinLength[0], supportPinLength[1]}, timeout);
            logger.debug("" + (null == realPinvalue ? "null" : ISOUtils.hexString(realPinvalue)));


            // Keeps only the last pinLength bytes of the third reply. These are letters from 'A'
            // that unpackNibbles joins in pairs, so 16 letters give 8 bytes; 'B','C' gives 0x12.
            byte[] realPin = new byte[pinLength];
            System.arraycopy(realPinvalue, realPinvalue.length - pinLength, realPin, 0, pinLength);
            //返回的结果为 ASCII(0x41~0x50),高四位和低四位
            byte[] realPinResult = unpackNibbles(realPin, pinLength);
            // The event carries the letter count as its length and the decoded bytes as the PIN
            // block, so a length of 16 comes with 8 bytes.
            listener.onEvent(new PinInputEvent(pinLength, realPinResult, null), null);
            logger.debug("加密后的密码："
                    + (null == unpackNibbles(realPin, pinLength) ? "null" :
                    ISOUtils.hexString(unpackNibbles(realPin, pinLength))));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            // Only an exception whose cause is a ProcessTimeoutException takes the double-reset
            // path and is reported as a timeout. Every other exception gets one reset and is
            // reported wrapped in DeviceInvokeException.
            if (e.getCause() instanceof ProcessTimeoutException) {
                resetKeyboard();
                resetKeyboard();
                listener.onEvent(new PinInputEvent(new ProcessTimeoutException("")), null);
            } else {
                resetKeyboard();
                listener.onEvent(
                        new PinInputEvent(new DeviceInvokeException("" + e)),
                        null);
            }
        }

    }


    /**
     * Plain PIN entry over the serial link, whatever pinpadType is. The bounds are sent first,
     * then the trailing 0xAA confirms entry, then a 0x02 marker, a length and the letter-encoded
     * PIN are read in turn. Unlike the encrypted path, a trailing 'V' is reported as an error
     * here.
     */
    @Override
    public void startExternalPlainPinInput(int minPinLength, int maxPinLength, int timeout,
                                           final DeviceEventListener<PinInputEvent> listener) {
        //设置密码长度
        if (!setPinLength(minPinLength, maxPinLength)) {
            logger.error("设置密码长度失败");
            listener.onEvent(new PinInputEvent(new DeviceInvokeException("设置密码长度错误")), null);
            return;
        }

        byte[] startPin = new byte[]{};
        exchangeFrame(startPin);
        //开始密码输入
        byte[] realData;
        try {

            // The timeout counts one-byte read attempts made while looking for STX, and it is also
            // passed to the length and body reads. It is not converted to seconds here.
            realData = exchangeFrameTimed(new byte[]{}, timeout);

            if (Arrays.equals(new byte[]{realData[realData.length - 1]}, new byte[]{(byte) 0xAA})) {
                logger.debug("明文方式输密码正确");
            } else if (Arrays.equals(new byte[]{realData[realData.length - 1]}, new byte[]{'U'})) {
                logger.debug("");
                listener.onEvent(new PinInputEvent(), null);
                return;
            } else if (Arrays.equals(new byte[]{realData[realData.length - 1]}, new byte[]{'V'})) {
                logger.debug("");
                listener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
                return;
            } else {
                listener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
                return;
            }
            byte[] pinDone = new byte[]{};
            exchangeFrame(pinDone);
            //获取密码长度
            byte[] timeOutBytes = toLengthBytes(timeout);
            realData = exchangeFrameTimed(new byte[]{}, timeout);
            if (Arrays.equals(new byte[]{realData[realData.length - 1]},
                    new byte[]{(byte) 0x02})) {
                logger.debug("");
            } else {

                listener.onEvent(new PinInputEvent(
                                new DeviceInvokeException(
                                        "输密码响应格式错误，不是0x02开头")),
                        null);
                return;
            }
            realData = exchangeFrameTimed(new byte[]{}, timeout);
            // As in the encrypted path, the reported length is the count of letters, and decoding
            // halves it.
            byte pinLength = realData[realData.length - 1];
            logger.debug("" + pinLength);
            byte[] supportPinLength = toLengthBytes(pinLength);
            byte[] realPinvalue =
                    exchangeFrameTimed(new byte[]{(byte) 0xC0, 0x02, timeOutBytes[0], timeOutBytes[1], supportPinLength[0], supportPinLength[1]},
                            timeout);
            logger.debug("" + (null == realPinvalue ? "null" : ISOUtils.hexString(realPinvalue)));
            byte[] realPin = new byte[pinLength];
            System.arraycopy(realPinvalue, realPinvalue.length - pinLength, realPin, 0, pinLength);
            byte[] realPinResult = unpackNibbles(realPin, pinLength);
            listener
                    .onEvent(new PinInputEvent(pinLength, realPinResult, null), null);
            // 明文密码不写入日志，只记录长度
            logger.debug("" +
                    (null == realPinResult ? "null" : String.valueOf(realPinResult.length)));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getCause() instanceof ProcessTimeoutException) {
                resetKeyboard();
                resetKeyboard();
                listener.onEvent(new PinInputEvent(new ProcessTimeoutException("")), null);
            } else {
                resetKeyboard();
                listener.onEvent(
                        new PinInputEvent(new DeviceInvokeException("" + e)),
                        null);
            }
        }

    }

    /**
     * 密码键盘重置
     */
    public boolean resetKeyboard() {
        //1b,5a
        byte[] resetData = new byte[4];
        // Four-byte reset command: two command bytes followed by CR LF.
        resetData[0] = (byte) 0x1b;
        resetData[1] = (byte) 0x5a;
        //回车
        resetData[2] = 0x0d;
        //换行
        resetData[3] = 0x0a;

        // The reply to the reset frame is ignored. Success is judged from the following timed
        // exchange, which allows 60 read attempts for its STX.
        exchangeFrame(resetData);
        byte[] realData = exchangeFrameTimed(new byte[]{}, 60);
        // A trailing 0xAA means the reset succeeded, and any other byte returns false. A null
        // reply throws NullPointerException to the caller.
        if (Arrays.equals(new byte[]{realData[realData.length - 1]}, new byte[]{(byte) 0xAA})) {
            logger.debug("复位密码键盘成功");
            return true;
        }
        logger.debug("" + (null ==
                realData ? "null" : ISOUtils.hexString(realData)));
        return false;

    }

    /**
     * SP10计算MAC
     *
     * @param desData 需要计算MAC的数据
     */
    public byte[] calcMacSp10(int timeout, int desIndex, int desDateType,
                              int desDataType, byte[] desData) {
        //激活密钥
        activateWorkingKey(timeout, desIndex, desDateType);

        // These checks run after activation has already been sent. A bad index throws
        // DeviceInvokeException to the caller.
        if (desIndex < 0 || desIndex > 167) {
            throw new DeviceInvokeException("主密钥索引不在0-167范围内");
        }
        if (desDateType < 0 || desDateType > 1) {
            throw new DeviceInvokeException("工作密钥索引不是0或者1");
        }


        // Packs each data byte into two letters, for example {0x12, 0xAB} becomes 'B','C','K','L'.
        // That is why the frame size below uses twice the data length.
        byte[] field62 = packNibbles(desData, desData.length);
        // Frame size is three header bytes, the packed data and CR LF. For 8 data bytes that is 3
        // + 16 + 2 = 21.
        byte[] returnMacData = new byte[3 + desData.length * 2 + 2];
        returnMacData[0] = 0x1b;
        returnMacData[1] = 0x54;
        // Mode byte as chosen by calcMac: 0 for X99 and 1 for ECB.
        returnMacData[2] = (byte) desDataType;
        //原数据转换后写入
        System.arraycopy(field62, 0, returnMacData, 3, desData.length * 2);
        //回车
        returnMacData[3 + desData.length * 2] = 0x0d;
        //换行
        returnMacData[3 + desData.length * 2 + 1] = 0x0a;
        logger.debug("" + ISOUtils.hexString(returnMacData));

        exchangeFrame(returnMacData);

        // 60 becomes 0x00 0x3C; this is the timeout field of the final MAC request.
        byte[] timeOutBytes = toLengthBytes(60);
        byte[] realData = exchangeFrameTimed(new byte[]{}, 60);
        logger.debug("" + (null == realData ? "null" : ISOUtils.hexString(realData)));
        // Any last byte other than the 0x02 marker makes the MAC null, and no further reads are
        // made.
        if (Arrays.equals(new byte[]{realData[realData.length - 1]}, new byte[]{(byte) 0x02})) {
            logger.debug("");
        } else {
            return null;
        }
        realData = exchangeFrameTimed(new byte[]{}, 60);
        byte pinLength = realData[realData.length - 1];
        logger.debug("" + pinLength);
        byte[] supportPinLength = toLengthBytes(pinLength);
        byte[] realPinvalue =
                exchangeFrameTimed(new byte[]{(byte) 0xC0, 0x02, timeOutBytes[0], timeOutBytes[1], supportPinLength[0], supportPinLength[1]},
                        60);
        logger.debug("" + (null == realPinvalue ?
                "null" : ISOUtils.hexString(realPinvalue)));
        //返回的结果为 ASCII(0x41~0x50),高四位和低四位
        byte[] realPin = new byte[pinLength];
        System.arraycopy(realPinvalue, realPinvalue.length - pinLength, realPin, 0, pinLength);
        // The MAC arrives as letters and is joined back into bytes the same way as a PIN block, so
        // 16 letters give an 8-byte MAC.
        byte[] realPinResult = unpackNibbles(realPin, pinLength);
        logger.debug("" + (null == realPinResult ? "null" : ISOUtils.hexString(realPinResult)));
        return realPinResult;
    }

    /**
     * 选择主密钥
     */
    public boolean selectMasterKey(int index) {
        byte[] selectMasterKey = null;
        // A non-negative index replaces the two 0x30 placeholder bytes with its packed letters.
        // Index 17 (0x11) gives 'B','B' and 167 (0xA7) gives 'K','H'. The (byte) cast keeps only
        // the low 8 bits.
        if (index >= 0) {
            selectMasterKey = new byte[]{(byte) 0x1B, 0x52, 0x30, 0x30, 0x0D, 0x0A};
            byte[] bcdBytes = new byte[]{(byte) index};
            System.arraycopy(packNibbles(bcdBytes, bcdBytes.length), 0, selectMasterKey, 2, 2);
        } else {
            // A negative index sends the shorter four-byte form with no index letters.
            selectMasterKey = new byte[]{(byte) 0x1B, 0x52, 0x0D, 0x0A};
        }

        exchangeFrame(selectMasterKey);
        byte[] realData = exchangeFrameTimed(new byte[]{}, 60);


        // A trailing 0xAA in the follow-up reply means the key was selected.
        if (Arrays.equals(new byte[]{realData[realData.length - 1]}, new byte[]{(byte) 0xAA})) {
            logger.debug("");
            return true;
        }
        logger.debug("" + (null ==
                realData ? "null" : ISOUtils.hexString(realData)));

        return false;
    }

    public boolean loadMainKeySp10(byte[] desKey, int desKeyLength) {
        // The second parameter is the main-key slot. It is range-checked 0–167 and sent as the
        // third frame byte.
        if (desKeyLength < 0 || desKeyLength > 167) {
            logger.error("-----------参数错误,主密钥索引不在0-167范围内");
            return false;
        }

        if (desKey == null) {
            logger.error("-----------参数错误，主密钥值为空");
            return false;
        }
        // The result of the select is ignored; only the load reply below decides success.
        selectMasterKey(desKeyLength);
        byte[] location = {0x38 & 0xff, 0x38 & 0xff
                , 0x38 & 0xff, 0x38 & 0xff, 0x38 & 0xff, 0x38 & 0xff, 0x38 & 0xff, 0x38 & 0xff,
                0x38 & 0xff, 0x38 & 0xff, 0x38 & 0xff, 0x38 & 0xff, 0x38 & 0xff, 0x38 & 0xff, 0x38 & 0xff, 0x38 & 0xff,
        };
        // The sixteen fixed bytes pack into 32 letters, which fill frame bytes 3–34.
        byte[] locationBCD = packNibbles(location, 16);
        // Three header bytes, 32 packed location letters, the packed key and two trailing bytes. A
        // 16-byte key gives 3 + 32 + 32 + 2 = 71.
        byte[] mainKeyData = new byte[35 + desKey.length * 2 + 2];

        mainKeyData[0] = (byte) 0x1b;
        mainKeyData[1] = (byte) 0x4d;
        mainKeyData[2] = (byte) desKeyLength;

        System.arraycopy(locationBCD, 0, mainKeyData, 3, locationBCD.length);
        byte[] desKeyBCD = packNibbles(desKey, desKey.length);
        // The packed key starts right after the location letters, at offset 35.
        System.arraycopy(desKeyBCD, 0, mainKeyData, locationBCD.length + 3, desKeyBCD.length);
        System.arraycopy(new byte[]{}, 0, mainKeyData, 3 + locationBCD.length + desKeyBCD.length, 2);
        //发送报文
        exchangeFrame(mainKeyData);

        byte[] realData = exchangeFrameTimed(new byte[]{}, 60);

        // Success is a trailing 0xAA in the reply to the timed exchange that follows the load
        // frame.
        if (Arrays.equals(new byte[]{realData[realData.length - 1]}, new byte[]{(byte) 0xAA})) {
            logger.debug("装载主密钥成功");
            return true;
        }
        logger.error("" + (null ==
                realData ? "null" : ISOUtils.hexString(realData)));

        return false;
    }

    /**
     * 装载工作密钥
     */
    public boolean loadWorkingKeySp10(int mainKeyLenght, int workKeyIndex, byte[] workKey) {
        boolean resultWorkKey = false;
        // Main-key index must be 0–167 and working-key slot 0 or 1. Violations log and return
        // false without any serial traffic.
        if (mainKeyLenght < 0 || mainKeyLenght > 167) {
            logger.error("-----------参数错误，主密钥索引不在0-167范围内");
            return resultWorkKey;
        }
        if (workKeyIndex < 0 || workKeyIndex > 1) {
            logger.error("-----------参数错误，工作密钥索引不是0或者1");
            return resultWorkKey;
        }

        // Only 8- or 16-byte keys are accepted. A null workKey would throw NullPointerException
        // here rather than return false.
        if (workKey.length != 8 && workKey.length != 16) {
            logger.error("-----------参数错误,密钥长度不为8或者16");
            return resultWorkKey;
        }

        //2字节命令 + 主密钥索引 + 工作密钥索引 + 长度 + 转换后的密钥 + 回车换行
        byte[] exchangeKeyByte = new byte[2 + 3 + workKey.length * 2 + 2];
        exchangeKeyByte[0] = (byte) 0x1B;
        exchangeKeyByte[1] = (byte) 0x53;
        exchangeKeyByte[2] = (byte) mainKeyLenght;

        byte workKeyIndexByte = (byte) workKeyIndex;
        exchangeKeyByte[3] = workKeyIndexByte;
        // The length byte counts packed letters, not key bytes: a 16-byte key sends 32 (0x20). The
        // frame then has 2 + 3 + 32 + 2 = 39 bytes.
        exchangeKeyByte[4] = (byte) (workKey.length * 2);
        //工作密钥转换
        byte[] realBCDWorkKey = packNibbles(workKey, workKey.length);

        // Packed key letters start at offset 5, and CR LF follows them.
        System.arraycopy(realBCDWorkKey, 0, exchangeKeyByte, 5, realBCDWorkKey.length);
        exchangeKeyByte[5 + realBCDWorkKey.length] = 0x0d;
        exchangeKeyByte[5 + realBCDWorkKey.length + 1] = 0x0a;

        exchangeFrame(exchangeKeyByte);

        byte[] realData = exchangeFrameTimed(new byte[]{}, 60);


        // A trailing 0xAA in the reply means the key was loaded; anything else is logged and
        // returns false.
        if (Arrays.equals(new byte[]{realData[realData.length - 1]}, new byte[]{(byte) 0xAA})) {
            logger.debug("装载工作密钥成功");
            resultWorkKey = true;
        } else {
            logger.error("" + (null ==
                    realData ? "null" : ISOUtils.hexString(realData)));
        }

        return resultWorkKey;

    }

    public byte[] encryptEcbSp10(int desType, int desKeyLen, int encIndex, byte[] encData) {
        boolean encryResult = false;
        // The constant 49 is always sent as the type byte. desType only reaches
        // activateWorkingKey, which does not put it in its frame.
        int withAccount = 49;

        // Encryption is attempted only after activation returns true; otherwise the result is
        // null.
        encryResult = activateWorkingKey(desType, desKeyLen, encIndex);
        if (encryResult) {
            byte[] desData =
                    new byte[4 + encData.length * 2 + 2];
            //1B 48 类型 数据长度 数据 0D 0A
            desData[0] = (byte) 0x1B;
            desData[1] = (byte) 0x48;
            desData[2] = (byte) withAccount;
            // The count is a single byte, so data of 128 bytes or more wraps: 128 bytes gives 256,
            // which is sent as 0x00.
            desData[3] = (byte) (encData.length * 2);
            System.arraycopy(packNibbles(encData, encData.length), 0, desData, 4,
                    encData.length * 2);
            desData[4 + encData.length * 2] = (byte) 0x0D;
            desData[5 + encData.length * 2] = (byte) 0x0A;
            exchangeFrame(desData);

            byte[] returnData = exchangeFrameTimed(new byte[]{}, 60);
            logger.debug("" + (null ==
                    returnData ? "null" : ISOUtils.hexString(returnData)));

            // A 0x02 marker leads to two more exchanges, one reading the result length and one
            // reading the letter-encoded result. Any other last byte returns null.
            if (Arrays.equals(new byte[]{returnData[returnData.length - 1]},
                    new byte[]{(byte) 0x02})) {
                byte[] timeOutBytes = toLengthBytes(60);
                byte[] realData = exchangeFrameTimed(new byte[]{}, 60);


                byte pinLength = realData[realData.length - 1];
                logger.debug("" + pinLength);
                byte[] supportPinLength = toLengthBytes(pinLength);
                byte[] realPinvalue =
                        exchangeFrameTimed(new byte[]{(byte) 0xC0, 0x02, timeOutBytes[0], timeOutBytes[1], supportPinLength[0], supportPinLength[1]},
                                60);
                logger.debug("" + (null == realPinvalue ?
                        "null" : ISOUtils.hexString(realPinvalue)));
                //返回的结果为 ASCII(0x41~0x50),高四位和低四位
                byte[] realPin = new byte[pinLength];
                System.arraycopy(realPinvalue, realPinvalue.length - pinLength, realPin, 0,
                        pinLength);
                // The ciphertext comes back as letters; for example 16 letters decode to 8 bytes.
                byte[] realPinResult = unpackNibbles(realPin, pinLength);
                logger.debug("" + (null == realPinResult ?
                        "null" : ISOUtils.hexString(realPinResult)));
                return realPinResult;
            }
            logger.error("des计算，响应格式不对，是0x02开头");
            return null;
        }
        logger.error("");
        return null;


    }


    /**
     * 设置密码长度
     *
     * @param pinLengthMin 最小长度
     * @param pinLengthMax 最大长度
     * @return
     */
    public boolean setPinLength(int pinLengthMin, int pinLengthMax) {
        boolean returnAlgorithResult = false;

        // Maximum must be strictly greater than minimum, so (4, 4) is rejected without serial
        // traffic. The minimum must also lie in 0–30.
        if (pinLengthMax <= pinLengthMin) {
            logger.debug("");
            return returnAlgorithResult;
        }
        if (pinLengthMin < 0 || pinLengthMin > 30) {
            logger.debug("");
            return returnAlgorithResult;
        }
        if (pinLengthMin < 0 || pinLengthMin > 30) {
            logger.debug("");
            return returnAlgorithResult;
        }
        byte[] pinLength = new byte[5];
        byte[] maxPinLength = new byte[]{};
        byte[] minPinLength = new byte[]{};
        //设置最大密码长度
        System.arraycopy(maxPinLength, 0, pinLength, 0, 2);
        // The maximum goes in byte 2 of the first five-byte command.
        byte pin = (byte) pinLengthMax;
        pinLength[2] = pin;
        System.arraycopy(minPinLength, 0, pinLength, 3, 2);

        exchangeFrame(pinLength);
        // The maximum must be accepted with a trailing 0xAA before the minimum is sent. A failure
        // returns false at once.
        byte[] realData = exchangeFrameTimed(new byte[]{}, 60);
        if (Arrays.equals(new byte[]{realData[realData.length - 1]},
                new byte[]{(byte) 0xAA})) {
            returnAlgorithResult = true;

            logger.debug("设置最大密码长度成功");
        } else {
            logger.debug("设置最大密码长失败，结果" + (null ==
                    realData ? "null" : ISOUtils.hexString(realData)));
            returnAlgorithResult = false;

            return returnAlgorithResult;
        }

        byte[] pinLengthMinResult = new byte[5];
        byte[] maxPinLengthMin = new byte[]{};
        byte[] minPinLengthMin = new byte[]{};
        //设置最小密码长度
        System.arraycopy(maxPinLengthMin, 0, pinLengthMinResult, 0, 2);
        // The minimum goes in byte 2 of the second command. Its reply alone decides the final
        // result.
        byte pinMin = (byte) pinLengthMin;
        pinLengthMinResult[2] = pinMin;
        System.arraycopy(minPinLengthMin, 0, pinLengthMinResult, 3, 2);

        exchangeFrame(pinLengthMinResult);
        realData = exchangeFrameTimed(new byte[]{}, 60);
        if (Arrays.equals(new byte[]{realData[realData.length - 1]},
                new byte[]{(byte) 0xAA})) {
            logger.debug("设置最小密码长度成功");
            returnAlgorithResult = true;
        } else {
            logger.debug("设置最小密码长度失败，响应结果" + (null ==
                    realData ? "null" : ISOUtils.hexString(realData)));
            returnAlgorithResult = false;


        }

        return returnAlgorithResult;

    }

    /**
     * 激活工作密钥
     */
    public boolean activateWorkingKey(int desCipherType, int pkKeyIndex, int pkKeyIndexBody) {
        boolean returnWKey = false;

        byte[] activeKey = new byte[6];
        activeKey[0] = 0x1B;
        activeKey[1] = 0x41;
        // Main-key index in byte 2 and working-key slot in byte 3. desCipherType is not placed in
        // the frame.
        activeKey[2] = (byte) pkKeyIndex;
        activeKey[3] = (byte) pkKeyIndexBody;
        System.arraycopy(new byte[]{}, 0, activeKey, 4, 2);
        logger.debug("激活工作密钥的数据：" + ISOUtils.hexString(activeKey));
        exchangeFrame(activeKey);

        byte[] realData = exchangeFrameTimed(new byte[]{}, 60);

        // A trailing 0xAA in the follow-up reply means the key was activated; otherwise the reply
        // is logged and false is returned.
        if (Arrays.equals(new byte[]{realData[realData.length - 1]}, new byte[]{(byte) 0xAA})) {
            logger.debug("激活工作密钥成功");
            returnWKey = true;
        } else {
            logger.debug("" + (null ==
                    realData ? "null" : ISOUtils.hexString(realData)));
        }
        return returnWKey;
    }

    /**
     * 将每个字节的高四位和低四位分别转换为从'A'开始的ASCII字符
     *
     * @param src 源数据
     * @param length 源数据长度
     * @return 长度为length*2的结果
     */
    public byte[] packNibbles(byte[] src, int length) {

        // Each byte becomes two letters in 'A'–'P', high nibble first. 0x3F gives 'D','P'. Asking
        // for more bytes than src holds throws ArrayIndexOutOfBoundsException.
        byte[] dst = new byte[length * 2];


        int srcIndex = 0;

        int dstIndex = 0;

        for (int i = 0; i < length; i++) {

            dst[dstIndex++] = (byte) (((src[srcIndex] & 0xF0) >> 4) + 'A');

            dst[dstIndex++] = (byte) ((src[srcIndex++] & 0x0F) + 'A');

        }

        return dst;

    }


    /**
     * packNibbles的逆转换，每两个字符还原为一个字节
     *
     * @param buff 待转换数据
     * @param length 待转换数据长度
     * @return
     */
    public byte[] unpackNibbles(byte[] buff, int length) {

        // Inputs over 256 letters return null, and callers that index the result then fail.
        if (length > 256) {
            logger.error("转换数据长度大于256");
            return null;
        }

        // For an even length n the result has n/2 bytes.
        byte[] ret = new byte[length / 2];

        int offset = 0;

        for (int i = 0; i < length; i++) {

            byte tmp = (byte) (buff[i] - 'A');

            if (i % 2 == 0) {
                // An even position supplies the high nibble and an odd position ORs in the low
                // nibble, then moves on. 'B','C' gives 0x12.
                ret[offset] = (byte) (tmp << 4);
            } else {
                ret[offset++] |= (tmp & 0xF);
            }

        }

        return ret;

    }


    /**
     * 发送一帧数据并在指定超时内接收响应帧，等待超时抛出ProcessTimeoutException
     */
    private byte[] exchangeFrameTimed(byte[] sendData, int timeout) {
        int uartNO = 0;
        // The port is reopened with the current baudRate and portParams on each call, and the exit
        // paths shown close it again.
        serialPort.openAndConfigure(baudRate, portParams.getBytes());

        // Frame: STX, two length bytes, payload, checksum, ETX. Unlike buildFrame, the length here
        // counts only the payload, so the six-byte 0xC0 request is sent as 11 bytes with length
        // 0x00 0x06.
        byte[] sendBuff = new byte[sendData.length + 1 + 2 + 1 + 1];
        sendBuff[0] = STX;
        byte[] length = toLengthBytes(sendData.length);
        System.arraycopy(length, 0, sendBuff, 1, length.length);
        System.arraycopy(sendData, 0, sendBuff, 3, sendData.length);

        // The third argument is the last index included, not a count, so the XOR covers the whole
        // payload.
        byte lrc = xorChecksum(sendData, 0, sendData.length - 1);
        logger.debug("" + (null == sendData ? "null" : ISOUtils.hexString(sendData)));
        sendBuff[3 + sendData.length] = lrc;
        sendBuff[3 + sendData.length + 1] = ETX;

        logger.debug("send:" + ISOUtils.hexString(sendBuff));
        // Pending input is discarded before writing, so bytes left from an earlier exchange are
        // not read as this reply.
        serialPort.flushInput();
        serialPort.writeData(sendBuff, 0);

        byte[] receiveData = null;

        int recvWaitTimeout = timeout;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int j = 0;
        int count;


        // Each pass tries to read one byte and counts the attempt whether or not a byte came. With
        // timeout 60, the 61st attempt closes the port and throws ProcessTimeoutException, the
        // exception startSp10PinInput tests for as a cause.
        do {
            byte[] buf = new byte[1];
            count = serialPort.readData(buf, 1, 1);
            j++;
            if (j > recvWaitTimeout) {
                logger.debug("read timeout");
                serialPort.closePort();
                throw new ProcessTimeoutException("读串口数据超时");
            }

            //一次只读取标志位 多余的去除
            if (count >= 0 && count == 1 && buf[0] == STX) {
                try {
                    bos.write(buf);
                } catch (IOException e) {
                    logger.error("bos write excetion", e);
                    serialPort.closePort();
                    return null;
                }
                break;
            }

        } while (true);

        byte[] lengthBuf = new byte[2];
        // Fewer than two length bytes closes the port and returns null.
        int lengthRead = serialPort.readData(lengthBuf, 2, timeout);

        if (lengthRead != 2) {
            serialPort.closePort();
            return null;
        }

        try {
            bos.write(lengthBuf);
        } catch (IOException e) {
            logger.error("bos write excetion", e);
            serialPort.closePort();
            return null;
        }

        // Big-endian length, then length+1 bytes are read in chunks of at most 1024. For length
        // 2000 that is 1024 bytes and then 977; for 0x00 0x05 it is one read of 6.
        int frameLen = ((0xFF & lengthBuf[0]) << 8) + (lengthBuf[1] & 0xFF);
        for (int i = 0; i < frameLen + 1; ) {
            byte[] bufs;
            if (frameLen + 1 - i >= 1024) {
                bufs = new byte[1024];
            } else {
                bufs = new byte[frameLen + 1 - i];
            }

            int read = serialPort.readData(bufs, bufs.length, timeout);
            // Any short chunk read closes the port and returns null instead of returning a partial
            // frame.
            if (read != bufs.length) {
                serialPort.closePort();
                return null;
            }

            try {
                bos.write(bufs);
            } catch (IOException e) {
                logger.error("bos write excetion", e);
                serialPort.closePort();
                return null;
            }

            i += 1024;
        }

        byte[] array = bos.toByteArray();
        if (array == null) {
            serialPort.closePort();
            return null;
        }

        logger.debug("recv:" + ISOUtils.hexString(array));

        // bos always starts with the STX written earlier, so the search stops at index 0.
        int start = 0;
        for (; start < array.length; start++) {
            if (array[start] == STX) {
                break;
            }
        }

        if (start + 2 + 1 > array.length) {
            serialPort.closePort();
            return null;
        }

        int len = ((0xFF & array[start + 1]) << 8) + (array[start + 2] & 0xFF);
        // array holds exactly 3 + len + 1 bytes, so this check passes whenever the reads above
        // completed.
        if (start + 2 + len + 1 + 1 > array.length) {
            serialPort.closePort();
            return null;
        }

        // The payload leaves out STX, the two length bytes and the trailing byte. A reply 02 00 02
        // AA BB xx gives {0xAA, 0xBB}.
        byte[] data = new byte[len];
        System.arraycopy(array, start + 2 + 1, data, 0, len);
        receiveData = data;

        serialPort.closePort();
        return receiveData;

    }


    /**
     * 组帧发送并接收响应帧，固定等待60次读取，超时返回null
     */
    private byte[] exchangeFrame(byte[] sendData) {

        // Fixed at 60 attempts for the STX search and also passed as the read timeout for the
        // length and body.
        int recvWaitTimeout = 60;

        int uartNO = 0;
        serialPort.openAndConfigure(baudRate, portParams.getBytes());

        // Unlike exchangeFrameTimed, the frame comes from buildFrame, whose length field also
        // counts a three-byte header.
        byte[] sendBuff = buildFrame(sendData);

        logger.debug("send:" + ISOUtils.hexString(sendBuff));
        serialPort.flushInput();
        serialPort.writeData(sendBuff, 0);

        byte[] receiveData = null;



        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int j = 0;
        int count;

        do {
            byte[] buf = new byte[1];
            count = serialPort.readData(buf, 1, 1);
            j++;
            // On timeout this variant returns null instead of throwing, so callers that ignore its
            // result are not interrupted.
            if (j > recvWaitTimeout) {
                logger.debug("read timeout");
                serialPort.closePort();
                return null;
            }

            //一次只读取标志位 多余的去除
            if (count >= 0 && count == 1 && buf[0] == STX) {
                try {
                    bos.write(buf);
                } catch (IOException e) {
                    logger.error("bos write excetion", e);
                    serialPort.closePort();
                    return null;
                }
                break;
            }

        } while (true);

        byte[] lengthBuf = new byte[2];
        int lengthRead = serialPort.readData(lengthBuf, 2, recvWaitTimeout);

        if (lengthRead != 2) {
            serialPort.closePort();
            return null;
        }

        try {
            bos.write(lengthBuf);
        } catch (IOException e) {
            logger.error("bos write excetion", e);
            serialPort.closePort();
            return null;
        }

        int frameLen = ((0xFF & lengthBuf[0]) << 8) + (lengthBuf[1] & 0xFF);
        for (int i = 0; i < frameLen + 1; ) {
            byte[] bufs;
            if (frameLen + 1 - i >= 1024) {
                bufs = new byte[1024];
            } else {
                bufs = new byte[frameLen + 1 - i];
            }

            int read = serialPort.readData(bufs, bufs.length, recvWaitTimeout);
            if (read != bufs.length) {
                serialPort.closePort();
                return null;
            }

            try {
                bos.write(bufs);
            } catch (IOException e) {
                logger.error("bos write excetion", e);
                serialPort.closePort();
                return null;
            }

            i += 1024;
        }

        byte[] array = bos.toByteArray();
        if (array == null) {
            serialPort.closePort();
            return null;
        }

        logger.debug("recv:" + ISOUtils.hexString(array));

        int start = 0;
        for (; start < array.length; start++) {
            if (array[start] == STX) {
                break;
            }
        }

        if (start + 2 + 1 > array.length) {
            serialPort.closePort();
            return null;
        }

        int len = ((0xFF & array[start + 1]) << 8) + (array[start + 2] & 0xFF);
        if (start + 2 + len + 1 + 1 > array.length) {
            serialPort.closePort();
            return null;
        }

        byte[] data = new byte[len];
        System.arraycopy(array, start + 2 + 1, data, 0, len);
        receiveData = data;

        serialPort.closePort();
        return receiveData;
    }

    /**
     * 组帧：STX + 2字节长度 + 3字节头 + 数据 + 校验 + ETX
     *
     * @param sendData 需要发送的数据
     * @return
     */
    private byte[] buildFrame(byte[] sendData) {


        // Total size is the payload plus 8: STX, two length bytes, the three-byte header, the
        // payload, checksum and ETX. A four-byte reset command becomes 12 bytes.
        byte[] sendBuff = new byte[sendData.length + 3 + 1 + 2 + 1 + 1];
        sendBuff[0] = STX;
        // The length field counts header plus payload, so four bytes of data give 0x00 0x07.
        byte[] length = toLengthBytes(sendData.length + 3);
        System.arraycopy(length, 0, sendBuff, 1, length.length);

        byte[] compare = {};
        System.arraycopy(compare, 0, sendBuff, 3, 3);
        System.arraycopy(sendData, 0, sendBuff, 6, sendData.length);

        // The checksum covers header and payload but not STX or the length bytes.
        byte[] checkSum = new byte[sendData.length + 3];

        System.arraycopy(compare, 0, checkSum, 0, 3);
        System.arraycopy(sendData, 0, checkSum, 3, sendData.length);

        byte lrc = xorChecksum(checkSum, 0, checkSum.length - 1);
        logger.debug("" + (null == checkSum ? "null" : ISOUtils.hexString(checkSum)));
        // Checksum at index n+6 and ETX at n+7, the last two slots of the buffer.
        sendBuff[sendData.length + 6] = lrc;

        sendBuff[sendData.length + 6 + 1] = ETX;
        return sendBuff;
    }


    /**
     * Big-endian 16-bit form. 300 gives 0x01 0x2C, 65536 gives 0x00 0x00 because higher bits are
     * dropped, and -1 gives 0xFF 0xFF.
     */
    private static final byte[] toLengthBytes(int value) {
        byte[] len = new byte[2];
        len[0] = (byte) ((value >> 8) & 0xff);
        len[1] = (byte) (value & 0xff);
        return len;
    }

    /**
     * XORs data[off] through data[len] inclusive, so len is an end index. For {0x01, 0x02, 0x04}
     * with off 0 and len 2 the result is 0x07.
     */
    private static final byte xorChecksum(byte[] data, int off, int len) {
        byte check = data[off];
        for (int i = off + 1; i <= len; i++) {
            check = (byte) (((int) (check ^ data[i])) & 0xFF);
        }
        return check;
    }


}
