package com.newland.me.module.pinpad;

import com.newland.me.SupportMSDAlgorithm;
import com.newland.me.command.pin.DecryptCommand;
import com.newland.me.command.pin.EncryptCommand;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.BaseModule;
import java.util.Arrays;

public class ExternalPinInputImpl extends BaseModule implements ExternalPinInput {
    // 命令附加字节长度
    private static final byte HEADER_LENGTH = 6;
    private ExternalPinpadType pinpadType =ExternalPinpadType.SP100_OVERSEAS;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputImpl.class);
    private static int sequence = 0;
    private int cipherMode = 0x31;
    private int cachedIndexW = -1;

    private int cachedIndexX = -1;

    private int cachedIndexY = -1;

    /** 工作密钥类型 */
    private WorkingKeyType cachedKeyType = null;
    public PinpadChannel channel;

    @Override
    public byte[] calculateTrackData(WorkingKey workingKey, byte[] trackData, int trackDataType, MSDAlgorithm algorithm) {
        if (pinpadType == ExternalPinpadType.SP10) {
            if (trackDataType < 0 || trackDataType > 167) {
                logger.error("[calculateTrackData]:参数错误，主密钥索引不在0-167范围内");
                throw new DeviceInvokeException("主密钥索引不在0-167");
            }

            if (trackData == null||trackData.length==0) {
                return null;
            }

            String trackDataStr = new String(trackData);
            logger.debug("[calculateTrackData]:磁道数据：" + trackDataStr);
            String encryptTrackData = "";
            int length = (trackDataStr.length() + 1) / 2;
            int stopIndex = (length - 1) * 2;
            int beginIndex = (length - 1 - 8) * 2;
            logger.debug("[calculateTrackData]:length:" + length + ",start:" + beginIndex + ", end:" + stopIndex);
            byte[] result = null;
            if (beginIndex > 0) {
                if (algorithm == SupportMSDAlgorithm
                        .getMSDAlgorithm("BY_UNIONPAY_MODEL")) {// 中国银联加密方式
                    String dataToEncry = trackDataStr.substring(beginIndex, stopIndex);
                    String dataToEncrySHA1 = channel.padForDes(ISOUtils.hex2byte(dataToEncry)) == null ? null
                            : ISOUtils.hexString(channel.padForDes(ISOUtils.hex2byte(dataToEncry)));
                    logger.debug("[calculateTrackData]:TDB:" + dataToEncry);
                    logger.debug("[calculateTrackData]:SRC:" + dataToEncrySHA1);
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
    @Deprecated
    @Override
    public byte[] encrypt(WorkingKey workingKey, EncryptType mode, byte[] input, byte[] iv, int keyType) {
        if (pinpadType == ExternalPinpadType.PP60) {
            EncryptCommand cmd = new EncryptCommand(workingKey, mode, input, iv, keyType);
            return ((EncryptCommand.Response) execute(cmd)).getResult();
        } else if(pinpadType ==ExternalPinpadType.SP10) {
            if (keyType < 0 || keyType > 167) {
                logger.error("[encrypt]:参数错误，主密钥索引不在0-167范围内");
                throw new DeviceInvokeException("主密钥索引不在0-167");
            }
            String encryptData = "";
            String inputString = channel.padForDes(input) == null ? null : ISOUtils.hexString(channel.padForDes(input));
            if (inputString != null) {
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
                        encryptData += ISOUtils.hexString(vector);
                    }
                    if (encryptData == null || encryptData == "") {
                        return null;
                    } else {
                        return ISOUtils.hex2byte(encryptData);// 返回加密数据
                    }
                } else if (mode == EncryptType.ENCRYPT_ECB) {
                    byte[] datas = null;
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
                data[1] = 0x02;
            } else {
                data[1] = 0x01;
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
            // 发送数据加密指令
            byte[] respTemp = channel.sendCommand(command, data, 5000, true);

            if (respTemp == null || respTemp[0] == 0x15) {
                logger.debug("" + (respTemp == null ? "null" : ISOUtils.hexString(respTemp)));
                throw new DeviceRTException(-103,
                        "Encrypt data failed,res=" + (respTemp == null ? "null" : ISOUtils.hexString(respTemp)));
            }
            logger.debug("" + (respTemp == null ? "null" : ISOUtils.hexString(respTemp)));

            channel.clear();

            // 根据响应码断定操作结果
            if (Arrays.equals(new byte[] { respTemp[0], respTemp[1] }, new byte[] { })) {
                if (Arrays.equals(new byte[] { respTemp[4], respTemp[5] }, new byte[] { 0x30, 0x30 })) {
                    logger.debug("[encrypt]:数据加密失成功");     
                    return lastEncryptionData;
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
                            "Encrypt data failed: AnswerCode = " + answerCode + "ERROR = " + errorCode+",res="+(respTemp == null ? "null" : ISOUtils.hexString(respTemp)));
                }
            } else {
                throw new DeviceRTException(-103,
                        "Encrypt data failed,res=" + (respTemp == null ? "null" : ISOUtils.hexString(respTemp)));         }
        }
        return null;
    }

    @Deprecated
    @Override
    public byte[] decrypt(WorkingKey workingKey, EncryptType mode, byte[] input, byte[] iv, int keyType) {
        if (pinpadType == ExternalPinpadType.PP60) {
            DecryptCommand decryptCommand = new DecryptCommand(workingKey, mode, input, iv, keyType);
            return ((DecryptCommand.Response) execute(decryptCommand)).getResult();
        } else if(pinpadType == ExternalPinpadType.SP10) {
            if (input == null || input.length < 1) {
                logger.error("[decrypt]:待计算数据不能为空");
                return null;
            }
            if (mode == EncryptType.ENCRYPT_CBC) {
                logger.error("");
                throw new UnsupportedOperationException("不支持CBC模式解密操作");
            }
            String wkData = readKeyValue("DATAENCRYPT");
            logger.debug("[decrypt]:wkData length:" + (wkData == null ? 0 : wkData.length()));
            if (!loadWorkingKey2(0x31, keyType, sequence, ISOUtils.hex2byte(wkData),
                    WorkingKeyType.DATAENCRYPT)) {
                logger.error("[decrypt]:磁道秘钥不存在");
                return null;
            }
            cachedIndexW = -1;
            cachedIndexX = -1;
            cachedIndexY = -1;
            cachedKeyType = null;

            logger.debug("[decrypt]:input:" + (input == null ? null : ISOUtils.hexString(input)));
            byte[] dataToDecry = nibblesToAscii(input, input.length);
            logger.debug("[decrypt]:dataToDecry:" + (dataToDecry == null ? null : ISOUtils.hexString(dataToDecry)));

            byte[] data = new byte[HEADER_LENGTH + dataToDecry.length];

            data[0] = 0x1b;
            data[1] = 0x6b;
            data[2] = (byte) keyType;
            data[3] = (byte) sequence;
            System.arraycopy(dataToDecry, 0, data, 4, dataToDecry.length);
            data[4 + dataToDecry.length] = 0x0D;
            data[4 + dataToDecry.length + 1] = 0x0A;
            logger.debug("[decrypt]:payload:" + (data == null ? null : ISOUtils.hexString(data)));

            byte[] rsp = channel.sendCommand(null, data, 5000, true);

            if (rsp == null || rsp.length < 1) {
                logger.error("");
                return null;
            }

            byte[] rspDecryKeyCode = channel.transceive(new byte[] {}, 5000);
            logger.debug(
                    "[decrypt]:rspDecryKeyCode:" + (rsp == null ? null : ISOUtils.hexString(rspDecryKeyCode)));
            if (Arrays.equals(new byte[] { rspDecryKeyCode[rspDecryKeyCode.length - 1] },
                    new byte[] { 0x02 })) {
                // 返回解密结果长度
                byte[] rspDecryStatus = channel.transceive(new byte[] {}, 5000);
                int resultLength = rspDecryStatus[rspDecryStatus.length - 1] & 0xFF;
                logger.debug("[decrypt]:解密结果长度：" + resultLength);
                byte[] certLength = PinpadChannel.lengthToBytes(resultLength);
                byte[] getDencryResultCommand = new byte[] { (byte) 0xc0, 0x02, 0x00, 0x3C, certLength[0],
                        certLength[1] };
                byte[] res = channel.transceive(getDencryResultCommand, 5000);
                logger.debug("" + (res == null ? "null" : ISOUtils.hexString(res)));
                byte[] resultData = new byte[resultLength];
                System.arraycopy(res, res.length - resultLength, resultData, 0, resultLength);
                byte[] result = asciiToNibbles(resultData, resultLength);
                logger.debug("[decrypt]:最终获得解密的结果："
                        + (result == null ? "null" : ISOUtils.hexString(result)));
                return result;
            } else {
                logger.error("[decrypt]:解密计算，响应格式不对，是0x02开头");
                return null;
            } 
        }else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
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
}
