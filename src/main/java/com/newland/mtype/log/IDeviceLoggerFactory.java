package com.newland.mtype.log;

/**
 * Supplies the loggers {@link DeviceLoggerFactory} hands out, once installed with its init.
 */
public interface IDeviceLoggerFactory {

	DeviceLogger getLogger(String loggerName);
}
