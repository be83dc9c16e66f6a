package com.newland.mtype.module.common.buzzer;

import com.newland.mtype.Module;

/**
 * The terminal's buzzer.
 */
public interface Buzzer extends Module {

	/**
	 * Beeps.
	 *
	 * @param times how many beeps
	 * @param frequence their frequency
	 * @param pertime how long each beep lasts
	 * @param interval the time between two beeps
	 */
	void call(int times, int frequence, int pertime, int interval);
}
