package com.newland.me.module.pinpad;

import com.newland.me.command.externalpin.LoadMainKeyCommand;
import com.newland.me.command.externalpin.UnvTransmissionCommand;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExtTransResult;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractModule;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class ExternalPinInputImpl extends AbstractModule implements ExternalPinInput{
	private ExternalPinpadType pinpadType = ExternalPinpadType.SP100_OVERSEAS;
	public PinpadChannel channel;
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputImpl.class);
	private int cachedIndexW = -1;
	private int cachedIndexX = -1;
	private int cachedIndexY = -1;
	private WorkingKeyType cachedKeyType = null;
	private static int sequence = 0;
	private static final byte HEADER_LENGTH = 0x06;

	@Override
	@Deprecated
	public byte[] loadMainKey(int mainKeyIndex, byte[] keyData) {
		logger.debug("[loadMainKey]:" + "mainKeyIndex:" + mainKeyIndex);
		if(pinpadType == ExternalPinpadType.PP60){
			LoadMainKeyCommand.Response response = (LoadMainKeyCommand.Response) execute(
					new LoadMainKeyCommand(mainKeyIndex, keyData), 5, TimeUnit.SECONDS);
			String responseCode = response.getAnswerCode();
			String message = "Error";
			if (!"00".equals(responseCode)) {
				if ("41".equals(responseCode)) {
					message = "Kcv error";
				} else if ("43".equals(responseCode)) {
					message = "Invalid index";
				} else if ("45".equals(responseCode)) {
					message = "Mainkey data length error";
				}
				throw new DeviceRTException(-103,
						"load main key failed: AnswerCode = " + responseCode + "ERROR = " + message);
			}
			byte[] keyCheckValue = response.getCheckValue();
			logger.debug("[loadMainKey]:load mk check:" + Dump.getHexDump(keyCheckValue));
			return keyCheckValue;
		}else if(pinpadType == ExternalPinpadType.SP10){
			if(mainKeyIndex < 0 || mainKeyIndex > 167){
				logger.error("[loadMainKey]:参数错误,主密钥索引不在0-167范围内");
				throw new DeviceInvokeException("主密钥索引不在0-167");
			}
			cachedIndexW = -1;
			cachedIndexX = -1;
			cachedIndexY = -1;
			cachedKeyType = null;
			if (!loadMainKeyBlock(keyData, mainKeyIndex)) {
				throw new DeviceRTException(-103,"load main key failed");
			}
		}else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
			byte[] _cmd = {'5','0',};
			byte[] _subCmd = {0x00, 0x00, 0x03};
			//复制三个字节
			byte[] mainKeyWithLength = new byte[HEADER_LENGTH + keyData.length]; 
			mainKeyWithLength[0] = _subCmd[0];
			mainKeyWithLength[1] = _subCmd[1];
			mainKeyWithLength[2] = _subCmd[2];
			mainKeyWithLength[3] = (byte) mainKeyIndex; //主密钥索引
			//主密钥长度
			byte[] mainKeyLength = ISOUtils.intToBytes(keyData.length,2,true);
			System.arraycopy(mainKeyLength, 0, mainKeyWithLength, 4, mainKeyLength.length);
			//将主密钥内容复制到数组中
			System.arraycopy(keyData, 0, mainKeyWithLength, 6, keyData.length);
			byte[] command = channel.sendCommand(_cmd, mainKeyWithLength,
					5000, true);
			if (command == null || command[0] == (byte) 0x15){
				logger.debug("[loadMainKey]:明文装载主密钥失败，响应结果"+(command==null?"null":ISOUtils.hexString(command)));
				throw new DeviceRTException(-103,
						"load main key failed,res="+(command==null?"null":ISOUtils.hexString(command)));
			}
			else {
				channel.reset();
				logger.debug("[loadMainKey]:明文装载主秘钥响应结果"+(command==null?"null":ISOUtils.hexString(command)));
				if (!Arrays.equals(new byte[] { command[0], command[1] }, new byte[] {})) {
					throw new DeviceRTException(-103,
							"load main key failed,res="+(command==null?"null":ISOUtils.hexString(command)));
				} else {
					if (!Arrays.equals(new byte[] { command[3], command[4] }, new byte[] {'0', '0'})) {
						logger.error("[loadMainKey]:明文装载主密钥失败");
						String responseCode = new String(new byte[] { command[3], command[4] });
						String message = "Error";
						if ("02".equals(responseCode)) {
							message = "General error";
						} else if ("42".equals(responseCode)) {
							message = "bad key tag";
						} else if ("43".equals(responseCode)) {
							message = "bad key index";
						} else if ("45".equals(responseCode)) {
							message = "bad data length ";
						} else if ("46".equals(responseCode)) {
							message = "Invalid block";
						} 
						throw new DeviceRTException(-103,
								"load main key failed: AnswerCode = " + responseCode + "ERROR = " + message+",res="+(command==null?"null":ISOUtils.hexString(command)));
					} else {
						logger.debug("[loadMainKey]:明文装载主密钥成功");
					}
				}
		
			}
		}
		return null;
	}
	
	@Override
	@Deprecated
	public ExtTransResult extKeyboardUnvTransmission(int commandCode, int timeout, TimeUnit timeoutUnit, byte[] sendData) {
		if(pinpadType == ExternalPinpadType.PP60){
			long millis = timeoutUnit.toMillis(timeout);
			UnvTransmissionCommand.Response response = (UnvTransmissionCommand.Response) execute(
					new UnvTransmissionCommand(commandCode, (int) millis, sendData), millis + 3000,
					TimeUnit.MILLISECONDS);
			if (response == null) {
				return null;
			}
			return new ExtTransResult(response.getStatus(), response.getData());
		}else if(pinpadType == ExternalPinpadType.SP10){
			throw new UnsupportedOperationException("");
		}
		return null;
	}
	
	/**
	 * 
	 * @param pinPadKeyboardType 为49时使用PININPUT密钥，否则使用PININPUT_SM4密钥
	 * @param pinLengthModel 密码长度模式
	 * @param pinPadStyle 输入密码的格式
	 * @param keyboardMode 主密钥索引（0-167）
	 * @param pinblock 卡号
	 * @param timeout 超时时间（秒）
	 * @param handler 回调函数
	 */
	private void runPinInput(int pinPadKeyboardType, int pinLengthModel, int pinPadStyle,
			int keyboardMode, String pinblock, int timeout, 
			DeviceEventListener<PinInputEvent> handler) {
		String pinInputKey;
		if (pinPadKeyboardType == 49)
			pinInputKey = readKeyValue("PININPUT");
		else
			pinInputKey = readKeyValue("PININPUT_SM4");
		if (pinInputKey == null || pinInputKey.length() == 0) {
			handler.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
			return;
		}
		if(!loadWorkingKey2(pinPadKeyboardType,keyboardMode,sequence,ISOUtils.hex2byte(pinInputKey),
				(WorkingKeyType.PININPUT))){
			handler.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
			return;
		}
		cachedIndexW = -1;
		cachedIndexX = -1;
		cachedIndexY = -1;
		cachedKeyType = null;
		boolean isSuccessActive = activeWorkingKey(pinPadKeyboardType,keyboardMode,sequence);
		boolean isSetPinLen = setPinLen(pinLengthModel, pinPadStyle);
		if(!isSuccessActive){
			handler.onEvent(new PinInputEvent(new DeviceInvokeException("激活工作密钥失败")), null);
			return;
		}
		if(!isSetPinLen){
			handler.onEvent(new PinInputEvent(new DeviceInvokeException("设置密码长度失败")), null);
			return;
		}
		
		if(keyboardMode<0 || keyboardMode>167){
			handler.onEvent(new PinInputEvent(new DeviceInvokeException("主密钥索引不在0-167范围内")), null);
			return;
		}
		if (pinblock == null || "".equals(pinblock)){
			logger.debug("不带主账号加密");
			pinblock = "0000000000000000";
		}
		logger.debug("[startExternalPinInput]:完整的的卡号："+pinblock);
		String pinblcokNew = pinblock.substring(pinblock.length()-13,pinblock.length()-1);
		logger.debug("[startExternalPinInput]:截取后的卡号："+pinblcokNew);
		logger.debug("[startExternalPinInput]:截取后的卡号："+pinblcokNew.getBytes().length);
		byte[] pinblck = new byte[17];
		pinblck[0] = 0x1B;
		pinblck[1] = 0x58;
		pinblck[2] = 0x30;
		System.arraycopy(pinblcokNew.getBytes(), 0, pinblck, 3, 12);
		pinblck[15] = 0x0D;
		pinblck[16] = 0x0A;
		byte[] command = channel.sendCommand(null, pinblck, timeout*1000, true);
		
		if (command == null){
			handler.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
			return;
		}
		try {
			byte[] sendPkt = {};
			byte[] pkt = null;
			pkt = channel.transceive(sendPkt, timeout*1000);
			logger.debug(""+(pkt==null?"null":ISOUtils.hexString(pkt)));
			//根据响应的最后一个字节判断输入结果
			if (pkt != null) {
				if (Arrays.equals(new byte[] { pkt[pkt.length - 1] },
						new byte[] { 0x55 })) {
					logger.debug("[startExternalPinInput]:按了取消键");
					handler.onEvent(new PinInputEvent(), null);
					return;
				} else if (Arrays.equals(new byte[] { pkt[pkt.length - 1] },
						new byte[] { 0x56 })) {
					logger.debug("");
					handler.onEvent(new PinInputEvent(0,null,null), null);
				} else if (Arrays.equals(new byte[] { pkt[pkt.length - 1] },
						new byte[] { 0x02 })) {
					//先读取密码长度，再按该长度取回密码数据
					logger.debug("");
					byte[] pkt1 = channel.transceive(sendPkt, timeout*1000);
					int pinlen = ((int) pkt1[pkt1.length - 1]) & 0xff;
					logger.debug("[startExternalPinInput]:密码长度"+pinlen);
					byte[] bDwLength = PinpadChannel.lengthToBytes(pinlen);
					byte[] cmdCCSubF01 = channel.transceive(new byte[]{(byte) 0xC0,0x02,0x00,0x0A,bDwLength[0],bDwLength[1]}, timeout*1000);
					logger.debug(""+(cmdCCSubF01==null?"null":ISOUtils.hexString(cmdCCSubF01)));
					byte[] encryptedPin = new byte[pinlen];
					System.arraycopy(cmdCCSubF01, cmdCCSubF01.length-pinlen, encryptedPin, 0, pinlen);
					handler.onEvent(new PinInputEvent(pinlen,asciiToNibbles(encryptedPin,pinlen),null),null);
					logger.debug("[startExternalPinInput]:加密后的密码："+(asciiToNibbles(encryptedPin, pinlen)==null?"null":ISOUtils.hexString(asciiToNibbles(encryptedPin, pinlen))));
					return;
				} else if (Arrays.equals(new byte[] { pkt[pkt.length - 1] }, new byte[] { 0x00 })){
					logger.debug("[startExternalPinInput]:调用cancel接口");
					handler.onEvent(new PinInputEvent(), null);
					return;
				} else {
					handler.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
					return;
				}
			} else {
				logger.debug("[startExternalPinInput]:按了取消键");
				handler.onEvent(new PinInputEvent(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			e.getCause();
			if(e.fillInStackTrace() instanceof ProcessTimeoutException){
				channel.cancel();
				handler.onEvent(new PinInputEvent(new ProcessTimeoutException("")), null);
				return;
			}
			channel.cancel();
			handler.onEvent(new PinInputEvent(new DeviceInvokeException(e+"")), null);
			return;
		} 
	}
	
	/**
	 * 
	 * @param pinLen 输入密码的长度
	 * @param pinPadStyle 输入密码的格式
	 * @param timeout 超时时间
	 * @param handler 回调函数
	 */
	@Override
	public void startExternalPlainPinInput(int pinLen, int pinPadStyle,
			int timeout, DeviceEventListener<PinInputEvent> handler) {	
		if(pinpadType == ExternalPinpadType.SP10){
			if(setPinLen(pinLen,pinPadStyle)){
				byte[] sendPkt = {};
				byte[] resPkt = channel.sendCommand(null, sendPkt, timeout*1000, true);
				if (resPkt == null){
					handler.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
					return;
				}
				try {
					byte[] pkt = channel.transceive(sendPkt,timeout*1000);
					if (Arrays.equals(new byte[] { pkt[pkt.length - 1] }, new byte[] { (byte) 0xAA })) {
						logger.debug("[startExternalPlainPinInput]:明文方式输密码正确");
						resPkt = channel.sendCommand(null, sendPkt, timeout*1000, true);
						if (resPkt == null){
							handler.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
							return;
						}
						byte[] p300Pkt = channel.transceive(sendPkt,timeout*1000);
						if (Arrays.equals(new byte[] { p300Pkt[p300Pkt.length - 1] }, new byte[] { 0x02 })) {
							//先读取密码长度，再按该长度取回密码数据
							logger.debug("");
							byte[] cmdCCSubF07 = channel.transceive(sendPkt,timeout*1000);
							int pwdlen = ((int) cmdCCSubF07[cmdCCSubF07.length - 1]) & 0xff;
							logger.debug("[startExternalPlainPinInput]:密码长度"+pwdlen);
							byte[] bDwLength = PinpadChannel.lengthToBytes(pwdlen);
							byte[] cmdCCSubF01 = channel.transceive(new byte[]{(byte) 0xC0,0x02,0x00,0x0A,bDwLength[0],bDwLength[1]}, timeout*1000);
							logger.debug(""+(cmdCCSubF01==null?"null":String.valueOf(cmdCCSubF01.length)));
							byte[] encryptedPin = new byte[pwdlen];
							System.arraycopy(cmdCCSubF01, cmdCCSubF01.length-pwdlen, encryptedPin, 0, pwdlen);
							handler.onEvent(new PinInputEvent(pwdlen,asciiToNibbles(encryptedPin,pwdlen),null),null);
							logger.debug("[startExternalPlainPinInput]:明文密码："+(asciiToNibbles(encryptedPin, pwdlen)==null?"null":"******"));
							return;
						} else {
							handler.onEvent(new PinInputEvent(new DeviceInvokeException("输密码响应格式错误，不是0x02开头")), null);
							return;
						}
					} else if (Arrays.equals(new byte[] { pkt[pkt.length - 1] }, new byte[] { 0x55 })) {
						logger.debug("[startExternalPlainPinInput]:获取明文pin按了取消键");
						handler.onEvent(new PinInputEvent(), null);
						return;
					} else {
						handler.onEvent(new PinInputEvent(new DeviceInvokeException("")), null);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(e.fillInStackTrace() instanceof ProcessTimeoutException){
						channel.cancel();
						handler.onEvent(new PinInputEvent(new ProcessTimeoutException("")), null);
						return;
					}
					channel.cancel();
					handler.onEvent(new PinInputEvent(new DeviceInvokeException(e+"")), null);
					return;
				}
			}else{
				logger.error("[startExternalPlainPinInput]:设置密码长度失败");
				handler.onEvent(new PinInputEvent(new DeviceInvokeException("设置密码长度错误")), null);
				return;
			}
		}else{
			throw new UnsupportedOperationException("The overseas of sp100 does not support this method");
		}
	
	}
	

}
