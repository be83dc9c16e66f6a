package com.newland.mtypex;

/** {@link AbstractDeviceModule} under the name some modules extend. */
public abstract class AbstractExModule extends AbstractDeviceModule {

	/**
	 * This adds nothing: the module runs its commands through owner as AbstractDeviceModule does.
	 */
	protected AbstractExModule(BaseDevice owner) {
		super(owner);
	}
}
