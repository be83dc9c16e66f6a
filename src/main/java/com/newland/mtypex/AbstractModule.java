package com.newland.mtypex;

/** {@link AbstractDeviceModule} under the name some modules extend. */
public abstract class AbstractModule extends AbstractDeviceModule {

	/**
	 * This adds nothing: the module runs its commands through owner as AbstractDeviceModule does.
	 */
	protected AbstractModule(BaseDevice owner) {
		super(owner);
	}
}
