package com.newland.me.module.pinpad;
import com.newland.me.command.pinpad.MacRequest;
import com.newland.me.command.pinpad.MacRequest.MacResponse;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.BaseModule;
import java.util.Arrays;

/**
 * Pinpad module that computes MACs on an external pinpad; the branch taken depends on pinpadType,
 * which starts as SP100_OVERSEAS, so any other model must be set before calcMac is called.
 */
public class ExternalPinInputImpl extends BaseModule implements ExternalPinInput{
    private static final byte HEADER_LENGTH = 6;
    private static int instanceCount = 1;
    private ExternalPinpadType pinpadType = ExternalPinpadType.SP100_OVERSEAS;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputImpl.class);

    private int macFlag = 0;
    public PinpadChannel channel;

    private class DisplayLine {
        private String text;
        private int code;

        public DisplayLine(String text, int code) {
            this.text = text;
            this.code = code;
        }

        public String getText() {
            return text;
        }

        public int getCode() {
            return code;
        }
    }


    /**
     * 计算MAC
     *
     * @param macAlgorithm mac算法
     * @param workingKey 计算mac的工作秘钥
     * @param input 输入的计算数据
     * @return mac digest
     */
    @Override
    @Deprecated
    public byte[] calcMac(MacAlgorithm macAlgorithm, final WorkingKey workingKey, byte[] input, int desMode) {

        // PP60 hands the whole job to MacRequest and returns its MAC with no local splitting or
        // padding.
        if (pinpadType == ExternalPinpadType.PP60) {

            return ((MacResponse) execute(new MacRequest(macAlgorithm, workingKey, input, desMode))).getMac();
        }

        else if (pinpadType == ExternalPinpadType.SP10) {
            // MAC_9606, MAC_CBC, MAC_ECB, or macFlag set to 1, skip the version checks and always
            // use calculateMac with key mode 0x31.
            if(macAlgorithm==MacAlgorithm.MAC_9606 ||
                    macAlgorithm==MacAlgorithm.MAC_CBC ||
                    macFlag==1 ||
                    macAlgorithm==MacAlgorithm.MAC_ECB){
                byte[] mac= calculateMac(0x31, desMode, input, macAlgorithm);
                logger.debug("[calcMac]:macAlgorithm:"+macAlgorithm+";mac:"+((mac==null)?null:ISOUtils.hexString(mac)));
                return mac;
            }else{
                // The version string is compared below as a hex string against fixed hex
                // thresholds, so the comparison is lexicographic on the hex text, not numeric.
                byte[] version=channel.getVersion().getBytes();//获取密码键盘版本号
                logger.debug("[calcMac]:version= "+(version==null?null:ISOUtils.hexString(version)));
                byte macType=0x01;//mac算法类型
                int workModel=0x31;//密钥算法
                switch (macAlgorithm){
                    case MAC_X99:
                        macType=0x00;//ANSI X9.9
                        workModel=0x31;
                    break;
                    case  MAC_X919://X9.19
                        macType=0x03;
                        workModel=0x31;
                        // For X9.19 on firmware older than this threshold, type 0x03 is replaced
                        // by 0x02, the same type MAC_X919_3DES uses.
                        if("000056332E322E3137".compareTo(ISOUtils.hexString(version))>0){//旧版本
                            macType=0x02;
                        }
                        break;
                    case  MAC_X919_3DES:
                        macType=0x02;
                        workModel=0x31;
                        break;
                    case SM4:
                        macType=0x00;
                        workModel=0x32;
                        break;
                    case SM4_UNIONPAY:
                        macType=0x01;
                        workModel=0x32;
                        break;
                     default:
                        break;
                }
                logger.debug("[calcMac]:macType:"+macType+";desMode:"+workModel);
                // calcMac2 handles the whole input in one call only on firmware at or above this
                // threshold and with input shorter than 1000 bytes; larger inputs fall through to
                // the branches below.
                if(version!=null&&("000056332E322E3135".compareTo(ISOUtils.hexString(version))<=0)&&input.length<1000){//新版本
                    byte[] mac= calcMac2(macType, workModel, desMode, instanceCount, input);
                    logger.debug("[calcMac]:new version cal mac Result:"+((mac==null)?null:ISOUtils.hexString(mac)));
                    return mac;
                }else if(version!=null&&("000056332E322E3135".compareTo(ISOUtils.hexString(version))>0)&&macAlgorithm==MacAlgorithm.MAC_X919){//计算X9.19 mac
                    byte[] mac=calculateMac(workModel,desMode,input,macAlgorithm);
                    logger.debug("[calcMac]:macAlgorithm:"+macAlgorithm+";mac:"+((mac==null)?null:ISOUtils.hexString(mac)));
                    return mac;
                }else if(input.length<=240){//不超过240字节
                    byte[] mac= calcMac2(macType, workModel, desMode, instanceCount, input);
                    return mac;
                }else{//大于240，分段计算
                    byte[] macResult = null;
                    byte[]inputData = new byte[240];//分割数据
                    System.arraycopy(input, 0, inputData, 0, inputData.length);
                    macResult =calcMac2(macType,workModel,desMode,instanceCount,inputData);
                    if(macResult!=null&& macResult.length>0){
                        // count covers only the full 240-byte blocks after the first block.
                        int count = (input.length - 240) / 240;//次数
                        int remainderCount = (input.length - 240) % 240;//余数
                        logger.debug("[calcMac]:count:"+count+";remainderCount:"+remainderCount);
                        for(int i = 0; i < count; i++){
                            byte[]  xorData = new byte[macResult.length];
                            System.arraycopy(input, 240*(i+1), xorData, 0, xorData.length);
                            byte[] key = channel.xor(macResult, xorData);
                            // The XOR result overwrites the start of the block, and the rest of
                            // the block is then copied from input, so inputData always stays 240
                            // bytes.
                            System.arraycopy(key, 0, inputData, 0, key.length);
                            System.arraycopy(input, 240*(i+1)+key.length, inputData, key.length, 240-key.length);
                            logger.debug("[calcMac]:i:"+i+";macResult:"+((key==null)?null:ISOUtils.hexString(key)));
                            logger.debug("[calcMac]:i:"+i+";inputData:"+((inputData==null)?null:ISOUtils.hexString(inputData)));
                            macResult = calcMac2(macType,workModel,desMode,instanceCount,inputData);
                            // If any intermediate MAC is empty, the whole computation returns null
                            // instead of a partial result.
                            if(macResult==null||macResult.length<=0){//计算失败，退出
                                logger.error("[calcMac]:i:"+i+"---cal mac return null");
                                return null;
                            }
                        }
                        // A remainder no longer than the MAC is zero-padded to MAC length in
                        // xorData, XORed, and sent on its own.
                        if(remainderCount>0&&remainderCount<=macResult.length){
                            byte[]  xorData = new byte[macResult.length];
                            System.arraycopy(input, input.length - remainderCount, xorData, 0, remainderCount);
                            byte[] key = channel.xor(macResult, xorData);
                            logger.debug("[calcMac]:last inputdata:"+((key==null)?null:ISOUtils.hexString(key)));
                            macResult = calcMac2(macType, workModel, desMode, instanceCount, key);
                        }else if (remainderCount>macResult.length){
                            inputData = new byte[remainderCount];
                            byte[]  xorData = new byte[macResult.length];
                            System.arraycopy(input, input.length - remainderCount, xorData, 0, macResult.length);
                            logger.debug("xorData:"+((xorData==null)?null:ISOUtils.hexString(xorData)));
                            byte[] key = channel.xor(macResult, xorData);
                            System.arraycopy(key, 0, inputData, 0, key.length);
                            logger.debug("[calcMac]:input.length-remainderCount-macResult.length"+(input.length - remainderCount-key.length));
                            System.arraycopy(input, input.length - remainderCount + key.length, inputData, key.length, remainderCount-key.length);
                            logger.debug("[calcMac]:remainderCount>macResult.length  last inputdata:"+((inputData==null)?null:ISOUtils.hexString(inputData)));
                            macResult = calcMac2(macType, workModel, desMode, instanceCount, inputData);
                        }
                    }else{
                        logger.error("[calcMac]:cal mac return null");
                        return null;
                    }
                    logger.debug("[calcMac]:final macResult:"+((macResult==null)?null:ISOUtils.hexString(macResult)));
                    return macResult;
                }

            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {//海外sp100的版本需要在此处自行拼装数据进行mac的计算
            byte[] cmd = new byte[]{0x38, 0x43};//mac计算命令
            // The data is padded by the channel before length and chunking are worked out, so
            // every length below refers to the padded data.
            String inputString=(channel.padData(input)==null?null:ISOUtils.hexString(channel.padData(input)));
            logger.debug("[calcMac]:mac计算的数据为："+inputString);
            input = ISOUtils.hex2byte(inputString);
            // Layout: key index, 0, algorithm code, segment flag, 2-byte length, data, then two
            // zero bytes. The array is sized for the whole padded input.
            byte[] params = new byte[8 + input.length];
            params[0] = (byte) workingKey.getIndex();
            params[1] = 0;
            switch (macAlgorithm) {
                case MAC_X99:
                    params[2] = 0;
                    break;
                case MAC_X919:
                    params[2] = 1;
                    break;
                case MAC_ECB:
                    params[2] = 2;
                    break;
                case MAC_9606:
                    params[2] = 3;
                    break;
                default:
                    // SP100_OVERSEAS accepts only these four algorithms; any other one fails
                    // before anything is sent.
                    throw new UnsupportedOperationException("The overseas  of sp100 does not support this macAlgorithm");
            }
            byte[] res = null;
            // Inputs over 1024 bytes are sent in several transmits. Flag 0 marks the first
            // segment, 1 a middle segment and 2 the last, while the non-chunked path uses 3. Each
            // transmit carries the full input and its total length; the 1024-byte slices only
            // decide how many transmits happen and which flag each one gets.
            if (null != input && input.length > 1024) {
                boolean isFirst = true;
                byte[] currentLoopData = input;
                while (true) {
                    if (isFirst) {
                        byte[] currentLoopProcessData = new byte[1024];
                        System.arraycopy(currentLoopData, 0, currentLoopProcessData, 0, currentLoopProcessData.length);
                        byte[] remainData = new byte[currentLoopData.length - currentLoopProcessData.length];
                        System.arraycopy(currentLoopData, currentLoopProcessData.length, remainData, 0, remainData.length);
                        currentLoopData = remainData;
                        isFirst = false;
                        params[3] = (byte) 0;
                        byte[] dataLength = ISOUtils.intToBytes(input.length, 2, true);
                        System.arraycopy(dataLength, 0, params, 4, dataLength.length);
                        System.arraycopy(input, 0, params, 6, input.length);
                        params[6 + input.length] = (byte) 0;
                        params[7 + input.length] = (byte) 0;

                    } else if (currentLoopData.length <= 1024) {
                        params[3] = (byte) 2;
                        byte[] dataLength = ISOUtils.intToBytes(input.length, 2, true);
                        System.arraycopy(dataLength, 0, params, 4, dataLength.length);
                        System.arraycopy(input, 0, params, 6, input.length);
                        params[6 + input.length] = (byte) 0;
                        params[7 + input.length] = (byte) 0;
                        currentLoopData = new byte[0];
                    } else {
                        byte[] currentLoopProcessData = new byte[1024];
                        System.arraycopy(currentLoopData, 0, currentLoopProcessData, 0, currentLoopProcessData.length);
                        byte[] remainData = new byte[currentLoopData.length - currentLoopProcessData.length];
                        System.arraycopy(currentLoopData, currentLoopProcessData.length, remainData, 0, remainData.length);
                        currentLoopData = remainData;
                        params[3] = (byte) 1;
                        byte[] dataLength = ISOUtils.intToBytes(input.length, 2, true);
                        System.arraycopy(dataLength, 0, params, 4, dataLength.length);
                        System.arraycopy(input, 0, params, 6, input.length);
                        params[6 + input.length] = (byte) 0;
                        params[7 + input.length] = (byte) 0;
                    }
                    // Each transmit overwrites res, so only the response to the last segment is
                    // checked.
                    res = channel.transmit(cmd, params, 5000, true);
                    if (currentLoopData.length > 0) {

                    } else {
                        break;
                    }
                }

            } else {
                params[3] = (byte) 3;
                byte[] dataLength = ISOUtils.intToBytes(input.length, 2, true);
                System.arraycopy(dataLength, 0, params, 4, dataLength.length);
                System.arraycopy(input, 0, params, 6, input.length);
                params[6 + input.length] = (byte) 0;
                params[7 + input.length] = (byte) 0;
                res = channel.transmit(cmd, params, 5000, true);
            }
            // A first byte of 0x15 in the response, or no response at all, counts as failure.
            if (res != null && res[0] != 0x15) {
                logger.debug("[calcMac]:mac计算响应结果"+ (res==null?"null":ISOUtils.hexString(res)));
                // The channel is reset before the reply is parsed, so it happens on both the
                // success and the error path.
                channel.reset();
                // A valid reply starts with 0x38 0x44, the command code 0x38 0x43 with its second
                // byte increased by one, and carries the status in bytes 4 and 5, where ASCII "00"
                // means success.
                if (Arrays.equals(new byte[]{res[0], res[1]}, new byte[]{0x38, 0x44})) {
                    if (Arrays.equals(new byte[]{res[4], res[5]}, new byte[]{0x30, 0x30})) {
                        logger.debug("mac计算成功");
                        // The MAC is always returned as 8 bytes; if the reply ends at the status,
                        // those 8 bytes stay zero.
                        byte[] retdata = new byte[8];
                        if (res.length > 6) {
                            System.arraycopy(res, 6, retdata, 0, retdata.length);
                        }
                        return retdata;
                    } else {
                        logger.error("[calcMac]:mac计算失败");
                        String retCode = "Error";
                        // The status bytes are read as ASCII; codes not listed below are reported
                        // with the generic "Error" text.
                        String str = new String(new byte[]{res[4], res[5]});
                        if ("02".equals(str)) {
                            retCode = "General error";
                        } else if ("42".equals(str)) {
                            retCode = "bad key usage ";
                        } else if ("43".equals(str)) {
                            retCode = "bad key index";
                        } else if ("45".equals(str)) {
                            retCode = "bad data length ";
                        } else if ("04".equals(str)) {
                            retCode = "Invalid command sequenc";
                        }
                        throw new DeviceRTException(-103, "calcaute mac failed: AnswerCode = " + str + "ERROR = " + retCode + ",res=" + (res==null?"null":ISOUtils.hexString(res)));
                    }
                } else {
                    throw new DeviceRTException(-103, "calcaute mac failed,res=" + (res==null?"null":ISOUtils.hexString(res)));
                }
            } else {
                logger.debug("[calcMac]:mac计算失败，响应结果"+(res==null?"null":ISOUtils.hexString(res)));
                throw new DeviceRTException(-103, "calcaute mac failed,res=" + (res==null?"null":ISOUtils.hexString(res)));
            }
        } else {
            throw new UnsupportedOperationException("Unsupport this Operation");
        }
    }

}
