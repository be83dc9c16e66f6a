package com.quavirex.newland;

/**
 * Wraps the controller of a device and the connection to it.
 */
public abstract class AbstractControllerWarp {

    /**
     * The wrapped controller; isControllerAlive tells whether one is there.
     */
    public abstract DeviceController getController();

    public abstract void initController();

    public abstract void connectDevice();

    public abstract void disconnect();

    /** Whether a controller is there to use. */
    public abstract boolean isControllerAlive();
}
