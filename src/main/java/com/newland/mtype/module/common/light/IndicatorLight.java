package com.newland.mtype.module.common.light;

import com.newland.mtype.Module;

/**
 * The terminal's indicator lights.
 */
public interface IndicatorLight extends Module {

	/**
	 * Flashes a light.
	 *
	 * @param lightType the light
	 * @param times how many times it lights
	 * @param color its color
	 * @param interval the time between two flashes
	 */
	void operateLight(String lightType, int times, byte color, int interval);
}
