/*
 * Wraps the single WriteFileResultCode reported for a file write; the code is set only by the
 * constructor.
 */
package com.newland.mtype.module.common.storage;

/**
 * 写文件结果
 *
 *
 */
public class WriteFileResult {
	
	private WriteFileResultCode resultCode;
	public WriteFileResultCode getResultCode() {
		return resultCode;
	}
	public WriteFileResult(WriteFileResultCode resultCode){
		this.resultCode=resultCode;
	}
	/**
	 * Unlike StorageResult, these constants carry no numeric code, only descriptive text.
	 */
	public enum WriteFileResultCode{
		CMD_SUCCESS("写入成功Writing success"),
		CMD_FILENUM_EXCEED("文件数已满，建立文件失败The file is full,create file fail"),
		CMD_OFFSET_EXCEED("写入偏移量超出文件限制(越界)Write-offset exceeds the file limit (overstep the boundary)"),
		CMD_WRITE_FAILED("写入失败Write failed"),
		CMD_FILENAME_EXCEED("文件名超过 12 个字节File name exceeds 12 bytes");
		private WriteFileResultCode(String description){
			this.description=description;
		}
		private String description;
		/**
		 * Returns the bilingual description, so logging a code shows text rather than the constant
		 * name.
		 */
		@Override
		public String toString() {		
			return description;
		}
	}
}
