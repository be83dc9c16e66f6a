package com.newland.mtype.module.common.lcd;

/**
 * 屏幕刷新方式 手动刷新manual flush 自动刷新Autoamtic flush
 */
public enum FlushType {
	/**
	 * 手动刷新manual flush
	 */
	MANUAL("手动刷新manual flush"),
	
	/**
	 * 自动刷新Autoamtic flush
	 */
	AUTOMATIC("自动刷新Autoamtic flush");
	
	/**
	 * Bilingual label that toString returns, so logs show this text rather than the constant name.
	 */
	private String description;
	private FlushType(String description){
		this.description = description;
	}
	
	public String toString(){
		return description;
	}
}
