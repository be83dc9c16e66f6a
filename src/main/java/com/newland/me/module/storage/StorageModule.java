package com.newland.me.module.storage;

import com.newland.mtype.ModuleType;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

/**
 * The storage slot of the terminal. Nothing in the code calls any storage operation on it, so it
 * has none yet.
 */
public class StorageModule extends AbstractDeviceModule {

	public StorageModule(BaseDevice owner) {
		super(owner);
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_STORAGE;
	}

	@Override
	public String getExModuleType() {
		return null;
	}
}
