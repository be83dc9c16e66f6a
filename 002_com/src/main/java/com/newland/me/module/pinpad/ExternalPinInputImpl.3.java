package com.newland.me.module.pinpad;
import com.newland.me.command.externalpin.SerialPortConfigCommand;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.MacResult;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import java.util.Arrays;

public class ExternalPinInputImpl extends AbstractDeviceModule implements ExternalPinInput {

	private static final byte HEADER_LENGTH = 6;
	/**
	 * 外设PIN键盘类型，默认SP100海外版
	 */
	private ExternalPinpadType pinpadType = ExternalPinpadType.SP100_OVERSEAS;

	/**
	 * 日志
	 */
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputImpl.class);

	/**
	 * 与键盘通信的channel
	 */
	public PinpadChannel channel;
	/**
	 * 串口编号
	 */
	private int portType;

	private static int instanceCount = 1;


	private int macFlag = 0;

	//计算mac
	@Override
	public MacResult calcMac(MacAlgorithm macAlgorithm, KeyManageType pinManageType, WorkingKey workingKey, byte[] bytes,
							 int masterKeyIndex) {
		logger.debug("[calcMac]:pinManageType:" + pinManageType + " ;workingKeyIndex:" + workingKey.getIndex());
		logger.debug("[calcMac]:masterKeyIndex:" + masterKeyIndex + ";macAlgorithm:" + macAlgorithm + ";inputData:"+(bytes == null ? null : ISOUtils.hexString(bytes)));

		MacResult ret = null;
		byte[] mac = null;
		// With MKSK and 9606/CBC/ECB, or with macFlag set to 1, SP10 uses calculateMac with mode
		// 49. This skips the version query and the working-key activation below.
		if(pinpadType == ExternalPinpadType.SP10){
			if(pinManageType == KeyManageType.MKSK ){
				if(macAlgorithm == MacAlgorithm.MAC_9606 || macAlgorithm == MacAlgorithm.MAC_CBC|| macAlgorithm == MacAlgorithm.MAC_ECB
						|| macFlag == 1){
					mac = calculateMac(49,masterKeyIndex,bytes,macAlgorithm);
					ret = new MacResult(mac,null);
					return ret;
				}
			}
			String version = channel.getVersion();
			logger.debug("[calcMac]:version= "+version);

			int type = 1;
			int mode = 49;
			if (pinManageType == KeyManageType.MKSK) {
				switch (macAlgorithm) {
					case MAC_9606:
						break;
					case MAC_X99:
						type = 0;
						mode = 49;
						break;
					case MAC_X919:
						type = 3;
						mode = 49;
						// 旧版本改用类型2
						if ("000056332E322E3137".compareTo(version) > 0) {
							type = 2;
						}
						break;
					case MAC_X919_3DES:
						type = 2;
						mode = 49;
						break;
					default:
						break;
				}
			} else if (pinManageType == KeyManageType.SM4){
				switch (macAlgorithm) {
					case SM4_UNIONPAY:
						if(version!=null && "V3.2.18".compareTo(version) <= 0){
							type = 4;
						}else{
							type = 1;
						}
						mode = 50;
						break;
					case MAC_X99:
						type = 0;
						mode = 50;
						break;
					case MAC_ECB:
						type = 1;
						mode = 50;
						break;
					default:
						break;
				}
			} else if (pinManageType == KeyManageType.DUKPT) {
				// DUKPT is rejected only on the SP10 path. The SP100 overseas path below maps it
				// with key type 0x01.
				throw new DeviceRTException(-103, "[calcMac]:DUKPT was not supported in SP100 type.");
			}

			logger.debug("[calcMac]:macType:" + type + ";desMode:" + mode+";masterKeyIndex:"+masterKeyIndex);
			// The working key must be activated for this mode and master index before any calcMac2
			// call. On failure the method returns null, not an exception.
			if(!activeWorkingKey(mode,masterKeyIndex,instanceCount)){
				logger.error("[calcMac]:activeAndLoadWK failed");
				return null;
			}

			// Firmware at or above "V3.2.15" takes inputs under 1000 bytes in one call. The
			// comparison is a plain String compareTo, not a numeric version compare. A null
			// version skips both version branches, and a null bytes array throws here.
			if(version!=null && "V3.2.15".compareTo(version) <= 0 && bytes.length < 1000){
				mac = calcMac2((byte)type, mode, masterKeyIndex, instanceCount, bytes);
				logger.debug("[calcMac]:new version cal mac Result:"+(mac == null ? null : ISOUtils.hexString(mac)));
				ret = new MacResult(mac, null);
				return ret;
			} else if(version!=null && "V3.2.15".compareTo(version) > 0
					&& macAlgorithm == MacAlgorithm.MAC_X919){
				mac = calculateMac(mode,masterKeyIndex,bytes,macAlgorithm);
				logger.debug("[calcMac]:macAlgorithm:"+macAlgorithm+";mac:"+(mac == null ? null : ISOUtils.hexString(mac)));
				ret = new MacResult(mac,null);
				return ret;
			} else {
				// Up to 240 bytes fits in one calcMac2 call. Longer input is chained block by
				// block on the host below.
				if(bytes.length <= 240){
					mac = calcMac2((byte)type, mode, masterKeyIndex, instanceCount, bytes);
					ret = new MacResult(mac, null);
					return ret;
				}
				byte[] inputData = null;

				//取前240字节数据
				byte[] cursorInputData = new byte[240];
				System.arraycopy(bytes, 0, cursorInputData, 0, 240);

				//计算第一次mac
				byte[] macResult = calcMac2((byte)type, mode, masterKeyIndex, instanceCount, cursorInputData);
				if(macResult == null || macResult.length <=0){
					logger.error("[calcMac]:cal mac return null");
					return null;
				}
				// Chaining splits the input after the first 240 bytes into whole 240-byte blocks
				// and a tail. For 700 bytes: first block 0..239, count = 1 (240..479), remainder =
				// 220 (480..699).
				int count = (bytes.length - 240) / 240;
				int remainderCount = (bytes.length - 240) % 240;
				logger.debug("[calcMac]:count:"+count+";remainderCount:"+remainderCount);
				for(int i=0; i<count; i++){
					//生成inputData用xor运算
					inputData = new byte[macResult.length];

					//取240字节之后的数据
					System.arraycopy(bytes, 240*(i+1), inputData, 0, macResult.length);

					//xor运算
					byte[] cursorResult = channel.xor(macResult, inputData);

					//生成下一次运算的inputData
					System.arraycopy(cursorResult, 0, cursorInputData, 0, cursorResult.length);
					// Each later block sends the running MAC XORed into its first macResult.length
					// bytes, followed by the untouched rest of that 240-byte slice. With an 8-byte
					// MAC, block i+1 is xor(mac, bytes[240(i+1)..+8]) plus bytes[240(i+1)+8 ..
					// 240(i+2)].
					System.arraycopy(bytes, 240*(i+1)+cursorResult.length, cursorInputData, cursorResult.length, 240-cursorResult.length);
					logger.debug("[calcMac]:i:"+i+";macResult:"+(cursorResult == null ? null : ISOUtils.hexString(cursorResult)));
					logger.debug("[calcMac]:i:"+i+";cursorInputData:"+(cursorInputData == null ? null : ISOUtils.hexString(cursorInputData)));

					//计算macResult
					macResult = calcMac2((byte)type, mode, masterKeyIndex, instanceCount, cursorInputData);
					if(macResult == null || macResult.length <=0){
						logger.error("[calcMac]:i:"+i+"---cal mac return null");
						return null;
					}
				}

				//处理余数
				if(remainderCount > 0 && remainderCount <= macResult.length){
					//生成inputData用xor运算
					inputData = new byte[macResult.length];

					//处理最后余数
					System.arraycopy(bytes, bytes.length-remainderCount, inputData, 0, remainderCount);

					//xor运算
					byte[] cursorResult = channel.xor(macResult, inputData);
					logger.debug("[calcMac]:last inputdata:"+(cursorResult == null ? null : ISOUtils.hexString(cursorResult)));
					//计算
					macResult = calcMac2((byte)type, mode, masterKeyIndex, instanceCount, cursorResult);
				}else if(remainderCount > macResult.length){
					// A tail longer than the MAC gets only its first macResult.length bytes XORed,
					// and the rest is appended unchanged, keeping the tail's original length.
					inputData = new byte[remainderCount];
					//生成inputData用xor运算
					byte[] xorData = new byte[macResult.length];

					//处理最后余数
					System.arraycopy(bytes, bytes.length-remainderCount, xorData, 0, macResult.length);
					logger.debug("[calcMac]:xorData:"+(xorData == null ? null : ISOUtils.hexString(xorData)));
					//xor运算
					byte[] cursorResult = channel.xor(macResult, xorData);

					System.arraycopy(cursorResult, 0, inputData, 0, cursorResult.length);
					logger.debug("[calcMac]:input.length-remainderCount-macResult.length"+(bytes.length-remainderCount-cursorResult.length));
					System.arraycopy(bytes, (bytes.length-remainderCount+cursorResult.length), inputData, cursorResult.length, remainderCount-cursorResult.length);
					logger.debug("[calcMac]:remainderCount>macResult.length  last inputdata:"+(inputData == null ? null : ISOUtils.hexString(inputData)));
					macResult = calcMac2((byte)type, mode, masterKeyIndex, instanceCount, inputData);
				}

				logger.debug("[calcMac]:final macResult:"+(macResult == null ? null : ISOUtils.hexString(macResult)));
				ret = new MacResult(macResult, null);
			}
		} else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
			//获取命令码
			byte[] command = new byte[]{0x38, 0x43};
			String inputData=null;

			//格式化mac输入数据
			byte[] bs = channel.formatMacData(bytes);
			if (null == bs) {
				inputData = null;
			} else {
				inputData = ISOUtils.hexString(channel.formatMacData(bytes));
			}
			//判断加密方式计算mac
			if (pinManageType == KeyManageType.SM4) {
				byte[] bytes2 = channel.formatSm4MacData(bytes);
				if (null == bytes2) {
					inputData = null;
				} else {
					inputData = ISOUtils.hexString(channel.formatSm4MacData(bytes));
				}
			}
			logger.debug("[calcMac]:mac inputData："+inputData);

			// A null inputData is passed on to hex2byte, and later code handles bs2 as null only
			// in the length check.
			byte[] bs2 = ISOUtils.hex2byte(inputData);

			// preMacData holds the working key index, the key type (0x00 MKSK, 0x01 DUKPT, 0x02
			// AES) and the algorithm code. An SM4 key leaves the type at 0x00. Unmatched SM4 and
			// AES algorithms leave code 0x00 rather than throwing.
			byte[] preMacData = new byte[3];
			preMacData[0] = (byte)workingKey.getIndex();
			if(pinManageType == KeyManageType.MKSK){
				preMacData[1] = 0x00;
				switch (macAlgorithm) {
					case MAC_X99:
						preMacData[2] = 0x00;
						break;
					case MAC_X919:
						preMacData[2] = 0x01;
						break;
					case MAC_ECB:
						preMacData[2] = 0x02;
						break;
					case MAC_9606:
						preMacData[2] = 0x03;
						break;
					case SM4:
						preMacData[2] = 0x04;
						break;
					case SM4_UNIONPAY:
						preMacData[2] = 0x06;
						break;
					default:
						throw new UnsupportedOperationException("The overseas  of sp100 does not support this macAlgorithm:" + macAlgorithm);
				}
			}else if(pinManageType == KeyManageType.SM4){
				switch (macAlgorithm) {
					case MAC_X99:
						preMacData[2] = 0x04;
						break;
					case MAC_ECB:
						preMacData[2] = 0x04;
						break;
					case SM4:
						preMacData[2] = 0x04;
						break;
					case SM4_UNIONPAY:
						preMacData[2] = 0x06;
						break;
					default:
						break;
				}
			}else if(pinManageType == KeyManageType.MKSK_AES){
				switch (macAlgorithm) {
					case MAC_X99:
						preMacData[1] = 0x02;
						preMacData[2] = 0x05;
						break;
					default:
						break;
				}
			}else if(pinManageType == KeyManageType.DUKPT){
				preMacData[1] = 0x01;
				switch (macAlgorithm) {
					case MAC_X99:
						preMacData[2] = 0x00;
						break;
					case MAC_X919:
						preMacData[2] = 0x01;
						break;
					case MAC_ECB:
						preMacData[2] = 0x02;
						break;
					case MAC_9606:
						preMacData[2] = 0x03;
						break;
					default:
						throw new UnsupportedOperationException("The overseas  of sp100 does not support this macAlgorithm");
				}
			}

			byte[] resData = null;
			boolean continueFlag = false;
			// Over 1024 bytes is sent as 1024-byte packets. The step byte at offset 3 marks the
			// packet: 0x00 for the first, 0x01 for the middle ones, 0x02 for the last. Each packet
			// is 3 header bytes, the step byte, a 2-byte length, the data and two zero bytes,
			// giving data length + 8.
			if(null != bs2 && bs2.length > 1024){
				// 当数据超长时，分包发送
				continueFlag = true;

				//按照1k数据分包
				int packetCount = 1024;
				// The first packet always takes exactly 1024 bytes. The loop ends when the
				// remaining slice is emptied by the last packet.
				byte[] divideInputData = bs2;
				boolean first = true;
				do {
					byte[] bytesTemp = null;
					if(first){
						bytesTemp = new byte[packetCount];
						byte[] divideInputData2 = new byte[packetCount+2+HEADER_LENGTH];

						//数据拷贝，前3字节为macKey下标、密钥类型、mac算法标示
						System.arraycopy(preMacData, 0, divideInputData2, 0, preMacData.length);
						System.arraycopy(divideInputData, 0, bytesTemp, 0, bytesTemp.length);
						byte[] remainingData = new byte[divideInputData.length-bytesTemp.length];
						System.arraycopy(divideInputData, bytesTemp.length, remainingData, 0, remainingData.length);
						divideInputData = remainingData;

						//指令步骤号
						divideInputData2[3] = 0x00;
						//数据长度
						byte[] dataLen = ISOUtils.intToBytes(bytesTemp.length, 2, true);
						System.arraycopy(dataLen, 0, divideInputData2, 4, dataLen.length);
						//分包数据
						System.arraycopy(bytesTemp, 0, divideInputData2, 6, bytesTemp.length);
						divideInputData2[6 + bytesTemp.length] = 0x00;
						divideInputData2[7 + bytesTemp.length] = 0x00;

						bytesTemp = divideInputData2;
						first = false;
					}else if(divideInputData.length <= packetCount){
						//最后分包数据
						byte[] divideInputData2 = new byte[divideInputData.length+2+HEADER_LENGTH];
						//数据拷贝，前3字节为macKey下标、密钥类型、mac算法标示
						System.arraycopy(preMacData, 0, divideInputData2, 0, preMacData.length);
						//指令步骤号
						divideInputData2[3] = 0x02;
						//数据长度
						byte[] dataLen = ISOUtils.intToBytes(divideInputData.length, 2, true);
						System.arraycopy(dataLen, 0, divideInputData2, 4, dataLen.length);
						//分包数据
						System.arraycopy(divideInputData, 0, divideInputData2, 6, divideInputData.length);
						divideInputData2[6 + divideInputData.length] = 0x00;
						divideInputData2[7 + divideInputData.length] = 0x00;
						divideInputData = new byte[0];
						bytesTemp = divideInputData2;
					}else {
						bytesTemp = new byte[packetCount];
						//分包数据
						byte[] divideInputData2 = new byte[packetCount+2+HEADER_LENGTH];
						//数据拷贝，前3字节为macKey下标、密钥类型、mac算法标示
						System.arraycopy(preMacData, 0, divideInputData2, 0, preMacData.length);
						System.arraycopy(divideInputData, 0, bytesTemp, 0, bytesTemp.length);
						byte[] remainingData = new byte[divideInputData.length-bytesTemp.length];
						System.arraycopy(divideInputData, bytesTemp.length, remainingData, 0, remainingData.length);
						divideInputData = remainingData;

						//指令步骤号
						divideInputData2[3] = 0x01;
						//数据长度
						byte[] dataLen = ISOUtils.intToBytes(bytesTemp.length, 2, true);
						System.arraycopy(dataLen, 0, divideInputData2, 4, dataLen.length);
						//分包数据
						System.arraycopy(bytesTemp, 0, divideInputData2, 6, bytesTemp.length);
						divideInputData2[6 + bytesTemp.length] = 0x00;
						divideInputData2[7 + bytesTemp.length] = 0x00;
						bytesTemp = divideInputData2;
					}
					// 发送分包数据
					resData = channel.sendCommand(command, bytesTemp, 5 * 1000, true);

					// 返回结果判断
					byte[] whetherSuccess = new byte[]{resData[0], resData[1]};
					if(!Arrays.equals(whetherSuccess, new byte[]{0x38, 0x44})){
						logger.debug("[calcMac]:Mac failure:"+(resData == null ? "null" : ISOUtils.hexString(resData)));
						throw new DeviceRTException(-103,"Calculate mac failure,res="+(resData == null ? "null" : ISOUtils.hexString(resData)));
					}

					// 数据结果判断
					byte[] statusBit = new byte[]{resData[4], resData[5]};
					if(Arrays.equals(statusBit,new byte[]{0x30, 0x30})){
						//发送ACK
						logger.info("[calcMac]:Mac ACK ok.");
						channel.sendAck();
					}
				}while(divideInputData.length>0);
			}else{
				byte[] bytesSend = new byte[8+bs2.length];
				//数据拷贝，前3字节为macKey下标、密钥类型、mac算法标示
				System.arraycopy(preMacData, 0, bytesSend, 0, preMacData.length);
				//指令步骤号
				bytesSend[3] = 0x03;
				//数据长度
				byte[] dataLen = ISOUtils.intToBytes(bs2.length, 2, true);
				System.arraycopy(dataLen, 0, bytesSend, 4, dataLen.length);
				//分包数据
				System.arraycopy(bs2, 0, bytesSend, 6, bs2.length);
				bytesSend[6 + bs2.length] = 0x00;
				bytesSend[7 + bs2.length] = 0x00;

				// 发送数据
				resData = channel.sendCommand(command, bytesSend, 5 * 1000, true);
			}

			// A first byte of 0x15 in the reply is a rejection. It is tested before the ACK so
			// that no ACK follows a rejection.
			if(resData == null || resData[0] == 0x15){
				logger.debug("[calcMac]:Mac failure:"+(resData == null ? "null" : ISOUtils.hexString(resData)));
				throw new DeviceRTException(-103,"Calculate mac failure,res="+(resData == null ? "null" : ISOUtils.hexString(resData)));
			}
			// In packet mode each packet was already ACKed inside the loop on success, so only the
			// single-packet path ACKs here.
			if(!continueFlag){
				channel.sendAck();
			}

			//判断返回码
			byte[] whetherSuccess = new byte[]{resData[0], resData[1]};
			if(!Arrays.equals(whetherSuccess, new byte[]{0x38, 0x44})){
				throw new DeviceRTException(-103,"calcaute mac failure,res="+(resData == null ? "null" : ISOUtils.hexString(resData)));
			}

			//判断状态码
			byte[] statusBit = new byte[]{resData[4], resData[5]};
			if(!Arrays.equals(statusBit, new byte[]{0x30, 0x30})){
				logger.error("[calcMac]:Mac failure");
				String error = "Error";
				// The status bytes are read as two ASCII characters and mapped to text. Unknown
				// codes are reported as "Error".
				String errorCode = new String(new byte[]{resData[4], resData[5]});
				if ("02".equals(errorCode)) {
					error = "General error";
				} else if ("42".equals(errorCode)) {
					error = "bad key usage ";
				} else if ("43".equals(errorCode)) {
					error = "bad key index";
				} else if ("45".equals(errorCode)) {
					error = "bad data length ";
				} else if ("04".equals(errorCode)) {
					error = "Invalid command sequenc";
				}
				logger.error("[calcMac]:errorInfo:"+error);
				throw new DeviceRTException(-103,"calcaute mac failure: AnswerCode = "+errorCode+"ERROR = "+error+",res="+(resData == null ? "null" : ISOUtils.hexString(resData)));
			}
			logger.debug("[calcMac]:Mac success");
			mac = new byte[0];
			// The MAC is everything after the 6-byte reply header. A reply of exactly 6 bytes
			// gives an empty MAC, not null.
			if(resData.length > 6){
				mac = new byte[resData.length-6];
				System.arraycopy(resData, 6, mac, 0, mac.length);
			}
			logger.debug("[calcMac]:"+(mac==null?"null":ISOUtils.hexString(mac)));
			ret = new MacResult(mac, null);
		}

		// ret is null when the pinpad type is neither SP10 nor SP100 overseas.
		return ret;
	}

	/**
	 * 装载工作密钥
	 * @param passwordKeyMode 密钥模式
	 * @param passwordIndex 密钥索引
	 * @param value 密钥值
	 */
	@Override
	@Deprecated
	public byte[] loadWorkingKey(WorkingKeyType passwordKeyMode, int masterKeyIndex, int passwordIndex, byte[] value) {
		// This older overload passes passwordIndex in the masterKeyIndex slot and sends no check
		// value.
		return loadWorkingKey3(passwordKeyMode, masterKeyIndex,
				passwordIndex, value, null);
	}

	@Override
	public byte[] loadWorkingKey(WorkingKeyType passwordKeyMode,
			int masterKeyType, int masterKeyIndex, byte[] value, byte[] verify) {
		return loadWorkingKey3(passwordKeyMode, masterKeyType, masterKeyIndex, value, verify);
	}

	/**
	 * 初始化串口端口
	 * @param baudrate 波特率
	 * @param dataBit 数据位
	 * @param oddEvenCheck 校验位
	 * @param stopBit 停止位
	 */
	@Override
	public boolean pinPadPortInit(BaudrateType baudrate,
			DataBitType dataBit, OddEvenCheckType oddEvenCheck,
			StopBitType stopBit) {
		try {
			logger.debug("[pinPadPortInit]:portType" + portType + "baudrate:" + baudrate + ", dataBit" + dataBit + ", oddEvenCheck:" + oddEvenCheck + ", stopBit:" + stopBit);
			//PP60统一处理
			if(pinpadType == ExternalPinpadType.PP60){
				// For PP60 the serial config command is executed, yet false is returned regardless
				// of the result.
				execute(new SerialPortConfigCommand(baudrate, dataBit, oddEvenCheck, stopBit));
				return false;
			}

			//只支持sp10，sp100overseas
			else if (pinpadType == ExternalPinpadType.SP10 || pinpadType == ExternalPinpadType.SP100_OVERSEAS){
				// SP10 and SP100 overseas configure the port through the channel and return its
				// result. Any exception is printed and reported as false.
				PinpadPortConfig config = new PinpadPortConfig(portType, pinpadType, baudrate, dataBit, oddEvenCheck, stopBit);
				return channel.initPort(config,false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
