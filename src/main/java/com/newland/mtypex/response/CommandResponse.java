package com.newland.mtypex.response;

/**
 * {@link com.newland.mtypex.command.CommandResponse} under the name some modules use.
 */
public interface CommandResponse extends com.newland.mtypex.command.CommandResponse {
}
