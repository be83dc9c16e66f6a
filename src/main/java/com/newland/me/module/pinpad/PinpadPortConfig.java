package com.newland.me.module.pinpad;

import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.StopBitType;

/**
 * The serial settings a {@link PinpadChannel} opens its port with: the port, the pad model and
 * the line settings.
 */
public class PinpadPortConfig {
	private final int portType;
	private final ExternalPinpadType pinpadType;
	private final BaudrateType baudrate;
	private final DataBitType dataBit;
	private final OddEvenCheckType parity;
	private final StopBitType stopBit;

	public PinpadPortConfig(int portType, ExternalPinpadType pinpadType, BaudrateType baudrate, DataBitType dataBit,
			OddEvenCheckType parity, StopBitType stopBit) {
		this.portType = portType;
		this.pinpadType = pinpadType;
		this.baudrate = baudrate;
		this.dataBit = dataBit;
		this.parity = parity;
		this.stopBit = stopBit;
	}

	public int getPortType() {
		return portType;
	}

	public ExternalPinpadType getPinpadType() {
		return pinpadType;
	}

	/** The baud rate in bits per second. */
	public int getBaudRate() {
		return baudrate.getBps();
	}

	/**
	 * The line format as the serial service takes it: data bits, parity (N, E, O), stop bits, then
	 * "NN" (no flow control), e.g. "8N1NN".
	 */
	public byte[] getFrameFormat() {
		// Relies on DataBitType's declaration order: ordinal 0 gives 5 data bits, ordinal 3 gives
		// 8.
		String bits = String.valueOf(5 + dataBit.ordinal());
		// Any other parity, null included, gives N.
		String par = parity == OddEvenCheckType.EVEN ? "E" : parity == OddEvenCheckType.ODD ? "O" : "N";
		// Any other stop setting, null included, gives 1; 1.5 makes the string longer, e.g.
		// "8N1.5NN".
		String stop = stopBit == StopBitType.STOP_BIT_TWO ? "2" : stopBit == StopBitType.STOP_BIT_ONE_POINT_FIVE ? "1.5" : "1";
		return (bits + par + stop + "NN").getBytes();
	}
}
