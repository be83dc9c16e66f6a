package com.newland.me.module.pinpad;
import com.newland.me.module.serial.SerialPortChannel;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ExternalPinpadModule extends AbstractDeviceModule implements ExternalPinInput {
    private int baudRate = 115200;
    private String frameFormat = "";
	private static final byte[] STX_BYTES = new byte[] { 0x02 };
	private static final byte[] ETX_BYTES = new byte[] { 0x03 };
	private static final byte ETX_CODE = 0x03;

	private static final byte[] CMD_MAC_SELECTOR = new byte[] { 0x2f };
	
    private ExternalPinpadType pinpadType = ExternalPinpadType.PP60;
	
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinpadModule.class);
    private SerialPortChannel serialPort;

    private int connectMode;

	/** Two-byte big-endian length. */
	private static final byte[] encodeLength(int length) {
		byte[] lengthBuf = new byte[2];
		lengthBuf[0] = (byte) ((length >> 8) & 0xFF);
		lengthBuf[1] = (byte) (length & 0xFF);
		return lengthBuf;
	}

    public boolean setPinLengthRange(int minLength, int maxLength) {
        if ((maxLength > minLength) && (minLength >= 0) && (minLength <= 30) && (minLength >= 0) && (minLength <= 30)) {
            int i = 0;
            byte[] maxLenBytes = new byte[5];
            System.arraycopy(new byte[] {}, 0, maxLenBytes, 0, maxLenBytes.length - 3);
            i += maxLenBytes.length - 3;
            maxLenBytes[i++] = (byte) maxLength;
            System.arraycopy(new byte[] {}, 0, maxLenBytes, i, 2);
            i += 2;

            byte[] response = sendFrame(null, maxLenBytes, 5);

			if (response == null) {
				logger.error("");
				return false;
			}
            response = readResponse(new byte[] {}, 5);

            if (Arrays.equals(new byte[] { response[response.length - 1] }, new byte[] {})) {
                logger.debug("设置最大密码长度成功");
                i = 0;
                byte[] minLenBytes = new byte[5];
                System.arraycopy(new byte[] {}, 0, minLenBytes, 0, minLenBytes.length - 3);

                i += minLenBytes.length - 3;
                minLenBytes[i++] = (byte) minLength;
                System.arraycopy(new byte[] {}, 0, minLenBytes, i, 2);
				response = sendFrame(null, minLenBytes, 5);

				if (response == null) {
					logger.error("");
					return false;
				}
                response = readResponse(new byte[] {}, 5);
                if (Arrays.equals(new byte[] { response[response.length - 1] }, new byte[] {})) {
                    logger.debug("设置最小密码长度成功");
                    return true;
                }
                logger.debug("设置最小密码长度失败，响应结果" + (response == null ? "null" : ISOUtils.hexString(response)));
                return false;
            }
            logger.debug("设置最大密码长失败，结果" + (response == null ? "null" : ISOUtils.hexString(response)));
            return false;
        }
        logger.debug("");
        return false;
    }
    private int lastKeyIndex = -1;
    private int activeKeyVersion = -1;
    private int activeKeySlot = -1;
    private WorkingKeyType currentWorkingKeyType = null;

    public boolean activateWorkingKey(int keyIndex, int keyType, int atn) {

        logger.debug("activeWorkingKey对象:" + lastKeyIndex + "" + activeKeyVersion + "" + activeKeySlot + ":"
                + currentWorkingKeyType);
        lastKeyIndex = keyIndex;
        activeKeyVersion = keyType;
        activeKeySlot = atn;
        int i = 0;
        byte[] frame = new byte[7];
        frame[i++] = 0x1B;
        frame[i++] = 'A';
        frame[i++] = (byte) keyType;
        frame[i++] = (byte) atn;
        frame[i++] = (byte)keyIndex;
        System.arraycopy(new byte[] {}, 0, frame, i, 2);

		logger.debug("激活工作密钥的数据："+ISOUtils.hexString(frame));
		byte[] activeWorkingKey = sendFrame(null, frame, 5);
		if (activeWorkingKey == null) {
			logger.error("");
			return false;
		}
		byte[] response = readResponse(new byte[] {}, 5);
		if (Arrays.equals(new byte[] { response[response.length - 1] }, new byte[] {})) {
			logger.debug("激活工作密钥成功");
			return true;
		}
		logger.debug("" + (response == null ? "null" : ISOUtils.hexString(response)));
		return false;
    }

    public byte[] calculateMac(byte scheme, int keyType, int index, int atn, byte[] data) {
        logger.debug("--------------激活工作秘钥begin");
        boolean isActive = activateWorkingKey(keyType, index, atn);
        logger.debug("" + isActive);
        byte[] mac = null;
        if (isActive) {
            int i = 0;
            byte[] frame = new byte[3 + data.length * 2 + 2];
            frame[i++] = 0x1b;
            frame[i++] = 0x54;
            frame[i++] = scheme;
            byte[] encryData = encryptData(data, data.length);
            System.arraycopy(encryData, 0, frame, i, data.length * 2);
            i += data.length * 2;
             frame[i++] = 0x0d;
						frame[i++] = 0x0a;
			byte[] mac1 = sendFrame(null, frame, 5);
			if (mac1 == null) {
				logger.error("");
				return null;
			}
			logger.debug("");
       
            logger.debug("--------------获取响应getPinpadRspCode begin");
            byte[] MacCode = new byte[] {};
            MacCode = readResponse(MacCode, 60);
            logger.debug("" + (MacCode == null ? "null" : ISOUtils.hexString(MacCode)));

            if (Arrays.equals(new byte[] { MacCode[MacCode.length - 1] }, new byte[] {})) {

                MacCode = new byte[] {};
                MacCode = readResponse(MacCode, 60);

                byte ELen = MacCode[MacCode.length - 1];
                logger.debug("" + ELen);
                byte[] elens = encodeLength(ELen);

                byte[] MacCode1 = new byte[] { (byte) 0xc0, (byte) 0x02, (byte) 0x00, (byte) 0x3C, elens[0],elens[1]};
                MacCode = readResponse(MacCode1, 60);

                logger.debug("" + (MacCode == null ? "null" : ISOUtils.hexString(MacCode)));
                mac = new byte[ELen];
                System.arraycopy(MacCode, MacCode.length - mac.length, mac, 0, mac.length);
                logger.debug("" + (decryptData(mac, mac.length) == null ? "null" : ISOUtils.hexString(decryptData(mac, mac.length))));
                logger.debug("--------------获取响应getPinpadRspCode end");
                return decryptData(mac, mac.length);

            } else {
                logger.error("Mac计算，响应格式不对，是0x02开头");
            }
        } else {
            logger.error("");
            return null;
        }
        return mac;
    }

    /** Splits each byte into two nibbles, each sent as 'A' plus the nibble value. */
    public byte[] encryptData(byte[] data, int dataLen) {
        byte[] encrytData = new byte[dataLen * 2];
        int idex = 0;
        for (int i = 0; i < dataLen; i++) {
            encrytData[idex++] = (byte) ((((int) data[i] & 0xF0) >> 4) +65);
            encrytData[idex++] = (byte) (((int) data[i] & 0x0F) +65);
        }
        return encrytData;
    }

    /** Reverses {@link #encryptData}: joins pairs of 'A'-offset nibbles back into bytes. */
    public byte[] decryptData(byte[] Data, int Datalen) {
        if (Datalen > 256) {
            logger.error("转换数据长度大于256");
            return null;
        }
        byte[] decry = new byte[Datalen / 2];
        int idex = 0;
        for (int i = 0; i < Datalen; i++) {
            byte b= (byte) (Data[i] - 65);
            if (i % 2 == 0) {
                decry[idex] = (byte) (b << 4);
            } else {
                decry[idex] |= b & 0x0F;
                idex++;
            }
        }
        return decry;
    }

    private byte[] readResponse(byte[] data, int timeOut) {
        int dealy = 0;

        serialPort.open();
        if (connectMode != 2) {
            serialPort.setconfig(baudRate, 0, frameFormat.getBytes());
        }
        byte[] sendData = new byte[1 + 2 + data.length + 1 + 1];
        sendData[0] = 0x02;

        byte[] lenBuf = encodeLength(data.length);
        System.arraycopy(lenBuf, 0, sendData, 1, 2);
        System.arraycopy(data, 0, sendData, 1 + 2, data.length);

        byte lrc = calcLrc(data, 0, data.length - 1);
        logger.debug("" + (data == null ? "null" : ISOUtils.hexString(data)));

        sendData[data.length + 1 + 2] = lrc;
        sendData[data.length + 1 + 2 + 1] = ETX_CODE;
        logger.debug("send:" + ISOUtils.hexString(sendData));
				serialPort.clearInputBuffer(new byte[] { 0 });
				serialPort.write(sendData, sendData.length, 0);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int count = 0;
        logger.debug("count:" + count);
        while (true) {
            byte[] dataBuf = new byte[1];
            int ret = serialPort.read(dataBuf, 1, 1);
            count++;
            logger.debug("count:" + count);
            if (count > timeOut) {
                logger.debug("read timeout");
                serialPort.close();
                throw new ProcessTimeoutException("读串口数据超时");
            }
            if (ret < 0) {
                continue;
            }
            if (ret != 1) {
                continue;
            }
            if (dataBuf[0] == 0x02) {
                try {
                    bos.write(dataBuf);
                } catch (IOException e) {
                    logger.error("bos write excetion", e);
                    serialPort.close();
                    return null;
                }
                byte[] lenData = new byte[2];
                ret = serialPort.read(lenData, 2, timeOut);
                if (ret != 2) {
                    serialPort.close();
                    return null;

                } else {
                    try {

                        bos.write(lenData);

                    } catch (IOException e) {
                        logger.error("bos write excetion", e);
                        serialPort.close();
                        return null;

                    }
                    int len = ((0xFF & lenData[0]) << 8) + (lenData[1] & 0xFF);

                    int i = 0;
                    while (i < (len + 1)) {
                        int size = 0;
                        if (len + 1 - i >= 1024) {
                            size = 1024;
                        } else {

                            size = (len + 1 - i) % 1024;

                        }
                        dataBuf = new byte[size];
                        ret = serialPort.read(dataBuf, size, timeOut);
                        if (ret != size) {
                            serialPort.close();
                            return null;
                        } else {
                            try {
                                bos.write(dataBuf);
                                i += 1024;
                            } catch (IOException e) {
                                logger.error("bos write excetion", e);
                                serialPort.close();
                                return null;
                            }
                        }
                    }
                    byte[] src = bos.toByteArray();

                    if (src == null) {
                        serialPort.close();
                        return null;
                    }
                    logger.debug("recv:" + ISOUtils.hexString(src) + "" + src.length);

                    int pos = 0;

                    for (pos = 0; pos < src.length; pos++) {
                        if (src[pos] == 0x02) {
                            break;
                        }
                    }
                    if (pos + 2 + 1 > src.length) {
                        serialPort.close();
                        return null;
                    }
                    len = ((0xFF & src[pos + 1]) << 8) + (src[pos + 2] & 0xFF);
                    if (pos + 2 + len + 1 + 1 > src.length) {
                        serialPort.close();
                        return null;
                    }

                    byte[] result = new byte[len];
                    System.arraycopy(src, pos + 2 + 1, result, 0, len);
                    serialPort.close();
                    return result;

                }

            }
        }
    }

    private void reset() {
        int dealy = 0;
        serialPort.open();
        if (connectMode != 2) {
            serialPort.setconfig(baudRate, 0, frameFormat.getBytes());
        }
        serialPort.clearInputBuffer(new byte[] { 0 });
        serialPort.write(new byte[] { 0x06 }, 1, 0);
        serialPort.close();
    }

    private byte[] sendFrame(byte[] cmd, byte[] data, int timeOut) {
        int dealy = 0;
        serialPort.open();
        if (connectMode != 2) {
            serialPort.setconfig(baudRate, 0, frameFormat.getBytes());
        }
        byte[] sendData;
        logger.debug("data:" + (data == null ? "null" : ISOUtils.hexString(data)));

        serialPort.clearInputBuffer(new byte[] { 0 });
				if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
					sendData = exchangeData(cmd, data);
				} else {
					sendData = buildFrame(data);
				}
				logger.debug("send:" + ISOUtils.hexString(sendData));
        serialPort.write(sendData, sendData.length, 0);

        if (Arrays.equals(data, new byte[] {})) {
            logger.debug("");
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int count = 0;

        if(null!=cmd&&Arrays.equals(new byte[] {cmd[0],cmd[1]}, new byte[] {})){
            return null;
        }

        while (true) {
            byte[] dataBuf = new byte[1];
            int ret = serialPort.read(dataBuf, 1, 1);
            count++;
            if (count > timeOut) {
                logger.debug("read timeout");
                serialPort.close();
                return null;
            }
            if (ret < 0) {
                continue;
            }
            if (ret != 1) {
                continue;
            }
            if(null!=cmd&&Arrays.equals(new byte[] {cmd[0],cmd[1]}, new byte[] {})&&dataBuf[0]==0x06){
                logger.debug("----"+ ISOUtils.hexString(new byte[] {cmd[0],cmd[1]}));
                logger.debug("-----"+ dataBuf[0]);
                if(Arrays.equals(new byte[] {cmd[0],cmd[1]}, new byte[] {})&&dataBuf[0]==0x06){
                    serialPort.close();
                    return dataBuf;
                }
            }
            if(dataBuf[0]==0x15){
                serialPort.close();
                return dataBuf;
            }
					if (dataBuf[0] == 0x02) {
                try {
                    bos.write(dataBuf);
                } catch (IOException e) {
                    logger.error("bos write excetion", e);
                    serialPort.close();
                    return null;
                }
                byte[] lenData = new byte[2];
                ret = serialPort.read(lenData, 2, timeOut);
					if (ret != 2) {
                    serialPort.close();
                    return null;

					} else {
                    try {

                        bos.write(lenData);

                    } catch (IOException e) {
                        logger.error("bos write excetion", e);
                        serialPort.close();
                        return null;

                    }
							int len = 0;
							if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
								len = ISOUtils.bcdToInt(lenData, 0, 4, true) + 1;
							} else {
								len = ((0xFF & lenData[0]) << 8) + (lenData[1] & 0xFF);
							}

                    int i = 0;
                    while (i < (len + 1)) {
                        int size = 0;
                        if (len + 1 - i >= 1024) {
                            size = 1024;
                        } else {

                            size = (len + 1 - i) % 1024;

                        }
                        dataBuf = new byte[size];
                        ret = serialPort.read(dataBuf, size, timeOut);
                        if (ret != size) {
                            serialPort.close();
                            return null;
									} else {
                            try {
                                bos.write(dataBuf);
                                i += 1024;
                            } catch (IOException e) {
                                logger.error("bos write excetion", e);
                                serialPort.close();
                                return null;
                            }
                        }
                    }
                    byte[] src = bos.toByteArray();

                    if (src == null) {
                        serialPort.close();
                        return null;
                    }
                    logger.debug("recv:" + ISOUtils.hexString(src) + "" + src.length);

                    int pos = 0;

                    for (pos = 0; pos < src.length; pos++) {
                        if (src[pos] == 0x02) {
                            break;
                        }
                    }
                    if (pos + 2 + 1 > src.length) {
                        serialPort.close();
                        return null;
                    }
							if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
								len = ISOUtils.bcdToInt(new byte[] { src[pos + 1], src[pos + 2] }, 0, 4, true);
							} else {
								len = ((0xFF & src[pos + 1]) << 8) + (src[pos + 2] & 0xFF);
							}
                    if (pos + 2 + len + 1 + 1 > src.length) {
                        serialPort.close();
                        return null;
                    }

                    byte lrc = calcLrc(src, pos + 3, pos + 3 + len - 1);
							if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
								lrc = calcLrc(src, 1, pos + 1 + 2 + len);
							}
							if (pinpadType == ExternalPinpadType.SP10) {
								if (lrc != src[pos + 2 + len + 1]) {
									logger.error("SP10 lrc not equal:" + lrc + " " + src[pos + 2 + len + 1]);
									serialPort.close();
									return null;
                    }
							}
							if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
								if (lrc != src[pos + 2 + len + 2]) {
									logger.error("SP100_OVERSEAS lrc not equal:" + lrc + " " + src[pos + 2 + len + 1]);
									serialPort.close();
									return null;
								}
							}

							byte[] result = new byte[len];
                    System.arraycopy(src, pos + 2 + 1, result, 0, len);
                    serialPort.close();
                    return result;

                }

            }
        }
    }

    private byte[] buildFrame(byte[] src) {
        byte[] dst = new byte[1 + 2 + 3 + src.length + 1 + 1];
        dst[0] = 0x02;

			byte[] lenBuf = encodeLength(src.length + 3);
        System.arraycopy(lenBuf, 0, dst, 1, 2);
        System.arraycopy(new byte[] {}, 0, dst, 3, 3);
        System.arraycopy(src, 0, dst, 3 + 3, src.length);
        byte[] tmpBuf = new byte[3 + src.length];
        System.arraycopy(new byte[] {}, 0, tmpBuf, 0, 3);
        System.arraycopy(src, 0, tmpBuf, 3, src.length);
			byte lrc = calcLrc(tmpBuf, 0, tmpBuf.length - 1);
        logger.debug(""+ (tmpBuf == null ? "null" : ISOUtils.hexString(tmpBuf)));
        dst[3 + 3 + src.length] = lrc;
        dst[3 + 3 + src.length + 1] = ETX_CODE;
        return dst;
    }

	private byte[] exchangeData(byte[] code, byte[] data) {
		int i = 0;
		byte[] reData = new byte[1 + 2 + 2 + 1 + (data == null ? 0 : data.length) + 1 + 1];

		logger.debug("start make request payload...");
		logger.debug("" + Dump.getHexDump(STX_BYTES) + "]");
		System.arraycopy(STX_BYTES, 0, reData, 0, 1);
		i += 1;

		if (!(data == null)) {
			byte[] bodyLen = ISOUtils.intToBCD(3 + data.length, 4, true);
			System.arraycopy(bodyLen, 0, reData, i, 2);
			logger.debug("pack up len[" + Dump.getHexDump(bodyLen) + "]");
			i += 2;
		} else {
			byte[] bodyLen = ISOUtils.intToBCD(3, 4, true);
			System.arraycopy(bodyLen, 0, reData, i, 2);
			logger.debug("pack up len[" + Dump.getHexDump(bodyLen) + "]");
			i += 2;

		}
		logger.debug("pack up cmd[" + Dump.getHexDump(code) + "]");
		System.arraycopy(code, 0, reData, i, 2);
		i += 2;

		logger.debug("pack up signedSymbol[" + Dump.getHexDump(CMD_MAC_SELECTOR) + "]");
		System.arraycopy(CMD_MAC_SELECTOR, 0, reData, i, 1);
		i += 1;

		if (!(data == null)) {
			logger.debug("pack up body[" + Dump.getHexDump(data) + "]");
			System.arraycopy(data, 0, reData, i, data.length);
			i += data.length;
		}

		logger.debug("" + Dump.getHexDump(ETX_BYTES) + "]");
		System.arraycopy(ETX_BYTES, 0, reData, i, 1);
		i += 1;

		byte[] lrcData = new byte[reData.length - 1 - 1];
		System.arraycopy(reData, 1, lrcData, 0, lrcData.length);
		logger.debug("pack up lrcData[" + Dump.getHexDump(lrcData) + "]");
		byte[] mac = calculateLrc(lrcData);
		logger.debug("" + Dump.getHexDump(mac) + "]");
		System.arraycopy(mac, 0, reData, i, 1);
		logger.debug("make payload finish...[" + Dump.getHexDump(reData) + "],total len:" + reData.length);
		return reData;
	}

	/** XOR of all bytes of the input. */
	private byte[] calculateLrc(byte[] input) {
		int i = 0;
		byte mac = input[0];
		do {
			i++;
			mac ^= input[i];
		} while (i < input.length - 1);
		return new byte[] { mac };
	}
}
