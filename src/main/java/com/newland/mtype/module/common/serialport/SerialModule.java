package com.newland.mtype.module.common.serialport;

import com.newland.mtype.Module;

/**
 * 封装的四个串口通用接口，屏蔽平台间的差异
 *
 */
public interface SerialModule  extends Module{
	
	/**
	 * 打开串口
	 * @return result 底层返回的结果码
	 */
	 int open();
	
	 /**
	  *  获取库  版本号  
	  * @return
	  */
     String getVersion();
	/**
	 * 串口配置
	 * @param port 串口号
	 * @param baudRate 波特率
	 * @param frontData 串口初始数据
	 * @return result 底层返回的结果码
	 */
	 int setconfig(int port, int baudRate, byte[] frontData);
	
	/**
	 * 辅助操作
	 * @param cmd 操作命令（串口号）
	 * @param state 操作状态
	 * @return result 底层返回的结果码
	 */
	 int ioctl(int cmd, byte[] state);
	
	
	/**
	 * 读取串口数据
	 * @param buf 存放数据的缓冲区
	 * @param offSet 偏移量
	 * @param maxLen 最大读取字节数
	 * @return result 实际读取到的字节数
	 */
	 int read(byte[] buf,int offSet, int maxLen);
	
	/**
	 * 写操作
	 * @param buf 要写入的数据
	 * @param offSet 偏移量
	 * @param len 要写入的长度
	 * @return result 写入是否成功 
	 */
	 int write(byte[] buf,int offSet, int len);
	
	/**
	 * 关闭串口
	 * @return state 底层返回的结果码
	 */
	int close();
	

	 /**
	  *  清除输入输出的缓存区域
	  * @param out 输出缓存区
	  * @return
	  */
     boolean clearInputBuffer(byte[] out);

	
	/**
	 * 判断输入缓存区是否有数据
	 *
	 */
    boolean isBufferEmpty(boolean clear);

}
