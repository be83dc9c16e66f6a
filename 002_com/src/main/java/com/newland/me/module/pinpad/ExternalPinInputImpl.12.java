package com.newland.me.module.pinpad;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.KSNKeyType;
import com.newland.mtype.module.common.pin.KeyType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractModule;
import java.util.Arrays;

public class ExternalPinInputImpl extends AbstractModule implements ExternalPinInput {

    /**
     * 当前支持的库乃是SP100的通信协议
     */
    private ExternalPinpadType pinpadType = ExternalPinpadType.SP100_OVERSEAS;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputImpl.class);
    public PinpadChannel channel;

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
                byte[] respData1 = channel.sendAndReceive(null, sendData, 5000, true);

                if (respData1 == null) {
                    logger.error("[loadRSA]:oversea sp100 loadRSA()---Serial port communication failure");
                    return false;
                }
                byte[] respData = channel.receive(new byte[]{}, 5000);

                byte[] respData2 = {(byte) respData[respData.length - 1]};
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
        if (respData == null && respData[0] != 0x06) {
            logger.error("[loadRSA]:load RSA failure,response code:" + (respData == null ? "null" : ISOUtils.hexString(respData)));
            return false;
        }

        channel.complete();
        return true;
    }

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
                        if (encryptData.length == 1 && Arrays.equals(encryptData, new byte[]{(byte) 0x55})) {
                            encryptData = null;
                        }
                        byte[] resultLengthData = new byte[2];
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
        destinationData[0] = (byte) keyIndex;
        destinationData[1] = (byte) keyTypeIndex;
        byte[] respData = channel.sendAndReceive(msgType, destinationData, 5000, true);
        logger.debug("[checkKeyIsExist]:check key is exist rspCode:" + (respData == null ? null : ISOUtils.hexString(respData)));

        if ((respData == null || respData[0] == (byte) 0x15)) {
            throw new DeviceRTException(
                    -103,
                    "check key is exist failure,res=" + (respData == null ? "null" : ISOUtils.hexString(respData)));
        }
        channel.complete();

        if (Arrays.equals(new byte[]{respData[0], respData[1]}, new byte[]{})) {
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

    @Override
    public boolean loadIPEK(KSNKeyType loadKeyMode, int dukptKeyIndex, byte[] ksn, byte[] encryptedIPEK, int mainKeyIndex, byte[] ksnIncreaseType) {

        logger.debug("[loadIPEK]:loadKeyMode:;ipekIndex:;ksn:" + (ksn == null ? null : ISOUtils.hexString(ksn)) + ";encryptedIPEK:" + (encryptedIPEK == null ? null : ISOUtils.hexString(encryptedIPEK)));
        if (pinpadType == ExternalPinpadType.SP10) {
            throw new UnsupportedOperationException("Don't support this method");
        }
        try {
            byte[] msgType = {0x37, 0x63};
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
        if (pinpadType == ExternalPinpadType.SP10) {
            clearMainKey(-1);
            return false;
        }
        boolean b = false;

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

}
