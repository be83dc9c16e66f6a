/*
 * Lazily created, shared wrapper around the UART3 system service that adds debug logging around
 * each call. openAndConfigure opens the port and then configures it, closing it again if
 * configuration fails. flushInput drains pending input, and the read, write and close methods pass
 * straight through.
 */
package com.newland.me.serial;

import android.content.Context;
import android.newland.NLUART3Manager;

import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.util.ISOUtils;

public class Uart3Port {

	private NLUART3Manager uart3Manager = null;
	private DeviceLogger logger = DeviceLoggerFactory.getLogger(Uart3Port.class);
	/**
	 * Only the context from the first getInstance call is used; contexts passed in later are
	 * ignored.
	 */
	private static Uart3Port instance = null;
	private Uart3Port(Context context){
		uart3Manager = (NLUART3Manager)context.getSystemService("uart3_service");
	}
	
	public static Uart3Port getInstance(Context context){
		if(instance == null){
			synchronized (Uart3Port.class) {
				// The second check stops two threads that both saw null from each creating an
				// instance.
				if(instance == null){
					instance = new Uart3Port(context);
				}
			}
		}
		return instance;
	}
	public int openAndConfigure(int baudrate, byte[] flag){
		int openRet = uart3Manager.open();
		logger.debug("open:"+openRet);
		// A negative open result is returned at once, and configuration is skipped.
		if(openRet < 0){
			return openRet;
		}
		// The baud rate goes in the first argument and 0 in the second.
		int configRet = uart3Manager.setconfig(baudrate, 0, flag);
	    logger.debug("setconfig:"+configRet);
	    // A non-zero configuration result closes the port and is still returned; the close result
	    // is only logged.
	    if(configRet != 0){
	    	int ret = uart3Manager.close();
	    	logger.debug("close:"+ret);
	    }
		return configRet;
	}
	public void flushInput(){
		logger.debug("tciflush start...");
		boolean valid = uart3Manager.isValid();
		if(!valid){
			logger.debug("is not valid");
			return;
		}
	    int readRet = 0;
	    byte[] recData = new byte[1024];
	    // keep reading until a read no longer fills the whole buffer
	    do{
	    	// Reads use a zero timeout. With 2500 bytes pending, the reads return 1024, 1024 and
	    	// 452, and the loop stops on the short read.
	    	readRet = uart3Manager.read(recData, recData.length, 0);
	    	logger.debug("tciflush read:"+readRet);
	    } while (readRet == recData.length);
	    logger.debug("tciflush end...");
	}
	
	public int readData(byte[] data, int length, int time){
		logger.debug("read start...");
		int readRet = uart3Manager.read(data, length, time);
		// The whole buffer is logged, not only the bytes that were read.
		logger.debug("read end...:"+readRet+" "+ISOUtils.hexString(data));
		return readRet;
	}
	
	public int writeData(byte[] data, int time){
		logger.debug("write start...");
		// The whole array is written; there is no length parameter.
		int writeRet = uart3Manager.write(data, data.length, time);
		logger.debug("write end...:"+writeRet);
		return writeRet;
	}
	
	public void closePort(){
		int ret = uart3Manager.close();
		logger.debug("close:"+ret);
	}
}
