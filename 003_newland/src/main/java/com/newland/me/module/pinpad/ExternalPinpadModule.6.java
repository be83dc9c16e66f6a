package com.newland.me.module.pinpad;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.BaseModule;
import java.util.Arrays;

// External pinpad input: commands sent to the pinpad for master key and key loading,
// key pair generation, SM3 calculation, decryption and working key activation.
public class ExternalPinpadModule extends BaseModule implements ExternalPinInput {

	private ExternalPinpadType externalPinpadType = ExternalPinpadType.PP60;

	private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinpadModule.class);

	private static int workingKeyIndex = 0;
	private int lastKeyIndex = -1;
	private int activeKeyVersion = -1;
	private int activeKeySlot = -1;
	private WorkingKeyType currentWorkingKeyType = null;
	private static final byte ETX_BYTE = 3;
	private static final byte[] STX_BYTES = { 0x02 };

	private static final byte[] CMD_MAC_SELECTOR = { '/' };

	private static final int DEFAULT_FLAG = 0x00;

	public boolean loadMasterKey(byte[] keyValue, int keyIndex) {
		if (keyValue == null) {
			logger.error("-----------参数错误，主密钥值为空");
			return false;
		}
		selectKeyIndex(keyIndex);
		byte[] loadMainKeyCommand = new byte[3 + keyValue.length * 2 + 2 + 32];
		loadMainKeyCommand[0] = 0x1b;
		loadMainKeyCommand[1] = 'M';
		loadMainKeyCommand[2] = (byte) keyIndex;

		// 校验值：16个'8'加密后写入命令
		byte[] energyKey = { '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8' };
		byte[] encrypteEnergeKey = encryptData(energyKey, energyKey.length);
		System.arraycopy(encrypteEnergeKey, 0, loadMainKeyCommand, 3, encrypteEnergeKey.length);

		byte[] encrypteMainKey = encryptData(keyValue, keyValue.length);

		System.arraycopy(encrypteMainKey, 0, loadMainKeyCommand, 3 + encrypteEnergeKey.length, encrypteMainKey.length);
		byte[] checkValue = new byte[] {};
		System.arraycopy(checkValue, 0, loadMainKeyCommand, 3 + encrypteEnergeKey.length + encrypteMainKey.length, 2);

		byte[] result = sendFrame(null, loadMainKeyCommand, 5);
		if (result == null) {
			logger.error("");
			return false;
		}

		byte[] rspCmd = readResponse(new byte[] {}, 5);
		byte[] rspCMD = new byte[] { rspCmd[rspCmd.length - 1] };
		if (Arrays.equals(rspCMD, new byte[] { (byte) 0xaa })) {
			logger.debug("装载主密钥成功");
			return true;
		} else {
			logger.error("" + (rspCmd == null ? "null" : ISOUtils.hexString(rspCmd)));
			return false;
		}
	}
	@Override
	public byte[] loadMainKey(KekUsingType usingType, int loadNO, byte[] checkValue, byte[] cipherKey, int purchaseType) {
		if (externalPinpadType == ExternalPinpadType.SP10) {
			if (loadNO < 0 || loadNO > 167) {
				logger.error("-----------参数错误,主密钥索引不在0-167范围内");
				throw new DeviceInvokeException("主密钥索引不在0-167");
			}
			lastKeyIndex = -1;
			activeKeyVersion = -1;
			activeKeySlot = -1;
			currentWorkingKeyType = null;
			selectKeyIndex(loadNO);
			byte[] loadMainKeyCommand = new byte[4 + checkValue.length * 2 + 2 + 32];
			loadMainKeyCommand[0] = 0x1b;
			loadMainKeyCommand[1] = 'm';
			loadMainKeyCommand[2] = (byte) purchaseType;
			loadMainKeyCommand[3] = (byte) loadNO;

			// 校验值：16个'8'加密后写入命令
			byte[] energyKey = { '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8', '8' };
			byte[] encrypteEnergeKey = encryptData(energyKey, energyKey.length);
			System.arraycopy(encrypteEnergeKey, 0, loadMainKeyCommand, 4, encrypteEnergeKey.length);

			byte[] encrypteMainKey = encryptData(checkValue, checkValue.length);

			System.arraycopy(encrypteMainKey, 0, loadMainKeyCommand, 4 + encrypteEnergeKey.length, encrypteMainKey.length);
			byte[] checkKey = new byte[] {};
			System.arraycopy(checkKey, 0, loadMainKeyCommand, 4 + encrypteEnergeKey.length + encrypteMainKey.length, 2);

			byte[] result = sendFrame(null, loadMainKeyCommand, 5);
			if (result == null) {
				logger.error("");
				throw new DeviceRTException(-0x67, "");
			}
			byte[] rspResult = readResponse(new byte[] {}, 5);
			byte[] rspCode = new byte[] { rspResult[rspResult.length - 1] };
			if (Arrays.equals(rspCode, new byte[] { (byte) 0xaa })) {
				logger.debug("装载秘文主密钥成功");
				return null;
			} else {
				logger.error(rspResult == null ? "null" : ISOUtils.hexString(rspResult));
				throw new DeviceRTException(-0x67, "load main key failed");
			}

		} else {
			throw new UnsupportedOperationException("");
		}
	}

	@Override
	public boolean genKeyPair(int storageMedia, int isSign, int algorithmType, int keyLen, int keyUsagesNum) {
		byte[] selectMainKeyCommand = new byte[10];
		selectMainKeyCommand[0] = 0x1b;
		selectMainKeyCommand[1] = 't';
		selectMainKeyCommand[2] = (byte) storageMedia;
		selectMainKeyCommand[3] = (byte) isSign;
		selectMainKeyCommand[4] = (byte) algorithmType;
		byte[] lenb = ISOUtils.intToBytes(keyLen, 2, true);
		System.arraycopy(lenb, 0, selectMainKeyCommand, 5, 2);
		selectMainKeyCommand[7] = (byte) keyUsagesNum;
		selectMainKeyCommand[8] = '\r';
		selectMainKeyCommand[9] = '\n';

		byte[] result = sendFrame(null, selectMainKeyCommand, 5);
		if (result == null) {
			logger.error("");
			return false;
		}

		byte[] rspCmd = readResponse(new byte[] {}, 5);
		byte[] rspCMD = new byte[] { rspCmd[rspCmd.length - 1] };
		if (Arrays.equals(rspCMD, new byte[] { (byte) 0xaa })) {
			logger.debug("genKeyPair 成功");
			return true;
		} else {
			return false;
		}
	}
	@Override
	public byte[] getPubKey(int storageMedia, int isSign, int algorithmType) {
		byte[] selectMainKeyCommand = new byte[7];
		selectMainKeyCommand[0] = 0x1b;
		selectMainKeyCommand[1] = 'u';
		selectMainKeyCommand[2] = (byte) storageMedia;
		selectMainKeyCommand[3] = (byte) isSign;
		selectMainKeyCommand[4] = (byte) algorithmType;
		selectMainKeyCommand[5] = '\r';
		selectMainKeyCommand[6] = '\n';
		byte[] result = sendFrame(null, selectMainKeyCommand, 5);
		if (result == null) {
			logger.error("");
			return null;
		}

		byte[] rspCmd = readResponse(new byte[] {}, 5);
		byte[] rspStatus = new byte[] { rspCmd[rspCmd.length - 1] };
		if (Arrays.equals(rspStatus, STX_BYTES)) {
			logger.debug("getPubKey 成功");
			byte[] lenByte = readResponse(new byte[] {}, 0x3c);
			byte len = lenByte[lenByte.length - 1];
			logger.debug("" + len);

			byte[] rspLn = encodeLength(len);
			byte[] rspMessage = readResponse(new byte[] { (byte) 0xc0, STX_BYTES[0], (byte) DEFAULT_FLAG, 0x3c, rspLn[0], rspLn[1] }, 0x3c);
			logger.debug("getPubKey 结果" + (rspMessage == null ? "null" : ISOUtils.hexString(rspMessage)));
			if (rspMessage == null || len < 0 || len > rspMessage.length) {
				logger.error("getPubKey 响应长度错误:" + len);
				return null;
			}
			byte[] pubKeyBytes = new byte[len];
			System.arraycopy(rspMessage, rspMessage.length - len, pubKeyBytes, 0, len);
			return pubKeyBytes;
		} else {
			return null;
		}
	}
	@Override
	public boolean loadKey(int storageMedia, int keyType, int keyUsage, int algorithmType, byte[] encryptKey, byte[] checkValue) {
		byte[] loadKeyCommand = new byte[3 + 10 + encryptKey.length + checkValue.length];
		loadKeyCommand[0] = 0x1b;
		loadKeyCommand[1] = 'v';
		loadKeyCommand[2] = (byte) storageMedia;
		loadKeyCommand[3] = (byte) keyType;
		loadKeyCommand[4] = (byte) storageMedia;
		loadKeyCommand[5] = (byte) algorithmType;
		loadKeyCommand[6] = (byte) keyUsage;
		loadKeyCommand[7] = (byte) 0;
		byte[] len = ISOUtils.intToBytes(encryptKey.length, 2, true);
		System.arraycopy(len, 0, loadKeyCommand, 8, 2);
		System.arraycopy(encryptKey, 0, loadKeyCommand, 10, encryptKey.length);
		loadKeyCommand[10 + encryptKey.length] = (byte) checkValue.length;
		System.arraycopy(checkValue, 0, loadKeyCommand, 11 + encryptKey.length, checkValue.length);
		loadKeyCommand[11 + encryptKey.length + checkValue.length] = '\r';
		loadKeyCommand[12 + encryptKey.length + checkValue.length] = '\n';

		byte[] result = sendFrame(null, loadKeyCommand, 5);
		if (result == null) {
			logger.error("");
			return false;
		}

		byte[] rspCmd = readResponse(new byte[] {}, 5);
		byte[] rspCMD = new byte[] { rspCmd[rspCmd.length - 1] };
		if (Arrays.equals(rspCMD, new byte[] { (byte) 0xaa })) {
			logger.debug("loadKey 成功");
			return true;
		} else {
			return false;
		}
	}
	@Override
	public byte[] calcSM3(byte[] caclData) {
		byte[] calcSM3Command = new byte[2 + 4 + caclData.length];
		calcSM3Command[0] = 0x1b;
		calcSM3Command[1] = 'w';
		byte[] len = ISOUtils.intToBytes(caclData.length, 2, true);
		System.arraycopy(len, 0, calcSM3Command, 2, 2);
		System.arraycopy(caclData, 0, calcSM3Command, 4, caclData.length);

		calcSM3Command[4 + caclData.length] = '\r';
		calcSM3Command[5 + caclData.length] = '\n';

		byte[] result = sendFrame(null, calcSM3Command, 5);
		if (result == null) {
			logger.error("");
			return null;
		}

		byte[] rspCmd = readResponse(new byte[] {}, 5);
		byte[] rspCMD = new byte[] { rspCmd[rspCmd.length - 1] };
		if (Arrays.equals(rspCMD, STX_BYTES)) {
			logger.debug("calcSM3 成功");
			byte[] lenByte = readResponse(new byte[] {}, 0x3c);
			byte len1 = lenByte[lenByte.length - 1];
			logger.debug("" + len1);

			byte[] rspLn = encodeLength(len1);
			byte[] rspMessage = readResponse(new byte[] { (byte) 0xc0, STX_BYTES[0], (byte) DEFAULT_FLAG, 0x3c, rspLn[0], rspLn[1] }, 0x3c);
			logger.debug("calcSM3 结果" + (rspMessage == null ? "null" : ISOUtils.hexString(rspMessage)));
			return rspMessage;
		} else {
			return null;
		}
	}
	@Override
	public byte[] decrypt(EncryptAlgorithm encrptAlgorithm, WorkingKey workingKey, byte[] data, byte[] iv, int keyIndex) {
		if (encrptAlgorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.STANDARD) {
			if (encrptAlgorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB) {
				return decrypt(workingKey, EncryptType.DECRYPT_ECB, data, iv, keyIndex);
			} else if (encrptAlgorithm.getKeyMode() == EncryptAlgorithm.KeyMode.CBC) {
				return decrypt(workingKey, EncryptType.DECRYPT_CBC, data, iv, keyIndex);
			}
		} else if (encrptAlgorithm.getAlgorithm() == EncryptAlgorithm.ManufacturerAlgorithm.SM4) {
			if (externalPinpadType == ExternalPinpadType.SP10 && encrptAlgorithm.getKeyMode() == EncryptAlgorithm.KeyMode.ECB) {
				if (data == null || data.length < 1) {
					logger.error("待计算数据不能为空");
					return null;
				}
				boolean activeResult = activateWorkingKey(0x32, keyIndex, workingKeyIndex);
				logger.debug(activeResult + "");
				logger.debug("--------------安装工作秘钥begin");
				String WKString = loadProperty("DATAENCRYPT_SM4");
				logger.debug("----DATAENCRYPT_SM4----wkData:" + WKString);
				if (WKString == null || WKString.length() == 0) {
					logger.error("SM4解密秘钥不存在");
					return null;
				}
				byte[] wkData = ISOUtils.hex2byte(WKString);
				if (!loadWorkingKey2(0x32, keyIndex, workingKeyIndex, wkData, WorkingKeyType.DATAENCRYPT)) {
					logger.error("磁道秘钥不存在");
					return null;
				}
				logger.debug("");
				if (activeResult) {
					logger.debug("------input:" + (data == null ? null : ISOUtils.hexString(data)));
					byte[] dataByte = encryptData(data, data.length);
					logger.debug("------dataToDecry:" + (dataByte == null ? null : ISOUtils.hexString(dataByte)));
					byte[] Bytes = new byte[6 + dataByte.length];
					Bytes[0] = 0x1b;
					Bytes[1] = 'a';// a -- 61
					Bytes[2] = (byte) keyIndex;
					Bytes[3] = (byte) workingKeyIndex;
					System.arraycopy(dataByte, 0, Bytes, 4, dataByte.length);
					Bytes[4 + dataByte.length] = '\r';
					Bytes[5 + dataByte.length] = '\n'; // 0A
					logger.debug("------payload:" + (Bytes == null ? null : ISOUtils.hexString(Bytes)));

					byte[] result = null;
					result = sendFrame(null, Bytes, 5);
					if (result == null || result.length < 1) {
						logger.error("");
						return null;
					}
					byte[] rspDecryKeyCode = readResponse(new byte[] {}, 5);
					logger.debug("rspDecryKeyCode:" + (result == null ? null : ISOUtils.hexString(rspDecryKeyCode)));
					if (Arrays.equals(new byte[] { rspDecryKeyCode[rspDecryKeyCode.length - 1] }, STX_BYTES)) {
						byte[] rspLen = readResponse(new byte[] {}, 0x3c);
						byte len = rspLen[rspLen.length - 1];
						logger.debug("解密结果长度：" + len);
						byte[] rspLn = encodeLength(len);
						byte[] rspMessage = readResponse(new byte[] { (byte) 0xc0, STX_BYTES[0], (byte) DEFAULT_FLAG, 0x3c, rspLn[0], rspLn[1] }, 0x3c);
						logger.debug(rspMessage == null ? "null" : ISOUtils.hexString(rspMessage));

						if (rspMessage == null || len < 0 || len > rspMessage.length) {
							logger.error("解密结果长度错误:" + len);
							return null;
						}
						byte[] rspTemp = new byte[len];
						System.arraycopy(rspMessage, rspMessage.length - len, rspTemp, 0, len);
						byte[] resData = decryptData(rspTemp, len);
						logger.debug("最终获得解密的结果：" + (resData == null ? "null" : ISOUtils.hexString(resData)));
						return resData;
					} else {
						logger.error("解密计算，响应格式不对，是0x02开头");
						return null;
					}
				} else {
					logger.error("active working key failed");
				}
			} else {
				logger.error("unsupport this methord,externalPinpadType:" + externalPinpadType);
			}
		}
		return null;
	}

	public boolean loadWorkingKey2(int algorithm, int keyIndex, int purchaseType, byte[] key, WorkingKeyType wkType) {
		logger.debug("loadWorkingKey对象:" + lastKeyIndex + "" + keyIndex + "" + purchaseType + ":" + currentWorkingKeyType);
		if (algorithm == lastKeyIndex && keyIndex == activeKeyVersion && purchaseType == activeKeySlot && wkType.equals(currentWorkingKeyType)) {
			logger.debug("工作密钥已安装");
			return true;
		} else {
			if (wkType != WorkingKeyType.MAC) {
				lastKeyIndex = algorithm;
				activeKeyVersion = keyIndex;
				activeKeySlot = purchaseType;
				currentWorkingKeyType = wkType;
			}
		}
		if (key.length != 8 && key.length != 16) {
			logger.error("-----------参数错误,密钥长度不为8或者16");
			return false;
		}
		activateWorkingKey(algorithm, keyIndex, purchaseType);
		byte[] loadMainKeyCommand = new byte[5 + key.length * 2 + 2];
		loadMainKeyCommand[0] = 0x1b;
		loadMainKeyCommand[1] = 'S';
		loadMainKeyCommand[2] = (byte) keyIndex;
		loadMainKeyCommand[3] = (byte) purchaseType;
		loadMainKeyCommand[4] = (byte) (key.length * 2);
		byte[] WKBytes = encryptData(key, key.length);
		System.arraycopy(WKBytes, 0, loadMainKeyCommand, 5, WKBytes.length);
		loadMainKeyCommand[WKBytes.length + 5] = '\r';
		loadMainKeyCommand[WKBytes.length + 6] = '\n';

		byte[] result = sendFrame(null, loadMainKeyCommand, 5);
		if (result == null) {
			logger.error("");
			return false;
		}
		byte[] rspResult = readResponse(new byte[] {}, 5);
		byte b = rspResult[rspResult.length - 1];
		byte[] rspCode = new byte[] { b };
		if (Arrays.equals(rspCode, new byte[] { (byte) 0xaa })) {
			logger.debug("装载工作密钥成功");
			return true;
		} else {
			logger.error(rspResult == null ? "null" : ISOUtils.hexString(rspResult));
			return false;
		}
	}

	/**
	 * 激活工作密钥并对数据做DES计算
	 */
	public byte[] activateWorkingKey(int algorithm, int purchaseType, int keyIndex, byte[] data) {
		logger.debug("--------------激活工作秘钥begin");
		boolean activeResult = activateWorkingKey(algorithm, purchaseType, keyIndex);
		logger.debug(activeResult + "");
		if (keyIndex == workingKeyIndex) {
			logger.debug("--------------安装工作秘钥begin");
			String WKString = "";
			if (algorithm == 0x31) {
				WKString = loadProperty("DATAENCRYPT");
			} else {
				WKString = loadProperty("DATAENCRYPT_SM4");
			}
			if (WKString == null || WKString.length() == 0) {
				logger.error("加密秘钥不存在");
				return null;
			}
			if (!loadWorkingKey2(algorithm, purchaseType, workingKeyIndex, ISOUtils.hex2byte(WKString), WorkingKeyType.DATAENCRYPT)) {
				logger.error("");
				return null;
			}
			logger.debug("");
			lastKeyIndex = -1;
			activeKeyVersion = -1;
			activeKeySlot = -1;
			currentWorkingKeyType = null;
		}

		logger.debug("--------------发送命令begin");
		if (activateWorkingKey(algorithm, purchaseType, keyIndex)) {
			byte[] desCommand = new byte[4 + data.length * 2 + 2];
			desCommand[0] = 0x1b;
			desCommand[1] = 'H';
			desCommand[2] = '1';
			desCommand[3] = (byte) (data.length * 2);

			byte[] dataEncrypted = encryptData(data, data.length);

			System.arraycopy(dataEncrypted, 0, desCommand, 4, data.length * 2);

			desCommand[4 + data.length * 2] = '\r';
			desCommand[5 + data.length * 2] = '\n';

			byte[] result = sendFrame(null, desCommand, 5);
			if (result == null) {
				logger.error("");
				return null;
			}
			logger.debug("");
			logger.debug("--------------获取响应getPinpadRspCode begin");
			byte[] rspCmd = readResponse(new byte[] {}, 0x3c);
			logger.debug(rspCmd == null ? "null" : ISOUtils.hexString(rspCmd));
			byte[] rspStatus = new byte[] { rspCmd[rspCmd.length - 1] };
			if (Arrays.equals(rspStatus, STX_BYTES)) {
				byte[] lenByte = readResponse(new byte[] {}, 0x3c);
				byte len = lenByte[lenByte.length - 1];
				logger.debug("" + len);

				byte[] rspLn = encodeLength(len);
				byte[] rspMessage = readResponse(new byte[] { (byte) 0xc0, STX_BYTES[0], (byte) DEFAULT_FLAG, 0x3c, rspLn[0], rspLn[1] }, 0x3c);
				logger.debug(rspMessage == null ? "null" : ISOUtils.hexString(rspMessage));

				if (rspMessage == null || len < 0 || len > rspMessage.length) {
					logger.error("des计算结果长度错误:" + len);
					return null;
				}
				byte[] rspTemp = new byte[len];
				System.arraycopy(rspMessage, rspMessage.length - len, rspTemp, 0, len);
				logger.debug((decryptData(rspTemp, len) == null ? "null" : ISOUtils.hexString(decryptData(rspTemp, len))));
				logger.debug("--------------获取响应getPinpadRspCode end");
				return decryptData(rspTemp, len);
			} else {
				logger.error("des计算，响应格式不对，是0x02开头");
				return null;
			}

		} else {
			logger.error("");
			return null;
		}
	}
}
