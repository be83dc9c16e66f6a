package com.newland.mtypex;

/** {@link BaseDevice} under the name some modules take their device by. */
public interface DataTransmitter extends BaseDevice {
}
