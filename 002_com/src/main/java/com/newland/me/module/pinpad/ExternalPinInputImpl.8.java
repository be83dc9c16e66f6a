package com.newland.me.module.pinpad;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.PinpadExtParams;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.DeviceModule;
import com.newland.ndk.NdkApiManager;
import com.newland.ndk.h.ST_SEC_RSA_KEY;
import java.util.Arrays;
import java.util.List;

/**
 * Drives an external pinpad over the channel field and reports every outcome to the listener,
 * including success, cancel, timeout and errors. pinpadType is never reassigned here, so only the
 * SP100_OVERSEAS branches run unless it is changed.
 */
public class ExternalPinInputImpl extends DeviceModule implements ExternalPinInput {
    private ExternalPinpadType pinpadType = ExternalPinpadType.SP100_OVERSEAS;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputImpl.class);
    public PinpadChannel channel;
    private static final byte[] APDU_SP100 = {(byte) 0x33, (byte) 0x32};
    private static final byte[] TERMINATE_SUCCESS = {(byte) 0x33, (byte) 0x33};
    private static final byte[] ENCRYPT_PINBLOCK = {(byte) 0x64, (byte) 0x38};
    private static final byte[] OFFLINE_RESULT = {(byte) 0x64, (byte) 0x39};

    @Override
    public void startExternalPinInput(KeyManageType keyManagement, int masterKeyIndex, int workingKeyIndex,
                                      String pan, int timeOut, DeviceEventListener<PinInputEvent> listener,
                                      PinpadExtParams pinpadExtParams) {
        logger.debug("[startExternalPinInput]:externalPinpadType:" + pinpadType);
        logger.debug("[startExternalPinInput]:keyManagement:" + keyManagement + "; masterKeyIndex:" + masterKeyIndex + "; workingKeyIndex");
        logger.debug("[startExternalPinInput]:pan:" + pan + "; timeout:" + timeOut + ",pinInputListener:" + listener + "; pinpadExtParams:" + pinpadExtParams);
        // When no extra parameters are given, a null pan means no account is used and any other
        // pan means it is. Both defaults take a PIN of 0 to 6 digits. From here on pinpadExtParams
        // is never null.
        if (pinpadExtParams == null) {
            if (pan == null) { //当卡号等于空时，默认无需卡号输入
                pinpadExtParams = new PinpadExtParams(AccountInputType.UNUSE_ACCOUNT, 0, 6);
            } else { //默认需要卡号输入
                pinpadExtParams = new PinpadExtParams(AccountInputType.USE_ACCOUNT, 0, 6);
            }
        }

        if (pinpadType == ExternalPinpadType.SP10) {
            // SP10 gets three extra seconds on top of the caller's timeout.
            int sp10_time = timeOut + 3;
            if (keyManagement == KeyManageType.MKSK) {
                // Only USE_ACCOUNT and UNUSE_ACCOUNT are accepted. Any other account type throws
                // to the caller instead of reaching the listener.
                if (pinpadExtParams.getAcctInputType() == AccountInputType.USE_ACCOUNT) { //需要卡号输入
                    try {
                        // Mode byte 0x31 is used for MKSK and 0x32 for SM4. Exceptions from
                        // runPinInput go to the listener as a DeviceInvokeException rather than
                        // being thrown.
                        runPinInput((byte) 0x31, pinpadExtParams.getInputMinLen(), pinpadExtParams.getInputMaxLen(),
                                masterKeyIndex, pan, sp10_time, listener);
                    } catch (Exception e) {
                        e.getMessage();
                        listener.onEvent(new PinInputEvent(new DeviceInvokeException("Exception. " + e.getMessage())), null);
                    }
                } else if (pinpadExtParams.getAcctInputType() == AccountInputType.UNUSE_ACCOUNT) { //无需卡号输入
                    try {
                        runPinInput((byte) 0x31, pinpadExtParams.getInputMinLen(), pinpadExtParams.getInputMaxLen(),
                                masterKeyIndex, null, sp10_time, listener);
                    } catch (Exception e) {
                        e.getMessage();
                        listener.onEvent(new PinInputEvent(new DeviceInvokeException("Exception. " + e.getMessage())), null);
                    }
                } else { //判断是否需要卡号输入参数错误
                    throw new UnsupportedOperationException("Don`t support this account type.");
                }

            } else if (keyManagement == KeyManageType.SM4) {
                if (pinpadExtParams.getAcctInputType() == AccountInputType.USE_ACCOUNT) {
                    try {
                        runPinInput((byte) 0x32, pinpadExtParams.getInputMinLen(), pinpadExtParams.getInputMaxLen(),
                                masterKeyIndex, pan, sp10_time, listener);
                    } catch (Exception e) {
                        e.getMessage();
                        listener.onEvent(new PinInputEvent(new DeviceInvokeException("Exception. " + e.getMessage())), null);
                    }
                } else if (pinpadExtParams.getAcctInputType() == AccountInputType.UNUSE_ACCOUNT) {
                    try {
                        runPinInput((byte) 0x32, pinpadExtParams.getInputMinLen(), pinpadExtParams.getInputMaxLen(),
                                masterKeyIndex, null, sp10_time, listener);
                    } catch (Exception e) {
                        e.getMessage();
                        listener.onEvent(new PinInputEvent(new DeviceInvokeException("Exception. " + e.getMessage())), null);
                    }
                } else {
                    throw new UnsupportedOperationException("Don`t support this account type.");
                }
            } else {
                throw new UnsupportedOperationException("Don`t support this key manage type or algorithm");
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] bstip0 = new byte[0];
            byte[] bstip1 = new byte[0];
            byte[] bstip2 = new byte[0];
            byte[] bstip3 = new byte[0];
            // An absent or empty pan is replaced with sixteen ASCII zeros, so panbuff is never
            // empty and the layout offsets below stay valid.
            if ((pan == null) || ("".equals(pan))) {
                logger.debug("[startExternalPinInput]Don't have pan.");
                pan = "0000000000000000";
            }
            logger.debug("[startExternalPinInput]workingKeyIndex:" + workingKeyIndex);
            // This uses the platform default charset. The pan is expected to be ASCII digits, one
            // byte each.
            byte[] panbuff = pan.getBytes();
            byte[] tag = APDU_SP100; //等待接收
            // The 14 fixed bytes are apdu[0..9] (with the pan inserted after apdu[2]) plus four
            // 0x1c tip separators. For example, a 16-digit pan with no tips gives 30 bytes, with
            // the separators at 26 to 29.
            byte[] apdu = new byte[14 + panbuff.length]; //加密PIN
            // Tip texts are read from the first four list entries only, and entries past the
            // fourth are ignored. A list shorter than four throws IndexOutOfBounds. The catch then
            // falls back to no tips at all, even for the entries already encoded.
            if ((pinpadExtParams != null) && (pinpadExtParams.getTipMSG() != null) && (pinpadExtParams.getTipMSG().size() > 0)) {
                try {
                    List<String> list = pinpadExtParams.getTipMSG();
                    if ((list.get(0) == null) || (list.get(0).length() <= 0)) { //输密文档提示
                        bstip0 = new byte[0];
                    } else {
                        bstip0 = list.get(0).getBytes("GB2312");
                    }

                    if ((list.get(1) == null) || (list.get(1).length() <= 0)) { //输入正确密码提示
                        bstip1 = new byte[0];
                    } else {
                        bstip1 = list.get(1).getBytes("GB2312");
                    }
                    if ((list.get(2) == null) || (list.get(2).length() <= 0)) { //第一次正确密码提示
                        bstip2 = new byte[0];
                    } else {
                        bstip2 = list.get(2).getBytes("GB2312");
                    }
                    if ((list.get(3) == null) || (list.get(3).length() <= 0)) {//第二次正确密码提示
                        bstip3 = new byte[0];
                    } else {
                        bstip3 = list.get(3).getBytes("GB2312");
                    }
                    // Each tip takes exactly its GB2312 byte length, so the buffer size must be
                    // recomputed from all four.
                    apdu = new byte[14 + panbuff.length + bstip0.length + bstip1.length + bstip2.length + bstip3.length];
                } catch (Exception e) {
                    e.printStackTrace();
                    bstip0 = new byte[0];
                    bstip1 = new byte[0];
                    bstip2 = new byte[0];
                    bstip3 = new byte[0];
                    apdu = new byte[14 + panbuff.length];
                }
            }
            // The index and every later single-byte field are narrowed with a byte cast. Values
            // above 255 wrap, so a 300-second timeout is sent as 44.
            apdu[0] = (byte) workingKeyIndex; //密钥索引
            // The key-type codes are 0 for MKSK, 1 for DUKPT, 2 for MKSK_AES and 3 for SM4. Any
            // other type throws before anything is sent.
            switch (keyManagement) {
                case MKSK:
                    apdu[1] = (byte) 0;//密钥类型 0-MKSK 1-DUKPT 2-MKSK_AES 3-SM4
                    break;
                case SM4:
                    apdu[1] = (byte) 3;//密钥类型 0-MKSK 1-DUKPT 2-MKSK_AES 3-SM4
                    break;
                case DUKPT:
                    apdu[1] = (byte) 1;//密钥类型 0-MKSK 1-DUKPT 2-MKSK_AES 3-SM4
                    break;
                case MKSK_AES:
                    apdu[1] = (byte) 2;//密钥类型 0-MKSK 1-DUKPT 2-MKSK_AES 3-SM4
                    break;
                default:
                    throw new UnsupportedOperationException("Don`t support this key manage type.");
            }
            apdu[2] = (byte) 0; //密码加密模式
            logger.debug("[startExternalPinInput]:clearPan：" + ISOUtils.hexString(panbuff));
            // The pan starts at offset 3, so every later field is addressed relative to
            // panbuff.length.
            System.arraycopy(panbuff, 0, apdu, 3, panbuff.length);
            apdu[3 + panbuff.length] = 0x1c; //主账号结束
            apdu[4 + panbuff.length] = (byte) 0x01; //密码最小长度
            apdu[5 + panbuff.length] = (byte) 0x00; //密码的最大输入长度（不含填充数字）
            // Only the maximum length from pinpadExtParams is sent. The minimum is always 1 and
            // getInputMinLen is not used on this path.
            apdu[6 + panbuff.length] = (byte) pinpadExtParams.getInputMaxLen(); //最大可填充的密码长度
            apdu[7 + panbuff.length] = (byte) 0x00;
            logger.debug("[startExternalPinInput]:timeOut：" + timeOut);
            apdu[8 + panbuff.length] = (byte) timeOut; //超时时间
            switch (keyManagement) {
                case SM4:
                    // SM4 also sets 0x06 in this byte. All other types send 0x00.
                    apdu[9 + panbuff.length] = (byte) 0x06;//切换密钥类型
                    break;
                default:
                    apdu[9 + panbuff.length] = (byte) 0x00; //加密密钥类型
                    break;
            }

            // Each tip is followed by a 0x1c, even when the tip is empty. The device therefore
            // always sees four separators and can tell which tips are missing.
            if (bstip0.length > 0) {
                System.arraycopy(bstip0, 0, apdu, 10 + panbuff.length, bstip0.length); //输密文档提示
            }
            apdu[10 + panbuff.length + bstip0.length] = 0x1c;
            if (bstip1.length > 0) {
                System.arraycopy(bstip1, 0, apdu, 11 + panbuff.length + bstip0.length, bstip1.length); //输入正确密码提示
            }
            apdu[11 + panbuff.length + bstip0.length + bstip1.length] = 0x1c;
            if (bstip2.length > 0) {
                System.arraycopy(bstip2, 0, apdu, 12 + panbuff.length + bstip0.length + bstip1.length, bstip2.length); //第一次正确密码提示
            }
            apdu[12 + panbuff.length + bstip0.length + bstip1.length + bstip2.length] = 0x1c;
            if (bstip3.length > 0) {
                System.arraycopy(bstip3, 0, apdu, 13 + panbuff.length + bstip0.length + bstip1.length + bstip2.length, bstip3.length); //第二次正确密码提示
            }

            apdu[13 + panbuff.length + bstip0.length + bstip1.length + bstip2.length + bstip3.length] = 0x1c;

            // The read waits five seconds longer than the on-device timeout, so the device reports
            // its own timeout ("01") before the channel gives up.
            byte[] ret = channel.transmit(tag, apdu, (timeOut + 5) * 1000, true);
            // A null reply or a leading 0x15 byte means the exchange failed. In that case
            // terminate is not called.
            if ((ret == null) || (ret[0] == 0x15)) {
                logger.error("[startExternalPinInput]:Input pin failure,res=" + (ret == null ? "null" : ISOUtils.hexString(ret)));
                listener.onEvent(new PinInputEvent(new DeviceInvokeException(new StringBuilder().append("Input pin failure,res=").append(ret == null ? "null" : ISOUtils.hexString(ret)).toString())), null);
                return;
            } else {
                channel.terminate();
                // The reply layout is: ret[0..1] is the tag, ret[3..4] is a two-character ASCII
                // status, ret[5] is the key pressed, ret[6] is the PIN length, and the PIN block
                // starts at ret[7].
                if (Arrays.equals(new byte[]{ret[0], ret[1]}, TERMINATE_SUCCESS))
                    if (Arrays.equals(new byte[]{ret[3], ret[4]}, new byte[]{0x30, 0x30})) {
                        logger.debug("[startExternalPinInput]:Input pin successful，key value" + ret[5]);
                        // Key 0x36 is cancel and is reported as an empty PinInputEvent. Key 0x30
                        // with length 0 means confirm was pressed with no digits, reported as a
                        // zero-length block.
                        if (Arrays.equals(new byte[]{ret[5]}, new byte[]{0x36})) {
                            logger.info("[startExternalPinInput]:Press cancel key");
                            listener.onEvent(new PinInputEvent(), null);
                            return;
                        }
                        if (Arrays.equals(new byte[]{ret[5]}, new byte[]{0x30})) {
                            if (ret[6] == 0x00) {
                                logger.debug("[startExternalPinInput]:Press confirmation key");
                                listener.onEvent(new PinInputEvent(0, new byte[0], null), null);
                                return;
                            }
                        }
                        byte pinLen = ret[6];
                        logger.debug("[startExternalPinInput]:Password length:" + pinLen);
                        byte[] pinBlock;
                        // The block is 16 bytes for SM4 and 8 bytes otherwise. It is copied only
                        // when the length is positive; otherwise an empty block is sent.
                        if (keyManagement == KeyManageType.SM4) {
                            pinBlock = new byte[16];
                        } else {
                            pinBlock = new byte[8];
                        }
                        if (pinLen > 0) {
                            System.arraycopy(ret, 7, pinBlock, 0, pinBlock.length);
                            logger.debug("[startExternalPinInput]:Get pin，response" + (pinBlock == null ? "null" : ISOUtils.hexString(pinBlock)));
                        } else {
                            pinBlock = new byte[0];
                        }
                        byte[] ksn = null;
                        // For DUKPT, the 10-byte KSN follows the PIN block. With an 8-byte block
                        // it occupies ret[15..24].
                        if (keyManagement == KeyManageType.DUKPT) {
                            ksn = new byte[10];
                            System.arraycopy(ret, 7 + pinBlock.length, ksn, 0, 10);
                        }
                        listener.onEvent(new PinInputEvent(pinBlock.length, pinBlock, ksn), null);
                        return;
                    } else {
                        logger.error("[startExternalPinInput]:Input pin failure");
                        String errorInfo = "Error";
                        String result = new String(new byte[]{ret[3], ret[4]});
                        // Status codes are ASCII pairs. "04" (cancel) and "01" (timeout) get their
                        // own events. Every other code is logged with a name and reported as a
                        // DeviceInvokeException carrying the raw reply.
                        if ("02".equals(result)) {
                            errorInfo = "General error";
                        } else if ("04".equals(result)) {
                            errorInfo = "Cancelled";
                            listener.onEvent(new PinInputEvent(), null);
                            return;
                        } else if ("42".equals(result)) {
                            errorInfo = " Bad Key Tag";
                        } else if ("43".equals(result)) {
                            errorInfo = "Bad Key Index";
                        } else if ("01".equals(result)) {
                            errorInfo = "Timeout";
                            logger.error("[startExternalPinInput]:time out.");
                            listener.onEvent(new PinInputEvent(new ProcessTimeoutException("输密码超时")), null);
                            return;
                        }
                        logger.error("[startExternalPinInput]:Input pin failure,errorInfo:" + errorInfo);
                        listener.onEvent(new PinInputEvent(new DeviceInvokeException(new StringBuilder().append("input pin  failed,res=").append(ret == null ? "null" : ISOUtils.hexString(ret)).toString())), null);
                        return;
                    }
                else {
                    logger.error("[startExternalPinInput]:input pin  failed,res=" + (ret == null ? "null" : ISOUtils.hexString(ret)));
                    listener.onEvent(new PinInputEvent(new DeviceInvokeException(new StringBuilder().append("input pin  failed,res=").append(ret == null ? "null" : ISOUtils.hexString(ret)).toString())), null);
                }


            }
        }
    }

    @Override
    public void startOfflinePinInput(int masterkeyIndex, KeyManageType AlgorithmMode,
                                     int timeout, byte[] modulus, byte[] exponent,
                                     DeviceEventListener<PinInputEvent> pinInputListener,
                                     PinpadExtParams pinpadExtParams) {
        try {
            logger.debug("[startOfflinePinInput]:KeyManageType:" + AlgorithmMode);
            logger.debug("[startOfflinePinInput]:masterKeyIndex:" + masterkeyIndex + ";timeout:" + timeout + ";pinInputListener:" +
                    pinInputListener + ";pinpadExtParams:" + pinpadExtParams + ";modulus:" + (modulus == null ? null :
                    ISOUtils.hexString(modulus) + ";exponent:" + (exponent == null ? null : ISOUtils.hexString(exponent))));
            //执行密码操作
            if (pinpadType == ExternalPinpadType.SP10) {
                logger.error("[startOfflinePinInput]:unsupport this operation");
                throw new UnsupportedOperationException("unsupport this operation");
            } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
                // A fixed 19-digit account is sent in place of a real pan. The same digits are
                // passed to NDK_SecVerifyPIN below, and the two must match.
                byte[] banpan = "1111111111111111111".getBytes();
                byte[] tag = ENCRYPT_PINBLOCK;
                // The buffer is 14 + 19 = 33 bytes. The fields run to bytes[30], so bytes[31] and
                // bytes[32] stay zero.
                byte[] bytes = new byte[14 + banpan.length];
                bytes[0] = (byte) 0x01;
                bytes[1] = (byte) masterkeyIndex;
                // algorithm code, also passed to NDK_SecVerifyPIN
                int cipherMode = 0;
                // Only MKSK (code 0), MKSK_AES (1) and SM4 (2) are allowed, and cipherMode carries
                // the same code. DUKPT and null throw, and the throw is turned into a listener
                // event by the outer catch.
                if (AlgorithmMode == KeyManageType.MKSK) {
                    bytes[2] = 0x00;
                } else if (AlgorithmMode == KeyManageType.MKSK_AES) {
                    bytes[2] = 0x01;
                    cipherMode = 1;
                } else if (AlgorithmMode == KeyManageType.SM4) {
                    bytes[2] = 0x02;
                    cipherMode = 2;
                } else {
                    throw new UnsupportedOperationException("unsupport this AlgorithmMode");
                }
                // The account is sent with its length as a prefix here, unlike the 0x1c-terminated
                // pan in the online request.
                bytes[3] = (byte) banpan.length;
                System.arraycopy(banpan, 0, bytes, 4, banpan.length);
                // The default maximum is 12 digits unless a positive maximum is given.
                byte maxPin = 0x0c;
                if ((pinpadExtParams != null) && (pinpadExtParams.getInputMaxLen() > 0)) {
                    maxPin = (byte) pinpadExtParams.getInputMaxLen();
                }
                bytes[4 + banpan.length] = maxPin;
                bytes[5 + banpan.length] = (byte) 0x00; //0x00–ECB；0x01–CBC（固定ECB）
                bytes[6 + banpan.length] = (byte) timeout;
                bytes[7 + banpan.length] = (byte) 0x00;
                // Four 0x1c separators with no tip text.
                bytes[8 + banpan.length] = (byte) 0x1c;
                bytes[9 + banpan.length] = (byte) 0x1c;
                bytes[10 + banpan.length] = (byte) 0x1c;
                bytes[11 + banpan.length] = (byte) 0x1c;
                //执行密码操作
                byte[] ret = channel.transmit(tag, bytes, timeout * 1000, true);
                // This exception is caught by the outer catch and delivered to the listener, so
                // callers never see it thrown.
                if ((ret == null) || (ret[0] == 0x15)) {
                    throw new DeviceRTException(-103, "Input pin failure,res=" + (ret == null ? "null" : ISOUtils.hexString(ret)));
                } else {
                    channel.terminate();
                    if (Arrays.equals(new byte[]{ret[0], ret[1]}, OFFLINE_RESULT)) {

                        if (Arrays.equals(new byte[]{ret[3], ret[4]}, new byte[]{0x30, 0x30})) {
                            logger.debug("[startOfflinePinInput]:Input pin successful，key value" + ret[5]);
                            if (Arrays.equals(new byte[]{ret[5]}, new byte[]{0x36})) //0x36取消
                            {
                                logger.info("[startOfflinePinInput]:Press cancel key");
                                pinInputListener.onEvent(new PinInputEvent(), null);
                                return;
                            }
                            if (Arrays.equals(new byte[]{ret[5]}, new byte[]{0x30})) {
                                if (ret[6] == 0x00) {
                                    logger.debug("[startOfflinePinInput]:Press confirmation key");
                                    pinInputListener.onEvent(new PinInputEvent(0, new byte[0], null), null);
                                    return;
                                }
                            }
                            byte pinLen = ret[6];
                            logger.debug("[startOfflinePinInput]:Password length:" + pinLen);
                            // The block is 16 bytes for MKSK_AES and SM4 and 8 bytes for MKSK. The
                            // encrypted key follows it, prefixed by its length byte. For example,
                            // with an 8-byte block the length is at ret[15] and the key starts at
                            // ret[16].
                            byte[] pinBlock = new byte[8];
                            if (AlgorithmMode != null) {
                                if ((AlgorithmMode == KeyManageType.MKSK_AES) || (AlgorithmMode == KeyManageType.SM4)) {
                                    pinBlock = new byte[16];
                                }
                            }
                            System.arraycopy(ret, 7, pinBlock, 0, pinBlock.length);
                            logger.debug("[startOfflinePinInput]:Get pin，response" + (pinBlock == null ? "null" : ISOUtils.hexString(pinBlock)));
                            // The length is a signed byte. A value of 0x80 or more is negative and
                            // makes the array allocation throw, which the outer catch reports.
                            byte encryptedKeyLen = ret[7 + pinBlock.length];
                            byte[] ens_pinkey = new byte[encryptedKeyLen];
                            System.arraycopy(ret, 8 + pinBlock.length, ens_pinkey, 0, encryptedKeyLen);
                            logger.debug("[startOfflinePinInput]:encryptedPinKey:" + (ens_pinkey == null ? null : ISOUtils.hexString(ens_pinkey)));

                            ST_SEC_RSA_KEY rsaKey = null;
                            int PinType = 0x00;

                            // An RSA key is built only when an exponent is given, and that also
                            // selects PinType 1. Its bit size is derived from the modulus length,
                            // for example 128 bytes gives 1024 bits, so the modulus must be
                            // non-null whenever the exponent is.
                            if (exponent != null) {
                                PinType = 0x01;
                                rsaKey = new ST_SEC_RSA_KEY();
                                rsaKey.usBits = modulus.length * 8;
                                rsaKey.sExponent = exponent;
                                rsaKey.sModulus = modulus;
                            }
                            byte[] finalPinBlock = new byte[16];
                            // The trailing NUL is included in the bytes, giving 20 bytes in all.
                            byte[] byteccount = "1111111111111111111\0".getBytes();
                            logger.debug("[startOfflinePinInput]:cipherPan:" + ISOUtils.hexString(byteccount) + ";offlinePinType:" + PinType);
                            logger.debug("[startOfflinePinInput]:rsaKey:" + rsaKey);
                            int result = NdkApiManager.getNdkApiManager().getSecN().NDK_SecVerifyPIN((byte) masterkeyIndex, (byte) cipherMode,
                                    encryptedKeyLen, ens_pinkey, byteccount, pinBlock.length, pinBlock, rsaKey, finalPinBlock, (byte) PinType);

                            // On success, only the first 8 bytes of the 16-byte result are
                            // reported, whatever the algorithm.
                            if (result == 0x0000) {
                                pinBlock = new byte[8];
                                System.arraycopy(finalPinBlock, 0, pinBlock, 0, 8);
                                logger.debug("[startOfflinePinInput]:finalPinBlock:" + (pinBlock == null ? null : ISOUtils.hexString(pinBlock)));
                                pinInputListener.onEvent(new PinInputEvent(pinBlock.length, pinBlock, null), null);
                                return;
                            } else {
                                logger.error("[startOfflinePinInput]:NDK_SecVerifyPIN failed,ret=" + result);
                                pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException("NDK_SecVerifyPIN failed,ret=" + result)), null);
                                return;
                            }
                        } else {
                            logger.debug("[startOfflinePinInput]:Input pin failure");
                            String errorInfo = "Error";
                            String result = new String(new byte[]{ret[3], ret[4]});
                            if ("02".equals(result)) {
                                errorInfo = "General error";
                            } else if ("04".equals(result)) {
                                errorInfo = "Cancelled";
                                pinInputListener.onEvent(new PinInputEvent(), null);
                                return;
                            } else if ("42".equals(result)) {
                                errorInfo = " Bad Key Tag";
                            } else if ("43".equals(result)) {
                                errorInfo = "Bad Key Index";
                            }
                            logger.error("[startOfflinePinInput]:errorInfo:" + errorInfo);
                            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException(errorInfo)), null);
                            return;
                        }
                    } else {
                        // A reply tag other than OFFLINE_RESULT is reported as a failure carrying
                        // the raw reply.
                        pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException("input pin  failed,res=" + (ret == null ? "null" : ISOUtils.hexString(ret)))), null);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            pinInputListener.onEvent(new PinInputEvent(new DeviceInvokeException("" + e)), null);
            return;
        }
    }
}
