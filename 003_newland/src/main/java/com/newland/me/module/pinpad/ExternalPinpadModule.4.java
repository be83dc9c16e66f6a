package com.newland.me.module.pinpad;

import com.newland.me.command.pinpad.DataEncryptRequest;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractModule;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ExternalPinpadModule extends AbstractModule implements ExternalPinInput{
	private static final byte ETX_CODE = 0x03;
	private static final byte[] STX = new byte[] { (byte) 0x02 };
	private static final byte[] ETX = new byte[] { (byte) ETX_CODE};
	private static final byte[] MAC_CMD = new byte[] { (byte) 0x2F };
	private static final byte NAK = 0x15;
	private static final int SUCCESS = 0;
	private ExternalPinpadType pinpadType = ExternalPinpadType.PP60;
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinpadModule.class);
    //区分工作密钥索引
    private static int workingKeyIndex=0;
    private int macAlg =0;

	/**
	 * 明文方式输入密码
	 */
	@Override
	public void startExternalPlainPinInput(int minLength, int maxLength, int timeout, final DeviceEventListener<PinInputEvent> deviceEventListener) {
		if(setPinLengthRange(minLength,maxLength)){

			// 进行明文方式输密码报文
			byte[] headerEncrByte = null;
			byte[] requestData = new byte[]{};
			byte[] res=sendFrame(headerEncrByte,requestData,timeout);
			if(res==null){
				deviceEventListener.onEvent(new PinInputEvent(new DeviceInvokeException("")),null);
				return;
			}
			byte[] rspPlainPinCode = null;
			byte[] rspPlainPinCodeTmp = null;
			try
			{
				byte[] headerEncrPin = new byte[]{};//无数据

				rspPlainPinCode= readResponse(headerEncrPin,timeout);
				rspPlainPinCodeTmp = new byte[]{rspPlainPinCode[rspPlainPinCode.length-1]};
				if(Arrays.equals(rspPlainPinCodeTmp,new byte[]{(byte)0xaa})){
					logger.debug("明文方式输密码正确");
				}else if(Arrays.equals(rspPlainPinCodeTmp,new byte[]{(byte)0x55})){
					logger.debug("");
					deviceEventListener.onEvent(new PinInputEvent(),null);
					return;
				}else{
					deviceEventListener.onEvent(new PinInputEvent(new DeviceInvokeException("")),null);
					return;
				}

				byte[] rspWaittingPinCode = null;
				byte[] rspWaittingPinCodeTmp = null;
				byte pinByteLen = 0x00;
				byte[] headerWaittingPin = new byte[]{};//无数据
				byte[] requestWaittingPinData = new byte[]{};//无数据
				rspWaittingPinCode = sendFrame(null,requestWaittingPinData,timeout);
				if(rspWaittingPinCode==null){
					deviceEventListener.onEvent(new PinInputEvent(new DeviceInvokeException("")),null);
					return;
				}
				byte[] timeoutInfo = encodeLength(timeout);
				rspWaittingPinCode= readResponse(headerWaittingPin,timeout);

				rspWaittingPinCodeTmp = new byte[]{rspWaittingPinCode[rspWaittingPinCode.length-1]};
				if(Arrays.equals(rspWaittingPinCodeTmp,new byte[]{0x02})){
					// 输密码命令响应正确，接下来读密码
					logger.debug("");
					rspWaittingPinCode=readResponse(headerWaittingPin,timeout);
					pinByteLen = rspWaittingPinCode[rspWaittingPinCode.length-1];
					logger.debug(""+pinByteLen);
				}else{
					deviceEventListener.onEvent(new PinInputEvent(new DeviceInvokeException("输密码响应格式错误，不是0x02开头")),null);
					return;
				}

				byte[] pinInfo = encodeLength(pinByteLen);
				// 读取密码
				byte[] rspEncryPin = null;
				byte[] headerReadPin = new byte[]{(byte) 0xC0,0x02,timeoutInfo[0],timeoutInfo[1],pinInfo[0],pinInfo[1]};

				rspEncryPin= readResponse(headerReadPin,timeout);
				logger.debug(""+(rspEncryPin == null ? "null" : ISOUtils.hexString(rspEncryPin)));

				byte[] pinCiper = new byte[pinByteLen];
				System.arraycopy(rspEncryPin,rspEncryPin.length-pinByteLen,pinCiper,0,pinByteLen);
				deviceEventListener.onEvent(new PinInputEvent(pinByteLen,decryptData(pinCiper,pinByteLen),null),null);
				logger.debug(""+(decryptData(pinCiper,pinByteLen) == null ? "null" : ISOUtils.hexString(decryptData(pinCiper,pinByteLen))));
				return;
			}
			catch(Exception e) {
				e.printStackTrace();

				if(e.fillInStackTrace() instanceof ProcessTimeoutException){
					checkReady();
					checkReady();
					deviceEventListener.onEvent(new PinInputEvent(new ProcessTimeoutException("")),null);

					return;

				} else{
					checkReady();
					deviceEventListener.onEvent(new PinInputEvent(new DeviceInvokeException(e+"")),null);
					return;
				}
			}
		}else{
			logger.error("设置密码长度失败");
			deviceEventListener.onEvent(new PinInputEvent(new DeviceInvokeException("设置密码长度错误")),null);
		}
	}
	@Override
	public byte[] encrypt(EncryptAlgorithm encryptAlgorithm, WorkingKey workingKey, byte[] data, byte[] iv, int keyIndex){
		if(pinpadType == ExternalPinpadType.PP60){
			DataEncryptRequest.Response idRes = null;
			if(encryptAlgorithm.getKeyMode()==EncryptAlgorithm.KeyMode.ECB){
				idRes = (DataEncryptRequest.Response) execute(new DataEncryptRequest(workingKey, EncryptType.DECRYPT_ECB, data,
						iv, keyIndex));
			}else if(encryptAlgorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC){
				idRes = (DataEncryptRequest.Response) execute(new DataEncryptRequest(workingKey, EncryptType.DECRYPT_ECB, data,
						iv, keyIndex));
			}else{
				return null;
			}
			return idRes.getData();
		}else if(pinpadType == ExternalPinpadType.SP10){
			String ciphertext = "";
			String encryDatahexData = encryptBlock(data) == null ? null : ISOUtils.hexString(encryptBlock(data));

			if(encryDatahexData!=null){
				if(encryptAlgorithm.getKeyMode()==EncryptAlgorithm.KeyMode.CBC && encryptAlgorithm.getAlgorithm()==EncryptAlgorithm.ManufacturerAlgorithm.STANDARD){
					byte[] xor = new byte[8];//异或出来的结果
					for(int i = 0; i < encryDatahexData.length()/16; i++){
						String tmpDatahexText = encryDatahexData.substring(i*16, (i+1)*16);

						byte[] tmpDataTxt = ISOUtils.hex2byte(tmpDatahexText);
						for(int j=0; j<xor.length; j++){
							xor[j] = (byte) (iv[j]^tmpDataTxt[j]);
						}
						byte[] out = activateWorkingKey(0x31,keyIndex,workingKeyIndex,xor);
						iv = out;
						ciphertext = ciphertext+ISOUtils.hexString(out);
					}
					if (ciphertext == null || ciphertext == ""){
						return null;
					}else{
						return ISOUtils.hex2byte(ciphertext);
					}
				}else if(encryptAlgorithm.getKeyMode()==EncryptAlgorithm.KeyMode.CBC && encryptAlgorithm.getAlgorithm()==EncryptAlgorithm.ManufacturerAlgorithm.SM4){
					byte[] xor = new byte[16];//异或出来的结果
					for(int i = 0; i < encryDatahexData.length()/32; i++){
						String tmpDatahexText = encryDatahexData.substring(i*32, (i+1)*32);

						byte[] tmpDataTxt = ISOUtils.hex2byte(tmpDatahexText);
						for(int j=0; j<xor.length; j++){
							xor[j] = (byte) (iv[j]^tmpDataTxt[j]);
						}
						byte[] out = activateWorkingKey(0x32,keyIndex,workingKeyIndex,xor);
						iv = out;
						ciphertext = ciphertext+ISOUtils.hexString(out);
					}
					if (ciphertext == null || ciphertext == ""){
						return null;
					}else{
						return ISOUtils.hex2byte(ciphertext);
					}
				}else if(encryptAlgorithm.getKeyMode()==EncryptAlgorithm.KeyMode.ECB && encryptAlgorithm.getAlgorithm()== EncryptAlgorithm.ManufacturerAlgorithm.STANDARD){
					for(int i = 0; i < encryDatahexData.length()/16; i++){
						String tmpDatahexText = encryDatahexData.substring(i*16, (i+1)*16);

						byte[] tmpDataTxt = ISOUtils.hex2byte(tmpDatahexText);

						byte[] out = activateWorkingKey(0x31,keyIndex,workingKeyIndex,tmpDataTxt);

						ciphertext = ciphertext+ISOUtils.hexString(out);
					}
					if (ciphertext == null || ciphertext == ""){
						return null;
					}else{
						return ISOUtils.hex2byte(ciphertext);
					}
				}else if(encryptAlgorithm.getKeyMode()==EncryptAlgorithm.KeyMode.ECB && encryptAlgorithm.getAlgorithm()==EncryptAlgorithm.ManufacturerAlgorithm.SM4){
					for(int i = 0; i < encryDatahexData.length()/32; i++){
						String tmpDatahexText = encryDatahexData.substring(i*32, (i+1)*32);

						byte[] tmpDataTxt = ISOUtils.hex2byte(tmpDatahexText);

						byte[] out = activateWorkingKey(0x32,keyIndex,workingKeyIndex,tmpDataTxt);

						ciphertext = ciphertext+ISOUtils.hexString(out);
					}
					if (ciphertext == null || ciphertext == ""){
						return null;
					}else{
						return ISOUtils.hex2byte(ciphertext);
					}
				}

			}
			return null;
		}else if(pinpadType == ExternalPinpadType.SP100_OVERSEAS){
			byte[] STX_TXS = {(byte) 0x38,(byte) 0x30};

			String ciphertext = "";
			String encryDatahexData = encryptBlock(data) == null ? null : ISOUtils.hexString(encryptBlock(data));
			logger.debug(""+encryDatahexData);
			if(encryDatahexData!=null){
				byte[] byteEncryDataHex = ISOUtils.hex2byte(encryDatahexData);
				if(encryptAlgorithm.getKeyMode()==EncryptAlgorithm.KeyMode.CBC){
					byte[] xor = new byte[8];//异或出来的结果
					for(int i = 0; i < encryDatahexData.length()/16; i++){
						String tmpDatahexText = encryDatahexData.substring(i*16, (i+1)*16);

						byte[] tmpDataTxt = ISOUtils.hex2byte(tmpDatahexText);
						for(int j=0; j<xor.length; j++){
							xor[j] = (byte) (iv[j]^tmpDataTxt[j]);
						}

						byte[] out = processWithAlgorithm( encryptAlgorithm,workingKey.getIndex(),  xor);
						iv = out;
						ciphertext = ciphertext+ISOUtils.hexString(out);
					}
					if (ciphertext == null || ciphertext == ""){
						return null;
					}else{
						return ISOUtils.hex2byte(ciphertext);
					}
				}else{
					return  processWithAlgorithm( encryptAlgorithm,workingKey.getIndex(),  byteEncryDataHex);
				}
			}else{
				return null;
			}
		}else{
			throw new UnsupportedOperationException("不支持该加密方式");
		}
	}
	private byte[] processWithAlgorithm(EncryptAlgorithm encryptAlgorithm, int keyindex, byte[] data){
		byte[] STX_TXS = {(byte) 0x38,(byte) 0x30};
		String encryDatahexData = data == null ? null : ISOUtils.hexString(encryptBlock(data));
		logger.debug(""+encryDatahexData);
		byte[] hexByte = ISOUtils.hex2byte(encryDatahexData);

		// 密钥索引 | 0x02 | 数据长度(2字节) | 数据 | 0x01 | 0x00
		byte[] requestData = new byte[6 + hexByte.length];
		requestData[0] = (byte) keyindex;
		requestData[1] = 0x02;
		byte[] lenTmp = ISOUtils.intToBytes(hexByte.length, 2, true);
		System.arraycopy(lenTmp, 0, requestData, 2, lenTmp.length);
		System.arraycopy(hexByte, 0, requestData, 4, hexByte.length);
		requestData[4 + hexByte.length] = 0x01;
		requestData[5 + hexByte.length] = 0x00;
		int timeout = 5;
		byte[] out = sendFrame(STX_TXS, requestData, timeout);

		if(out==null||out[0]==NAK){
			logger.debug(""+(out == null ? "null" : ISOUtils.hexString(out)));


			throw new DeviceRTException(-103, "Encrypt data failed,res="+(out == null ? "null" : ISOUtils.hexString(out)));

		}else{
			logger.debug(""+(out == null ? "null" : ISOUtils.hexString(out)));
			reset();
			String answerHeadCode = "";
			if(Arrays.equals(new byte[]{out[0],out[1]},new byte[]{})){
				if (Arrays.equals(new byte[]{out[4],out[5]},new byte[]{0x30,0x30})){
					byte[] data_len = new byte[2];
					System.arraycopy(out, 6, data_len, 0, data_len.length);
					logger.debug("数据加密结果长度"+(data_len == null ? "null" : ISOUtils.hexString(data_len)));
					logger.debug(""+ISOUtils.bytesToInt(data_len, 0, 2, true));
					byte[] encriDataRetByte = new byte[ISOUtils.bytesToInt(data_len, 0, 2, true)];
					System.arraycopy(out, 8, encriDataRetByte, 0, ISOUtils.bytesToInt(data_len, 0, 2, true));
					return 	encriDataRetByte;
				} else{
					logger.error("");

					String ERROR = "Error";
					answerHeadCode = new String(new byte[]{out[4],out[5]});
					if("02".equals(answerHeadCode)){
						ERROR="General error";
					}else if("42".equals(answerHeadCode)){
						ERROR="bad key tag";
					}else if("43".equals(answerHeadCode)){
						ERROR="bad key index";
					}else if("45".equals(answerHeadCode)){
						ERROR="bad data length ";
					}
					throw new DeviceRTException(-103, "Encrypt data failed: AnswerCode = "+answerHeadCode + "ERROR = "+ERROR+",res="+(out == null ? "null" : ISOUtils.hexString(out)));

				}
			} else{
				throw new DeviceRTException(-103, "Encrypt data failed,res="+(out == null ? "null" : ISOUtils.hexString(out)));

			}
		}
	}
	@Override
	public void setMacAlg(int alg){
		macAlg = alg;
	}
	@Override
	public boolean showMessage(List<byte[]> list){
		try {
			if (list == null || list.size() < 1) {
				logger.error("显示内容不能为空");
				return false;
			}
			if (pinpadType == ExternalPinpadType.SP10) {
				int num = 1;
				for (byte[] s : list) {
					if(s != null && s.length > 0){
						byte[] data = new byte[5+s.length];
						//ESC D n line1 CR LF
						data[0]=(byte)0x1B;
						data[1]=(byte)'D';
						data[2]=(""+num).getBytes("")[0];
						num ++;
						System.arraycopy(s, 0, data, 3, s.length);
						data[data.length-2]=(byte)'\r';
						data[data.length-1]=(byte)'\n';
						byte[] rspShowMsg = sendFrame(null,data,3);
						if (rspShowMsg == null) {
							logger.error("");
							return false;
						}
						byte[] rspShowMsgCode = readResponse(new byte[]{}, 5);
						logger.debug("rspShowMsgCode="+(rspShowMsgCode == null?null:ISOUtils.hexString(rspShowMsgCode)));
						if (!(rspShowMsgCode == null || Arrays.equals(new byte[] { rspShowMsgCode[rspShowMsgCode.length - 1]}, new byte[] { (byte) 0xaa }))){
							return false;
						}
					}
				}
				return true;
			} else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {

				byte[] header = new byte[]{(byte) 0x33,(byte) 0x43};

				byte[] requestData = null ;
				int len = 0;
				for (byte[] s : list) {
					byte[] messageCode;
					// 每行内容后追加分隔符0x1c
					if(s != null && s.length > 0){
						messageCode = new byte[s.length+1];
						System.arraycopy(s, 0, messageCode, 0, s.length);
						len += s.length;
						System.arraycopy(new byte[]{0x1c}, 0, messageCode, s.length, 1);
						len += 1;
					}else{
						messageCode = new byte[]{0x1c};
						len += 1;
					}

					if(requestData!=null&&requestData.length>0){
						logger.debug("offset2======"+len);
						byte[] lastData = new byte[requestData.length];
						System.arraycopy(requestData, 0, lastData, 0, requestData.length);
						logger.debug("lastData="+(lastData == null?null:ISOUtils.hexString(lastData)));
						requestData = new byte[len];
						System.arraycopy(lastData, 0, requestData, 0, lastData.length);
						logger.debug("finalReqData1="+(requestData == null?null:ISOUtils.hexString(requestData)));
						System.arraycopy(messageCode, 0, requestData, lastData.length, messageCode.length);
						logger.debug("finalReqData2="+(requestData == null?null:ISOUtils.hexString(requestData)));
					}else{
						logger.debug("offset2======"+len);
						requestData = new byte[len];
						System.arraycopy(messageCode, 0, requestData, 0, messageCode.length);
						logger.debug("finalReqData="+(requestData == null?null:ISOUtils.hexString(requestData)));
					}
				}
				//发送数据
				byte[] out = sendFrame(header, requestData,5);

				if(out==null || out[0]!=0x06){
					logger.error(""+(out == null ? "null" : ISOUtils.hexString(out)));
					return false;
				}else{
					return true;
				}

			}
			return false;
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}
	@Override
	public boolean clearScreen(){
		try {
			if (pinpadType == ExternalPinpadType.SP10) {
				byte[] rspShowMsg = sendFrame(null,new byte[]{},3);
				if (rspShowMsg == null) {
					logger.error("");
					return false;
				}
				byte[] rspClearCode = readResponse(new byte[]{}, 5);
				logger.debug("rspClearCode="+(rspClearCode == null?null:ISOUtils.hexString(rspClearCode)));
				if ((rspClearCode == null || !Arrays.equals(new byte[] { rspClearCode[rspClearCode.length - 1]}, new byte[] { (byte) 0xaa }))){
					return false;
				}
				return true;
			} else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {

				//发送数据
				byte[] out = sendFrame(new byte[]{}, new byte[]{}, 5);

				if(out==null || out[0]!=0x06){
					logger.error(""+(out == null ? "null" : ISOUtils.hexString(out)));
					return false;
				}else{
					return true;
				}
			}
			return false;

		} catch (Exception e){
			e.printStackTrace();
			return false;
		}


	}
	@Override
	public void startExternalPinInput(WorkingKey workingKey, KeyManageType keyManageType, AccountInputType accountInputType, String account, int slot, int pinLength, byte[] bytes, boolean b, long timeout, TimeUnit timeUnit, int maxLength, final DeviceEventListener<PinInputEvent> deviceEventListener){
		if (pinpadType == ExternalPinpadType.PP60) {
			startExternalPinInput(workingKey, keyManageType, accountInputType, account, pinLength, bytes, b, timeout, timeUnit, maxLength, deviceEventListener);
		} else if (pinpadType == ExternalPinpadType.SP10) {


			if (keyManageType == KeyManageType.MKSK) {

				if (accountInputType == AccountInputType.USE_ACCOUNT) {
					try{
						startPinEntry(0x31,slot,pinLength,maxLength,account,((int)timeUnit.toSeconds(timeout)),deviceEventListener);
					}catch(Exception e){
						deviceEventListener.onEvent(new PinInputEvent(e), null);
					}

				} else if (accountInputType == AccountInputType.UNUSE_ACCOUNT) {
					try{
						startPinEntry(0x31,slot,pinLength,maxLength,null,((int)timeUnit.toSeconds(timeout)),deviceEventListener);
					}catch(Exception e){
						deviceEventListener.onEvent(new PinInputEvent(e), null);
					}
				} else {
					// 是否含主账号
					throw new UnsupportedOperationException(accountInputType + "不支持该账户模式，只支持带主账号或者不带主账号");
				}

			} else if (keyManageType == KeyManageType.SM4){   //sm4


				//发送
				if (accountInputType == AccountInputType.USE_ACCOUNT) {
					try{
						startPinEntry(0x32,slot,pinLength,maxLength,account,((int)timeUnit.toSeconds(timeout)),deviceEventListener);
					}catch(Exception e){
						deviceEventListener.onEvent(new PinInputEvent(e), null);
					}
				} else if (accountInputType == AccountInputType.UNUSE_ACCOUNT) {
					try{
						startPinEntry(0x32,slot,pinLength,maxLength,null,((int)timeUnit.toSeconds(timeout)),deviceEventListener);
					}catch(Exception e){
						deviceEventListener.onEvent(new PinInputEvent(e), null);
					}
				} else {
					// 是否含主账号
					throw new UnsupportedOperationException(accountInputType + "不支持该账户模式，只支持带主账号或者不带主账号");
				}


			} else {
				//分两种情况，sm4/标准算法
				throw new UnsupportedOperationException("");
			}
		} else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
			startExternalPinInput(workingKey, keyManageType, accountInputType, account, pinLength, bytes, b, timeout, timeUnit, maxLength, deviceEventListener);
		}
	}
}
