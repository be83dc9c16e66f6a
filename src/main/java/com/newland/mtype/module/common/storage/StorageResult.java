/*
 * Numbers storage outcomes 0 to 2; getResultDesc describes a raw int.
 */
package com.newland.mtype.module.common.storage;

public enum StorageResult {
	CMD_SUCCESS(0),
	CMD_SYSTEM_FAILED(1),
	CMD_CONTENT_EXCEED(2);


	
	private StorageResult(int resultCode){
		this.resultCode=resultCode;
	}
	private int resultCode;
	public int getResultCode() {
		return resultCode;
	}
	
	
	public static String getResultDesc(int resultCode){
		// Matches literal values rather than the constants' codes, so the two must stay in step;
		// any other value, such as 7, gives "未知错误Unknown error(7)".
		switch(resultCode){
			case 0:
				return "成功Success";
			case 1:
				return "文件系统错误File system error";
			case 2:
				return  "内容长度超限Content length limit exceeded";
			default:
				return "未知错误Unknown error("+resultCode+")";
		}
	}
}
