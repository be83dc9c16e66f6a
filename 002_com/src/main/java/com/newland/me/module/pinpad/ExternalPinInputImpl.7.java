package com.newland.me.module.pinpad;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractModule;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ExternalPinInputImpl extends AbstractModule implements ExternalPinInput {

    private static final byte HEADER_LENGTH = (byte) 6;
    private static final int DEFAULT_FLAG = 1;
    // 默认为海外版SP100
    private ExternalPinpadType pinpadType = ExternalPinpadType.SP100_OVERSEAS;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputImpl.class);

    private int macFlag = 0; // 默认
    public PinpadChannel channel;

    private byte[] encryptDukptOverseas(int dukptIndex,byte[] encryData,byte[] vector,boolean singleEncrypt){
    	logger.debug("[encryptDukptOverseas]:dukptIndex:" + dukptIndex + ";input:" 
				+ (encryData==null?null:ISOUtils.hexString(encryData))+ ";cbcInit\uff1a" 
				+ (vector==null?null:ISOUtils.hexString(vector)) );
    	byte[] DATA_ENCRYPT_COMMAND = new byte[]{(byte)'7',(byte)'e'};
    	byte[] encryptReq;
    	if (vector != null) {
    		encryptReq = new byte[encryData.length + vector.length + 5];
        }else {
        	encryptReq = new byte[encryData.length + 5];
        }
    	encryptReq[0] =(byte) dukptIndex;
    	encryptReq[1] =4;
    	if (singleEncrypt) {
			if (vector == null) {
				encryptReq[2] = 2;
			} else {
				encryptReq[2] = 1;
			}
		} else {
			if (vector != null) {
				encryptReq[2] = 3;
			} else {
				encryptReq[2] = 4;
			}
		}
    	byte[] encryDataLength = ISOUtils.intToBytes(encryData.length, 2, true);
    	System.arraycopy(encryDataLength, 0, encryptReq, 3, encryDataLength.length);
    	
    	System.arraycopy(encryData, 0, encryptReq, 5, encryData.length);
    	if (vector!=null) {
        	System.arraycopy(vector, 0, encryptReq, 5+encryData.length, vector.length);
		}
    	
    	byte[] rspAllData = channel.send(DATA_ENCRYPT_COMMAND, encryptReq, 5000, true); 
    	
    	if(rspAllData == null || rspAllData[0] == 0x15){
    		throw new DeviceRTException(-103,
					"dukpt Encryption data failure,res=" 
						    + (rspAllData == null ? "null" : ISOUtils.hexString(rspAllData)));
		}
    	channel.sendAck();
    	
    	logger.debug("[encryptDukptOverseas]:dukpt encry/decry rspCode:"+ 
    			(rspAllData == null ? null : ISOUtils.hexString(rspAllData)));
    	byte[] answerKSN = new byte[] { rspAllData[0], rspAllData[1] };
		byte[] expectKSN = new byte[] { '7', 'f'};
		if (!Arrays.equals(answerKSN, expectKSN)){
			throw new DeviceRTException(-103,
					"Encrypt data failure,res=" + (rspAllData == null ? "null" : ISOUtils.hexString(rspAllData)));
		}
		
		byte[] answerCode = new byte[] { rspAllData[3], rspAllData[4]};
		byte[] expectAnswerCode = new byte[] { '0', '0'};
		
		if (!Arrays.equals(answerCode, expectAnswerCode)){
			logger.error("[encryptDukptOverseas]:dukpt Enctyption data error.");
			// 解析错误
			// "00" – Success
			//"01"–bad key index 
			// "02"–General error
			// "03"–Invalid param error 
			// "04"–Data len error
			String errStr = "Error";
			String rcodestr = new String(new byte[] { rspAllData[3], rspAllData[4]});
			if("02".equals(rcodestr))
				errStr = "General error";
			else if("03".equals(rcodestr))
				errStr = " Invalid param error";
			else if("01".equals(rcodestr))
				errStr = "bad key index";
			else if("04".equals(rcodestr))
				errStr = " Data len error";
			logger.error("[encryptDukptOverseas]:errorInfo:"+errStr);
			throw new DeviceRTException(-103,
					"Encrypt data failure: AnswerCode = " +rcodestr+"ERROR = "+errStr +",res=" 
					+ (rspAllData == null ? "null" : ISOUtils.hexString(rspAllData)));
		}
		
		byte[] encryResLength = new byte[] { rspAllData[5], rspAllData[6]};
		byte[] encryRes = new byte[ISOUtils.bytesToInt(encryResLength, 0, 2, true)];
		System.arraycopy(rspAllData, 6 + 1, encryRes, 0, ISOUtils.bytesToInt(encryResLength, 0, 2, true));
    	return encryRes;
    	
    }
    
    private byte[] encryptSm4Overseas(int masterKeyIndex,byte[] encryData,byte[] vector,boolean singleEncrypt){
    	byte[] DATA_SM4_ENCRYPT_COMMAND = new byte[]{(byte)'7',(byte)'m'};
    	
    	byte[] encryptReq;
    	if (vector != null) {
    		encryptReq = new byte[encryData.length + vector.length + 4];
        }else {
        	encryptReq = new byte[encryData.length + 4];
        }
    	encryptReq[0] =(byte) masterKeyIndex;
    	if (singleEncrypt) {
			if (vector == null) {
				encryptReq[1] = 2;
			} else {
				encryptReq[1] = 1;
			}
		} else {
			if (vector != null) {
				encryptReq[1] = 3;
			} else {
				encryptReq[1] = 4;
			}
		}
    	byte[] encryDataLength = ISOUtils.intToBytes(encryData.length, 2, true);
    	System.arraycopy(encryDataLength, 0, encryptReq, 2, encryDataLength.length);
    	
    	System.arraycopy(encryData, 0, encryptReq, 2+2, encryData.length);
    	if (vector!=null) {
        	System.arraycopy(vector, 0, encryptReq, 4+encryData.length, vector.length);
		}
    	
    	byte[] rspAllData = channel.send(DATA_SM4_ENCRYPT_COMMAND, encryptReq, 5000, true); 
    	
    	if(rspAllData == null || rspAllData[0] == 0x15){
			throw new DeviceRTException(-103,
					"Encryption data failure,res=" 
						    + (rspAllData == null ? "null" : ISOUtils.hexString(rspAllData)));
		}
    	channel.sendAck();
    	
    	byte[] answerKSN = new byte[] { rspAllData[0], rspAllData[1] };
		byte[] expectKSN = new byte[] { '7', 'n'};
		if (!Arrays.equals(answerKSN, expectKSN)){
			throw new DeviceRTException(-103,
					"Encrypt data failure,res=" + (rspAllData == null ? "null" : ISOUtils.hexString(rspAllData)));
		}
		byte[] answerCode = new byte[] { rspAllData[3], rspAllData[4]};
		byte[] expectAnswerCode = new byte[] { '0', '0'};
		
		if (!Arrays.equals(answerCode, expectAnswerCode)){
			logger.error("[encryptSm4Overseas]:Enctyption data error.");
			// 解析错误
			String errStr = "Error";
			String rcodestr = new String(new byte[] { rspAllData[3], rspAllData[4]});
			if("02".equals(rcodestr))
				errStr = "General error";
			else if("03".equals(rcodestr))
				errStr = "Invalid param error tag";
			else if("01".equals(rcodestr))
				errStr = "bad key index";
			else if("04".equals(rcodestr))
				errStr = "bad data length ";
			logger.error("[encryptSm4Overseas]:errorInfo:"+errStr);
			throw new DeviceRTException(-103,
					"Encrypt data failure: AnswerCode = " + rcodestr+"ERROR = "+errStr +",res=" 
					    + (rspAllData == null ? "null" : ISOUtils.hexString(rspAllData)));
		}
		
		byte[] encryResLength = new byte[] { rspAllData[5], rspAllData[6]};
		byte[] encryRes = new byte[ISOUtils.bytesToInt(encryResLength, 0, 2, true)];
		System.arraycopy(rspAllData, 6 + 1, encryRes, 0, ISOUtils.bytesToInt(encryResLength, 0, 2, true));
    	
    	return encryRes;
    }

    @Override
    public void setMacAlg(int macType) {
        this.macFlag = macType;
    }

    /**
     * 在外置密码键盘上依次显示每行内容。
     *
     * @param message
     * @return
     */
	@Override
	public boolean showMessage(List<byte[]> message) {
		logger.debug("[showMessage]");
		try {
			if((message==null) || (message.size()<1)){
				logger.error("[showMessage]:\u663e\u793a\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
				return false;
			}
			if (pinpadType == ExternalPinpadType.SP10) {
				int lineNum = 1;
				for (byte[] lineData : message) {
					if(lineData==null||lineData.length<=0){
						continue;
					}else{
						byte[] cmdOne = new byte[lineData.length + 5];
						cmdOne[0] = 0x1B;
						cmdOne[1] = 0x44;
						cmdOne[2] = (""+lineNum).getBytes("")[0];
						lineNum++;
						System.arraycopy(lineData, 0, cmdOne, 3, lineData.length);
						cmdOne[cmdOne.length - 2] = 0x0D;
						cmdOne[cmdOne.length - 1] = 0x0A;
						byte[] rntData = channel.send(null, cmdOne,
								5000, true);
						// 只判断是否成功，不记录其返回值
						if (rntData == null) {
							logger.error("");
							return false;
						}
						//发送默认命令，等待回复
						byte[] rspShowMsgData = channel.readResponse(new byte[] {}, 5000);
						logger.debug("[showMessage]:rspShowMsgCode=" + (rspShowMsgData==null?null:ISOUtils.hexString(rspShowMsgData)));
						if (rspShowMsgData == null) {
							continue;
						}
						byte[] answerCode = new byte[] { rspShowMsgData[rspShowMsgData.length-1] };
						byte[] expectACK = new byte[] { (byte) '\u00AA' };
						if (Arrays.equals(answerCode, expectACK)){
							//成功
						}else{
							return false;
						}
					}
				}
				return true;
			} else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
	            Locale defalutlocale = Locale.getDefault();  
	            logger.debug("defalutlocale:"+defalutlocale + ";defalutlocale.getLanguage():" 
	            		 + defalutlocale.getLanguage()+";defalutlocale.getCountry():"+ defalutlocale.getCountry());
	            if (defalutlocale.toString().equalsIgnoreCase("")
						|| defalutlocale.getLanguage().equalsIgnoreCase("")
						|| defalutlocale.getCountry().equalsIgnoreCase("")) {
	            	byte[] cmd = new byte[] { (byte) '8', (byte) '4'};
	    			byte[] cmdData = null;
					byte[] rsp = null;
					if (message != null) {
						if (message.size() == 1) {
							if (message.get(0) == null || message.get(0).length < 0) {
								return false;
							}
							byte[] temp = (byte[]) message.get(0);
							cmdData = new byte[temp.length + 5];
							cmdData[0] = (byte) 0x01;
							cmdData[1] = (byte) 0x00;
							cmdData[2] = (byte) 0x00;
							System.arraycopy(ISOUtils.intToBytes(temp.length, 2, true), 0, cmdData, 3, 2);
							System.arraycopy(temp, 0, cmdData, 5, temp.length);
							rsp = channel.send(cmd, cmdData, 2000, true);
							if(rsp==null&&rsp[0]!=0x06){
    			                logger.error("[showMessage] failure, the result:" 
    			                		+ (rsp == null ? "null" : ISOUtils.hexString(rsp)));
									return false;
    			              }
							return true;

						} else if (message.size() == 2) {
							byte[] temp1 = null;
							byte[] temp2 = null;
							if (message.get(0) == null || message.get(0).length < 0) {
								if (message.get(1) == null || message.get(1).length < 0) {
									return false;
								}
								temp1 = (byte[]) message.get(1);
								cmdData = new byte[temp1.length + 5 + 1];
								cmdData[0] = (byte) 0x01;
								cmdData[1] = (byte) 0x00;
								cmdData[2] = (byte) 0x00;
								System.arraycopy(ISOUtils.intToBytes(temp1.length + 1, 2, true), 0, cmdData, 3, 2);
								cmdData[5] = 0x1C;//插入文件分隔符
								System.arraycopy(temp1, 0, cmdData, 6, temp1.length);
							} else {
								if (message.get(1) == null || message.get(1).length < 0) {
									temp1 = (byte[]) message.get(0);
									cmdData = new byte[temp1.length + 5];
									cmdData[0] = (byte) 0x01;
									cmdData[1] = (byte) 0x00;
									cmdData[2] = (byte) 0x00;
									System.arraycopy(ISOUtils.intToBytes(temp1.length, 2, true), 0, cmdData, 3, 2);
									System.arraycopy(temp1, 0, cmdData, 5, temp1.length);
								}else{
									//message.get(0)和message.get(1)同时存在
									temp1 = (byte[]) message.get(0);
									temp2 = (byte[]) message.get(1);
									cmdData = new byte[temp1.length + 5 + temp2.length + 1];
									cmdData[0] = (byte) 0x01;
									cmdData[1] = (byte) 0x00;
									cmdData[2] = (byte) 0x00;
									System.arraycopy(ISOUtils.intToBytes(temp1.length + temp2.length + 1, 2, true), 0,
											cmdData, 3, 2);
									System.arraycopy(temp1, 0, cmdData, 5, temp1.length);
									cmdData[5 + temp1.length]=0x1C;
									System.arraycopy(temp2, 0, cmdData, 6+temp1.length, temp2.length);
								}
							}
							rsp = channel.send(cmd, cmdData, 2000, true);
							if (rsp == null && rsp[0] != 0x06) {
								logger.error("[showMessage] failure, the result:"
										+ (rsp == null ? "null" : ISOUtils.hexString(rsp)));
								return false;
							}
							return true;

						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					byte[] cmd = new byte[] { (byte) '3', (byte) 'C' };
					byte[] cmdData = null;
					byte[] rsp = null;
					byte[] temp = null;
					int offset = 0;
					// 每行内容后追加0x1C分隔符，拼接成一条请求
					for (byte[] coutent : message) {
						byte[] cmdDataTemp = null;
						if (coutent != null && coutent.length > 0) {
							cmdDataTemp = new byte[coutent.length + 1];
							System.arraycopy(coutent, 0, cmdDataTemp, 0, coutent.length);
							offset += coutent.length;
							System.arraycopy(new byte[] { 0x1C }, 0, cmdDataTemp, coutent.length, 1);
							offset += 1;
						} else {
							cmdDataTemp = new byte[] { 0x1C };
							offset += 1;
						}

						if (temp != null && temp.length > 0) {
							logger.debug("[showMessage]:offset2:" + offset);
							byte[] lastData = new byte[temp.length];
							System.arraycopy(temp, 0, lastData, 0, temp.length);
							logger.debug(
									"[showMessage]:lastData=" + (lastData == null ? null : ISOUtils.hexString(lastData)));
							temp = new byte[offset];
							System.arraycopy(lastData, 0, temp, 0, lastData.length);
							logger.debug("[showMessage]:finalReqData1="
									+ (temp == null ? null : ISOUtils.hexString(temp)));
							System.arraycopy(cmdDataTemp, 0, temp, lastData.length, cmdDataTemp.length);
							logger.debug("[showMessage]:finalReqData2="
									+ (temp == null ? null : ISOUtils.hexString(temp)));
						} else {
							logger.debug("[showMessage]:offset2======" + offset);
							temp = new byte[offset];
							System.arraycopy(cmdDataTemp, 0, temp, 0, cmdDataTemp.length);
							logger.debug("[showMessage]:finalReqData=" + (temp == null ? null : ISOUtils.hexString(temp)));
						}
					}
					cmdData = temp;
					rsp = channel.send(cmd, cmdData, 5000, true);
					if (rsp == null && rsp[0] != 0x06) {
						logger.error("" + (rsp == null ? "null" : ISOUtils.hexString(rsp)));
						return false;
					}
					return true;
				}
			}else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean clearScreen() {
		try {
    		
			logger.debug("[clearScreen]externalPinpadType:" + pinpadType);
	    	if(pinpadType==ExternalPinpadType.SP10){
	    		byte[] cmd = new byte[] {};
	    		byte[] rntData = channel.send( null, cmd, 5000, true);
				// 只判断是否成功，不记录其返回值
				if (rntData == null) {
					logger.error("");
					return false;
				}
				byte[] rspClearData = channel.readResponse(new byte[] {}, 5000);
				logger.debug("[clearScreen]:rspClearCode=" + (rspClearData==null?null:ISOUtils.hexString(rspClearData)));
				//判断返回值而非rntData
				if (rspClearData == null) {
					return false;
				}
				byte[] answerCode = new byte[] { rspClearData[rspClearData.length-1] };
				byte[] expectACK = new byte[] { (byte) '\u00AA' };
				if (Arrays.equals(answerCode, expectACK)){
					return true;
				}else{
					return false;
				}
	    	}else if(pinpadType==ExternalPinpadType.SP100_OVERSEAS){
	    		byte[] cmd = new byte[] {(byte)'4',(byte)'e'};
				// 清屏命令
	    		byte[] rntData = channel.send( cmd, null,2000, true);
				if (rntData == null || rntData[0] == 0x15) {
					logger.error("[clearScreen] Clear screen failure NAK OR NULL,response code:"
    			                + (rntData == null ? "null" : ISOUtils.hexString(rntData)));
					return false;
				}
				channel.sendAck();
				byte[] answerKSN = new byte[] { rntData[0], rntData[1] };
				byte[] expectKSN = new byte[] { (byte)'4',(byte)'f'};
				byte[] answerCode = new byte[] { rntData[3], rntData[4]};
				byte[] expectAnswerCode = new byte[] { '0', '0'};
						
				if (!(Arrays.equals(answerKSN, expectKSN) && Arrays.equals(answerCode, expectAnswerCode))
						) {
    			    logger.error("[clearScreen] Clear screen failure,response code:"
    			                + (rntData == null ? "null" : ISOUtils.hexString(rntData)));
					return false;
				}
				logger.debug("[clearScreen] sucess");
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
   
    @Deprecated
    @Override
    public void startExternalPinInput(WorkingKey pinKey, KeyManageType keyManageType, AccountInputType accountType,
            String panInStr, int pinMaxLen, int pinMinLen, byte[] pan, boolean sound, long timeout, TimeUnit unit, int m,
            DeviceEventListener<PinInputEvent> pinInputListener) {
        if (pinpadType == ExternalPinpadType.PP60) {
            startExternalPinInput(pinKey, keyManageType, accountType, panInStr, pinMinLen, pan, sound, timeout, unit, m,
                    pinInputListener);
        } else if (pinpadType == ExternalPinpadType.SP10) {
        	if(keyManageType==KeyManageType.MKSK){
        		if(accountType==AccountInputType.USE_ACCOUNT){
        			try {
        				runPinInput(1+0x30, pinMaxLen, pinMinLen, m, panInStr, (int)unit.toSeconds(timeout), pinInputListener);
					} catch (Exception e) {
						pinInputListener.onEvent(new PinInputEvent(e),null);
					}
        		}else if(accountType==AccountInputType.UNUSE_ACCOUNT){
        			try {
        				runPinInput(1+0x30, pinMaxLen, pinMinLen, m, null, (int)unit.toSeconds(timeout), pinInputListener);
					} catch (Exception e) {
						pinInputListener.onEvent(new PinInputEvent(e),null);
					}
        		}else{
        			throw new UnsupportedOperationException(accountType
        				+ "\u4e0d\u652f\u6301\u8be5\u8d26\u6237\u6a21\u5f0f\uff0c\u53ea\u652f\u6301\u5e26\u4e3b\u8d26\u53f7\u6216\u8005\u4e0d\u5e26\u4e3b\u8d26\u53f7");
        		}
        		
        	}else if(keyManageType==KeyManageType.SM4){
        		if(accountType==AccountInputType.USE_ACCOUNT){
        			try {
        				runPinInput(2+0x30, pinMaxLen, pinMinLen, m, panInStr, (int)unit.toSeconds(timeout), pinInputListener);
					} catch (Exception e) {
						pinInputListener.onEvent(new PinInputEvent(e),null);
					}
        		}else if(accountType==AccountInputType.UNUSE_ACCOUNT){
        			try {
        				runPinInput(2+0x30, pinMaxLen, pinMinLen, m, null, (int)unit.toSeconds(timeout), pinInputListener);
					} catch (Exception e) {
						pinInputListener.onEvent(new PinInputEvent(e),null);
					}
        		}else{
        			throw new UnsupportedOperationException(accountType
        				+ "\u4e0d\u652f\u6301\u8be5\u8d26\u6237\u6a21\u5f0f\uff0c\u53ea\u652f\u6301\u5e26\u4e3b\u8d26\u53f7\u6216\u8005\u4e0d\u5e26\u4e3b\u8d26\u53f7");
        		}
        	}else{
				throw new UnsupportedOperationException("");
        	}
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {//海外SP100
        	 startExternalPinInput(pinKey, keyManageType, accountType, panInStr, pinMinLen, pan, sound, timeout, unit, m,
                     pinInputListener);
		}
    }

}
