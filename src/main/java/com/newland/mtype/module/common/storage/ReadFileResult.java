/*
 * Holds what a file read returned: a ReadFileResultCode, a file length and the content bytes, all
 * set together by the single constructor, with no setters.
 */
package com.newland.mtype.module.common.storage;

/**
 * 读取文件结果码
 *
 *
 */
public class ReadFileResult {

	private ReadFileResultCode resultCode;
	/**
	 * Passed in separately from content; nothing here checks it against content.length.
	 */
	private int fileLength;
	public ReadFileResultCode getResultCode() {
		return resultCode;
	}
	public int getFileLength() {
		return fileLength;
	}
	private byte[] content;
	public byte[] getContent() {
		return content;
	}
	public ReadFileResult(ReadFileResultCode resultCode,int fileLength,byte[] content){
		this.resultCode=resultCode;
		this.fileLength=fileLength;
		this.content=content;
	}
	
	public enum ReadFileResultCode{
		CMD_SUCCESS("读文件成功File reading success"),
		CMD_FILE_NOT_EXIST("无对应的文件No corresponding file"),
		CMD_FILENAME_EXCEED("文件名超过 12 个字节 File name exceeds 12 bytes"),
		CMD_OFFSET_EXCEED("偏移量超过文件大小(越界)Offset exceeds file size (overstep the boundary)"),
		CMD_READFILE_FAILED("读文件失败File reading failed");
		private ReadFileResultCode(String description){
			this.description=description;
		}
		private String description;
		
		/**
		 * Returns the bilingual description rather than the constant name, so printing a code
		 * gives readable text.
		 */
		public String toString() {			
			return description;
		}
	}

}
