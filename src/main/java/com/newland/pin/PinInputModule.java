/*
 * Exposes a PIN pad's key loading, PIN entry, encryption, MAC, KSN and key deletion operations.
 * Each call becomes one device command, which is sent through the invoke methods inherited from
 * AbstractModule. Most answers carry a two-character answer code: "00" yields the data, and
 * anything else becomes a DeviceRTException. PIN entry runs either blocking or asynchronously. The
 * asynchronous form turns each device message into a PinInputEvent for the listener, and both
 * forms record the command in activeRequest so cancelPinInput can stop it. MAC in CBC mode first
 * tries the native security API and falls back to the device command; several overloads map other
 * parameter types onto these core methods.
 */
package com.newland.pin;

import com.newland.device.command.pin.CheckKeyCommand;
import com.newland.device.command.pin.DeleteKeyCommand;
import com.newland.device.command.pin.EncryptCommand;
import com.newland.device.command.pin.EncryptPinCommand;
import com.newland.device.command.pin.KsnCommand;
import com.newland.device.command.pin.KsnLoadCommand;
import com.newland.device.command.pin.LoadIpekCommand;
import com.newland.device.command.pin.LoadMainKeyCommand;
import com.newland.device.command.pin.LoadPublicKeyCommand;
import com.newland.device.command.pin.LoadTlkCommand;
import com.newland.device.command.pin.LoadWorkingKeyCommand;
import com.newland.device.command.pin.MacCommand;
import com.newland.device.command.pin.PinInputCommand;
import com.newland.device.command.pin.RandomKeyboardCommand;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.CheckKeyResult;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.EncryptResult;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.K21PininutEvent;
import com.newland.mtype.module.common.pin.K21Pininput;
import com.newland.mtype.module.common.pin.KSNKeyType;
import com.newland.mtype.module.common.pin.KSNLoadResult;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.KeySoundParams;
import com.newland.mtype.module.common.pin.KeyType;
import com.newland.mtype.module.common.pin.KeyWorkingMode;
import com.newland.mtype.module.common.pin.KeyboardRandom;
import com.newland.mtype.module.common.pin.LoadPKResultCode;
import com.newland.mtype.module.common.pin.LoadPKType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.MacResult;
import com.newland.mtype.module.common.pin.PeripheralMonitor;
import com.newland.mtype.module.common.pin.PinConfirmType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinInputResult;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.TusnData;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.DeviceConnection;
import com.newland.mtypex.ResponseHandling;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.message.DeviceResponse;
import com.newland.ndk.NdkApiManager;
import com.newland.ndk.SecN;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The only field written after construction is activeRequest, so apart from PIN entry and its
 * cancellation each method is a self-contained request and answer; the verify forms simply call
 * the plain key loads first.
 */
public class PinInputModule extends AbstractModule implements K21Pininput {

    private DeviceLogger logger = DeviceLoggerFactory.getLogger(PinInputModule.class);

    /**
     * Holds the most recent PIN entry command so cancelPinInput can cancel it; the
     * startStandardPinInput forms that send a command set it, and in this class only
     * cancelPinInput clears it.
     */
    protected CancelableCommand activeRequest;

    /**
     * Return code that both PIN entry paths treat as the user cancelling, rather than as a PIN
     * result.
     */
    private static final int CANCEL_RETURN_CODE = 0x06;

    /**
     * The connection goes to AbstractModule, whose invoke, invokeWithTimeout and invokeAsync send
     * every command built in this class.
     */
    public PinInputModule(DeviceConnection toolChannel) {
        super(toolChannel);
    }

    @Override
    public boolean isStandardModule() {
        // The module is reported as non-standard, yet COMMON_PININPUT is still given as its
        // standard type, and no extension type name (null) is given.
        return false;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_PININPUT;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public void cancelPinInput() {
        // Reading the field once into a local keeps the null check and the cancel on the same
        // object even if activeRequest is replaced in between; clearing it before cancelling makes
        // a second call a no-op.
        CancelableCommand request = activeRequest;
        if (request != null) {
            activeRequest = null;
            request.cancel();
        }
    }

    @Override
    public byte[] encrypt(WorkingKey key, EncryptType type, byte[] srcData, byte[] cbcInit) {
        // The key, the caller's EncryptType, the data and the CBC initial value are passed
        // unchanged into one EncryptCommand; only answer code "00" returns data.
        EncryptCommand.EncryptResponse response = invoke(new EncryptCommand(key, type, srcData, cbcInit));
        String answerCode = response.getAnswerCode();
        if ("00".equals(answerCode)) {
            return response.getData();
        } else {
            // Answer codes 41, 43, 45 and 46 get a readable reason in the exception text; any
            // other non-"00" code, for example "42", is reported as plain "Error".
            String error = "Error";
            if ("41".equals(answerCode)) {
                error = "Kcv error";
            } else if ("43".equals(answerCode)) {
                error = "Invalid index";
            } else if ("45".equals(answerCode)) {
                error = "Mainkey data length error";
            } else if ("46".equals(answerCode)) {
                error = "Invalid TR31 format";
            }
            throw new DeviceRTException(-103, "encrypt failed: AnswerCode = " + answerCode + "，ERROR=" + error);
        }
    }

    @Override
    public byte[] decrypt(WorkingKey key, EncryptType type, byte[] encryptedData, byte[] cbcInit) {
        // Builds EncryptCommand exactly as encrypt does; nothing here marks the request as a
        // decryption except the EncryptType the caller passes.
        EncryptCommand.EncryptResponse response = invoke(new EncryptCommand(key, type, encryptedData, cbcInit));
        String answerCode = response.getAnswerCode();
        if ("00".equals(answerCode)) {
            return response.getData();
        } else {
            String error = "Error";
            if ("41".equals(answerCode)) {
                error = "Kcv error";
            } else if ("43".equals(answerCode)) {
                error = "Invalid index";
            } else if ("45".equals(answerCode)) {
                error = "Mainkey data length error";
            } else if ("46".equals(answerCode)) {
                error = "Invalid TR31 format";
            }
            throw new DeviceRTException(-103, "decrypt failed: AnswerCode = " + answerCode + "，ERROR=" + error);
        }
    }

    @Override
    public void startStandardPinInput(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType,
                                      String pan, int passLen, byte[] panBlock, boolean secondPinInput,
                                      String pinDisperseFactor, long timeout, TimeUnit timeUnit,
                                      DeviceEventListener<PinInputEvent> pinInputListener) {
        // toSeconds truncates, so 1500 ms becomes 1 s; with 30 s the terminal is given 30 and the
        // request waits 33, so the host keeps waiting three seconds past the entry timeout.
        int timeoutTimeInSec = (int) timeUnit.toSeconds(timeout);
        int requestTimeoutInSec = timeoutTimeInSec + 3;
        final PinInputCommand request = new PinInputCommand(workingKey, keyManageType, accountInputType, pan, passLen, panBlock
                , secondPinInput, pinDisperseFactor, timeoutTimeInSec);
        // The converter runs per device message: a normal result, a cancel, or a keypress
        // notification all reach the listener as PinInputEvent, and errors are delivered as events
        // instead of being thrown.
        invokeAsync(request, requestTimeoutInSec, TimeUnit.SECONDS, pinInputListener, new ResponseHandling.EventConverter() {
            public PinInputEvent toPinInputEvent(DeviceResponse message) {
                PinInputEvent devMsg = null;
                try {
                    // processResponse may yield null; that case produces an empty PinInputEvent,
                    // the same event a user cancel produces.
                    message = PinInputModule.this.processResponse(message);
                    if (message == null) {
                        devMsg = new PinInputEvent();
                    } else if (message instanceof PinInputCommand.PinNotificationResponse) {
                        PinInputCommand.PinNotificationResponse notification = (PinInputCommand.PinNotificationResponse) message;
                        // Notify code 0x0D becomes ENTER and 0x0A becomes BACKSPACE; any other
                        // code is wrapped as an error event that shows the code in hex, for
                        // example 0x07 as its one-byte dump.
                        if (notification.getNotifyCode() == 0x0D) {
                            devMsg = new PinInputEvent(PinInputEvent.NotifyStep.ENTER);
                        } else if (notification.getNotifyCode() == 0x0A) {
                            devMsg = new PinInputEvent(PinInputEvent.NotifyStep.BACKSPACE);
                        } else {
                            DeviceInvokeException e = new DeviceInvokeException("unknown notification type!" + Dump.getHexDump(new byte[]{(byte) notification.getNotifyCode()}));
                            devMsg = new PinInputEvent(e);
                        }
                    } else {
                        // Anything that is not a notification is cast to PinInputResponse; a
                        // message of another type throws ClassCastException, which the catch below
                        // turns into an error event.
                        PinInputCommand.PinInputResponse response = (PinInputCommand.PinInputResponse) message;
                        if (CANCEL_RETURN_CODE == response.getReturnCode()) {
                            logger.debug("user cancel input:return code:" + response.getReturnCode());
                            devMsg = new PinInputEvent();
                        } else {
                            // A completed entry carries the PIN block, the number of digits
                            // entered and the KSN from the response.
                            devMsg = new PinInputEvent(response.getPinBlock(), response.getInputLength(), response.getKsn());
                        }
                    }
                } catch (Exception e) {
                    // Every exception raised while converting, including the cast above, reaches
                    // the listener as an error event and never propagates out of the converter.
                    devMsg = new PinInputEvent(e);
                }
                return devMsg;
            }

            @Override
            public DeviceEvent toEvent(DeviceResponse response) {
                return toPinInputEvent(response);
            }
        });
        // The command is recorded only after invokeAsync has returned, so a cancel issued before
        // that point finds no request to cancel.
        activeRequest = request;
    }

    @Override
    public PinInputEvent startStandardPinInput(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType
            accountInputType, String pan, int passLen, byte[] panBlock, boolean secondPinInput, String
            pinDisperseFactor, long timeout, TimeUnit timeUnit) {
        // Timeout handling matches the asynchronous form: the terminal gets the truncated seconds,
        // and the wait is three seconds longer.
        int timeoutTimeInSec = (int) timeUnit.toSeconds(timeout);
        int requestTimeoutInSec = timeoutTimeInSec + 3;
        PinInputCommand request = new PinInputCommand(workingKey, keyManageType, accountInputType, pan, passLen, panBlock
                , secondPinInput, pinDisperseFactor, timeoutTimeInSec);
        // Recorded before the blocking call so cancelPinInput can cancel the command while this
        // thread is still waiting.
        activeRequest = request;
        DeviceResponse message = invokeWithTimeout(request, requestTimeoutInSec, TimeUnit.SECONDS);
        // With no answer the method returns null; the caller cannot tell this apart from a cancel
        // or a notification, which also return null.
        if (message == null) {
            return null;
        }
        // Keypress notifications cannot be passed on from a blocking call, so one arriving as the
        // answer ends the call with null.
        if (message instanceof PinInputCommand.PinNotificationResponse) {
            logger.debug("not support notification using blocking method!");
            return null;
        }
        PinInputCommand.PinInputResponse response = (PinInputCommand.PinInputResponse) message;
        // Return code 0x06 means the user cancelled and also yields null; any other code is
        // treated as a PIN result.
        if (CANCEL_RETURN_CODE == response.getReturnCode()) {
            logger.debug("user cancel input:return code:" + response.getReturnCode());
            return null;
        } else {
            PinInputEvent devMsg = new PinInputEvent(response.getPinBlock(), response.getInputLength(), response.getKsn());
            return devMsg;
        }
    }

    @Override
    public PinInputResult encryptPIN(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType
            accountInputType, String pan, byte[] session) {
        EncryptPinCommand.EncryptPinResponse response = invoke(new EncryptPinCommand(workingKey, keyManageType, accountInputType, pan, session));
        // Success requires the result code to be exactly the single byte 0; any other value,
        // including a longer array such as {0, 0}, returns null instead of throwing.
        if (Arrays.equals(new byte[]{0}, response.getResultCode())) {
            byte[] pinData = response.getPinBlock();
            byte[] ksn = response.getKsn();
            return new PinInputResult(pinData, ksn);
        } else {
            return null;
        }
    }

    @Override
    public MacResult calcMac(MacAlgorithm algorithm, KeyManageType keyManageType, WorkingKey workingKey, byte[] data) {
        // Only MAC_CBC goes through the native security API; every other algorithm goes straight
        // to the device command.
        if (algorithm == MacAlgorithm.MAC_CBC) {
            // Each of the four handled KeyManageType values maps to its own native key type, for
            // example MKSK_AES to 0x0D; any other type leaves -1, which is still passed to the
            // native call.
            int macKeyType = -1;
            if (keyManageType == KeyManageType.MKSK) {
                macKeyType = 0x01;
            } else if (keyManageType == KeyManageType.MKSK_AES) {
                macKeyType = 0x0D;
            } else if (keyManageType == KeyManageType.SM4) {
                macKeyType = 0x13;
            } else if (keyManageType == KeyManageType.DUKPT) {
                macKeyType = 0x05;
            }
            // The native call receives the key type, the working key's index and the data; a
            // non-null output returns its MAC and KSN at once, while null falls through to the
            // device command below.
            SecN.MacOutput macOutput = NdkApiManager.getNdkApiManager().getSecN().NAPI_SecGenerateMAC(macKeyType, workingKey.getIndex(), data, null, null);
            if (macOutput != null) {
                logger.error(">>>NAPI_SecGenerateMAC MacOutput=" + macOutput);
                return new MacResult(macOutput.getData(), macOutput.getKsn());
            }
        }
        // Reached for non-CBC algorithms and whenever the native API returned no output.
        MacCommand.MacResponse response = invoke(new MacCommand(algorithm, keyManageType, workingKey, data));
        String answerCode = response.getAnswerCode();
        if ("00".equals(answerCode)) {
            return response.getMacResult();
        } else {
            String error = "Error";
            if ("41".equals(answerCode)) {
                error = "Kcv error";
            } else if ("43".equals(answerCode)) {
                error = "Invalid index";
            } else if ("45".equals(answerCode)) {
                error = "Mainkey data length error";
            } else if ("46".equals(answerCode)) {
                error = "Invalid TR31 format";
            }
            throw new DeviceRTException(-103, "calcMac failed: AnswerCode = " + answerCode + "，ERROR = " + error);
        }
    }

    @Override
    public byte[] loadMainKey(KekUsingType kekUsingType, int mainIndex, byte[] encryptData, byte[] keyCheckValue, int
            kekIndex) {
        // The check value is logged as hex, or as null when absent; the key data itself is not
        // logged.
        logger.debug("[loadMainKey] kekUsingType:" + kekUsingType + "; mainIndex:" + mainIndex + "; kekIndex:" + kekIndex + "; checkValue:" + (keyCheckValue == null ? null : ISOUtils.hexString(keyCheckValue)));
        // Only the upper bound is checked; an index of 256 is rejected before any command is sent.
        if (mainIndex > 255) {
            throw new DeviceRTException(-103, "load main key failed: Index greater than 255");
        }

        try {
            // For the three encrypted-TMK key-encryption types, a LoadTlkCommand is sent first
            // with type code 1, 2 or 3 and the length of the encrypted key data, waiting up to 5
            // s; its answer is not read. Other KekUsingType values skip this step.
            if (kekUsingType == KekUsingType.ENCRYPT_TMK) {
                LoadTlkCommand.LoadTlkResponse loadTlkResponse = invokeWithTimeout(new LoadTlkCommand(0x01, encryptData.length), 5L, TimeUnit.SECONDS);
                logger.debug("[loadMainKey] A10 load DES tlk");
            } else if (kekUsingType == KekUsingType.ENCRYPT_TMK_SM4) {
                LoadTlkCommand.LoadTlkResponse loadTlkResponse = invokeWithTimeout(new LoadTlkCommand(0x02, encryptData.length), 5L, TimeUnit.SECONDS);
                logger.debug("[loadMainKey] A10 load SM4 tlk");
            } else if (kekUsingType == KekUsingType.ENCRYPT_TMK_AES) {
                LoadTlkCommand.LoadTlkResponse loadTlkResponse = invokeWithTimeout(new LoadTlkCommand(0x03, encryptData.length), 5L, TimeUnit.SECONDS);
                logger.debug("[loadMainKey] A10 load AES tlk");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }

        // Waits up to 5 s and passes the caller's check value to the terminal; on "00" the check
        // value the terminal answers is returned.
        LoadMainKeyCommand.LoadMainKeyResponse response = invokeWithTimeout(new LoadMainKeyCommand(kekUsingType, mainIndex, encryptData, keyCheckValue, kekIndex), 5L, TimeUnit
                .SECONDS);
        String answerCode = response.getAnswerCode();
        if ("00".equals(answerCode)) {
            byte[] bytes = response.getCheckValue();
            logger.debug("load mk check:" + Dump.getHexDump(bytes));
            return bytes;
        } else {
            String error = "Error";
            if ("41".equals(answerCode)) {
                error = "Kcv error";
            } else if ("43".equals(answerCode)) {
                error = "Invalid index";
            } else if ("45".equals(answerCode)) {
                error = "Mainkey data length error";
            } else if ("46".equals(answerCode)) {
                error = "Invalid TR31 format";
            }
            throw new DeviceRTException(-103, "load main key failed: AnswerCode = " + answerCode + ",ERROR = " + error);
        }
    }

    @Override
    public byte[] loadWorkingKey(WorkingKeyType workingKeyType, int mainkeyIndex, int workingKeyIndex, byte[] encryptData, byte[] keyCheckValue) {
        // Only the working key index is bounded here; mainkeyIndex is sent as given.
        if (workingKeyIndex > 255) {
            throw new DeviceRTException(-103, "load working key failed: Index greater than 255");
        }

        // Unlike loadMainKey, this uses invoke with no explicit timeout and sends no TLK command
        // first.
        LoadWorkingKeyCommand.LoadWorkingKeyResponse response = invoke(new LoadWorkingKeyCommand(workingKeyType, mainkeyIndex, workingKeyIndex, encryptData, keyCheckValue));
        String answerCode = response.getAnswerCode();
        if ("00".equals(answerCode)) {
            byte[] bytes = response.getCheckValue();
            logger.debug("load wk check:" + Dump.getHexDump(bytes));
            return bytes;
        } else {
            String error = "Error";
            if ("41".equals(answerCode)) {
                error = "Kcv error";
            } else if ("43".equals(answerCode)) {
                error = "Invalid index";
            } else if ("45".equals(answerCode)) {
                error = "Mainkey data length error";
            } else if ("46".equals(answerCode)) {
                error = "Invalid TR31 format";
            }
            throw new DeviceRTException(-103, "load working key failed: AnswerCode = " + answerCode + "，ERROR=" + error);
        }
    }

    @Override
    public KSNLoadResult loadIPEK(KSNKeyType ksnKeyType, int kcvType, byte[] ipek, byte[] ksn, int index, byte[] kcv) {
        // The IPEK is sent before kcv is examined, so every check below happens after the load
        // command has already gone out.
        LoadIpekCommand.LoadIpekResponse response = invoke(new LoadIpekCommand(ksnKeyType, kcvType, ipek, ksn, index, kcv));
        if (response != null) {
            KSNLoadResult ksnLoadResult = response.getLoadResult();
            // A 4-byte kcv must equal the terminal's check value, otherwise the method throws; on
            // a match, the returned result has its check value replaced by four zero bytes.
            if (kcv != null && kcv.length == 0x04) {
                byte[] tmp = new byte[0x04];
                System.arraycopy(kcv, 0x00, tmp, 0x00, 0x04);
                if (!Arrays.equals(tmp, ksnLoadResult.getCheckValue())) {
                    throw new DeviceRTException(-103, "load loadIPEK key failed:ERROR=Kcv error");
                }
                ksnLoadResult.setCheckValue(new byte[]{0, 0, 0, 0});
            } else if (kcv != null && kcv.length != 0x04) {
                throw new DeviceRTException(-103, "load loadIPEK key failed: checkValue lenth error.");
            }
            return ksnLoadResult;
        }
        return null;
    }

    @Override
    public LoadPKResultCode loadPublicKey(LoadPKType pkType, int pkIndex, String publicKey, byte[] modLen, byte
            [] publicKeyExponentLen, byte[] checkValue, byte[] encryptData) {
        LoadPublicKeyCommand.LoadPublicKeyResponse response = invoke(new LoadPublicKeyCommand(pkType, pkIndex,
                publicKey, modLen, publicKeyExponentLen, checkValue, encryptData));
        // The terminal's result code is returned as is, so a failed load is reported through the
        // code rather than an exception; a null response gives null.
        if (response != null) {
            LoadPKResultCode loadPKResultCode = response.getResultCode();
            return loadPKResultCode;
        }
        return null;
    }

    @Override
    public byte[] encrypt(EncryptAlgorithm algorithm, WorkingKey key, byte[] srcData, byte[] cbcInit) {

        byte encryptType = (byte) 0x00;
        // A null algorithm is rejected before anything is sent.
        if (null == algorithm) {
            throw new IllegalArgumentException("Encryption algorithm cannot be empty!");
        }

        //加密方式，加密，ECB还是CBC
        int encryptTypeMode = 0x01;
        // Any key mode other than ECB is sent as CBC (low bits 0x01); ECB uses 0x02.
        if (algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB) {
            encryptTypeMode = 0x02;
        }
        //加密类型，常规加密还是扩展加密
        switch (algorithm.getAlgorithm()) {
            // The high nibble selects the algorithm and the low nibble the mode: SM4 in CBC gives
            // 0x40 | 0x01 = 0x41, and AES in ECB gives 0x60 | 0x02 = 0x62.
            case STANDARD:
                encryptType = (byte) (0x00 | encryptTypeMode);
                break;
            case HANYIN:
                encryptType = (byte) (0x10 | encryptTypeMode);
                break;
            case DOUBLE_DISPERSE:
                encryptType = (byte) (0x20 | encryptTypeMode);
                break;
            case UMS:
                encryptType = (byte) (0x30 | encryptTypeMode);
                break;
            case SM4:
                encryptType = (byte) (0x40 | encryptTypeMode);
                break;
            case DUKPT:
                encryptType = (byte) (0x50 | encryptTypeMode);
                break;
            case AES:
                encryptType = (byte) (0x60 | encryptTypeMode);
                break;
            default:
                // Any ManufacturerAlgorithm without a case here is rejected before a command is
                // built.
                throw new IllegalArgumentException("not support this encryption algorithm!");
        }

        // The initial-value length is checked only in CBC mode: SM4 and AES need 16 bytes and
        // every other algorithm needs 8. In ECB cbcInit is not examined; in CBC a null cbcInit
        // throws NullPointerException when its length is read.
        if (encryptTypeMode == 0x01) {

            if ((algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.SM4 ||
                    algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.AES)
                    && cbcInit.length != 16) {
                throw new IllegalArgumentException("CbcInit's length must be 16 !");
            }
            if (algorithm.getAlgorithm() != EncryptAlgorithm.ManufacturerAlgorithm.SM4 &&
                    algorithm.getAlgorithm() != EncryptAlgorithm.ManufacturerAlgorithm.AES
                    && cbcInit.length != 8) {
                throw new IllegalArgumentException("CbcInit's length must be 8 !");
            }
        }

        // Unlike the EncryptType overload, this sends the computed type byte.
        EncryptCommand.EncryptResponse response = invoke(new EncryptCommand(key, encryptType, srcData, cbcInit));
        String answerCode = response.getAnswerCode();
        if ("00".equals(answerCode)) {
            return response.getData();
        } else {
            String error = "Error";
            if ("41".equals(answerCode)) {
                error = "Kcv error";
            } else if ("43".equals(answerCode)) {
                error = "Invalid index";
            } else if ("45".equals(answerCode)) {
                error = "Mainkey data length error";
            } else if ("46".equals(answerCode)) {
                error = "Invalid TR31 format";
            }
            throw new DeviceRTException(-103, "encrypt failed: AnswerCode = " + answerCode + "ERROR = " + error);
        }
    }

    @Override
    public byte[] decrypt(EncryptAlgorithm algorithm, WorkingKey key, byte[] encryptedData, byte[] cbcInit) {
        byte encryptType = (byte) 0x00;
        if (null == algorithm) {
            throw new IllegalArgumentException("Encryption algorithm cannot be empty!");
        }
        // Decryption uses mode bits 0x03 for CBC and 0x04 for ECB, so AES in ECB gives 0x64 and
        // STANDARD in CBC gives 0x03. Unlike encrypt, no initial-value length is checked before
        // sending.
        int encryptTypeMode = 0x03;
        if (algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB) {
            encryptTypeMode = 0x04;
        }
        switch (algorithm.getAlgorithm()) {
            case STANDARD:
                encryptType = (byte) (0x00 | encryptTypeMode);
                break;
            case HANYIN:
                encryptType = (byte) (0x10 | encryptTypeMode);
                break;
            case DOUBLE_DISPERSE:
                encryptType = (byte) (0x20 | encryptTypeMode);
                break;
            case UMS:
                encryptType = (byte) (0x30 | encryptTypeMode);
                break;
            case SM4:
                encryptType = (byte) (0x40 | encryptTypeMode);
                break;
            case DUKPT:
                encryptType = (byte) (0x50 | encryptTypeMode);
                break;
            case AES:
                encryptType = (byte) (0x60 | encryptTypeMode);
                break;
            default:
                throw new IllegalArgumentException("not support this encryption algorithm!");
        }

        EncryptCommand.EncryptResponse response = invoke(new EncryptCommand(key, encryptType, encryptedData, cbcInit));
        String answerCode = response.getAnswerCode();
        if ("00".equals(answerCode)) {
            return response.getData();
        } else {
            String error = "Error";
            if ("41".equals(answerCode)) {
                error = "Kcv error";
            } else if ("43".equals(answerCode)) {
                error = "Invalid index";
            } else if ("45".equals(answerCode)) {
                error = "Mainkey data length error";
            } else if ("46".equals(answerCode)) {
                error = "Invalid TR31 format";
            }
            throw new DeviceRTException(-103, "decrypt failed: AnswerCode = " + answerCode + "ERROR = " + error);
        }

    }

    @Override
    public CheckKeyResult checkKeyIsExist(KeyType keyType, int index, byte[] checkData) {
        // Status 0 means the key exists; status 1 and any other status both give false, and the
        // terminal's check value is returned in either case.
        CheckKeyCommand.CheckKeyResponse checkKeyResponse = invoke(new CheckKeyCommand(keyType, index, checkData));
        boolean existence = false;
        if (checkKeyResponse.getStatus() == 0x00) {
            existence = true;
        } else if (checkKeyResponse.getStatus() == 0x01) {
            existence = false;
        }
        CheckKeyResult result = new CheckKeyResult(existence, checkKeyResponse.getCheckValue());
        return result;
    }

    @Override
    public byte[] loadMainKeyAndVerify(KekUsingType kekUsingType, int mainIndex, byte[] keyData, byte[] checkValue,
                                       int kekIndex) {
        // loadMainKey has already thrown on any non-"00" answer, so only successful loads reach
        // the check-value comparison.
        byte[] answered = loadMainKey(kekUsingType, mainIndex, keyData, checkValue, kekIndex);
        verifyCheckValue("load main key", answered, checkValue);
        return answered;
    }

    @Override
    public byte[] loadWorkingKeyAndVerify(WorkingKeyType workingKeyType, int workingKeyIndex, int mainKeyIndex,
                                          byte[] keyData, byte[] checkValue) {
        // Arguments arrive as working index then main index and are passed on in loadWorkingKey's
        // main-then-working order.
        byte[] answered = loadWorkingKey(workingKeyType, mainKeyIndex, workingKeyIndex, keyData, checkValue);
        verifyCheckValue("load working key", answered, checkValue);
        return answered;
    }

    /**
     * Compares the check value the terminal answered with the caller's over the bytes both have
     * (the terminal answers 4 bytes; callers often give 8).
     */
    private void verifyCheckValue(String operation, byte[] answered, byte[] expected) {
        // With a 4-byte answer and an 8-byte expected value, n is 4 and the first four bytes of
        // each are compared; a 3-byte expected value would compare only 3 bytes.
        int n = Math.min(answered.length, expected.length);
        if (!Arrays.equals(Arrays.copyOf(answered, n), Arrays.copyOf(expected, n))) {
            throw new DeviceRTException(-103, operation + " failed: ERROR = Kcv error");
        }
    }

    @Override
    public KSNLoadResult ksnLoad(KSNKeyType ksnKeyType, int index, byte[] ksn, byte[] ipek, int mainKeyIndex,
                                 byte[] checkValue) {
        // Returns the terminal's load result unchanged; unlike loadIPEK, no check value is
        // compared here, and a null response gives null.
        KsnLoadCommand.KsnLoadResponse response = invoke(new KsnLoadCommand(ksnKeyType, index, ksn, ipek, mainKeyIndex,
                checkValue));
        if (response != null) {
            return response.getLoadResult();
        }
        return null;
    }

    // PinManageType names the same key managements as KeyManageType (MKSK, DUKPT).
    @Override
    public MacResult calcMacWithKsn(MacAlgorithm algorithm, PinManageType pinManageType, WorkingKey workingKey,
                                    byte[] data) {
        // valueOf throws IllegalArgumentException for any PinManageType whose name has no
        // KeyManageType constant.
        return calcMac(algorithm, KeyManageType.valueOf(pinManageType.name()), workingKey, data);
    }

    @Override
    public PinInputEvent startStandardPinInput(WorkingKey workingKey, PinManageType pinManageType,
                                               AccountInputType accountInputType, String pan, int inputMaxLen,
                                               byte[] pinPadding, boolean enterEnabled, String displayContent,
                                               long timeout, TimeUnit timeUnit) {
        // The arguments are passed on by position: inputMaxLen as passLen, pinPadding as panBlock,
        // enterEnabled as secondPinInput and displayContent as pinDisperseFactor, into the
        // blocking form that returns null on cancel.
        return startStandardPinInput(workingKey, KeyManageType.valueOf(pinManageType.name()), accountInputType, pan,
                inputMaxLen, pinPadding, enterEnabled, displayContent, timeout, timeUnit);
    }

    // The K21 PIN entries report through K21PininutEvent, and take PinConfirmType, KeySoundParams
    // and PeripheralMonitor: none of these types has members or a caller, so an entry of these
    // forms could not report its PIN block. They are not offered; startStandardPinInput above is.
    @Override
    public void startStandardPlainPinInput(String mode, WorkingKey globalKeyUsingType, int keyIndex, byte[] randomData,
                                           byte[] pinKeyboardRandomData, PinConfirmType pinConfirmType, long timeout,
                                           TimeUnit timeUnit, KeySoundParams keysoundCfgParams,
                                           PeripheralMonitor[] monitors, DeviceEventListener<K21PininutEvent> inputListener) {
        throw new UnsupportedOperationException("K21 PIN entry events carry no result");
    }

    @Override
    public void startStandardPinInput(String pinKeyTablePreInfo, WorkingKey mode, KeyManageType keyMgmt,
                                      AccountInputType accountInputType, String accountOrInputMsg, int keyIndex,
                                      byte[] pinKeyboardRandomData, byte[] backgroundImgPath,
                                      PinConfirmType pinConfirmType, long timeout, TimeUnit timeUnit,
                                      KeySoundParams keySoundParams, PeripheralMonitor[] monitors,
                                      DeviceEventListener<K21PininutEvent> inputListener) {
        // Refused in the same way as the form above; no command is sent, activeRequest is not
        // touched and the listener is never called.
        throw new UnsupportedOperationException("K21 PIN entry events carry no result");
    }

    @Override
    public void startStandardOfflinePinInput(int pan, byte[] pinBlockFormats, PinConfirmType mainKeyIndex,
                                             long workingKeyType, TimeUnit keyboardRandom, byte[] cardholderPan,
                                             byte[] timeout, DeviceEventListener<K21PininutEvent> timeUnit) {
        // Refused with nothing sent, like the other K21 PIN entry forms.
        throw new UnsupportedOperationException("K21 PIN entry events carry no result");
    }

    // The K21 key loads take the same arguments in the same places as the loads above (the index
    // pair read as main key index, working key index; the int after the check value of a main key
    // as the key-encryption key index); KeyWorkingMode has no values and the trailing extra data
    // has no field in the load commands.
    @Override
    public byte[] loadWorkingKey(KeyWorkingMode mode, WorkingKeyType globalKeyUsingType, int keyIndex, int keyLength,
                                 byte[] keyData, byte[] checkData) {
        // mode is dropped; keyIndex becomes the main key index and keyLength the working key
        // index, so the 255 limit applies to keyLength here.
        return loadWorkingKey(globalKeyUsingType, keyIndex, keyLength, keyData, checkData);
    }

    @Override
    public byte[] loadWorkingKey(WorkingKeyType keyUsingType, int keyIndex, int keyLength, byte[] keyData,
                                 byte[] checkValue, byte[] extData) {
        // extData is dropped, and the same index mapping and 255 limit on keyLength apply.
        return loadWorkingKey(keyUsingType, keyIndex, keyLength, keyData, checkValue);
    }

    @Override
    public byte[] loadMainKey(KekUsingType kekUsingType, int keyIndex, byte[] keyData, byte[] checkValue,
                              int keyLength, byte[] encryptedKey) {
        // keyLength is passed as the key-encryption key index and encryptedKey is dropped; the 255
        // limit on keyIndex and the TLK step of loadMainKey still apply.
        return loadMainKey(kekUsingType, keyIndex, keyData, checkValue, keyLength);
    }

    @Override
    public MacResult calcMac(MacAlgorithm macAlgorithm, KeyManageType keyManageType, WorkingKey workingKey, byte[] data,
                             byte[] init) {
        // The initial value goes into MacCommand; this form never tries the native API, and a
        // failure reports only the answer code, with no reason text.
        MacCommand.MacResponse response = invoke(new MacCommand(macAlgorithm, keyManageType, workingKey, data, init));
        if (!"00".equals(response.getAnswerCode())) {
            throw new DeviceRTException(-103, "calcMac failed: AnswerCode = " + response.getAnswerCode());
        }
        return response.getMacResult();
    }

    @Override
    public boolean deleteMainKey(int keyIndex) {
        return deleteMainKey(keyIndex, false);
    }

    @Override
    public boolean deleteMainKey(int keyIndex, boolean isAll) {
        // isAll selects the all-main-keys scope; keyIndex is sent in both cases.
        return deleteKeys(isAll ? DeleteKeyCommand.ALL_MAIN_KEYS : DeleteKeyCommand.MAIN_KEY, null, keyIndex);
    }

    @Override
    public boolean deleteWorkingKey(WorkingKeyType keyUsingType, int keyIndex) {
        return deleteKeys(DeleteKeyCommand.WORKING_KEY, keyUsingType, keyIndex);
    }

    @Override
    public boolean deleteIndexKey() {
        // Clears every key scope; index 0 is sent because the command takes an index.
        return deleteKeys(DeleteKeyCommand.ALL_KEYS, null, 0);
    }

    private boolean deleteKeys(int scope, WorkingKeyType workingKeyType, int index) {
        // A refused delete comes back as false from the response, not as an exception.
        DeleteKeyCommand.DeleteKeyResponse response = invoke(new DeleteKeyCommand(scope, workingKeyType, index));
        return response.isDeleted();
    }

    @Override
    public byte[] loadRandomKeyboard(byte[] imgPath) {
        // The image path bytes are sent, and the layout the terminal answers is returned
        // unchanged.
        RandomKeyboardCommand.RandomKeyboardResponse response = invoke(new RandomKeyboardCommand(imgPath));
        return response.getLayout();
    }

    // KeyboardRandom and TusnData have no members and no caller: nothing to send or to answer.
    @Override
    public byte[] loadRandomKeyboard(KeyboardRandom keyboardRandom) {
        throw new UnsupportedOperationException("KeyboardRandom carries no data");
    }

    @Override
    public TusnData getTusnData(String str) {
        throw new UnsupportedOperationException("TusnData carries no data");
    }

    @Override
    public EncryptResult encryptData(EncryptAlgorithm encrypt_algorithm, WorkingKey cipher_mode, byte[] cipher_init,
                                     byte[] cipher_init1) {
        // Arguments go to the EncryptAlgorithm form of encrypt by position: cipher_mode as the
        // key, cipher_init as the source data and cipher_init1 as the CBC initial value; its
        // exceptions pass through.
        return new EncryptResult(encrypt(encrypt_algorithm, cipher_mode, cipher_init, cipher_init1));
    }

    @Override
    public boolean ksnIncrease(int keyIndex) {
        // The true flag requests the increment; success is judged only by whether the response
        // carries a KSN.
        KsnCommand.KsnResponse response = invoke(new KsnCommand(keyIndex, true));
        return response.getKsn() != null;
    }

    @Override
    public byte[] getDukptKsn(int keyIndex) {
        // The false flag reads the KSN without requesting an increment; a null KSN is returned as
        // is.
        KsnCommand.KsnResponse response = invoke(new KsnCommand(keyIndex, false));
        return response.getKsn();
    }

}
