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

public class ExternalPinInputImpl extends AbstractModule implements ExternalPinInput {

    public PinpadChannel channel;

    private int macFlag = 0;           //mac节点标记



    private ExternalPinpadType pinpadType = ExternalPinpadType.SP100_OVERSEAS;

    private static final byte HEADER_LENGTH = 6;

    private static final int DEFAULT_FLAG = 1;

    private static int instanceCount = DEFAULT_FLAG;

    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputImpl.class);

   

    @Override
    public String getSn() {
        try {
            if (pinpadType == ExternalPinpadType.SP10) {
                
                byte[] rspBytes = new byte[]{};
                byte[] rsp = channel.sendCommand(null, rspBytes, 5000,true);
                logger.debug("[getSn]:" + (rsp == null ? null : ISOUtils.hexString(rsp)));
                if (rsp == null) {
                    logger.error("");
                    return "";
                }

                byte[] rspGetSnCodeTailer = channel.transceive(new byte[]{}, 5000);
                logger.debug("" + (rsp == null ? null : ISOUtils.hexString(rspGetSnCodeTailer)));
                byte check = 0x02;
                byte[] stopByte = new byte[]{check};
                byte[] duty = new byte[]{rspGetSnCodeTailer[rspGetSnCodeTailer.length - 1]};

                if (Arrays.equals(duty, stopByte)) {
                    byte[] rspGetSnCodeLenBytes = channel.transceive(new byte[]{}, 5000);
                    logger.debug("[getSn]:rspGetSnCodeLen:" + (rsp == null ? null : ISOUtils.hexString(rspGetSnCodeLenBytes)));
                    // 获取SN字节长度
                    int rspGetSnCodeLen = (rspGetSnCodeLenBytes[rspGetSnCodeLenBytes.length - 1] & 0xFF);
                    logger.debug("" + rspGetSnCodeLen);

                    // 按照给出的长度获取数据
                    byte[] payloadGetSnCodeLen = PinpadChannel.lengthToBytes(rspGetSnCodeLen);
                    byte[] pinpadReq = new byte[]{(byte) 0xC0, (byte) 0x02, 0x00, 0x0A, payloadGetSnCodeLen[0], payloadGetSnCodeLen[1]};
                    byte[] rspKd = channel.transceive(pinpadReq, 5000);
                    logger.debug("" + (rspKd == null ? "null" : ISOUtils.hexString(rspKd)));

                    // 然后截取数据
                    byte[] cursorSourceBytes = new byte[rspGetSnCodeLen];
                    System.arraycopy(rspKd, rspKd.length - rspGetSnCodeLen, cursorSourceBytes, 0, rspGetSnCodeLen);
                    logger.debug("" + (cursorSourceBytes == null ? null : ISOUtils.hexString(cursorSourceBytes)));

                    // 将读取到的值进行转换
                    byte[] finalSn = this.asciiToNibbles(cursorSourceBytes, rspGetSnCodeLen);

                    logger.debug("[getSn]:finalSn:" + (finalSn == null ? null : ISOUtils.hexString(finalSn)));
                    return finalSn == null ? "" : new String(finalSn, "");
                } else {
                    logger.error("[getSn]:返回格式不对，不是02结尾");
                    return "";
                }
            } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS){
                byte[] dataToEnc = new byte[2];
                dataToEnc[0] = 0x36;
                dataToEnc[1] = 0x34;
                byte[] rsp = channel.sendCommand(dataToEnc, null, 5000,true);
                if(rsp == null || rsp[0] == 0x15){
                    logger.error( "" +
                            (rsp == null ?
                                    "null" :
                                    ISOUtils.hexString(rsp)));
                    throw new DeviceRTException(-103, "Encrypt data failed,res=" + (rsp == null ?
                            "null" :
                            ISOUtils.hexString(rsp)));
                }

                logger.debug("" + (rsp == null ? "null" : ISOUtils.hexString(rsp)));

                channel.reset();
                byte[] rspStatusBytes = new byte[]{rsp[0], rsp[1]};
                byte[] dutyStatusBytes = new byte[]{};
                if(!Arrays.equals(rspStatusBytes,dutyStatusBytes)){
                    return "";
                }

                byte[] cursorSourceBytes = new byte[16];
                System.arraycopy(rsp, 3, cursorSourceBytes, 0, cursorSourceBytes.length);
                logger.debug("" + (cursorSourceBytes == null ? "null" : ISOUtils.hexString(cursorSourceBytes)));


                return cursorSourceBytes == null ? "" : new String(cursorSourceBytes, "");
            }else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private byte[] decryptMainkey(byte[] dataToDecry, int masterKeyIndex) {
        
        logger.debug("[decryptMainkey]:-dataToDecry:" + (dataToDecry == null ? null : ISOUtils.hexString(dataToDecry)));
        // 组织解密命令
        byte[] payload = new byte[5 + dataToDecry.length];
        payload[0] = 0x1B;
        payload[1] = 0x4B;
        payload[2] = (byte) masterKeyIndex;
        System.arraycopy(dataToDecry, 0, payload, 3, dataToDecry.length);
        payload[3 + dataToDecry.length] = 0x0D;
        payload[4 + dataToDecry.length] = 0x0A;
        logger.debug("[decryptMainkey]:payload:" + (payload == null ? null : ISOUtils.hexString(payload)));

        byte[] rsp = channel.sendCommand(null, payload, 5000,true);

        // 返回为空
        if (rsp == null || rsp.length < 1) {
            logger.error("");
            return null;
        }

        // 正常返回
        byte[] rspDecryKeyCode = channel.transceive(new byte[]{}, 5000);

        logger.debug("[decryptMainkey]:rspDecryKeyCode:" + (rsp == null ? null : ISOUtils.hexString(rspDecryKeyCode)));
        byte check = 0x02;
        byte[] stopByte = new byte[]{check};
        byte[] duty = new byte[]{rspDecryKeyCode[rspDecryKeyCode.length - 1]};

        if (Arrays.equals(duty, stopByte)) {
            byte[] rspDecryptionLenBytes = channel.transceive(new byte[]{}, 5000);

            // 取出解密结果长度
            int rspDecryptionLen = (rspDecryptionLenBytes[rspDecryptionLenBytes.length - 1] & 0xFF);
            logger.debug("[decryptMainkey]:解密结果长度：" + rspDecryptionLen);

            // 按照给出的解密结果长度获取结果
            byte[] payloadGetDecryptionlen = PinpadChannel.lengthToBytes(rspDecryptionLen);
            byte[] pinpadReq = new byte[]{(byte) 0xC0, (byte) 0x02, 0x00, 0x3C, payloadGetDecryptionlen[0], payloadGetDecryptionlen[1]};
            byte[] rsp2 = channel.transceive(pinpadReq, 5000);
            logger.debug("" + (rsp2 == null ? "null" : String.valueOf(rsp2.length)));

            // 然后截取数据
            byte[] cursorSourceBytes = new byte[rspDecryptionLen];
            System.arraycopy(rsp2, rsp2.length - rspDecryptionLen, cursorSourceBytes, 0, rspDecryptionLen);

            // 基于给的字节数组，将其转换固定的数组
            cursorSourceBytes = this.asciiToNibbles(cursorSourceBytes, rspDecryptionLen);
            logger.debug("[decryptMainkey]:最终获得解密的结果："
                    + (cursorSourceBytes == null ? "null" : String.valueOf(cursorSourceBytes.length)));
            return cursorSourceBytes;
        } else {
            logger.error("[decryptMainkey]:解密计算，响应格式不对，是0x02开头");
        }
        return null;
    }




    @Override
    public byte[] decryptByMainkey(byte[] bytesToDecrypt, int masterkeyIndex) {
        this.logger.debug("[decryptByMainkey]");
        if (pinpadType == ExternalPinpadType.SP10){
            String transformEncryptBytes = "";

            byte[] plainTextBytes = this.channel.padTo8Bytes(bytesToDecrypt);

            String plainTextBytesStr = plainTextBytes == null ? null : ISOUtils.hexString(this.channel.padTo8Bytes(bytesToDecrypt));

            // 按8字节分块逐块解密
            for (int sourceIndex = 0; sourceIndex < (plainTextBytesStr.length()) / 16; sourceIndex++) {
                byte[] srcBytes = ISOUtils.hex2byte(plainTextBytesStr.substring(sourceIndex * 16, (sourceIndex + 1) * 16));
                byte[] decryptMainkeyRes = decryptMainkey(this.nibblesToAscii(srcBytes, srcBytes.length), masterkeyIndex);
                transformEncryptBytes = transformEncryptBytes + ISOUtils.hexString(decryptMainkeyRes);
            }
            if (transformEncryptBytes == null || transformEncryptBytes == "") {
                return null;
            } else {
                return ISOUtils.hex2byte(transformEncryptBytes);
            }
        }else {
            return null;
        }
    }

    public byte[] calculateMac(int masterKeyIndex, int workingKeyIndex, byte[] srcBytes, MacAlgorithm macAlgorithm) {
        if (workingKeyIndex < 0 || workingKeyIndex > 167) {
            throw new DeviceInvokeException("主密钥索引不在0-167");
        }
        if (macAlgorithm == MacAlgorithm.SM4) {


            String pinpadPackage = channel.padTo16Bytes(srcBytes) == null ? null : ISOUtils.hexString(channel.padTo16Bytes(srcBytes));
            this.logger.debug("[calMac]:cursorSourceBytessrc" + pinpadPackage);

            srcBytes = ISOUtils.hex2byte(pinpadPackage);

            if (macFlag == 0) {
                byte[] firstBlock = new byte[16];
                System.arraycopy(srcBytes, 0, firstBlock, 0, 16);
                byte[] cursorSourceBytes2 = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, firstBlock);
                this.logger.debug("[calMac]:cursorSourceBytes-des" + ISOUtils.hexString(cursorSourceBytes2)+srcBytes.length);
                if (srcBytes.length > 16) {
                    int jishu = srcBytes.length / 16;
                    //计算有多少分块
                    for(int i =0;i<jishu-1;i++){
                        byte[] tempBytes = new byte[16] ;
                        System.arraycopy(srcBytes, 16*(i+1), tempBytes, 0, 16);

                        byte[] xorBlock = this.channel.xor(cursorSourceBytes2, tempBytes);
                        this.logger.debug("[calMac]:cursorSourceBytes-pinpadPackage.xor" + ISOUtils.hexString(xorBlock));
                        cursorSourceBytes2 = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, xorBlock);
                        this.logger.debug("[calMac]:cursorSourceBytes" + ISOUtils.hexString(cursorSourceBytes2));
                    }
                }
                this.logger.debug("[calMac]:cursorSourceBytes" + (cursorSourceBytes2 == null ? null : ISOUtils.hexString(cursorSourceBytes2)));
                if (cursorSourceBytes2 != null) {
                    byte[] toPinpadBytes = new byte[16];
                    System.arraycopy(cursorSourceBytes2, 0, toPinpadBytes, 0, 16);
                    return toPinpadBytes;
                }
                return null;
            } else if (macFlag == 1) {
                byte[] firstBlock = new byte[16];
                System.arraycopy(srcBytes, 0, firstBlock, 0, 16);
                this.logger.debug("[calMac]:cursorSourceBytes" + ISOUtils.hexString(firstBlock)+srcBytes.length);
                if (srcBytes.length > 16) {
                    int jishu = srcBytes.length / 16;
                    //计算有多少分块
                    for(int i =0;i<jishu-1;i++){
                        byte[] tempBytes = new byte[16] ;
                        System.arraycopy(srcBytes, 16*(i+1), tempBytes, 0, 16);
                        firstBlock = this.channel.xor(firstBlock, tempBytes);
                        this.logger.debug("[calMac]:cursorSourceBytes-pinpadPackage.xor" + ISOUtils.hexString(firstBlock));

                    }
                }
                this.logger.debug("[calMac]:cursorSourceBytes" + (firstBlock == null ? null : ISOUtils.hexString(firstBlock)));
                byte[] tempBytes = ISOUtils.hexString(firstBlock).getBytes();

                this.logger.debug("[calMac]:cursorSourceBytes 32hex:" + (tempBytes == null ? null : ISOUtils.hexString(tempBytes)));
                byte[] tempBlock1 = new byte[16];
                byte[] tempBlock2 = new byte[16];

                System.arraycopy(tempBytes, 0, tempBlock1, 0, 16);
                System.arraycopy(tempBytes, 16, tempBlock2, 0, 16);
                this.logger.debug("" + ISOUtils.hexString(tempBlock1));

                this.logger.debug("" + ISOUtils.hexString(tempBlock2));
                byte[] plainText = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, tempBlock1);
                this.logger.debug("" + (plainText == null ? null : ISOUtils.hexString(plainText)));
                byte[] finalBlock = this.channel.xor(plainText, tempBlock2);
                this.logger.debug("[calMac]:tempBlock" + (finalBlock == null ? null : ISOUtils.hexString(finalBlock)));

                plainText = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, finalBlock);
                this.logger.debug("" + (plainText == null ? null : ISOUtils.hexString(plainText)));
                if (plainText != null) {
                    byte[] bytespinpad = ISOUtils.hexString(plainText).getBytes();
                    byte[] bytes = new byte[16];
                    System.arraycopy(bytespinpad, 0, bytes, 0, 16);
                    return bytes;
                }
                return null;
            }
        }

        String pinpadPackage = channel.padTo8Bytes(srcBytes) == null ? null : ISOUtils.hexString(channel.padTo8Bytes(srcBytes));
        this.logger.debug("[calMac]:cursorSourceBytessrc" + pinpadPackage);
        if (pinpadPackage != null) {
            srcBytes = ISOUtils.hex2byte(pinpadPackage);
            byte[] srcFirstBlock = new byte[8];
            System.arraycopy(srcBytes, 0, srcFirstBlock, 0, 8);
            if (macAlgorithm == MacAlgorithm.MAC_X919) {
                if (srcBytes.length > 8) {
                    byte[] last8byte = new byte[8];

                    byte[] top8byte = new byte[srcBytes.length - 8];
                    System.arraycopy(srcBytes, srcBytes.length - 8, last8byte, 0, 8);
                    System.arraycopy(srcBytes, 0, top8byte, 0, srcBytes.length - 8);
                    this.logger.debug("[calMac]:cursorSourceBytes后8个字节数据" + (last8byte == null ? "null" : ISOUtils.hexString(last8byte)));
                    this.logger.debug("[calMac]:cursorSourceBytes前部分数据" + (top8byte == null ? "null" : ISOUtils.hexString(top8byte)));


                    this.logger.debug("[calMac]:cursorSourceBytes" + ISOUtils.hexString(srcFirstBlock));
                    byte[] newData = this.desEncrypt(48, workingKeyIndex, instanceCount, srcFirstBlock);

                    this.logger.debug("[calMac]:cursorSourceBytes----des--" + ISOUtils.hexString(newData));

                    for (int i = 0; i < top8byte.length / 8 - 1; i++) {
                        byte[] tempBytes = new byte[8];
                        System.arraycopy(top8byte, 8 * (i + 1), tempBytes, 0, 8);
                        this.logger.debug("[calMac]:cursorSourceBytes-tempBytes--" + ISOUtils.hexString(tempBytes));
                        byte[] firstBlockXor = this.channel.xor(newData, tempBytes);
                        this.logger.debug("[calMac]:cursorSourceBytes--pinpadPackage.xor-" + ISOUtils.hexString(firstBlockXor));
                        newData = this.desEncrypt(48, workingKeyIndex, instanceCount, firstBlockXor);
                        this.logger.debug("[calMac]:cursorSourceBytes----des--" + ISOUtils.hexString(newData));

                    }
                    byte[] pinpadPackageXor = this.channel.xor(newData, last8byte);
                    byte[] cursorSourceBytes5 = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, pinpadPackageXor);
                    this.logger.debug("" + (cursorSourceBytes5 == null ? "null" : ISOUtils.hexString(cursorSourceBytes5)));
                    return cursorSourceBytes5;
                }
                byte[] cursorSourceBytes5 = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, srcFirstBlock);
                return cursorSourceBytes5;
            } else if (macAlgorithm == MacAlgorithm.MAC_X99) {
                if (srcBytes.length > 8) {
                    this.logger.debug("[calMac]:cursorSourceBytes" + ISOUtils.hexString(srcFirstBlock));
                    byte[] newData = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, srcFirstBlock);
                    this.logger.debug("[calMac]:cursorSourceBytes----des--" + ISOUtils.hexString(newData));
                    for (int i = 0; i < srcBytes.length / 8 - 1; i++) {
                        byte[] tempBytes = new byte[8];
                        System.arraycopy(srcBytes, 8 * (i + 1), tempBytes, 0, 8);
                        this.logger.debug("[calMac]:cursorSourceBytes-tempBytes--" + ISOUtils.hexString(tempBytes));
                        byte[] firstBlockXor = this.channel.xor(newData, tempBytes);
                        this.logger.debug("[calMac]:cursorSourceBytes--pinpadPackage.xor-" + ISOUtils.hexString(firstBlockXor));
                        newData = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, firstBlockXor);
                        this.logger.debug("[calMac]:cursorSourceBytes----des--" + ISOUtils.hexString(newData));
                    }
                    return newData;
                }
                byte[] cursorSourceBytes5 = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, srcFirstBlock);
                return cursorSourceBytes5;
            } else {
                if (srcBytes.length > 8) {
                    for (int i = 0; i < srcBytes.length / 8 - 1; i++) {
                        byte[] tempBytes = new byte[8];
                        System.arraycopy(srcBytes, 8 * (i + 1), tempBytes, 0, 8);
                        srcFirstBlock = this.channel.xor(srcFirstBlock, tempBytes);
                    }
                }

                this.logger.debug("[calMac]:cursorSourceBytes" + ISOUtils.hexString(srcFirstBlock)+"cursorSourceByteslen"+srcFirstBlock.length);
                if (macAlgorithm == MacAlgorithm.MAC_9606) {
                    byte[] cursorSourceBytes5 = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, srcFirstBlock);
                    return cursorSourceBytes5;
                }
                byte[] tempBytes = ISOUtils.hexString(srcFirstBlock).getBytes();

                this.logger.debug("[calMac]:cursorSourceBytes" + ISOUtils.hexString(tempBytes));
                byte[] tempBlock1 = new byte[8];
                byte[] tempBlock2 = new byte[8];

                System.arraycopy(tempBytes, 0, tempBlock1, 0, 8);

                System.arraycopy(tempBytes, 8, tempBlock2, 0, 8);
                this.logger.debug("" + ISOUtils.hexString(tempBlock1));

                this.logger.debug("" + ISOUtils.hexString(tempBlock2));
                byte[] plainText = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, tempBlock1);
                this.logger.debug("" + (plainText == null ? null : ISOUtils.hexString(plainText)));
                byte[] finalBlock = this.channel.xor(plainText, tempBlock2);
                this.logger.debug("[calMac]:tempBlock" + (finalBlock == null ? null : ISOUtils.hexString(finalBlock)));

                plainText = this.desEncrypt(masterKeyIndex, workingKeyIndex, instanceCount, finalBlock);
                this.logger.debug("" + (plainText == null ? null : ISOUtils.hexString(plainText)));
                if (plainText != null) {
                    byte[] bytespinpad = ISOUtils.hexString(plainText).getBytes();
                    byte[] bytes = new byte[8];
                    System.arraycopy(bytespinpad, 0, bytes, 0, 8);
                    return bytes;
                }
                return null;


            }

        } else {
            return null;
        }

    }
}
