package com.newland.mtype;

/**
 * A function of a device: a standard module is found by its {@link ModuleType}, an extended one
 * by its name.
 */
public interface Module {

	/**
	 * When true, getStandardModuleType names the module; otherwise getExModuleType does.
	 */
	boolean isStandardModule();

	ModuleType getStandardModuleType();

	String getExModuleType();
}
