package com.newland.me.module.emv.impl;

/**
 * The named steps {@link EmvOperImpl#runProcessor} runs. The kernel on the terminal runs its steps
 * itself and calls back; no step is run by name, so none is known here.
 */
public class ProcessorFactory {
	private static final ProcessorFactory INSTANCE = new ProcessorFactory();

	public static ProcessorFactory getInstance() {
		return INSTANCE;
	}

	public EmvProcessor getProcessor(String name) {
		// Every name fails, so runProcessor never gets a step, nor null, from here.
		throw new UnsupportedOperationException("no EMV step named " + name);
	}
}
