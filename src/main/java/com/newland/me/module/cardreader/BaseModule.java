package com.newland.me.module.cardreader;

import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DataTransmitter;

/**
 * The base of the card reader module: a device module that takes its device as a
 * {@link DataTransmitter}.
 */
public abstract class BaseModule extends AbstractDeviceModule {

	/**
	 * The transmitter is what this module's commands go through.
	 */
	protected BaseModule(DataTransmitter dataTransmit) {
		super(dataTransmit);
	}
}
