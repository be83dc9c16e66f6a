package com.quavirex.newland;

/**
 * The controller of a connected device, as a controller wrapper holds it.
 */
public interface DeviceController {
}
