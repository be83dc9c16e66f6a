package com.newland.mtype.event;

/**
 * Something the device reports.
 */
public interface DeviceEvent {
}
