/*
 * Exposes the terminal's indicator lights as a standard module owned by a BaseDevice. operateLight
 * packs the light type, flash count, color and interval into one OperateLightCommand and passes it
 * to execute, which is inherited from AbstractDeviceModule.
 */
package com.newland.me.module.light;

import com.newland.me.command.light.OperateLightCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.light.IndicatorLight;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

/**
 * The terminal's indicator lights: each flash request is one command to the terminal.
 */
public class IndicatorLightModule extends AbstractDeviceModule implements IndicatorLight {

	public IndicatorLightModule(BaseDevice owner) {
		super(owner);
	}

	@Override
	public boolean isStandardModule() {
		// Returning true, a ModuleType and a null extended name means the module is looked up by
		// its type, not by a name.
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_INDICATOR_LIGHT;
	}

	@Override
	public String getExModuleType() {
		return null;
	}

	@Override
	public void operateLight(String lightType, int times, byte color, int interval) {
		// The arguments pass through as given, with no range check here.
		execute(new OperateLightCommand(lightType, times, color, interval));
	}
}
