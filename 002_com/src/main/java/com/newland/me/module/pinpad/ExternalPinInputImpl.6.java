package com.newland.me.module.pinpad;
import com.newland.me.command.pin.EncryptCommand;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractModule;
import java.util.Arrays;

public class ExternalPinInputImpl extends AbstractModule implements ExternalPinInput {

    private static final byte HEADER_LENGTH = 6;
    /**
     * Static, so every instance passes the same sequence value to desEncrypt; nothing in this
     * class ever changes it.
     */
    private static int sequence = 0;
    /**
     * Used when no other type is chosen; encrypt() only handles PP60, SP10 and SP100_OVERSEAS and
     * throws UnsupportedOperationException for any other type.
     */
    private ExternalPinpadType pinpadType = ExternalPinpadType.SP100_OVERSEAS;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputImpl.class);

    public PinpadChannel channel;


    /**
     * Dispatches on pinpadType. PP60 sends a single command; SP10 works block by block in hex;
     * SP100_OVERSEAS sends data in chunks of up to 3984 bytes. A null return means padding failed,
     * the key mode or algorithm was not handled, or the device returned no chunk.
     */
    @Override
    public byte[] encrypt(EncryptAlgorithm algorithm, WorkingKey workingKey, byte[] data, byte[] initVector, int mode) {
        if(pinpadType == ExternalPinpadType.PP60){
            EncryptCommand.Response resp = null;
            // Key modes other than ECB and CBC return null without contacting the device.
            if(algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB){
                resp = execute(new EncryptCommand(workingKey,EncryptType.DECRYPT_ECB,data,initVector,mode));
            }else if(algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC){
                resp = execute(new EncryptCommand(workingKey,EncryptType.DECRYPT_ECB,data,initVector,mode));
            }else {
                return null;
            }
            return resp.getResult();
        }else if(pinpadType == ExternalPinpadType.SP10){
            byte[] output = null;
            String sourceHex = "";
            // A null from padData makes the SP10 branch return null. padData is called twice here,
            // once for the null check and once for the value.
            String targetHex = channel.padData(data) == null ? null : ISOUtils.hexString(channel.padData(data));
            if(targetHex != null){
                // CBC with 8-byte blocks, which are 16 hex characters each. Every block is XORed
                // with the previous ciphertext (the caller's IV for the first block) before it is
                // encrypted, so blocks must be processed in order. initVector must hold at least 8
                // bytes.
                if(algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC && algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.STANDARD) {
                    byte[] initTemp = new byte[8];
                    // Integer division drops any trailing hex shorter than one block; padData is
                    // relied on to give whole blocks.
                    for (int i =0; i < targetHex.length() / 16; i++ ) {
                        byte[] src = ISOUtils.hex2byte(targetHex.substring(i * 16, (i + 1) * 16));
                        for(int twoByte = 0; twoByte < initTemp.length; twoByte++) {
                            initTemp[twoByte] = (byte)(initVector[twoByte] ^ src[twoByte]);
                        }
                        // The result is both this block's ciphertext and the chaining value for
                        // the next block. This reassigns the local initVector only, so the
                        // caller's array is not modified.
                        initVector =  desEncrypt(49, mode, sequence, initTemp);
                        sourceHex += ISOUtils.hexString(initVector);
                    }
                    if (sourceHex != null && sourceHex != "") {
                        output = ISOUtils.hex2byte(sourceHex);
                    }
                } else if(algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC && algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.SM4){
                    // The SM4 variant of the chain above: 16-byte blocks, 32 hex characters each.
                    // initVector must hold at least 16 bytes.
                    byte[] initTemp = new byte[16];
                    for (int i =0; i < targetHex.length() / 32; i++ ) {
                        byte[] src = ISOUtils.hex2byte(targetHex.substring(i * 32, (i + 1) * 32));
                        for(int twoByte = 0; twoByte < initTemp.length; twoByte++) {
                            initTemp[twoByte] = (byte)(initVector[twoByte] ^ src[twoByte]);
                        }
                        initVector =  desEncrypt(50, mode, sequence, initTemp);
                        sourceHex += ISOUtils.hexString(initVector);
                    }
                    if (sourceHex != null && sourceHex != "") {
                        output = ISOUtils.hex2byte(sourceHex);
                    }
                } else if(algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB && algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.STANDARD) {
                    // ECB: each 8-byte block is encrypted on its own, and no IV is used.
                    for (int i = 0; i < targetHex.length() / 16; i++ ) {
                        byte[] src = ISOUtils.hex2byte(targetHex.substring(i * 16, (i + 1) * 16));
                        byte[] temp =  desEncrypt(49, mode, sequence, src);
                        sourceHex += ISOUtils.hexString(temp);
                    }
                    if (sourceHex != null && sourceHex != "") {
                        output = ISOUtils.hex2byte(sourceHex);
                    }
                } else if(algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB && algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.SM4) {
                    // ECB with SM4: each 16-byte block is encrypted on its own.
                    for (int i = 0; i < targetHex.length() / 32; i++ ) {
                        byte[] src = ISOUtils.hex2byte(targetHex.substring(i * 32, (i + 1) * 32));
                        byte[] temp =  desEncrypt(50, mode, sequence, src);
                        sourceHex += ISOUtils.hexString(temp);
                    }
                    if (sourceHex != null && sourceHex != "") {
                        output = ISOUtils.hex2byte(sourceHex);
                    }
                }
            }
            return output;
        }else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
            byte[] output = null;
            // Standard padding is computed first. For SM4 it is replaced by padDataSm4, so SM4
            // data is padded by the SM4 rule only.
            String targetHex= channel.padData(data) == null ? null : ISOUtils.hexString(channel.padData(data));
            switch (algorithm.getAlgorithm()){
                case SM4:
                    targetHex = channel.padDataSm4(data) == null ? null : ISOUtils.hexString(channel.padDataSm4(data));
                    break;
            }
            // A padding failure returns null rather than throwing.
            if(targetHex == null){
                return null;
            }
            byte[] targetByte= ISOUtils.hex2byte(targetHex);
            String sourceHex = "";

            // cbcInitTemp starts as the caller's own array. In the SM4 CBC path it is updated
            // through initVector, so the caller's IV array is overwritten with the last
            // ciphertext.
            byte[] cbcInitTemp = initVector;
            if (algorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC){
                    switch (algorithm.getAlgorithm()){
                        case STANDARD:
                            // 1992 * 4 = 7968 hex characters, which is 3984 bytes per device call.
                            // Input of exactly 7968 characters or fewer goes through the
                            // single-call branch below.
                            if(targetHex.length() > 1992 * 4){
                                logger.debug("[encrypt]:4000--len："+targetHex.length());
                                logger.debug("[encrypt]:4000--len："+targetHex.length()/(1992 * 4));
                                // Full chunks only. For example, 8000 hex characters give one
                                // 7968-character chunk here and a 32-character (16-byte) remainder
                                // in the block below.
                                for(int i = 0; i < targetHex.length()/(1992 * 4);i++){
                                    logger.debug("[encrypt]:CBC---");
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(i*1992 * 4,(i+1)*1992 * 4));
                                    byte[] temp = null;
                                    if(algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.DUKPT){
                                        temp = encryptDukpt(workingKey.getIndex(),src,cbcInitTemp,true);
                                    }else {
                                        temp = encryptOverseas(workingKey.getIndex(),src,cbcInitTemp,true);
                                    }
                                    // A failure in any chunk discards all earlier chunks and the
                                    // whole call returns null.
                                    if(temp == null){
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    sourceHex += ISOUtils.hexString(temp);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                    // Chains CBC across device calls. The last 8 bytes of this
                                    // chunk's ciphertext become the IV for the next chunk, so the
                                    // output matches a single continuous CBC pass over all the
                                    // data.
                                    cbcInitTemp = new byte[8];
                                    System.arraycopy(temp,temp.length-8,cbcInitTemp,0,8);
                                    logger.debug("[encrypt]:i:"+i+"--cbcInitTemp:"+(cbcInitTemp == null ? null : ISOUtils.hexString(cbcInitTemp)));
                                }
                                // True only when the length is not a multiple of 7968. The
                                // remainder is sent as one last chunk, using the IV chained from
                                // the previous chunk.
                                if (targetHex.length()/(1992 * 4) * 1992 * 4 != targetHex.length()) {
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(targetHex.length()/(1992 * 4) * 1992 * 4));
                                    logger.debug("[encrypt]:ECB input.length" + src.length);
                                    byte[] temp = null;
                                    if(algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.DUKPT){
                                        temp = encryptDukpt(workingKey.getIndex(), src, cbcInitTemp, true);
                                    }else {
                                        temp = encryptOverseas(workingKey.getIndex(), src, cbcInitTemp, true);
                                    }
                                    if (temp == null) {
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                    sourceHex += ISOUtils.hexString(temp);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                }
                                if (sourceHex != null && sourceHex != "") {
                                    logger.debug("[encrypt]:outData:"+sourceHex);
                                    output = ISOUtils.hex2byte(sourceHex);
                                }
                            } else {
                                byte[] temp = null;
                                if(algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.DUKPT){
                                    temp = encryptDukpt(workingKey.getIndex(),targetByte,cbcInitTemp,true);
                                }else {
                                    temp = encryptOverseas(workingKey.getIndex(),targetByte,cbcInitTemp,true);
                                }
                                if(temp == null){
                                    logger.error("[encrypt]:ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                output = temp;
                            }
                            break;
                        case SM4:
                            // Same chunking as STANDARD, but through encryptPinDes, and chaining
                            // uses the last 16 bytes.
                            if(targetHex.length() > 1992 * 4){
                                logger.debug("[encrypt]:4000--len："+targetHex.length());
                                logger.debug("[encrypt]:4000--len："+targetHex.length()/(1992 * 4));
                                for(int i  = 0;i < targetHex.length()/(1992 * 4);i++){
                                    logger.debug("[encrypt]:CBC---");
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(i*1992 * 4,(i + 1)*1992 * 4));
                                    logger.debug("[encrypt]:4000--len："+src.length);
                                    byte[] temp = null;
                                    temp = encryptPinDes(workingKey.getIndex(),src,cbcInitTemp,true);
                                    if(temp == null){
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    sourceHex += ISOUtils.hexString(temp);
                                    // the last 16 bytes become the IV of the next chunk; cbcInitTemp shares this array
                                    System.arraycopy(temp,temp.length-16,initVector,0,initVector.length);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                }
                                if (targetHex.length()/(1992 * 4) * 1992 * 4!= targetHex.length()) {
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(targetHex.length()/(1992 * 4) * 1992 * 4));
                                    logger.debug("[encrypt]:ECB"+"---" + src.length);
                                    byte[] temp = null;
                                    // cbcInitTemp here already holds the last 16 bytes of the
                                    // previous chunk, through the shared initVector array.
                                    temp = encryptPinDes(workingKey.getIndex(), src, cbcInitTemp,true);
                                    if (temp == null) {
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                    sourceHex += ISOUtils.hexString(temp);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                }
                                if (sourceHex != null && sourceHex != "") {
                                    logger.debug("[encrypt]:outData:"+sourceHex);
                                    output = ISOUtils.hex2byte(sourceHex);
                                }
                            } else {
                                byte[] temp = null;
                                temp = encryptPinDes(workingKey.getIndex(),targetByte, cbcInitTemp,true);
                                if(temp == null){
                                    logger.error("[encrypt]:ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                output = temp;
                            }
                            break;
                    }
            } else {
                    // The non-CBC path. A null IV is passed to encryptOverseas and encryptPinDes,
                    // so each chunk is encrypted independently and no chaining state is carried
                    // between chunks.
                    switch (algorithm.getAlgorithm()){
                        case STANDARD:
                            if(targetHex.length() > 1992 * 4){
                                logger.debug("[encrypt]:4000--len："+targetHex.length());
                                logger.debug("[encrypt]:4000--len："+targetHex.length()/(1992 * 4));
                                for(int i = 0; i < targetHex.length()/(1992 * 4);i++){
                                    logger.debug("[encrypt]:ECB---");
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(i*1992 * 4,(i+1)*1992 * 4));
                                    byte[] temp = null;
                                    if(algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.DUKPT){
                                        temp = encryptDukpt(workingKey.getIndex(),src,cbcInitTemp,true);
                                    }else {
                                        // With a null IV and clear set, encryptOverseas writes
                                        // mode byte 0x02 and sets the no-IV flag.
                                        temp = encryptOverseas(workingKey.getIndex(), src, null, true);
                                    }
                                    if(temp == null){
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    sourceHex += ISOUtils.hexString(temp);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                }
                                if (targetHex.length()/(1992 * 4) * 1992 * 4 != targetHex.length()) {
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(targetHex.length()/(1992 * 4) * 1992 * 4));
                                    logger.debug("[encrypt]:ECB"+"---" + src.length);
                                    byte[] temp = null;
                                    if(algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.DUKPT){
                                        temp = encryptDukpt(workingKey.getIndex(), src, cbcInitTemp, true);
                                    }else {
                                        temp = encryptOverseas(workingKey.getIndex(), src, null, true);
                                    }
                                    if (temp == null) {
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                    sourceHex += ISOUtils.hexString(temp);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                }
                                if (sourceHex != null && sourceHex != "") {
                                    logger.debug("[encrypt]:outData:"+sourceHex);
                                    output = ISOUtils.hex2byte(sourceHex);
                                }
                            } else {
                                byte[] temp = null;
                                if(algorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.DUKPT){
                                    temp = encryptDukpt(workingKey.getIndex(),targetByte,cbcInitTemp,true);
                                }else {
                                    temp = encryptOverseas(workingKey.getIndex(),targetByte,null,true);
                                }
                                if(temp == null){
                                    logger.error("[encrypt]:ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                output = temp;
                            }
                            break;
                        case SM4:
                            if(targetHex.length() > 1992 * 4){

                                logger.debug("[encrypt]:4000--len："+targetHex.length());
                                logger.debug("[encrypt]:4000--len："+targetHex.length()/(1992 * 4));
                                for(int i  = 0;i < targetHex.length()/(1992 * 4);i++){
                                    logger.debug("[encrypt]:ECB---");
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(i*1992 * 4,(i + 1)*1992 * 4));
                                    logger.debug("[encrypt]:4000--len："+src.length);
                                    byte[] temp = null;
                                    temp = encryptPinDes(workingKey.getIndex(),src,null,true);
                                    if(temp == null){
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    sourceHex += ISOUtils.hexString(temp);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                }
                                // An SM4 remainder shorter than one full chunk is still sent as
                                // its own call.
                                if (targetHex.length()/(1992 * 4)* 1992 * 4!= targetHex.length()) {
                                    byte[] src = ISOUtils.hex2byte(targetHex.substring(targetHex.length()/(1992 * 4) * 1992 * 4));
                                    logger.debug("[encrypt]:ECB"+"---" + src.length);
                                    byte[] temp = null;
                                    temp = encryptPinDes(workingKey.getIndex(), src, null,true);
                                    if (temp == null) {
                                        logger.debug("[encrypt]:ECB proDesEncry 0x31 return null");
                                        return null;
                                    }
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                    sourceHex += ISOUtils.hexString(temp);
                                    logger.debug("[encrypt]:outData:"+sourceHex.length());
                                }
                                if (sourceHex != null && sourceHex != "") {
                                    logger.debug("[encrypt]:outData:"+sourceHex);
                                    output = ISOUtils.hex2byte(sourceHex);
                                }
                            } else {

                                byte[] temp = null;
                                temp = encryptPinDes(workingKey.getIndex(),targetByte, null,true);
                                if(temp == null){
                                    logger.error("[encrypt]:ECB proDesEncry 0x31 return null");
                                    return null;
                                }
                                output = temp;
                            }
                            break;
                    }
            }
            // Stays null if the algorithm is neither STANDARD nor SM4, because neither switch has
            // a default case.
            return output;
        }else{
            throw new UnsupportedOperationException("不支持该加密方式");
        }
    }

    /**
     * Builds one request for the device, waits for the reply and returns the data field of that
     * reply. Any device-side failure throws DeviceRTException -103; this method never returns
     * null.
     */
    private byte[] encryptOverseas(int index,byte[] data,byte[] iniVector,boolean clear){
        byte[] tagbyte = {0x38,0x30};
        byte[] content = null;
        if(iniVector != null){
            // Frame layout: key index, mode byte, 2-byte data length, data, a no-IV flag, a zero
            // byte, then the optional IV. HEADER_LENGTH 6 counts the non-data bytes. For example,
            // 16 data bytes with an 8-byte IV give a 30-byte frame.
            content = new byte[HEADER_LENGTH  + data.length + iniVector.length];
        }else {
            content = new byte[HEADER_LENGTH  + data.length];
        }

        // The index is cast to byte, so only its low 8 bits are sent.
        content[0] = (byte) index;
        // The mode byte depends on clear and on whether an IV is present. With clear: IV gives
        // 0x01, no IV gives 0x02. Without clear: IV gives 0x03, no IV gives 0x04.
        if(clear){
            if(iniVector == null){
                content[1] = 0x02;
            }else {
                content[1] = 0x01;
            }
        }else {
            if(iniVector != null){
                content[1] = 0x03;
            }else {
                content[1] = 0x04;
            }
        }

        // The length field is 2 bytes, so data must be shorter than 65536 bytes. The 3984-byte
        // chunking in encrypt() keeps it well below that limit.
        byte[] lengthbyte =	ISOUtils.intToBytes(data.length,2,true);
        System.arraycopy(lengthbyte, 0, content, 2, lengthbyte.length);
        System.arraycopy(data, 0, content, 4, data.length);

        // flag byte set when no IV is given, followed by a zero byte
        if(iniVector == null){
            content[4+data.length] = 0x01;
        }else {
            content[4+data.length] = 0x00;
        }
        content[5+data.length] = 0x00;
        if(iniVector != null){
            System.arraycopy(iniVector, 0, content, 6 + data.length, iniVector.length);
        }
        // Waits up to 5000 for the reply. The last argument is passed through as true on every
        // call in this class.
        byte[] res = channel.sendAndReceive(tagbyte, content,5000,true);
        // A null reply, or one whose first byte is 0x15, is treated as a rejection and throws. Any
        // other reply is acknowledged before its content is checked, so an ACK is sent even for
        // replies that then fail the tag or status checks below.
        if(res !=null && res[0] != 0x15){
            channel.sendAck();
        }else {
            throw new DeviceRTException(-103,"Encryption data failure,res=" + (res == null ? "null" : ISOUtils.hexString(res)));
        }
        byte[] reponsetag = {0x38,0x31};
        // The reply must carry tag 0x38 0x31. Bytes 4-5 are a two-character ASCII status, and "00"
        // means success.
        if (Arrays.equals(new byte[] { res[0], res[1] }, reponsetag)) {
            if(Arrays.equals(new byte[] { res[4], res[5] }, new byte[] { 0x30, 0x30 })){


                byte[] dataLengthB = new byte[2];

                System.arraycopy(res, 6, dataLengthB, 0, dataLengthB.length);
                // The result length is read from bytes 6-7 with the same byte order used for the
                // request, and the payload starts at byte 8. A reply shorter than 8 plus that
                // length causes an ArrayIndexOutOfBoundsException.
                byte[] pinBlock = new byte[ISOUtils.bytesToInt(dataLengthB, 0, 2, true)];
                System.arraycopy(res, 8, pinBlock, 0, ISOUtils.bytesToInt(dataLengthB, 0, 2, true));
                return pinBlock;
            }else {
                logger.error("[encryptOverseas]:Enctyption data error.");
                String errorCode = "Error";
                // Turns known status codes into text for the log and the exception message. Any
                // other code is reported as "Error".
                byte[] errorResult = {res[4], res[5]};
                String errorResultString = new String(errorResult);
                if (errorResultString.equals("02")) {
                    errorCode = "General error";
                } else if (errorResultString.equals("42")) {
                    errorCode = "bad key tag";
                } else if (errorResultString.equals("43")) {
                    errorCode = "bad key index";
                } else if (errorResultString.equals("45")) {
                    errorCode = "bad data length ";
                }
                logger.error("[encryptOverseas]:errorInfo:"+errorCode);

                throw new DeviceRTException(-103, "Encrypt data failure: AnswerCode = " + errorResultString +"ERROR = "+ errorCode +",res="+ (res == null ? "null" : ISOUtils.hexString(res)));
            }
        } else {
            throw new DeviceRTException(-103,"Encrypt data failure,res="+ (res == null ? "null" : ISOUtils.hexString(res)));
        }
    }
}
