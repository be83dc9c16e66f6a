package com.newland.me.module.pinpad;

import com.newland.me.SupportMSDAlgorithm;
import com.newland.me.command.pinpad.EncryptCommand;
import com.newland.me.command.pinpad.LoadWorkingKeyCommand;
import com.newland.me.command.pinpad.PortInitCommand;
import com.newland.me.module.serial.SerialPortChannel;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.BaseCommandModule;
import java.util.Arrays;

/**
 * External PIN pad module driving PP60, SP10 and overseas SP100 pinpads.
 */
public class ExternalPinpadModule extends BaseCommandModule implements ExternalPinInput {

    private static final byte ETX = 3;
    private static final byte[] STX_BYTES = new byte[]{2};
    private static final byte[] ETX_BYTES = new byte[]{3};
    private static final byte[] CMD_PIN_SELECTOR = new byte[]{46};
    /**
     * 失败标识
     */
    private static final byte ERROR_MARKER = 21;
    private static final int DEFAULT_FLAG = 0;
    private SerialPortChannel serialPort;
    private int connectMode;
    private int baudRate = 115200;
    private String frameFormat = "";
    private ExternalPinpadType pinpadType = ExternalPinpadType.PP60;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinpadModule.class);
    private int PIN_CMD_BASE = 0x31;

    private static int keyIndex = 0x01;
    private static int workingKeyIndex = 0;
    private int lastKeyIndex = -1;
    private int activeKeyVersion = -1;
    private int activeKeySlot = -1;
    private WorkingKeyType currentWorkingKeyType = null;

    @Override
    public byte[] loadWorkingKey(WorkingKeyType wkType, int mkIndex, int version, byte[] wk) {
        logger.debug("------loadWorkingKey-----" + ISOUtils.hexString(wk) + "mainKeyIndex:" + mkIndex);
        boolean wkResult = false;
        if (ExternalPinpadType.PP60 == pinpadType) {
            LoadWorkingKeyCommand.LoadWorkingKeyResponse loadWorkingKeyResp = (LoadWorkingKeyCommand.LoadWorkingKeyResponse) execute(
                    new LoadWorkingKeyCommand(wkType, mkIndex, version, wk));
            String answerCode = loadWorkingKeyResp.getAnswerCode();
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
            if(mkIndex<0 || mkIndex>167){
                logger.error("-----------参数错误，主密钥索引不在0-167范围内");
                throw new DeviceInvokeException("主密钥索引不在0-167");
            }
            lastKeyIndex = -1;
            activeKeyVersion = -1;
            activeKeySlot = -1;
            currentWorkingKeyType = null;
            switch (wkType) {
                case MAC:
                    wkTypeFlag = "MAC";
                    wkResult = loadWorkingKey2(49, mkIndex, keyIndex, wk, WorkingKeyType.MAC);
                    break;
                case PININPUT:
                    wkTypeFlag = "PININPUT";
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
            if (!wkResult) {
                throw new DeviceRTException(-103, "load working key failed");
            }
        } else if (ExternalPinpadType.SP100_OVERSEAS == pinpadType) {
            byte[] header = new byte[]{0x35, 0x30};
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

    @Override
    public boolean pinPadPortInit(BaudrateType baudrateType, DataBitType dataBitType, OddEvenCheckType oddEvenCheckType, StopBitType stopBitType) {
        try {
            if (ExternalPinpadType.PP60 == pinpadType) {
                execute(
                        new PortInitCommand(baudrateType, dataBitType, oddEvenCheckType, stopBitType));
            } else if (ExternalPinpadType.SP10 == pinpadType || ExternalPinpadType.SP100_OVERSEAS == pinpadType) {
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
                frameFormat = dataBitTypeStore + OddEvenCheckTypeStore + stopBitTypeStore + "NN";
                logger.debug("" + frameFormat + "" + baudRate + " portType: " + connectMode);
                if (connectMode == 2 && serialPort.setconfig(baudRate, 0, frameFormat.getBytes()) != 0) {
                    logger.error("init pinapd failed");
                    return false;
                }
            }
            if (ExternalPinpadType.SP10 == pinpadType) {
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
                    reset();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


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
            byte[] src = encryptBlock(raw);
            String srcString = src == null ? null : ISOUtils.hexString(src);
            if(srcString != null){
            if (encryptType == EncryptType.ENCRYPT_CBC) {
                byte[] tmpBuf = new byte[8];
                byte[] iv = inputIV;
                for (int i = 0; i < (srcString.length() / 16); i++) {
                    byte[] srcTmp = ISOUtils.hex2byte(srcString.substring(i * 16, (i + 1) * 16));
                    for (int j = 0; j < tmpBuf.length; j++) {
                        tmpBuf[j] = (byte) (iv[j] ^ srcTmp[j]);
                    }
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
        int len = (src.length() + 1) / 2;
        // the 16 hex digits ahead of the track's final byte get encrypted
        int upSrc = (len-1)*2;
        int downSrc = (len - 1 - 8) * 2;
        logger.debug("" + len + ",start:" + downSrc + ", end:" + upSrc);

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
            for (int i = 0; i < (tmpSrcString.length() / 16); i++) {
                byte[] tmpTrack = ISOUtils.hex2byte(tmpSrc.substring(i * 16, (i + 1) * 16));
                byte[] tmp = activateWorkingKey(49, activeCipher, workingKeyIndex, tmpTrack);
                logger.debug("444 calTrackData:" + tmp);
                encData += ISOUtils.hexString(tmp);
            }
            logger.debug("444 result:" + encData);
            track = ISOUtils.hex2byte(encData);
        } else if (algorithm.getKeyManageType() == KeyManageType.SM4) {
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
        String newTrackStr = src.substring(0, downSrc) + trackStr + src.substring(upSrc);
        logger.debug("" + trackStr);
        logger.debug("444 track :" + src);
        logger.debug("444 encTrack :" + newTrackStr);
        return newTrackStr.getBytes();
    }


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

}
