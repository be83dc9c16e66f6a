package com.newland.me;

/**
 * Driver of the ME30 terminals: ME-series terminals reached like the ME3x ones, over Bluetooth or
 * USB, building an MESeriesDevice.
 */
public class ME30Driver extends ME3xDriver {
}
