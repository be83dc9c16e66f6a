package com.newland.mtype.conn;

/**
 * How to reach a device (Bluetooth address, USB ...).
 */
public interface DeviceConnParams {
}
