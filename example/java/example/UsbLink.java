package example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.terminal.Terminal;

/**
 * Puts the terminal stand-in at the far end of a USB cable: attaches a device with one bulk IN and
 * one bulk OUT endpoint to Robolectric's USB manager, and joins the terminal to the connection the
 * SDK opens on it once the SDK claims its interface. Robolectric's shadow connection sends every
 * bulk transfer to its outgoing stream, whatever the endpoint's direction, and hands incoming
 * bytes only to USB requests; the {@link Connection} shadow (give it with
 * {@code @Config(shadows = UsbLink.Connection.class)}) makes a bulk transfer on the IN endpoint
 * read what the terminal sent, as on a device.
 */
public final class UsbLink {
	/**
	 * This holds the terminal from attach until the SDK claims an interface. getAndSet(null) hands
	 * it to one connection only.
	 */
	private static final AtomicReference<Terminal> waiting = new AtomicReference<Terminal>();

	private UsbLink() {
	}

	/** Plugs the terminal into the USB host port. */
	public static <T extends Terminal> T attach(T terminal) {
		// Address 0x81 has the direction bit set, so it is IN endpoint 1; 0x01 is OUT endpoint 1.
		// Both have 64-byte packets.
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface intf = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		intf.setEndpoints(new Parcelable[] { in, out });
		UsbConfiguration config = new UsbConfiguration(1, "terminal", 0x80, 50);
		config.setInterfaces(new Parcelable[] { intf });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x0001, 0, 0, 0, "stand-in",
				"terminal", "1.0", new UsbConfiguration[] { config }, "0001", false, false, false, false, false)
						.build(new IUsbSerialReader.Default());
		// Set before the device appears, so the terminal is waiting when the SDK claims the
		// interface.
		waiting.set(terminal);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device,
				true);
		return terminal;
	}

	/** The USB connection with bulk reads from the terminal. */
	@Implements(UsbDeviceConnection.class)
	public static class Connection extends ShadowUsbDeviceConnection {
		private final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<byte[]>();
		private byte[] rest;

		@Override
		@Implementation
		protected boolean claimInterface(UsbInterface intf, boolean force) {
			// The claim is made first. A later claim or another connection finds no terminal
			// waiting and gets none.
			boolean claimed = super.claimInterface(intf, force);
			Terminal terminal = waiting.getAndSet(null);
			if (terminal != null) {
				// The terminal reads what the SDK sends out. What the terminal writes is queued
				// for bulk reads on the IN endpoint.
				terminal.attach(getOutgoingDataStream(), new OutputStream() {
					@Override
					public void write(int b) {
						write(new byte[] { (byte) b }, 0, 1);
					}

					@Override
					public void write(byte[] b, int off, int len) {
						// Copied, because the writer may reuse its buffer after write returns.
						incoming.add(Arrays.copyOfRange(b, off, off + len));
					}
				});
			}
			return claimed;
		}

		@Override
		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			// Routed through the offset form so both overloads read from the terminal on the IN
			// endpoint.
			return bulkTransfer(endpoint, buffer, 0, length, timeout);
		}

		@Override
		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
			if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
				return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
			}
			// The unread tail of the last chunk is served before any new chunk. A 100-byte chunk
			// read with length 64 gives 64 bytes, then 36.
			byte[] chunk = rest;
			try {
				if (chunk == null) {
					chunk = incoming.poll(timeout, TimeUnit.MILLISECONDS);
				}
			} catch (InterruptedException e) {
				return -1;
			}
			if (chunk == null) {
				// -1 is bulkTransfer's result for nothing read, whether from a timeout or an
				// interrupt.
				return -1;
			}
			int n = Math.min(length, chunk.length);
			System.arraycopy(chunk, 0, buffer, offset, n);
			rest = n < chunk.length ? Arrays.copyOfRange(chunk, n, chunk.length) : null;
			return n;
		}
	}
}
