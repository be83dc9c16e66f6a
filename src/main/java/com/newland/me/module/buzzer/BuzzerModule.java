/*
 * Drives the terminal's buzzer by sending one BuzzerCommand per call. It registers as the standard
 * COMMON_BUZZER module and has no extended type name.
 */
package com.newland.me.module.buzzer;

import com.newland.me.command.buzzer.BuzzerCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.buzzer.Buzzer;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

/**
 * The terminal's buzzer: each beep request is one command to the terminal.
 */
public class BuzzerModule extends AbstractDeviceModule implements Buzzer {

	public BuzzerModule(BaseDevice owner) {
		super(owner);
	}

	@Override
	public boolean isStandardModule() {
		// Being standard with getStandardModuleType, the device finds it by ModuleType, not by
		// name, so getExModuleType returns null.
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_BUZZER;
	}

	@Override
	public String getExModuleType() {
		return null;
	}

	@Override
	public void call(int times, int frequence, int pertime, int interval) {
		// The four values go to BuzzerCommand as given, with no range check here.
		execute(new BuzzerCommand(times, frequence, pertime, interval));
	}
}
