package com.newland.me.module.pinpad;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import java.util.Arrays;

public class ExternalPinInputImpl extends AbstractDeviceModule implements ExternalPinInput {
    private static final byte HEADER_LENGTH = 6;
    private static final int DEFAULT_FLAG = 1;

    private ExternalPinpadType pinpadType = ExternalPinpadType.SP100_OVERSEAS;

    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputImpl.class);

    private int cachedIndexW = -1;
    private int cachedIndexX = -1;
    private int cachedIndexY = -1;
    private WorkingKeyType cachedKeyType = null;

    public PinpadChannel channel;

    public byte[] encryptData(byte[] contentData) {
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
        byte[] lenByte = PinpadChannel.toBytes(len);
        response = channel.receive(new byte[]{(byte) 0xc0, (byte) 0x02, 0x00, (byte) 0x3c,
                lenByte[0], lenByte[1]}, 5000);
        logger.debug("" + (response == null ? "null" : ISOUtils.hexString(response)));
        byte[] encryptDataTmp = new byte[len];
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
        if (null == keyData) {
            logger.error("[loadMainKey]:参数错误，主密钥值为空");
            return false;
        }

        clearMainKey(keyIndex);

        byte[] sendBuf;
        byte[] mainkey_check = new byte[]{'8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8',
                '8', '8'};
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
        int kbpk_type = 3;
        int sym_algo = 2;
        int des_mode;
        byte[] request_data;

        if (pinpadType == ExternalPinpadType.SP10) {
            if (keyIndex >= 0 && keyIndex <= 167) {

                cachedIndexW = -1;
                cachedIndexX = -1;
                cachedIndexY = -1;
                cachedKeyType = null;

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
            if (!plainKey && keyUsingType != KekUsingType.MAIN_KEY && keyUsingType != KekUsingType.MAIN_KEY_SM4
                    && keyUsingType != KekUsingType.MAIN_KEY_AES) {
                throw new UnsupportedOperationException("Don't support the loadkey mode" + keyUsingType);
            }

            byte[] buf = new byte[]{'5', '0'};
            byte[] request_head = new byte[(6 + keyData.length)];
            // 明文主密钥不带DES模式
            des_mode = plainKey ? 0 : desMode;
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

            byte[] response = channel.exchange(buf, request_head, 5000, true);
            if (response == null || response[0] == (byte) 0x15) {
                String failure = plainKey ? "load master key failed" : "load encry master key failed";
                logger.error("[loadMasterKey]:" + failure + ",res=" + (response == null ? "null" : ISOUtils.hexString(response)));
                throw new DeviceRTException(-103, "[loadMasterKey]" + failure + ",res=" + (response == null ? "null" : ISOUtils.hexString(response)));
            } else {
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
        System.arraycopy(response, response.length - len, retByte, 0, len);
        return retByte;
    }

}
