package com.newland.mtypex.request;

/**
 * {@link com.newland.mtypex.command.CancelableCommand} under the name some modules use.
 */
public interface CancelableRequest extends com.newland.mtypex.command.CancelableCommand {
}
