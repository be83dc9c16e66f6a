package com.newland.core.module.sm;

import com.newland.mtype.ModuleType;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

/**
 * The terminal's SM module (slot COMMON_SM). Nothing in the code calls any operation on it, so it
 * has none yet.
 */
public class SmModule extends AbstractDeviceModule {

	public SmModule(BaseDevice owner) {
		super(owner);
	}

	@Override
	public boolean isStandardModule() {
		// Standard, so its type is given by getStandardModuleType.
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_SM;
	}

	@Override
	public String getExModuleType() {
		// Null because the module is standard and names no extended type.
		return null;
	}
}
