package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.DeviceEvent;

/**
 * The event of the PIN entries of {@link K21Pininput}; no code in this SDK reads or builds it.
 */
public class K21PininutEvent implements DeviceEvent {
}
