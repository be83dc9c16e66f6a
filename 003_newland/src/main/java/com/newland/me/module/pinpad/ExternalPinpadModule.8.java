package com.newland.me.module.pinpad;

import android.content.Context;
import com.newland.me.module.serial.SerialPortChannel;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.BaseDeviceModule;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

public class ExternalPinpadModule extends BaseDeviceModule implements
		ExternalPinInput {

	private SerialPortChannel serialPort;
	private int baudRate = 115200;
	private String frameFormat = "8N1NN";
	private ExternalPinpadType pinpadType = ExternalPinpadType.PP60;

	private DeviceLogger logger = DeviceLoggerFactory
			.getLogger(ExternalPinpadModule.class);
	private static final byte ETX_CODE = 0x03;
	private static final byte[] STX_BYTES = new byte[] { 0x02 };
	private static final byte[] ETX_BYTES = new byte[] { 0x03 };
	private Context context;
	private int connectMode;
	private static final String PARAMETER_FILE_PATH = "data" + File.separator
			+ "share" + File.separator + "ParameterFile" + File.separator;//扩展自定义数据持久化存储路径

	private static final byte calcLrc(byte[] frameData, int startIndex,
			int endIndex) {
		byte lrc = frameData[startIndex];
		for (int i = startIndex + 1; i <= endIndex; i++) {
			lrc = (byte) (lrc ^ frameData[i]);//异或运算并转为有效数字
		}
		return lrc;
	}
	
	/**
	 * 持久化自定数据到参数文件。
	 * 
	 * @param key
	 *            数据的key值，用于内部数据存储
	 * @param value
	 *            数据值
	 * @return 数据是否保存成功
	 */
	private boolean saveProperty(String key, String value) {
		try {
			logger.debug("wkType:" + key + "value:" + value + "context:"
					+ context.getPackageName());
			File propertyFile = new File(PARAMETER_FILE_PATH,
					context.getPackageName() + ".properties");
			if (!propertyFile.exists()) {
				//创建上级文件夹及文件，并放开读写执行权限
				propertyFile.getParentFile().mkdirs();
				propertyFile.getParentFile().setWritable(true, false);
				propertyFile.getParentFile().setReadable(true, false);
				propertyFile.getParentFile().setExecutable(true, false);

				propertyFile.createNewFile();
				propertyFile.setWritable(true, false);
				propertyFile.setReadable(true, false);
				propertyFile.setExecutable(true, false);
			}
			//以[key, value]键值对存储
			Properties properties = new Properties();
			InputStream inputStream = new FileInputStream(propertyFile);
			properties.load(inputStream);
			FileOutputStream outputFile = new FileOutputStream(propertyFile);
			properties.setProperty(key, value);
			properties.store(outputFile, "Update " + key + " data");
			inputStream.close();
			outputFile.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			return false;
		}
	}

	/**
	 * 从持久化参数文件中加载数据。
	 * 
	 * @param key
	 *            数据的key值，用于读取内部存储的数据。
	 * @return 数据的key值对应的数据值
	 */
	private String loadProperty(String key) {
		logger.debug("wkType:" + key + "context:" + context.getPackageName());
		File propertyFile = new File(PARAMETER_FILE_PATH,
				context.getPackageName() + ".properties");
		Properties properties = new Properties();
		String value;
		try {
			InputStream inputStream = new BufferedInputStream(
					new FileInputStream(propertyFile));
			properties.load(inputStream);
			value = properties.getProperty(key);
			logger.debug("wkType:" + key + "value:" + value);
			inputStream.close();
			return value;
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
		return null;
	}

	private byte[] exchangeHandshake() {
		serialPort.open();
		int s = serialPort.setconfig(baudRate, 0, frameFormat.getBytes());
		logger.debug("------------设置波特率结果：" + s + ":" + 3);
		serialPort.clearInputBuffer(new byte[] { 0x00 });
		ByteArrayOutputStream bos;
		try {
			bos = new ByteArrayOutputStream();
			// 发送自动监测数据
			byte[] handshakeData = ISOUtils.hex2byte("02000231102103");
			logger.debug("send:" + ISOUtils.hexString(handshakeData));
			serialPort.write(handshakeData, handshakeData.length, 0);
			// 接收回应数据
			byte[] content;
			int readLen = 0;
			boolean totalTimeOutFlag;
			// 最大等待次数
			int totleWaitTimesCount = 3;
			// 每次读取间隔时间
			int singleWaitTime = 100;
			int currWaitTimesCount = 0;
			do {
				int len;
				content = new byte[1];
				Thread.sleep(singleWaitTime);
				len = serialPort.read(content, 1, -1);
				currWaitTimesCount += 1;
				totalTimeOutFlag = currWaitTimesCount > totleWaitTimesCount;
				if (totalTimeOutFlag) {
					logger.debug("read timeout");
					serialPort.close();
					return null;
				}
				if (len < 0 || len != 1)
					continue;
				if (content[0] == 0x15) { // 收到NAK则直接返回
					serialPort.close();
					return content;
				}
				if (content[0] != 0x02) { // 非STX则继续接收
					continue;
				}
				try {
					bos.write(content);
				} catch (IOException e) {
					logger.error("bos write excetion", e);
					serialPort.close();
					return null;
				}
				// 读取长度字段
				byte[] lenData = new byte[2];
				if (serialPort.read(lenData, 2, totleWaitTimesCount) != 2) {
					serialPort.close();
					return null;
				}
				try {
					bos.write(lenData);
				} catch (IOException e) {
					logger.error("bos write excetion", e);
					serialPort.close();
					return null;
				}
				// 得到报文的实际长度
				int messageLen;
				if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
					int lenLen = 4;
					messageLen = ISOUtils.bcdToInt(lenData, 0, lenLen,
							true) + 1;
				} else {
					messageLen = ((0xFF & lenData[0]) << 8)
							+ (0xFF & lenData[1]);
				}
				int readLenSum = 0;
				while (readLenSum < messageLen + 1) {
					int maxReadLen = 1024;
					int readSingleLen = 0;
					if (messageLen + 1 - readLenSum >= maxReadLen) {
						readSingleLen = maxReadLen;
					} else {
						readSingleLen = messageLen + 1 - readLenSum;
					}
					byte[] tmpMessage = new byte[readSingleLen];
					readLen = serialPort.read(tmpMessage, readSingleLen,
							totleWaitTimesCount);
					if (readLen != readSingleLen) {
						serialPort.close();
						return null;
					}
					try {
						bos.write(tmpMessage);
						readLenSum = readLenSum + maxReadLen;
					} catch (IOException e) {
						logger.error("bos write excetion", e);
						serialPort.close();
						return null;
					}
				}
				content = bos.toByteArray();
				break;
			} while (true);
			if (content == null) {
				serialPort.close();
				return null;
			}
			logger.debug("recv:" + ISOUtils.hexString(content));
			int beginIndex;
			for (beginIndex = 0; beginIndex < content.length; beginIndex++) {
				if (content[beginIndex] == 2) {
					break;
				} else {
					continue;
				}
			}
			if (beginIndex + 2 + 1 > content.length) {
				serialPort.close();
				return null;
			}
			int len;
			if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
				// 判断长度是否正确
				byte[] lenBytes = new byte[2];
				lenBytes[0] = content[beginIndex + 1];
				lenBytes[1] = content[beginIndex + 2];
				len = ISOUtils.bcdToInt(lenBytes, 0, 4, true);
			} else {
				// 判断长度是否正确
				byte[] lenBytes = new byte[2];
				lenBytes[0] = content[beginIndex + 1];
				lenBytes[1] = content[beginIndex + 2];
				len = ((0xFF & lenBytes[0]) << 8) + (0xFF & lenBytes[1]);
			}
			if (beginIndex + 2 + len + 1 + 1 > content.length) {
				serialPort.close();
				return null;
			}
			byte lrc_calc = calcLrc(content, beginIndex + 3, beginIndex + 2 + len);
			if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
				lrc_calc = calcLrc(content, 1, beginIndex + 3 + len);
			}
			byte lrc = content[beginIndex + 2 + len + 1];
			if (pinpadType == ExternalPinpadType.SP10 && lrc_calc != lrc) {
				logger.error("SP10 lrc not equal:" + lrc_calc + " " + lrc);
				serialPort.close();
				return null;
			}
			if (pinpadType == ExternalPinpadType.SP100_OVERSEAS && lrc_calc != content[beginIndex + 2 + len + 2]) {
				logger.error("SP100_OVERSEAS lrc not equal:" + lrc_calc + " " + lrc);
				serialPort.close();
				return null;
			}
			byte[] ret = new byte[len];
			System.arraycopy(content, beginIndex + 2 + 1, ret, 0, len);
			serialPort.close();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] sendAndReceive(byte[] cmd, byte[] data, int timeOut) {
		serialPort.open();
		if(connectMode != 2){
			//是否需要重新配置串口配置
			serialPort.setconfig(baudRate, 0, frameFormat.getBytes());
		}
		logger.debug("data:" + (data == null ? "null" : ISOUtils.hexString(data)));
		serialPort.clearInputBuffer(new byte[] { 0x00 });
		ByteArrayOutputStream bos;
		try {
			bos = new ByteArrayOutputStream();
			byte[] sendFrame;
			// 按设备类型组帧
			if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
				sendFrame = exchangeData(cmd,data);
			} else {
				sendFrame = buildFrame(data);
			}
			logger.debug("send:" + ISOUtils.hexString(sendFrame));
			serialPort.write(sendFrame, sendFrame.length, 0);
		    //撤销指令不等待应答
			if(Arrays.equals(data, 	new byte[] { (byte)0x1B,(byte)0x5A,(byte)0x0D,(byte)0x0A })){
				logger.debug("撤销指令:");
				return null;
			}
			// 接收回应数据
			byte[] content;
			int readLen = 0;
			boolean totalTimeOutFlag;
			int singleWaitTime = 200;
			if(null!=cmd&&Arrays.equals(new byte[] { cmd[0],cmd[1] }, 	new byte[] { 0x33,0x38 })){
				return null;
			}
			logger.debug("timeOut"+timeOut);
			int totleWaitTimesCount = (timeOut/200);
			logger.debug("timeOut"+totleWaitTimesCount);

			int currWaitTimesCount = 0;
			do {
				int len;
				content = new byte[1];
				len = serialPort.readWithTimeout(content, 1, singleWaitTime);
				currWaitTimesCount += 1;
				totalTimeOutFlag = currWaitTimesCount > totleWaitTimesCount;
				if (totalTimeOutFlag) {
					logger.debug("read timeout");
					serialPort.close();
					return null;
				}
				if (len < 0 || len != 1)
					continue;
				// 0x33 0x43 指令收到ACK则直接返回
				if(null!=cmd&&Arrays.equals(new byte[] { cmd[0],cmd[1] }, 	new byte[] { 0x33,0x43 }) && content[0] == 0x06){
					logger.debug("----"+ISOUtils.hexString(new byte[] { cmd[0],cmd[1] }));
					logger.debug( "-----" +content[0]);
					if(	Arrays.equals(new byte[] { cmd[0],cmd[1] }, 	new byte[] { 0x33,0x43 })&& content[0] == 0x06){
						serialPort.close();
						return content;
					}
				}
				if (content[0] == 0x15) {// 收到NAK则直接返回
					serialPort.close();
					return content;
				}
				if (content[0] != 0x02) { // 非STX则继续接收
					continue;
				}
				try {
					bos.write(content);
				} catch (IOException e) {
					logger.error("bos write excetion", e);
					serialPort.close();
					return null;
				}
				// 读取长度字段
				byte[] lenData = new byte[2];
				if (serialPort.readWithTimeout(lenData, 2, singleWaitTime) != 2) {
					serialPort.close();
					return null;
				}
				try {
					bos.write(lenData);
				} catch (IOException e) {
					logger.error("bos write excetion", e);
					serialPort.close();
					return null;
				}
				// 得到报文的实际长度
				int messageLen;
				if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
					int lenLen = 4;
					messageLen = ISOUtils.bcdToInt(lenData, 0, lenLen,
							true) + 1;
				} else {
					messageLen = ((0xFF & lenData[0]) << 8)
							+ (0xFF & lenData[1]);
				}
				int readLenSum = 0;
				while (readLenSum < messageLen + 1) {
					int maxReadLen = 1024;
					int readSingleLen = 0;
					if (messageLen + 1 - readLenSum >= maxReadLen) {
						readSingleLen = maxReadLen;
					} else {
						readSingleLen = messageLen + 1 - readLenSum;
					}
					byte[] tmpMessage = new byte[readSingleLen];
					readLen = serialPort.readWithTimeout(tmpMessage, readSingleLen,
							singleWaitTime);
					if (readLen != readSingleLen) {
						serialPort.close();
						return null;
					}
					try {
						bos.write(tmpMessage);
						readLenSum = readLenSum + maxReadLen;
					} catch (IOException e) {
						logger.error("bos write excetion", e);
						serialPort.close();
						return null;
					}
				}
				content = bos.toByteArray();
				break;
			} while (true);
			if (content == null) {
				serialPort.close();
				return null;
			}
			logger.debug("recv:" + ISOUtils.hexString(content)+ "len："+content.length);
			int beginIndex;
			for (beginIndex = 0; beginIndex < content.length; beginIndex++) {
				if (content[beginIndex] == 2) {
					break;
				} else {
					continue;
				}
			}
			if (beginIndex + 2 + 1 > content.length) {
				serialPort.close();
				return null;
			}
			int len;
			if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
				// 判断长度是否正确
				byte[] lenBytes = new byte[2];
				lenBytes[0] = content[beginIndex + 1];
				lenBytes[1] = content[beginIndex + 2];
				len = ISOUtils.bcdToInt(lenBytes, 0, 4, true);
			} else {
				// 判断长度是否正确
				byte[] lenBytes = new byte[2];
				lenBytes[0] = content[beginIndex + 1];
				lenBytes[1] = content[beginIndex + 2];
				len = ((0xFF & lenBytes[0]) << 8) + (0xFF & lenBytes[1]);
			}
			if (beginIndex + 2 + len + 1 + 1 > content.length) {
				serialPort.close();
				return null;
			}
			byte lrc_calc = calcLrc(content, beginIndex + 3, beginIndex + 2 + len);
			if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
				lrc_calc = calcLrc(content, 1, beginIndex + 3 + len);
			}
			byte lrc = content[beginIndex + 2 + len + 1];
			if (pinpadType == ExternalPinpadType.SP10 && lrc_calc != lrc) {
				logger.error("SP10 lrc not equal:" + lrc_calc + " " + lrc);
				serialPort.close();
				return null;
			}
			if (pinpadType == ExternalPinpadType.SP100_OVERSEAS && lrc_calc != content[beginIndex + 2 + len + 2]) {
				logger.error("SP100_OVERSEAS lrc not equal:" + lrc_calc + " " + lrc);
				serialPort.close();
				return null;
			}
			byte[] ret = new byte[len];
			System.arraycopy(content, beginIndex + 2 + 1, ret, 0, len);
			serialPort.close();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
