/*
 * Chooses normal or reversed LCD display, and each constant keeps a bilingual label.
 */
package com.newland.mtype.module.common.lcd;

/**
 * 液晶屏显示方式设置参数NLManageModuleParam310
 */
public enum DispType {
	/**
	 * 屏幕正显Normal display
	 */
	NORMAL("屏幕正显Normal display"),
	/**
	 * 屏幕反显Reversal display
	 */
	REVARSAL("屏幕反显Reversal display");
	
	private String description;
	private DispType(String description){
		this.description = description;
	}
	
	/**
	 * Returns that label rather than the constant name, so call name() when the identifier is
	 * needed.
	 */
	public String toString(){
		return description;
	}
}
