package com.newland.mtype.module.common.printer;

import com.newland.mtype.module.common.pin.WorkingKey;

/**
 * The extra parameters of a print request: how the terminal checks the data ({@link PrintMacCheckType})
 * and, for a MAC check, the working key (index of its main key in the terminal and the key
 * encrypted under it) and the MAC of the data.
 */
public class PrintContext {
	private final PrintMacCheckType algorithm;
	private final WorkingKey workingKey;
	private final byte[] macData;

	/**
	 * Nothing is checked here: a MAC_X99 context with a null key or MAC is accepted.
	 */
	public PrintContext(PrintMacCheckType algorithm, WorkingKey workingKey, byte[] macData) {
		this.algorithm = algorithm;
		this.workingKey = workingKey;
		this.macData = macData;
	}

	/** A context without MAC check. */
	public static PrintContext defaultContext() {
		// MAC_NONE needs no key or MAC, so both are null; anything reading them from this context
		// must expect null.
		return new PrintContext(PrintMacCheckType.MAC_NONE, null, null);
	}

	public PrintMacCheckType getAlgorithm() {
		return algorithm;
	}

	public WorkingKey getWorkingKey() {
		return workingKey;
	}

	public byte[] getMacData() {
		return macData;
	}
}
