package com.newland.me.module.pinpad;

import android.content.Context;
import com.newland.me.command.pinpad.LoadWorkingKeyCommand;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.CommandModule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

public class ExternalPinInputImpl extends CommandModule implements ExternalPinInput {
	private Context context;
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinInputImpl.class);
	public PinpadChannel channel;
	private final static int MODE_DOUBLE = 2;
	private final static String PARAMETER_DIR = "data" + File.separator + "share" + File.separator + "ParameterFile"
			+ File.separator;
	private static int instanceCount = 1;
	private ExternalPinpadType pinpadType = ExternalPinpadType.SP100_OVERSEAS;
	private int cachedIndexW = -1;
	private int cachedIndexX = -1;
	private int cachedIndexY = -1;
	private WorkingKeyType cachedKeyType = null;
	private boolean autoConnect = true;

	private final static byte HEADER_LENGTH = 6;

	/**
	 * Activate WorkingKey
	 */
	public boolean activeWorkingKey(int indexW, int indexX, int indexY)

	{
		logger.debug("[activeWorkingKey]:对象:" + cachedIndexW + "" + cachedIndexX + "" + cachedIndexY + ":"
				+ cachedKeyType);

		cachedIndexW = indexW;
		cachedIndexX = indexX;
		cachedIndexY = indexY;
		byte[] headData = new byte[5];
		byte[] bodyData = new byte[] {};
		byte[] protocolContent = new byte[headData.length + bodyData.length + 2];
		protocolContent[0] = 0x1b;
		protocolContent[1] = 'A';
		protocolContent[2] = ((byte) indexX);
		protocolContent[3] = ((byte) indexY);
		protocolContent[4] = (byte) indexW;

		System.arraycopy(new byte[] { 0x0D, 0x0A }, 0, protocolContent,
				headData.length + bodyData.length, 2);
		logger.debug("[activeWorkingKey]:激活工作密钥的数据：" + ISOUtils.hexString(protocolContent));
		// Send payload
		byte[] rspLoadWorkingCode = channel.sendPacket(null, protocolContent, 5000, true);
		if (rspLoadWorkingCode == null) {
			logger.error("");
			return false;
		} else {
			byte[] res = channel.receive(new byte[] {}, 5000);
			if (Arrays.equals(new byte[] { res[res.length - 1] }, new byte[] { (byte) 0xAA })) {
				logger.debug("[activeWorkingKey]:激活工作密钥成功");
				return true;
			} else {
				logger.debug(""
						+ (res == null ? "null" : ISOUtils.hexString(res)));
				return false;
			}
		}
	}

	/**
	 * Bytes to ASCII nibbles: each half byte becomes one character from 'A' to 'P'.
	 */
	public byte[] nibblesToAscii(byte[] aExContent, int length) {
		byte[] bTemp = new byte[length * 2];
		int j = 0;
		for (int i = 0; i < length; i++) {
			bTemp[j++] = (byte) (((aExContent[i] & 0xf0) >> 4) + 65);
			bTemp[j++] = (byte) ((aExContent[i] & 0x0f) + 65);
		}
		return bTemp;
	}

	/**
	 * ASCII nibbles to bytes: every two characters from 'A' to 'P' become one byte.
	 */

	public byte[] asciiToNibbles(byte[] aExContent, int aiExLen) {
		if (aiExLen > 256) {
			logger.error("[getData]:转换数据长度大于256");
			return null;
		}
		byte[] bTemp = new byte[aiExLen / 2];
		int j = 0;

		for (int i = 0; i < aiExLen; i++) {
			byte data = (byte) (aExContent[i] - 65);

			if ((i % 2) == 0) {
				bTemp[j] = (byte) (data << 4);

			} else {

				bTemp[j] |= (data & 0x0f);
				j++;
			}

		}
		return bTemp;
	}

	private static int sequence = 0;

	// wkType KEY名称 、value 密钥密文
	private boolean saveKeyValue(String wkType, String value) {
		FileInputStream inputfile = null;
		FileOutputStream outputFile = null;
		File f = null;
		try {
			logger.debug("[keyFileWriter]:wkType:" + wkType + "value:" + value + "context:" + context.getPackageName());
			f = new File(PARAMETER_DIR, context.getPackageName() + ".properties");
			if (!f.exists()) {
				f.getParentFile().mkdirs();
				f.getParentFile().setWritable(true, false);
				f.getParentFile().setReadable(true, false);
				f.getParentFile().setExecutable(true, false);
				f.createNewFile();
			}
			f.setReadable(false, false);
			f.setWritable(false, false);
			f.setExecutable(false, false);
			f.setReadable(true, true);
			f.setWritable(true, true);

			Properties prop = new Properties();
			inputfile = new FileInputStream(f);
			prop.load(inputfile);
			outputFile = new FileOutputStream(f);
			prop.setProperty(wkType, value);
			prop.store(outputFile, "Update " + wkType + " data");

			inputfile.close();
			outputFile.close();
			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
			logger.error(ex.getMessage());
			return false;
		}
	}

	// 读取文件内容
	private String readKeyValue(String wkKcv) {
		BufferedInputStream in = null;
		String Value = null;
		logger.debug("[keyFileRead]:wkType:" + wkKcv + "context:" + context.getPackageName());
		File f = new File(PARAMETER_DIR, context.getPackageName() + ".properties");
		Properties pro = new Properties();
		try {
			in = new BufferedInputStream(new FileInputStream(f));
			pro.load(in);
			Value = pro.getProperty(wkKcv);

			logger.debug("wkType:" + wkKcv + "value:" + Value);
			in.close();
			return Value;

		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			return null;
		}

	}

	/**
	 * 解密数据
	 * 
	 * @param algorithm
	 *            the manufacturer algorithm
	 * @param keyIndex
	 *            int :主密钥索引.
	 * @param decryData
	 *            the data to decrypt
	 * @return 解密后的结果
	 */
	public byte[] decryptData(EncryptAlgorithm.ManufacturerAlgorithm algorithm, int keyIndex, byte[] decryData) {

		byte[] contentBytes = nibblesToAscii(decryData, decryData.length);
		// Protocol header data
		byte[] textHeadData = new byte[HEADER_LENGTH];
		// Protocol Body data
		byte[] textBodyData = contentBytes;
		byte[] protocolContent = new byte[textHeadData.length + textBodyData.length];
		protocolContent[0] = 0x1b;
		if (algorithm == EncryptAlgorithm.ManufacturerAlgorithm.STANDARD) {
			protocolContent[1] = 'k';
		} else if (algorithm == EncryptAlgorithm.ManufacturerAlgorithm.SM4) {
			protocolContent[1] = 'a';
		}

		protocolContent[2] = (byte) keyIndex;
		protocolContent[3] = (byte) sequence;

		System.arraycopy(textBodyData, 0, protocolContent, 4, textBodyData.length);

		System.arraycopy(new byte[] { 0x0D, 0x0A }, 0, protocolContent, 4 + textBodyData.length, 2);
		logger.debug("[proDesdecrypt]:payload:" + (protocolContent == null ? null : ISOUtils.hexString(protocolContent)));
		// Send payload
		byte[] rspDecryKeyCode = channel.sendPacket(null, protocolContent, 5000, true);
		if (rspDecryKeyCode == null || rspDecryKeyCode.length < 1) {
			logger.error("[proDesdecrypt]:Serial port communication failure");
			return null;
		} else {
			byte[] res = channel.receive(new byte[] {}, 5000);
			logger.debug("[proDesdecrypt]:rspDecryKeyCode:" + (rspDecryKeyCode == null ? null : ISOUtils.hexString(res)));

			if (Arrays.equals(new byte[] { res[res.length - 1] }, new byte[] { 0x02 })) {

				byte[] lenData = channel.receive(new byte[] {}, 5000);
				byte byteLen = lenData[lenData.length - 1];
				logger.debug("[proDesdecrypt]:Decryption len:" + byteLen);

				byte[] lenBytes = PinpadChannel.lengthToBytes(byteLen);
				byte[] data = channel.receive(new byte[] { (byte) 0xc0, (byte) 0x02, (byte) 0x00, (byte) 0x3c,
						lenBytes[0], lenBytes[1] }, 5000);
				logger.debug("[proDesdecrypt]:Decryption result:" + (data == null ? "null" : ISOUtils.hexString(data)));
				byte[] cipherText = new byte[byteLen];
				System.arraycopy(data, data.length - byteLen, cipherText, 0, cipherText.length);

				logger.debug("[proDesdecrypt]:Decryption result2:" + (cipherText == null ? "null" : ISOUtils.hexString(cipherText)));

				logger.debug("[proDesdecrypt]:Decryption result3:" + (asciiToNibbles(cipherText, byteLen) == null ? "null" : ISOUtils.hexString(asciiToNibbles(cipherText, byteLen))));
				return asciiToNibbles(cipherText, byteLen);
			} else {
				logger.error("[proDesdecrypt]:The format is wrong. Not end with 02");
				return null;
			}
		}
	}

	private byte[] loadWorkingKey3(WorkingKeyType wkType, int mainKeyIndex, int wordKeyIndex, byte[] wkData,
			byte[] checkValue) {
		logger.debug("[loadWorkingKeyWithCheckValue]:type" + wkType + ";mainKeyIndex:" + mainKeyIndex
				+ ";workingKeyIndex:" + wordKeyIndex);
		logger.debug("[loadWorkingKeyWithCheckValue]:data" + (wkData == null ? "null" : ISOUtils.hexString(wkData))
				+ "checkValue:" + (checkValue == null ? "null" : ISOUtils.hexString(checkValue)));
		if (pinpadType == ExternalPinpadType.PP60) {
			LoadWorkingKeyCommand.Response answer = (LoadWorkingKeyCommand.Response) sendCommand(
					new LoadWorkingKeyCommand(wkType, mainKeyIndex, wordKeyIndex, wkData));
			String answerCode = answer.getAnswerCode();
			if ("00".equals(answerCode)) {
				byte[] kcv = answer.getCheckValue();
				logger.info("[loadWorkingKeyWithCheckValue]:load wk check:" + Dump.getHexDump(kcv));
				return kcv;
			} else {
				String error = "Error";
				if ("41".equals(answerCode))
					error = "Kcv error";
				else if ("42".equals(answerCode))
					error = "key tag error";
				else if ("43".equals(answerCode))
					error = "Invalid index";
				else if ("45".equals(answerCode))
					error = "Mainkey data length error";
				else if ("46".equals(answerCode))
					error = "Invalid TR31 format";
				throw new DeviceRTException(-103,
						"load working key failed: AnswerCode = " + answerCode + "ERROR = " + error);
			}
		} else if (pinpadType == ExternalPinpadType.SP10) {
			boolean ret = false;
			if (mainKeyIndex < 0 || mainKeyIndex > 167) {
				logger.error("[loadWorkingKeyWithCheckValue]:参数错误，主密钥索引不在0-167范围内");
				throw new DeviceInvokeException("主密钥索引不在0-167");
			}
			cachedIndexW = -1;
			cachedIndexX = -1;
			cachedIndexY = -1;
			cachedKeyType = null;
			switch (wkType) {
			case PININPUT:
				ret = saveKeyValue("PININPUT", ISOUtils.hexString(wkData));
				break;
			case MAC:
				ret = loadWorkingKey2(0x31, mainKeyIndex, instanceCount, wkData, WorkingKeyType.MAC);
				break;
			case DATAENCRYPT:
				ret = saveKeyValue("DATAENCRYPT", ISOUtils.hexString(wkData));
				break;
			case MAC_SM4:
				ret = loadWorkingKey2(0x32, mainKeyIndex, instanceCount, wkData, WorkingKeyType.MAC);
				break;
			case PININPUT_SM4:
				ret = saveKeyValue("PININPUT_SM4", ISOUtils.hexString(wkData));
				break;
			case DATAENCRYPT_SM4:
				ret = saveKeyValue("DATAENCRYPT_SM4", ISOUtils.hexString(wkData));
				break;
			default:
				break;
			}
			if (!ret) {
				throw new DeviceRTException(-103, "load working key failed");
			}

		} else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
			byte[] textHeadData = new byte[] { 0x35, 0x30 };
			byte[] textBodyData = new byte[wkData.length + HEADER_LENGTH];
			if (checkValue == null || checkValue.length < 3) {
			} else {
				textBodyData = new byte[wkData.length + HEADER_LENGTH + 3];
			}
			textBodyData[0] = (byte) mainKeyIndex;
			switch (wkType) {
			case PININPUT:
				textBodyData[1] = 0x02;
				textBodyData[2] = 0x00;
				break;
			case MAC:
				textBodyData[1] = 0x02;
				textBodyData[2] = 0x01;
				break;
			case DATAENCRYPT:
				textBodyData[1] = 0x02;
				textBodyData[2] = 0x02;
				break;
			case PININPUT_SM4:
				textBodyData[1] = 0x03;
				textBodyData[2] = 0x00;
				break;
			case MAC_SM4:
				textBodyData[1] = 0x03;
				textBodyData[2] = 0x01;
				break;
			case DATAENCRYPT_SM4:
				textBodyData[1] = 0x03;
				textBodyData[2] = 0x02;
				break;
			case PININPUT_AES:
				textBodyData[1] = 0x01;
				textBodyData[2] = 0x00;
				break;
			case MAC_AES:
				textBodyData[1] = 0x01;
				textBodyData[2] = 0x01;
				break;
			case DATAENCRYPT_AES:
				textBodyData[1] = 0x01;
				textBodyData[2] = 0x02;
				break;
			default:
				break;
			}
			textBodyData[3] = (byte) wordKeyIndex;
			byte[] workingKeyLen = ISOUtils.intToBytes(wkData.length, 2, true);
			System.arraycopy(workingKeyLen, 0, textBodyData, 4, workingKeyLen.length);
			System.arraycopy(wkData, 0, textBodyData, HEADER_LENGTH, wkData.length);

			if (checkValue == null || checkValue.length < 3) {
			} else {
				System.arraycopy(checkValue, 0, textBodyData, wkData.length + HEADER_LENGTH, 3);
			}
			byte[] rspLoadWorkingCode = channel.sendPacket(textHeadData, textBodyData, 5000, true);
			if (rspLoadWorkingCode != null && rspLoadWorkingCode[0] != 21) {
				channel.clear();
				logger.debug("[loadWorkingKeyWithCheckValue]:装载工作响应结果"
						+ (rspLoadWorkingCode == null ? "null" : ISOUtils.hexString(rspLoadWorkingCode)));
				if (Arrays.equals(new byte[] { rspLoadWorkingCode[0], rspLoadWorkingCode[1] }, new byte[] {})) {
					if (Arrays.equals(new byte[] { rspLoadWorkingCode[3], rspLoadWorkingCode[4] },
							new byte[] { 0x30, 0x30 })) {
						logger.info("[loadWorkingKeyWithCheckValue]:装载工作密钥成功");
						return null;
					} else {
						logger.error("[loadWorkingKeyWithCheckValue]:装载工作密钥失败");
						String error = "Error";
						String answerCode = new String(
								new byte[] { rspLoadWorkingCode[3], rspLoadWorkingCode[4] });
						if ("02".equals(answerCode))
							error = "General error";
						else if ("42".equals(answerCode))
							error = "bad key tag";
						else if ("43".equals(answerCode))
							error = "bad key index";
						else if ("45".equals(answerCode))
							error = "bad data length ";
						else if ("46".equals(answerCode))
							error = "Invalid block";
						throw new DeviceRTException(-103,
								"load working key failed: AnswerCode = " + answerCode + "ERROR = " + error + ",res="
										+ (rspLoadWorkingCode == null ? "null"
												: ISOUtils.hexString(rspLoadWorkingCode)));
					}

				} else {
					throw new DeviceRTException(-103, "load working key failed,res="
							+ (rspLoadWorkingCode == null ? "null" : ISOUtils.hexString(rspLoadWorkingCode)));
				}
			} else {
				logger.debug(""
						+ (rspLoadWorkingCode == null ? "null" : ISOUtils.hexString(rspLoadWorkingCode)));
				throw new DeviceRTException(-103,
						"load working key failed,res=" + (rspLoadWorkingCode == null ? "null"
								: ISOUtils.hexString(rspLoadWorkingCode)));
			}
		}
		return null;

	}

	public boolean isRestructureCommand() {
		logger.debug("[isRestructureCommand] isRestructureCommand:" + autoConnect);
		return autoConnect;
	}

	private class DisplayLine {
		private String text;
		private int code;
		public DisplayLine(String text, int code) {
			this.text = text;
			this.code = code;
		}
		
		public String getText() {
			return this.text;
		}
		
		public int getCode() {
			return this.code;
		}
	}
	
	// Cuts the text to a display width of 16, counting wide characters as 2.
	private DisplayLine truncateToWidth(String content) {
		int width = 0;
		int index = 0;
		char[] charList = content.toCharArray();
		for (int i = 0; i < charList.length; i++) {
			String code = Integer.toBinaryString(charList[i]);
			if (code.length() > 8) {
				if (width < 15) {
					width += 2;
				} else {
					break;
				}
			} else {
				if (width < 16) {
					width++;
				} else {
					break;
				}
			}
			index++;
		}
		content = content.substring(0, index);
		return new DisplayLine(content, width);
	}

}
