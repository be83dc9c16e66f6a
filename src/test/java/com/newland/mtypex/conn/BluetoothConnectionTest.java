package com.newland.mtypex.conn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;

import com.newland.me.ResetCommand;
import com.newland.me.command.conn.StatusCommand;
import com.newland.me.command.device.EchoCommand;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.CommandInvoker;
import com.newland.mtypex.bluetooth.BlueToothV100ConnDriver;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.packet.CommandDef;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import example.TerminalLink;

import standin.terminal.Terminal;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {
	private static final String MAC = "00:11:22:33:44:55";

	/** A command the terminal answers late or not at all, as the test says. */
	@CommandDef(code = { 0x7F, 0x01 }, response = AbstractCommand.EmptyResponse.class)
	static class SlowCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	}

	@CommandDef(code = { 0x7F, 0x02 }, response = AbstractCommand.EmptyResponse.class)
	static class UnknownCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	}

	/**
	 * The queue is bounded at 10, and add throws once 10 items are waiting; the tests stay well
	 * below that.
	 */
	private final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(10);
	private final BlockingQueue<Integer> canceled = new ArrayBlockingQueue<Integer>(10);
	private Terminal terminal;
	private DeviceConnection conn;

	@Before
	public void connect() throws Exception {
		// The anonymous subclass records each code the terminal is told to cancel, for use in
		// cancelStopsTheCommandOnBothSides.
		terminal = TerminalLink.attach(new Terminal() {
			@Override
			protected void cancel(int code) {
				canceled.add(code);
			}
		}, MAC);
		terminal.on(0x7F01, new Terminal.Handler() {
			public byte[] handle(byte[] fields) {
				return null;
			}
		});
		conn = new BlueToothV100ConnDriver().connect(RuntimeEnvironment.getApplication(),
				new BlueToothV100ConnParams(MAC), 3000);
		// Close events reach events through a Recorder; closeIsReportedOnce and
		// linkDropIsReportedAsFailure poll them there.
		conn.setCloseListener(new Recorder<ConnectionCloseEvent>());
	}

	@Test
	public void commandCrossesTheLinkAndItsAnswerDecodes() {
		// The byte cast wraps, so the 300 bytes run 0..255 and then 0..43 again, a payload longer
		// than 255 bytes.
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		assertArrayEquals(data, conn.execute(new EchoCommand(data)).getData());
		// The overload with a timeout hands back the answer unchecked, as the error case below
		// shows, so the test reads isSuccess itself.
		StatusCommand.StatusResult status = conn.execute(new StatusCommand(), 3000);
		assertTrue(status.isSuccess());
		assertEquals(0, status.getStatus());
		conn.execute(new ResetCommand());
		assertEquals(1, terminal.getResets());
	}

	@Test
	public void errorAnswerRaisesDeviceRTException() {
		try {
			// Without a timeout argument, execute checks the answer and turns an error code into
			// DeviceRTException with code -103.
			conn.execute(new UnknownCommand());
			fail();
		} catch (DeviceRTException e) {
			assertEquals(-103, e.code);
		}
		// the raw channel hands the error answer back as it came
		assertEquals(Terminal.UNKNOWN_COMMAND, conn.execute(new UnknownCommand(), 3000).getResponseCode());
	}

	@Test
	public void unansweredCommandTimesOut() throws Exception {
		// The three-argument execute returns null when no answer arrives within 200 ms.
		assertNull(conn.execute(new SlowCommand(), 200, TimeUnit.MILLISECONDS));
		try {
			// The async timeout reaches checking, which puts the raised ProcessTimeoutException on
			// events.
			conn.executeAsync(new SlowCommand(), 200, TimeUnit.MILLISECONDS, new Recorder<DeviceEvent>(), checking());
			Object e = events.poll(5, TimeUnit.SECONDS);
			assertTrue(String.valueOf(e), e instanceof ProcessTimeoutException);
		} finally {
			conn.close();
		}
	}

	@Test
	public void cancelStopsTheCommandOnBothSides() throws Exception {
		SlowCommand cmd = new SlowCommand();
		conn.executeAsync(cmd, 10, TimeUnit.SECONDS, new Recorder<DeviceEvent>(), checking());
		// Cancelling after the async start makes the handler see a null answer. checkResponse lets
		// it through, and String.valueOf renders it as "null".
		cmd.cancel();
		assertEquals("cancel gives a null checked answer", "null", events.poll(5, TimeUnit.SECONDS));
		// The terminal side is told to cancel the same command code, 0x7F01.
		assertEquals(Integer.valueOf(0x7F01), canceled.poll(5, TimeUnit.SECONDS));
		// an answer that comes after the cancel reaches nobody, and the link goes on
		terminal.answer(0x7F01, "00", new byte[0]);
		// An echo sent after the late answer still gets its own answer back, so the stale answer
		// did not take its place.
		assertArrayEquals(new byte[] { 1 }, conn.execute(new EchoCommand(new byte[] { 1 })).getData());
	}

	@Test
	public void closeIsReportedOnce() throws Exception {
		conn.close();
		// The first close puts one successful close event on events.
		ConnectionCloseEvent e = (ConnectionCloseEvent) events.poll(5, TimeUnit.SECONDS);
		assertTrue(e.isSuccess());
		conn.close();
		// A second close must add no event within 300 ms.
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
		try {
			conn.execute(new EchoCommand(new byte[1]));
			fail();
		} catch (DeviceRTException expected) {
			// Executing on a closed connection gives -100, not the -103 of an error answer.
			assertEquals(-100, expected.code);
		}
	}

	@Test
	public void linkDropIsReportedAsFailure() throws Exception {
		android.bluetooth.BluetoothSocket socket = RuntimeEnvironment.getApplication()
				.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter().getRemoteDevice(MAC)
				.createRfcommSocketToServiceRecord(BlueToothV100ConnDriver.SPP_UUID);
		// This closes the input feed of the RFCOMM socket for the same MAC and service UUID; the
		// test expects a failed close event and a closed connection.
		org.robolectric.Shadows.shadowOf(socket).getInputStreamFeeder().close();
		ConnectionCloseEvent e = (ConnectionCloseEvent) events.poll(5, TimeUnit.SECONDS);
		assertTrue(e.isFailed());
		assertTrue(conn.isClosed());
	}

	/** Converts an answer the way modules do: the checked answer, or the exception it raised. */
	private CommandInvoker.ResponseHandler<DeviceEvent> checking() {
		// toEvent never returns an event. It puts either the checked answer as a string, or the
		// RuntimeException that checkResponse threw, on events, and returns null.
		return new CommandInvoker.ResponseHandler<DeviceEvent>() {
			@Override
			public DeviceEvent toEvent(CommandResponse response) {
				try {
					events.add(String.valueOf(DeviceConnection.checkResponse(response)));
				} catch (RuntimeException e) {
					events.add(e);
				}
				return null;
			}
		};
	}

	/**
	 * Queues every non-null event it receives and drops nulls, since ArrayBlockingQueue.add
	 * rejects null.
	 */
	private class Recorder<T extends DeviceEvent> implements DeviceEventListener<T> {
		@Override
		public void onEvent(T event, Handler handler) {
			if (event != null) {
				events.add(event);
			}
		}

		@Override
		public Handler getUIHandler() {
			return null;
		}
	}
}
