package com.newland.me.module.pinpad;

import com.newland.me.command.pinpad.DecryptRequest;
import com.newland.me.command.pinpad.ExtKeyboardRequest;
import com.newland.me.command.pinpad.MainKeyLoadRequest;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExtTransResult;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * 外置密码键盘模块
 */
public class ExternalPinpadModule extends AbstractDeviceModule implements
        ExternalPinInput {

    /**
     * 控制字符包
     */
    private static final byte ETX_CODE = 0x03;

    /**
     * 起始字节
     */
    private static final byte [] STX_BYTES = {0x02};

    /**
     * 发送MAC给密码键盘的命令
     */
    private static final byte[] CMD_MAC_SELECTOR = {(byte)'/'};

    private ExternalPinpadType pinpadType = ExternalPinpadType.PP60;

    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinpadModule.class);

    //SP10加解密及安全输入密码时用的工作密钥索引
    private static int workingKeyIndex = 0;
    private static final int DEFAULT_FLAG = 0x00;
    //上次激活的工作密钥信息
    private int lastKeyIndex = -1;
    private int activeKeyVersion = -1;
    private int activeKeySlot = -1;
    private WorkingKeyType currentWorkingKeyType = null;


    @Override
    public byte[] decrypt(final WorkingKey key, final EncryptType encryptType, byte[] data,
                          byte[] iv, int keyIndex) {
        if (pinpadType == ExternalPinpadType.PP60) {
            DecryptRequest.DecryptResponse response = (DecryptRequest.DecryptResponse) execute(new DecryptRequest(key, encryptType, data, iv, keyIndex));
            return response.getDecryptedData();
        } else if (pinpadType == ExternalPinpadType.SP10) {

            if (data == null || data.length < 1) {
                logger.error("待计算数据不能为空");
                return null;
            }
            if (encryptType == EncryptType.ENCRYPT_CBC) {
                logger.error("");
                throw new UnsupportedOperationException("不支持CBC模式解密操作");
            }

            String wkData = loadProperty("DATAENCRYPT");
            logger.debug("--------wkData length:" + (wkData == null ? 0 : wkData.length()));
            boolean keyActivity = loadWorkingKey(0x31, keyIndex, workingKeyIndex, ISOUtils.hex2byte(wkData), WorkingKeyType.DATAENCRYPT);
            if (!keyActivity) {
                logger.error("磁道秘钥不存在");
                return null;
            }
            lastKeyIndex = -1;
            activeKeyVersion = -1;
            activeKeySlot = -1;
            currentWorkingKeyType = null;
            logger.debug("------input:" + (data == null ? null : ISOUtils.hexString(data)));
            byte[] dataToDecrypt = encryptData(data, data.length);
            logger.debug("------dataToDecry:" + (dataToDecrypt == null ? null : ISOUtils.hexString(dataToDecrypt)));

            // 填充字符
            byte[] cfd = new byte[dataToDecrypt.length + 6];
            cfd[0] = 0x1b;  // ESC
            cfd[1] = 0x6b;
            cfd[2] = (byte)keyIndex;
            cfd[3] = (byte)workingKeyIndex;
            System.arraycopy(dataToDecrypt, 0, cfd, 4, dataToDecrypt.length);
            cfd[4+dataToDecrypt.length] = 0x0d;
            cfd[5+dataToDecrypt.length] = 0x0a;
            logger.debug("------payload:" + (cfd == null ? null : ISOUtils.hexString(cfd)));
            byte[] res1 = sendFrame(null, cfd, 5);
            if (res1 == null || res1.length <1) {
                logger.error("");
                return null;
            }

            byte[] rspDecryKeyCode = readResponse(new byte[]{}, 5);
            logger.debug("rspDecryKeyCode:" + (res1 == null ? null : ISOUtils.hexString(rspDecryKeyCode)));

            byte[] b1 = new byte[] { rspDecryKeyCode[rspDecryKeyCode.length-1] };
            byte[] b2 = new byte[] { (byte) 0x02 };
            if (!Arrays.equals(b1, b2)) {
                logger.error("解密计算，响应格式不对，是0x02开头");
                return null;
            }

            // 接收密文长度响应
            byte[] cipherLenRes = readResponse(new byte[]{}, 60);

            // 再分配一个长度就是密文的长度
            int cipherLen = cipherLenRes[cipherLenRes.length-1];
            logger.debug("解密结果长度："+cipherLen);

            // 申请一个接收密文的数组
            byte[] lenTo = encodeLength(cipherLen);
            byte[] csd = new byte[] {(byte) 0xC0,0x02,0x00,0x3C, lenTo[0],lenTo[1]};
            byte[] cipherPin = readResponse(csd, 60);
            logger.debug(""+(cipherPin==null?"null":ISOUtils.hexString(cipherPin)));
            byte[] cipher = new byte[cipherLen];
            System.arraycopy(cipherPin,cipherPin.length-cipherLen,cipher,0,cipherLen);
            byte[] b = decryptData(cipher, cipherLen);
            logger.debug("最终获得解密的结果："+(b==null?"null":ISOUtils.hexString(b)));
            return b;
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {

            byte[] b = new byte[]{0x38, 0x30};
            String data2 = encryptBlock(data) == null ? null : ISOUtils.hexString(encryptBlock(data));
            logger.debug(""+data2);
            byte[] inputData = ISOUtils.hex2byte(data2);
            byte[] temp = null;
            if (encryptType == EncryptType.ENCRYPT_CBC) {
                temp = new byte[6+inputData.length+iv.length];
            }else {
                temp = new byte[6+inputData.length];
            }

            temp[0] = (byte)(key.getIndex());
            if (encryptType == EncryptType.ENCRYPT_ECB) {
                temp[1] = 0x04;
            } else {
                temp[1] = 0x03;
            }
            byte[] lenByte = ISOUtils.intToBytes(inputData.length, 2, true);
            System.arraycopy(lenByte,0,temp,2,lenByte.length);
            System.arraycopy(inputData,0,temp,4,inputData.length);
            temp[4+inputData.length] = 0x00;
            temp[5+inputData.length] = 0x00;

            if (encryptType==EncryptType.ENCRYPT_CBC) {
                System.arraycopy(iv, 0, temp, 6+inputData.length, iv.length);
            }

            byte[] res = sendFrame(b, temp, 5);
            if (res == null || res[0] == 0x15) {
                logger.debug(""+(res==null?"null":ISOUtils.hexString(res)));
                throw new DeviceRTException(-103, "decrypt data failed,res="+
                        (res==null?"null":ISOUtils.hexString(res)));

            } else {
                logger.debug(""+(res==null?"null":ISOUtils.hexString(res)));
                reset();
                b = new byte[]{res[0],res[1]};
                if (Arrays.equals(b,new byte[]{})) {
                    b = new byte[]{res[4],res[5]};
                    if (Arrays.equals(b,new byte[]{0x30,0x30})) {
                        byte[] lenByte2 = new byte[2];
                        System.arraycopy(res,6,lenByte2,0,lenByte2.length);
                        logger.debug("数据解密结果长度"+(lenByte2==null?"null":ISOUtils.hexString(lenByte2)));
                        logger.debug(""+ISOUtils.bytesToInt(lenByte2,0,2,true));
                        byte[] ddi = new byte[ISOUtils.bytesToInt(lenByte2,0,2,true)];
                        System.arraycopy(res,8,ddi,0,ISOUtils.bytesToInt(lenByte2,0,2,true));
                        return ddi;
                    } else {
                        logger.error("");
                        String errorStr = "Error";
                        String err_code = new String(new byte[]{res[4], res[5]});
                        if ("02".equals(err_code)) {
                            errorStr = "General error";
                        } else if ("42".equals(err_code)) {
                            errorStr = "bad key tag";
                        } else if ("43".equals(err_code)) {
                            errorStr = "bad key index";
                        } else if ("45".equals(err_code)) {
                            errorStr = "bad data length ";
                        }
                        throw new DeviceRTException(
                                -103,
                                "decrypt data failed: AnswerCode = "
                                        + err_code
                                        + "ERROR = " + errorStr+",res="+
                                        (res==null?"null":ISOUtils.hexString(res)));
                    }
                } else {
                    throw new DeviceRTException(-103, "decrypt data failed,res="+
                            (res==null?"null":ISOUtils.hexString(res)));
                }
            }
        }
        return null;
    }


    @Override
    public byte[] loadMainKey(int mainKeyIndex, byte[] keyValue) {
        logger.debug("------loadMainKey-----" + "mainKeyIndex:" + mainKeyIndex);
        if (pinpadType == ExternalPinpadType.PP60) {

            MainKeyLoadRequest.MainKeyLoadResponse response = (MainKeyLoadRequest.MainKeyLoadResponse) execute(new MainKeyLoadRequest(mainKeyIndex, keyValue), 5L, TimeUnit.SECONDS);
            String err_code = response.getAnswerCode();
            String errorStr = "Error";
            if (!"00".equals(err_code)) {
                if ("41".equals(err_code)) {
                    errorStr = "Kcv error";
                } else if ("43".equals(err_code)) {
                    errorStr = "Invalid index";
                } else if ("45".equals(err_code)) {
                    errorStr = "Mainkey data length error";
                }
                throw new DeviceRTException(
                        -103,
                        "load main key failed: AnswerCode = "
                                + err_code
                                + "ERROR = " + errorStr);
            }
            byte[] kcv = response.getCheckValue();
            logger.debug("load mk check:" + Dump.getHexDump(kcv));
            return kcv;
        } else if (pinpadType == ExternalPinpadType.SP10) {
            if (mainKeyIndex < 0 || mainKeyIndex > 167) {
                logger.error("-----------参数错误,主密钥索引不在0-167范围内");
                throw new DeviceInvokeException(
                        "主密钥索引不在0-167");
            }
            lastKeyIndex = -1;
            activeKeyVersion = -1;
            activeKeySlot = -1;
            currentWorkingKeyType = null;
            if (!loadMasterKey(keyValue, mainKeyIndex)) {
                throw new DeviceRTException(-103, "load main key failed");
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] b = new byte[]{0x35, 0x30};
            byte[] temp = new byte[6 + keyValue.length];
            temp[0] = 0x00;
            temp[1] = 0x00;
            temp[2] = 0x03;
            temp[3] = (byte)mainKeyIndex;  //指定主密钥存储位置
            byte[] lenByte = ISOUtils.intToBytes(keyValue.length, 2, true);
            System.arraycopy(lenByte,0,temp,4,lenByte.length);
            System.arraycopy(keyValue,0,temp,6,keyValue.length);
            byte[] res = sendFrame(b, temp, 5);
            if (res == null || res[0] == 0x15) {
                logger.debug("明文装载主密钥失败，响应结果"+(res==null?"null":ISOUtils.hexString(res)));
                throw new DeviceRTException(-103, "load main key failed,res="
                        +(res==null?"null":ISOUtils.hexString(res)));

            } else {
                reset();
                logger.debug("明文装载主秘钥响应结果"+(res==null?"null":ISOUtils.hexString(res)));
                b = new byte[]{res[0],res[1]};
                if (Arrays.equals(b,new byte[]{})) {
                    b = new byte[]{res[3], res[4]};
                    if (Arrays.equals(b, new byte[]{0x30, 0x30})) {
                        logger.debug("明文装载主密钥成功");
                    } else {
                        logger.error("明文装载主密钥失败");
                        String errorStr = "Error";
                        String err_code = new String(new byte[]{res[3], res[4]});
                        if ("02".equals(err_code)) {
                            errorStr = "General error";
                        } else if ("42".equals(err_code)) {
                            errorStr = "bad key tag";
                        } else if ("43".equals(err_code)) {
                            errorStr = "bad key index";
                        } else if ("45".equals(err_code)) {
                            errorStr = "bad data length ";
                        } else if ("46".equals(err_code)) {
                            errorStr = "Invalid block";
                        }
                        throw new DeviceRTException(
                                -103,
                                "load main key failed: AnswerCode = "
                                        + err_code
                                        + "ERROR = " + errorStr+",res="+
                                        (res==null?"null":ISOUtils.hexString(res)));
                    }
                }else {
                    throw new DeviceRTException(-103, "load main key failed,res="
                            +(res==null?"null":ISOUtils.hexString(res)));
                }
            }
        }
        return null;
    }

    @Override
    public ExtTransResult extKeyboardUnvTransmission(int cmdType, int time, TimeUnit timeUnit,
                                                     byte[] reqData) {

        if (pinpadType == ExternalPinpadType.PP60) {
            long timeout = timeUnit.toMillis(time);
            ExtKeyboardRequest.ExtKeyboardResponse extKeyboardResponse = (ExtKeyboardRequest.ExtKeyboardResponse) execute(new ExtKeyboardRequest(cmdType,
                    (int) timeout, reqData), timeout + 3000, TimeUnit.MILLISECONDS);
            if (extKeyboardResponse == null) {
                return null;
            } else {
                return new ExtTransResult(extKeyboardResponse.getResultCode(), extKeyboardResponse.getData());
            }
        } else if (pinpadType == ExternalPinpadType.SP10) {
            throw new UnsupportedOperationException("");
        }

        return null;
    }

    /**
     * 安全密码键盘输入
     * @param pinAlgorithm 密码算法
     * @param minPinLength 最小密码长度
     * @param maxPinLength 最大密码长度
     * @param keyType    密钥主索引
     * @param accountNo  账号可以为空
     * @param timeout    读取超时时间
     * @param pinInputListener 输入密码事件监听
     */
    public void startPinEntry(final int pinAlgorithm, final int minPinLength, final int maxPinLength,
                              final int keyType,
                              final String accountNo, final int timeout,
                              final DeviceEventListener<PinInputEvent> pinInputListener) {

        String pininput = "";
        if (pinAlgorithm == 0x31) {
            pininput = loadProperty("PININPUT");
        } else {
            pininput = loadProperty("PININPUT_SM4");
        }
        if (pininput == null || pininput.length() == 0) {
            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
            return;
        }
        boolean b = loadWorkingKey(pinAlgorithm, keyType, workingKeyIndex, ISOUtils.hex2byte(pininput), WorkingKeyType.PININPUT);
        if (!b) {
            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
            return;
        }
        lastKeyIndex = -1;
        activeKeyVersion = -1;
        activeKeySlot = -1;
        currentWorkingKeyType = null;
        boolean b1 = activateWorkingKey(pinAlgorithm, keyType,workingKeyIndex);
        boolean b2 = setPinLengthRange(minPinLength,maxPinLength);
        if (!b1) {
            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException("激活工作密钥失败")), null);
            return;
        }
        if (!b2) {
            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException("设置密码长度失败")), null);
            return;
        }

        String cardNo = "";
        if (keyType < 0 || keyType > 167) {
            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException(
                    "主密钥索引不在0-167范围内")), null);
            return;
        }

        //将卡号分配到cardNo变量上，不足16位时右补0
        if (accountNo != null && !"".equals(accountNo)) {
            cardNo = accountNo;
            if (accountNo.length() < 16) {
                int i = 16 - accountNo.length();
                while (i > 0) {
                    cardNo = cardNo + "0";
                    i--;
                }
            }
        } else {
            logger.debug("不带主账号加密");
            cardNo = "0000000000000000";
        }
        logger.debug("完整的的卡号：" + cardNo);

        // 取除最后一位校验位外的卡号右12位
        cardNo = cardNo.substring(cardNo.length() - 13,
                cardNo.length() - 1);
        logger.debug("截取后的卡号：" + cardNo);

        logger.debug("截取后的卡号：" + cardNo.getBytes().length);

        byte[] data = new byte[17];
        data[0] = 0x1b;
        data[1] = 'X';
        data[2] = 0x30;
        System.arraycopy(cardNo.getBytes(), 0, data, 3,
                12);
        data[15] = 0x0d;
        data[16] = 0x0a;

        byte[] res1 = sendFrame(null, data, timeout);
        if (res1 == null) {
            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException(
                    "")), null);
            return;
        }

        byte[] b11 = encodeLength(timeout);
        try {
            byte[] csd = new byte[]{(byte) 0xC0, 0x02, b11[0], b11[1], 0x00, 0x01};
            byte[] res = readResponse(csd, timeout);
            logger.debug(""+(res==null?"null":ISOUtils.hexString(res)));
            if (res == null||Arrays.equals(new byte[] {res[res.length-1]}, new byte[] {(byte) 0x55})) {
                logger.debug("");
                pinInputListener.onEvent(new PinInputEvent(), null);
                return;
            } else if(Arrays.equals(new byte[] {res[res.length-1]}, new byte[] {(byte) 0x56})) {
                logger.debug("");
                PinInputEvent pinInputEvent = new PinInputEvent(0, null, null);
                pinInputListener.onEvent(pinInputEvent, null);
                return;
            } else if (Arrays.equals(new byte[] {res[res.length-1]}, new byte[] {(byte) 0x02})) {
                logger.debug("");
                byte[] pinLengthRes = readResponse(csd, timeout);
                byte pinLength = pinLengthRes[pinLengthRes.length - 1];
                logger.debug(""+pinLength);
                byte[] pinLen = encodeLength(pinLength);
                csd = new byte[]{(byte) 0xC0, 0x02, b11[0], b11[1], pinLen[0], pinLen[1]};
                byte[] pinKeyPinBlock = readResponse(csd, timeout);
                logger.debug(""+(pinKeyPinBlock==null?"null":ISOUtils.hexString(pinKeyPinBlock)));
                byte[] cipherPin = new byte[pinLength];
                System.arraycopy(pinKeyPinBlock,pinKeyPinBlock.length-pinLength,cipherPin,0,pinLength);
                PinInputEvent pinInputEvent = new PinInputEvent(pinLength, decryptData(cipherPin, pinLength), null);
                pinInputListener.onEvent(pinInputEvent, null);
                logger.debug("加密后的密码："+ (decryptData(cipherPin, pinLength) == null? "null": ISOUtils.hexString(decryptData(cipherPin, pinLength))));
                return;
            }  else if (Arrays.equals(new byte[] {res[res.length-1]}, new byte[] {(byte) 0x00})) {
                logger.debug("");
                PinInputEvent pinInputEvent = new PinInputEvent();
                pinInputListener.onEvent(pinInputEvent, null);
                return;
            } else {
                pinInputListener.onEvent(new PinInputEvent(
                        new DeviceInvokeException("")), null);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getCause();
            if (e.fillInStackTrace() instanceof ProcessTimeoutException) {
                checkReady();
                checkReady();
                pinInputListener.onEvent(new PinInputEvent(new ProcessTimeoutException(
                        "")), null);
                return;
            } else {
                checkReady();
                pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException(
                        ""+e)), null);
                return;
            }
        }
    }
}
