package com.newland.mtypex;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.packet.AbstractResponse;

import java.util.concurrent.TimeUnit;

/**
 * The base of a module: it runs its commands through the device that owns it. The modules call
 * the same few operations under several names; each name below says which one it is.
 */
public abstract class AbstractDeviceModule implements Module {
	/**
	 * Every command of this module goes through this device. The field is final, so a module never
	 * changes devices.
	 */
	private final BaseDevice owner;

	/**
	 * owner is not checked here, so a null owner only fails at the first command.
	 */
	protected AbstractDeviceModule(BaseDevice owner) {
		this.owner = owner;
	}

	public BaseDevice getOwner() {
		return owner;
	}

	/**
	 * Runs the command and returns its answer; an error answer raises DeviceRTException(-103), no
	 * answer ProcessTimeoutException, a cancel gives null.
	 */
	protected <R extends AbstractResponse> R execute(AbstractCommand<R> cmd) {
		return owner.execute(cmd);
	}

	/**
	 * Runs the command and returns its answer, or null when none came within the time or the
	 * command was cancelled; an error answer raises DeviceRTException(-103).
	 */
	protected <R extends AbstractResponse> R execute(AbstractCommand<R> cmd, long timeout, TimeUnit unit) {
		// Unlike the untimed form, a missing answer comes back as null rather than an exception,
		// so callers must test the result.
		return owner.execute(cmd, timeout, unit);
	}

	/**
	 * Runs the command without waiting; its answer, or its timeout or cancel, goes through the
	 * converter (which calls {@link #checkResponse}) to the listener.
	 */
	@SuppressWarnings("rawtypes")
	protected void executeAsync(AbstractCommand<?> cmd, long timeout, TimeUnit unit, DeviceEventListener listener,
			CommandInvoker.ResponseHandler<?> converter) {
		// This returns before the device answers. Anything the listener needs must travel in the
		// event that the converter makes.
		owner.executeAsync(cmd, timeout, unit, listener, converter);
	}

	/**
	 * Checks an answer: null when the command was cancelled, the answer when it succeeded; an error
	 * answer raises DeviceRTException(-103), a missing one ProcessTimeoutException.
	 */
	protected <T extends CommandResponse> T checkResponse(T response) {
		// A converter of an asynchronous command calls this on each answer it gets. A timeout or
		// an error then reaches it as an exception, and a cancel as null.
		return owner.checkResponse(response);
	}

	/** {@link #execute(AbstractCommand)}. */
	protected <R extends AbstractResponse> R invoke(AbstractCommand<R> cmd) {
		return execute(cmd);
	}

	/** {@link #execute(AbstractCommand)}. */
	protected <R extends AbstractResponse> R sendCommand(AbstractCommand<R> cmd) {
		return execute(cmd);
	}

	/** {@link #execute(AbstractCommand)}. */
	protected <R extends AbstractResponse> R send(AbstractCommand<R> cmd) {
		return execute(cmd);
	}

	/** {@link #execute(AbstractCommand)}. */
	protected <R extends AbstractResponse> R exchangeMessage(AbstractCommand<R> cmd) {
		return execute(cmd);
	}

	/** {@link #execute(AbstractCommand, long, TimeUnit)}. */
	protected <R extends AbstractResponse> R invoke(AbstractCommand<R> cmd, long timeout, TimeUnit unit) {
		return execute(cmd, timeout, unit);
	}

	/** {@link #execute(AbstractCommand, long, TimeUnit)}. */
	protected <R extends AbstractResponse> R invokeWithTimeout(AbstractCommand<R> cmd, long timeout, TimeUnit unit) {
		return execute(cmd, timeout, unit);
	}

	/** {@link #execute(AbstractCommand, long, TimeUnit)}. */
	protected <R extends AbstractResponse> R executeWithTimeout(AbstractCommand<R> cmd, long timeout, TimeUnit unit) {
		return execute(cmd, timeout, unit);
	}

	/** {@link #execute(AbstractCommand, long, TimeUnit)}. */
	protected <R extends AbstractResponse> R sendAndWait(AbstractCommand<R> cmd, long timeout, TimeUnit unit) {
		return execute(cmd, timeout, unit);
	}

	/** {@link #execute(AbstractCommand, long, TimeUnit)}. */
	protected <R extends AbstractResponse> R sendCommandAndWait(AbstractCommand<R> cmd, long timeout, TimeUnit unit) {
		return execute(cmd, timeout, unit);
	}

	/** {@link #execute(AbstractCommand, long, TimeUnit)}. */
	protected <R extends AbstractResponse> R exchangeMessage(AbstractCommand<R> cmd, long timeout, TimeUnit unit) {
		return execute(cmd, timeout, unit);
	}

	/** {@link #executeAsync}. */
	@SuppressWarnings("rawtypes")
	protected void invokeAsync(AbstractCommand<?> cmd, long timeout, TimeUnit unit, DeviceEventListener listener,
			CommandInvoker.ResponseHandler<?> converter) {
		executeAsync(cmd, timeout, unit, listener, converter);
	}

	/** {@link #executeAsync}. */
	@SuppressWarnings("rawtypes")
	protected void sendAsync(AbstractCommand<?> cmd, long timeout, TimeUnit unit, DeviceEventListener listener,
			CommandInvoker.ResponseHandler<?> converter) {
		executeAsync(cmd, timeout, unit, listener, converter);
	}

	/** {@link #executeAsync}. */
	@SuppressWarnings("rawtypes")
	protected void sendCommandAsync(AbstractCommand<?> cmd, long timeout, TimeUnit unit, DeviceEventListener listener,
			CommandInvoker.ResponseHandler<?> converter) {
		executeAsync(cmd, timeout, unit, listener, converter);
	}

	/** {@link #checkResponse}. */
	protected <T extends CommandResponse> T processResponse(T response) {
		// The answer is only checked, and it is returned unchanged when it is a success.
		return checkResponse(response);
	}

	/** {@link #checkResponse}. */
	protected <T extends CommandResponse> T logTransferCmdSend(T response) {
		// The answer is only checked, and it is returned unchanged when it is a success.
		return checkResponse(response);
	}
}
