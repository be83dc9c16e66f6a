/*
 * Chooses whether an LCD shape is fully filled or only outlined, and toString returns each
 * constant's bilingual label instead of its name.
 */
package com.newland.mtype.module.common.lcd;

/**
 * 操作方式(全填充和仅画边框)
 */
public enum FilledType {
	/**
	 * 全填充Full filling
	 */
	FULL("全填充Full filling"),
	/**
	 * 仅画边框Rim only
	 */
	RIM("仅边框Rim only");
	
	private String description;
	private FilledType(String description){
		this.description = description;
	}
	
	public String toString(){
		return description;
	}
}
