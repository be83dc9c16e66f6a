package com.newland.me.module.pinpad;

import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.EncryptAlgorithm.KeyMode;
import com.newland.mtype.module.common.pin.EncryptAlgorithm.ManufacturerAlgorithm;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractModule;
import java.util.Arrays;

public class ExternalPinInputImpl extends AbstractModule implements
		ExternalPinInput {
	
	private ExternalPinpadType pinpadType= ExternalPinpadType.SP100_OVERSEAS;
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputImpl.class);
	
	private final static byte HEADER_LENGTH = 6;
	private final static int DEFAULT_FLAG = 0x01;
	private static int sequence = 0x00;
	
	@Override
    public boolean loadKey(int masterKeyType,int masterKeyIndex,int keyType,int workingKeyIndex,byte[] workingKeyPlaintext,byte[] workingKeyCiphertext){
		byte[] temp_out=new byte[13+workingKeyPlaintext.length+workingKeyCiphertext.length];
		int destPoint=0;
		temp_out[destPoint++]=0x1B;
		temp_out[destPoint++]=0x76;
		temp_out[destPoint++]=(byte) masterKeyType;
		temp_out[destPoint++]=(byte) masterKeyIndex;
		temp_out[destPoint++]=(byte) masterKeyType;
		temp_out[destPoint++]=(byte) workingKeyIndex;//工作密钥索引
		temp_out[destPoint++]=(byte) keyType;
		temp_out[destPoint++]=0x00;
		byte[] want_read=ISOUtils.intToBytes(workingKeyPlaintext.length, 2, true);
		System.arraycopy(want_read, 0, temp_out, destPoint, 2);
		destPoint=destPoint+2;
		System.arraycopy(workingKeyPlaintext, 0, temp_out, destPoint, workingKeyPlaintext.length);
		destPoint=destPoint+workingKeyPlaintext.length;
		
		temp_out[destPoint++]=(byte) workingKeyCiphertext.length;
		System.arraycopy(workingKeyCiphertext, 0, temp_out, destPoint, workingKeyCiphertext.length);
		destPoint=destPoint+workingKeyCiphertext.length;
		temp_out[destPoint++]=0x0d;
		temp_out[destPoint++]=0x0a;
		byte[] temp_write=channel.send(null,temp_out, 5000, true);
		if(temp_write==null){
			logger.error("");
			return false;
		}
		
		byte[] temp_read=channel.transceive(new byte[]{},5000);
		byte[] temp_ret=new byte[]{temp_read[temp_read.length-1]};
		if(Arrays.equals(temp_ret, new byte[]{(byte) 0xaa})){
			logger.debug("[loadKey]:"+"成功");
			return true;
		}else{
			return false;
		}
		
	}
	@Override
    public byte[] calcSM3(byte[] inputData){
		byte[] temp_out=new byte[HEADER_LENGTH+inputData.length];
		int destPoint=0;
		temp_out[destPoint++]=0x1B;
		temp_out[destPoint++]=0x77;
		byte[] want_read=ISOUtils.intToBytes(inputData.length, 2, true);
		System.arraycopy(want_read, 0, temp_out, destPoint, 2);
		destPoint=destPoint+2;
		System.arraycopy(inputData, 0, temp_out, destPoint, inputData.length);
		destPoint=destPoint+inputData.length;
		temp_out[destPoint++]=0x0d;
		temp_out[destPoint++]=0x0a;
		byte[] temp_write=channel.send(null,temp_out, 5000, true);
		if(temp_write==null){
			logger.error("");
			return null;
		}
		
		byte[] temp_read=channel.transceive(new byte[]{},5000);
		byte[] temp_ret=new byte[]{temp_read[temp_read.length-1]};
		if(Arrays.equals(temp_ret, new byte[]{(byte) 0x02})){
			logger.debug("[calcSM3]:"+"成功");
			temp_read=channel.transceive(new byte[]{},5000);
			int want_return=temp_read[temp_read.length-1];
			want_return = want_return&0xff;
			logger.debug(""+want_return);
			
			temp_write=PinpadChannel.lengthToBytes(want_return);
			temp_write=new byte[]{(byte) 0xc0,0x02,0x00,0x3c,temp_write[0],temp_write[1]};
			
			byte[] temp_before=channel.transceive(temp_write,5000);
			logger.debug("[calcSM3]:"+"结果"+(temp_before==null?"null":ISOUtils.hexString(temp_before)));
			return temp_before;
			
		}else{
			return null;
		}
		
	}
	
	// 工作密钥缓存，装载数据密钥后复位
	private int cachedIndexW = -1;
	private int cachedIndexX = -1;
	private int cachedIndexY = -1;
	private WorkingKeyType cachedKeyType = null;
	
	public PinpadChannel channel;

	@Override
    public byte[] decrypt(EncryptAlgorithm algorithm,	WorkingKey key, byte[] input,byte[] originalCbcInit, int masterKeyIndex){
		logger.debug("[decrypt]:"+"algorithms:"+algorithm+""+key+";masterKeyIndex:"+masterKeyIndex);
		logger.debug("[decrypt]:"+"originalCbcInit:"+originalCbcInit+"input:"+(input==null?null:ISOUtils.hexString(input)));
		byte[] cbcIv=null;
		if(originalCbcInit==null){
			switch(algorithm.getAlgorithm()){
			case AES:
			case SM4:
				cbcIv=new byte[16];break;
			case STANDARD:
				cbcIv=new byte[8];break;
			default:break;
			}
		}else{
			cbcIv=new byte[originalCbcInit.length];
			System.arraycopy(originalCbcInit, 0, cbcIv, 0, originalCbcInit.length);
		}

		//==========================SP10加解密=============================
		if(pinpadType==ExternalPinpadType.SP10){
			if(algorithm.getKeyMode()==KeyMode.CBC){
				logger.error("");
				throw new UnsupportedOperationException(" Don`t support CBC way.");
			}
			int keyId=49;//标准密钥id 49(0x31)  sm4密钥 50(0x32)
			String wkData="";
			if(input==null||input.length<1){
				logger.error("[decrypt]:inputData should not be null.");
				return null;
			}
			if(algorithm.getAlgorithm()==ManufacturerAlgorithm.STANDARD){
				keyId=0x31;
				activeWorkingKey(0x31, masterKeyIndex, sequence);
				wkData=readKeyValue("DATAENCRYPT");
			}else if(algorithm.getAlgorithm()==ManufacturerAlgorithm.SM4){
				activeWorkingKey(0x32, masterKeyIndex, sequence);
				keyId=0x32;
				wkData=readKeyValue("DATAENCRY_SM4");
			}
			logger.debug("[decrypt]:"+"wkData:"+wkData);
			if(wkData==null||wkData.length()==0){
				logger.error("Don`t exist the workingkey");
				return null;
			}else{
				if(!loadWorkingKey2(keyId, masterKeyIndex, sequence, ISOUtils.hex2byte(wkData), WorkingKeyType.DATAENCRYPT)){
					logger.error("[decrypt]:"+"Don`t exist the workingkey");
					return null;
				}
				cachedIndexW = -1;
				cachedIndexX = -1;
				cachedIndexY = -1;
				cachedKeyType = null;
				
				
				logger.debug("[decrypt]:"+"input length:"+input.length+"input data:"+(input==null?null:ISOUtils.hexString(input)));
				
				String lastHexStr="";
				
				String tempDataToDecry=(channel.prepareData(input)==null?null:ISOUtils.hexString(channel.prepareData(input)));
				logger.debug("[decrypt]:"+"dataToDecry src:"+tempDataToDecry);
				
				
				if(algorithm.getAlgorithm()==ManufacturerAlgorithm.STANDARD){
					int dataLength=tempDataToDecry.length()/16;
					for(int i=0;i<dataLength;i++){
						byte[] temp=ISOUtils.hex2byte(tempDataToDecry.substring(i*16, (i+1)*16));
						logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
						byte[] temp_before=(decryptData(algorithm.getAlgorithm(),masterKeyIndex, temp));
						
						if(temp_before==null){
							logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
							return null;
						}
						
						lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
						logger.debug("[decrypt]:"+"outData"+lastHexStr);
					}
					if(lastHexStr==null||lastHexStr==""){
						return null;
					}else{
						return ISOUtils.hex2byte(lastHexStr);
					}
				}else if(algorithm.getAlgorithm()==ManufacturerAlgorithm.SM4){
					int dataLength=tempDataToDecry.length()/32;
					for(int i=0;i<dataLength;i++){
						byte[] temp=ISOUtils.hex2byte(tempDataToDecry.substring(i*32, (i+1)*32));
						logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
						byte[] temp_before=(decryptData(algorithm.getAlgorithm(),masterKeyIndex, temp));
						
						if(temp_before==null){
							logger.error("[decrypt]:"+"ECB proDesEncry 0x32 return null");
							return null;
						}
						
						lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
						logger.debug("[decrypt]:"+"outData"+lastHexStr);
					}
					if(lastHexStr==null||lastHexStr==""){
						return null;
					}else{
						return ISOUtils.hex2byte(lastHexStr);
					}
				}
			}
			//==========================SP100_OVERSEAS加解密=============================
		}else if(pinpadType==ExternalPinpadType.SP100_OVERSEAS){
			
			String lastHexStr="";
			byte[] temp_before=null;
			String tempDataToDecry=(channel.prepareData(input)==null?null:ISOUtils.hexString(channel.prepareData(input)));
			
			if(algorithm.getAlgorithm() == ManufacturerAlgorithm.SM4){
				
				String tempDataToDecry_SM4=(channel.prepareSm4Data(input)==null?null:ISOUtils.hexString(channel.prepareSm4Data(input)));
				
				switch (algorithm.getKeyMode()) {
				case ECB:
					//ECB数据长度大于7968需要特殊处理吧
					if(tempDataToDecry_SM4.length()>7968){
						int dataLength=tempDataToDecry_SM4.length()/7968;
						for(int i=0;i<dataLength;i++){
							byte[] temp=ISOUtils.hex2byte(tempDataToDecry_SM4.substring(i*7968, (i+1)*7968));
							logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
							temp_before=(sm4Crypt(key.getIndex(),
									temp,null,false));
							
							if(temp_before==null){
								logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
								return null;
							}
							
							lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
							logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
						}
						
						if(tempDataToDecry_SM4.length()/7968*7968!=tempDataToDecry_SM4.length()){
							byte[] temp=ISOUtils.hex2byte(tempDataToDecry_SM4.substring(tempDataToDecry_SM4.length()/7968*7968));
							logger.error("[decrypt]:"+"ECB---"+temp.length);
							logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
							temp_before=(sm4Crypt(key.getIndex(),
									temp,null,false));
							
							if(temp_before==null){
								logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
								return null;
							}
							
							lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
							logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
						}
						
						if(lastHexStr==null||lastHexStr==""){
							return null;
						}else{
							logger.debug("[decrypt]"+"outData"+lastHexStr);
							return ISOUtils.hex2byte(lastHexStr);
						}
					}else{
						temp_before=(sm4Crypt(key.getIndex(), input,null,false));
						if(temp_before==null){
							logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
							return null;
						}
						
						return temp_before;
					}
				case CBC:
					//CBC数据长度大于7968需要特殊处理吧
					if(tempDataToDecry_SM4.length()>7968){
						int dataLength=tempDataToDecry_SM4.length()/7968;
						for(int i=0;i<dataLength;i++){
							byte[] temp=ISOUtils.hex2byte(tempDataToDecry_SM4.substring(i*7968, (i+1)*7968));
							logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
							temp_before=(sm4Crypt(key.getIndex(),
									temp,cbcIv,false));
							
							
							if(temp_before==null){
								logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
								return null;
							}
							lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
							cbcIv=new byte[16];
							System.arraycopy(temp, temp.length-16, cbcIv, 0, cbcIv.length);
							logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
							
						}
						if(tempDataToDecry_SM4.length()/7968*7968!=tempDataToDecry_SM4.length()){
							byte[] temp=ISOUtils.hex2byte(tempDataToDecry_SM4.substring(tempDataToDecry_SM4.length()/7968*7968));
							logger.error("[decrypt]:"+"ECB---"+temp.length);
							logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
							temp_before=(sm4Crypt(key.getIndex(),
									temp,cbcIv,false));
							
							if(temp_before==null){
								logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
								return null;
							}
							
							lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
							logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
						}
						if(lastHexStr==null||lastHexStr==""){
							return null;
						}else{
							logger.debug("[decrypt]:"+"outData"+lastHexStr);
							return ISOUtils.hex2byte(lastHexStr);
						}
						
					}else{
						temp_before=(sm4Crypt(key.getIndex(),
								input,cbcIv,false));
						
						if(temp_before==null){
							logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
							return null;
						}
						return temp_before;
					}
					
					
				default:
					break;
				}
			
			}else{
				
				switch (algorithm.getKeyMode()) {
					case ECB:
						if(tempDataToDecry.length()>7968){
							int dataLength=tempDataToDecry.length()/7968;
							for(int i=0;i<dataLength;i++){
								byte[] temp=ISOUtils.hex2byte(tempDataToDecry.substring(i*7968, (i+1)*7968));
								logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
								if(algorithm.getAlgorithm() == ManufacturerAlgorithm.DUKPT){
									temp_before=(dukptCrypt(key.getIndex(), temp,null,false));
								}else{

									temp_before=(encryptOverseas(key.getIndex(), temp,null,false));
								}
								if(temp_before==null){
									logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
									return null;
								}
								
								lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
								logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
							}
							
							if(tempDataToDecry.length()/7968*7968!=tempDataToDecry.length()){
								byte[] temp=ISOUtils.hex2byte(tempDataToDecry.substring(tempDataToDecry.length()/7968*7968));
								logger.error("[decrypt]:"+"ECB---"+temp.length);
								logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
								if(algorithm.getAlgorithm() == ManufacturerAlgorithm.DUKPT){
									temp_before=(dukptCrypt(key.getIndex(), temp,null,false));
								}else{

									temp_before=(encryptOverseas(key.getIndex(), temp,null,false));
								}
								if(temp_before==null){
									logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
									return null;
								}
								
								lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
								logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
							}
							
							if(lastHexStr==null||lastHexStr==""){
								return null;
							}else{
								logger.debug("[decrypt]:"+"outData"+lastHexStr);
								return ISOUtils.hex2byte(lastHexStr);
							}
						}else{
							if(algorithm.getAlgorithm() == ManufacturerAlgorithm.DUKPT){
								temp_before=(dukptCrypt(key.getIndex(), input,null,false));
							}else{
								temp_before=(encryptOverseas(key.getIndex(), input,null,false));
							}
							if(temp_before==null){
								logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
								return null;
							}
							
							return temp_before;
						}
					case CBC:
						byte[] cbcIv_1 = cbcIv;
						if(tempDataToDecry.length()>7968){
							int dataLength=tempDataToDecry.length()/7968;
							for(int i=0;i<dataLength;i++){
								byte[] temp=ISOUtils.hex2byte(tempDataToDecry.substring(i*7968, (i+1)*7968));
								logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
								if(algorithm.getAlgorithm() == ManufacturerAlgorithm.DUKPT){
									temp_before=(dukptCrypt(key.getIndex(), temp,cbcIv_1,false));
								}else{
									temp_before=(encryptOverseas(key.getIndex(), temp,cbcIv_1,false));
								}
								
								if(temp_before==null){
									logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
									return null;
								}
								lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
								logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
								// 下一段的向量取本段密文的最后一块
								cbcIv_1=new byte[8];
								System.arraycopy(temp, temp.length-8, cbcIv_1, 0, cbcIv_1.length);
								logger.debug("[decrypt]:"+"i:"+i+"--cbcIv:"+(cbcIv_1==null?null:ISOUtils.hexString(cbcIv_1)));
							}
							if(tempDataToDecry.length()/7968*7968!=tempDataToDecry.length()){
								byte[] temp=ISOUtils.hex2byte(tempDataToDecry.substring(tempDataToDecry.length()/7968*7968));
								logger.error("[decrypt]:"+"ECB---"+temp.length);
								logger.debug("[decrypt]:"+"input"+(temp==null?null:ISOUtils.hexString(temp)));
								if(algorithm.getAlgorithm() == ManufacturerAlgorithm.DUKPT){
									temp_before=(dukptCrypt(key.getIndex(), temp,cbcIv_1,false));
								}else{
									temp_before=(encryptOverseas(key.getIndex(), temp,cbcIv_1,false));
								}
								
								if(temp_before==null){
									logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
									return null;
								}
								
								lastHexStr=lastHexStr+ISOUtils.hexString(temp_before);
								logger.debug("[decrypt]:"+"outData"+lastHexStr.length());
							}
							if(lastHexStr==null||lastHexStr==""){
								return null;
							}else{
								logger.debug("[decrypt]:"+"outData"+lastHexStr);
								return ISOUtils.hex2byte(lastHexStr);
							}
							
						}else{
							if(algorithm.getAlgorithm() == ManufacturerAlgorithm.DUKPT){
								temp_before=(dukptCrypt(key.getIndex(), input,cbcIv_1,false));
							}else{
								temp_before=(encryptOverseas(key.getIndex(), input,cbcIv_1,false));
							}
							if(temp_before==null){
								logger.error("[decrypt]:"+"ECB proDesEncry 0x31 return null");
								return null;
							}
							
							return temp_before;
						}
							
					default:
						break;
				}
			}
		}
		return null;
		
	}


}
