package com.newland.me.module.pinpad;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractModule;
import java.util.Arrays;

public class ExternalPinpadModule extends AbstractModule implements ExternalPinInput {

    private static final byte ATR_ERROR_CODE = (byte) 0x15;

    private static final int balance = 0;

    private ExternalPinpadType pinpadType = ExternalPinpadType.PP60;

    private static int keyIndex = 1;
    private static final byte FlagEnd = (byte) 0x03;

    private static final byte[] XorSelectMacAlg = {(byte) 0x2f};

    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinpadModule.class);

    private static final byte[] STX = {(byte) 0x02};

    private static final byte[] ETX = {(byte) 0x03};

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
                    if (Arrays.equals(new byte[]{cmdGetSnCodeLen[cmdGetSnCodeLen.length - 1]}, new byte[]{(byte) 0x02})) {
                        byte[] getSnCode = this.readResponse(new byte[0], 5);
                        this.logger.debug("rspGetSnCodeLen:" + (rspGetSnCodeLen == null ? null : ISOUtils.hexString(getSnCode)));
                        byte snCodeLen = getSnCode[getSnCode.length - 1];
                        this.logger.debug("" + snCodeLen);
                        byte[] snCodeLenBytes = this.encodeLength(snCodeLen);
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

    private byte[] decryptFrame(byte[] cipherBlock, int keyIndex) {
        logger.debug("------dataToDecry:" + (cipherBlock == null ? null : ISOUtils.hexString(cipherBlock)));
        byte[] keyI = new byte[1];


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

    public byte[] calcMac2(int keyType, int mainKeyIndex, byte[] pinKeyValueSource, MacAlgorithm macAlgorithm) {
        if (mainKeyIndex < 0 || mainKeyIndex > 167) {
            throw new DeviceInvokeException("主密钥索引不在0-167");
        }

        if (macAlgorithm == MacAlgorithm.SM4) {
            String cursorSourceHexStr = decryptBlock(pinKeyValueSource) == null ? null : ISOUtils.hexString(decryptBlock(pinKeyValueSource));
            logger.debug("cursorSourceBytessrc" + cursorSourceHexStr);
            pinKeyValueSource = ISOUtils.hex2byte(cursorSourceHexStr);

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
        String cursorSourceHexStr = encryptBlock(pinKeyValueSource) == null ? null : ISOUtils.hexString(encryptBlock(pinKeyValueSource));
        logger.debug("cursorSourceBytessrc" + cursorSourceHexStr);
        if (cursorSourceHexStr != null) {
            pinKeyValueSource = ISOUtils.hex2byte(cursorSourceHexStr);
            byte[] desSessionKey = new byte[8];
            System.arraycopy(pinKeyValueSource, 0, desSessionKey, 0, desSessionKey.length);
            if (macAlgorithm == MacAlgorithm.MAC_X919) {
                byte[] tempBytes;
                byte[] iterm;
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
                    byte[] keyValue = activateWorkingKey(keyType, mainKeyIndex, keyIndex, desSessionKey);
                    return keyValue;
                }


            } else if (macAlgorithm == MacAlgorithm.MAC_X99) {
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

        return null;

    }

    public byte[] encryptData(byte[] dataBytes) {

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

    private int macAlg = 0;

}
