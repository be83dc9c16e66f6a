/*
 * Wraps the platform UART3 system service as one shared instance whose methods pass calls to
 * NLUART3Manager and log the return codes. setConfig opens and configures the port, and closes it
 * again if configuration fails. flushInput drains pending input by reading until a read returns
 * less than a full buffer. read and write return the manager's length or error code unchanged, and
 * close releases the port.
 */
package com.newland.me.module.uart;

import android.content.Context;
import android.newland.NLUART3Manager;

import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.util.ISOUtils;

public class Uart3Port {
	
	private NLUART3Manager uartManager = null;
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(Uart3Port.class);
	private static Uart3Port instance = null;
	
	private Uart3Port(Context context) {
		uartManager = (NLUART3Manager)context.getSystemService("uart3_service");
	}
	
	/**
	 * Only the first call's context is used to look up the service; contexts passed on later calls
	 * are ignored.
	 */
	public static Uart3Port getInstance(Context context) {
		if(instance==null) {
			synchronized(Uart3Port.class) {
				if(instance==null) {
					instance = new Uart3Port(context);
				}
			}
		}
		return instance;
	}

	/**
	 * it should be invoked before read/write
	 */
	public int setConfig(int mode, byte[] config) {
		// An open result below zero is returned as is. After a successful open, any nonzero
		// setconfig result closes the port; zero leaves the port open until close is called.
		int ret = -99;		
		ret = uartManager.open();
		logger.debug("open:" + ret);
		if(ret<0) {
			return ret;
		}
		
		ret = uartManager.setconfig(mode, 0, config);
		logger.debug("setconfig:" + ret);
		if(ret!=0) {
			int closeRet = uartManager.close();
			logger.debug("close:" + closeRet);
		}
		
		return ret;
	}
	
	public void flushInput() {
		logger.debug("tciflush start...");
		
		if(!uartManager.isValid()) {
			logger.debug("is not valid");
			return;
		}
			
		int readRet=0;
		byte[] buf = new byte[1024];
		// Each read uses a zero timeout, and a full 1024-byte read means more may be waiting. With
		// 1500 pending bytes, a read of 1024 is followed by one of 476, which ends the loop; any
		// negative result also ends it.
		do {
			readRet = uartManager.read(buf, buf.length, 0);
			logger.debug("tciflush read:" + readRet);
		}while(readRet==buf.length);
		
		logger.debug("tciflush end...");
	}
	
	/**
	 * 
	 * @param readBuf ：数据存储区
	 * @param expectLength ：数据需要读取的长度[(readBuf.length) >= expectLength] 
	 * @param timeoutMs ：单位毫秒
	 * @return int <0 ：出错, >0 ：实际读出的长度
	 */
	public int read(byte[] readBuf, int expectLength, int timeoutMs) {
		logger.debug("read start...");
		
		int readLen = uartManager.read(readBuf, expectLength, timeoutMs);
 
		// The log shows the whole buffer in hex, including bytes past readLen.
		logger.debug("read end...:" + readLen + " " + ISOUtils.hexString(readBuf));
		return readLen;
	}
	
	/**
	 * 
	 * @param writeBuf ：数据存储区
	 * @param timeoutMs ：单位毫秒
	 * @return int <0 ：出错, >=0 ：实际写入的长度
	 */
	public int write(byte[] writeBuf, int timeoutMs) {
		logger.debug("write start...");
		// Always writes the entire array; to send only part of it, pass a copy of that length.
		int writeLen = uartManager.write(writeBuf, writeBuf.length, timeoutMs);
		logger.debug("write end...:" + writeLen);
		return writeLen;
	}
	
	public void close() {
		int ret = uartManager.close();
		logger.debug("close:" + ret);
	}

}
