package com.newland.mtypex.protocol;

/**
 * {@link com.newland.mtypex.command.CommandResponse} under the name some modules use.
 */
public interface DeviceResponse extends com.newland.mtypex.command.CommandResponse {
}
