/*
 * Thread-safe FIFO of bytes: append adds to the end and readBytes takes from the front, both under
 * the instance monitor. waitForData and signal use a separate lock object and record no state, so
 * signal only wakes a thread already waiting.
 */
package com.newland.usb.otg;

import java.io.ByteArrayOutputStream;

public class ByteQueue {
	private Object lock = new Object();
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public void append(byte[] bytes) {
		synchronized (this) {
			try {
				buffer.write(bytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public int size() {
		synchronized (this) {
			return buffer.toByteArray().length;
		}
	}

	/**
	 * 
	 * @param bytes 接收数据的数组
	 * @param numToRemove 要读取的字节数
	 * @return 返回实际读取的字节数，-1：读取的字节数为0或者入参不合法
	 */
	public int readBytes(byte[] bytes, int numToRemove) {
		synchronized (this) {
			try {
				// Example: with 10 bytes queued, asking for 4 copies the first 4 and keeps 6;
				// asking for 12 copies all 10, empties the queue and returns 10. The target array
				// must hold that many bytes.
				int size = buffer.toByteArray().length;
				if (numToRemove <= 0 || size <= 0 || bytes == null)
					return -1;
				if (numToRemove <= size) {
					System.arraycopy(buffer.toByteArray(), 0, bytes, 0,
							numToRemove);
					byte[] tmp = new byte[size - numToRemove];
					System.arraycopy(buffer.toByteArray(), numToRemove, tmp, 0,
							tmp.length);
					buffer.reset();
					buffer.write(tmp);
					return numToRemove;
				} else {
					System.arraycopy(buffer.toByteArray(), 0, bytes, 0, size);
					buffer.reset();
					return size;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
	}
	
	public void clear(){
		synchronized (this) {
			buffer.reset();
		}	
	}


	public void waitForData(int timeoutMillis) {
		try {
			synchronized (lock) {
				// A timeout of 0 waits until signalled; an interrupt is printed and the method
				// returns.
				lock.wait(timeoutMillis);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void signal() {
		synchronized (lock) {
			lock.notify();
		}
	}
}
