/*
 * Holds PIN pad connection settings, either auto-matching or a fixed port type and baud rate. The
 * defaults are auto-match on, the PINPAD port, 115200 bps and command restructuring on. Only the
 * restructure flag can change after construction.
 */
package com.newland.mtype.module.common.externalPin;

import android.support.annotation.NonNull;

import com.newland.mtype.module.common.serialport.PortType;

public class PinpadInitExtParams {
	private boolean autoMatch = true;
	private PortType portType = PortType.PINPAD;
	private BaudrateType baudrate = BaudrateType.BPS115200;
	private boolean isRestructureCommand = true;
	/**
	 * Only the auto-match flag is set here, so port and baud rate keep their defaults even when
	 * autoMatch is false.
	 */
	public PinpadInitExtParams(boolean autoMatch) {
		this.autoMatch = autoMatch;
	}

	/**
	 * Giving an explicit port and baud rate always turns auto-matching off.
	 */
	public PinpadInitExtParams(@NonNull PortType portType, @NonNull BaudrateType baudrate) {
		this.autoMatch = false;
		this.portType = portType;
		this.baudrate = baudrate;
	}

	public PortType getPortType() {
		return portType;
	}

	public BaudrateType getBaudrate() {
		return baudrate;
	}

	public boolean isAutoMatch() {
		return autoMatch;
	}

	public boolean isRestructureCommand() {
		return isRestructureCommand;
	}

	public void setRestructureCommand(boolean restructureCommand) {
		isRestructureCommand = restructureCommand;
	}
}
