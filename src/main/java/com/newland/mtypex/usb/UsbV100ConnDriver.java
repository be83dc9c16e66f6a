package com.newland.mtypex.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtypex.conn.ConnDriver;
import com.newland.mtypex.conn.DeviceConnection;
import com.newland.usb.otg.ByteQueue;
import com.newland.usb.otg.UsbOtgMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Opens the terminal attached to the USB host port: switches the port to OTG host mode when it is
 * not, takes the first attached device with a bulk IN and a bulk OUT endpoint on one interface and
 * claims that interface. Bytes go out with bulk transfers on the OUT endpoint; a reader thread
 * takes bulk transfers from the IN endpoint into a {@link ByteQueue}, from which the link's input
 * stream reads.
 */
public class UsbV100ConnDriver implements ConnDriver {
	/** How long one bulk transfer may wait for the terminal, in milliseconds. */
	private static final int TRANSFER_TIMEOUT_MS = 200;

	@Override
	public boolean accept(DeviceConnParams params) {
		return params instanceof UsbV100ConnParams;
	}

	@Override
	public DeviceConnection connect(Context context, DeviceConnParams params, long timeoutMs) throws Exception {
		// Switches the port only when it is not already in host mode.
		if (!UsbOtgMode.isOtgMode()) {
			UsbOtgMode.enableOtgMode();
		}
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// timeoutMs bounds only the wait for a device to appear; even with 0 the list is looked at
		// once.
		long end = System.currentTimeMillis() + timeoutMs;
		// A device seen after the switch to host mode needs a moment to show up.
		UsbInterface intf;
		UsbDevice device;
		while (true) {
			device = null;
			intf = null;
			for (UsbDevice d : manager.getDeviceList().values()) {
				intf = bulkInterface(d);
				if (intf != null) {
					device = d;
					break;
				}
			}
			// Polls every 100 ms until a device is found or the deadline passes.
			if (device != null || System.currentTimeMillis() >= end) {
				break;
			}
			Thread.sleep(100);
		}
		if (device == null) {
			throw new DeviceRTException(-100, "no usb device attached");
		}
		final UsbDeviceConnection usb = manager.openDevice(device);
		if (usb == null) {
			throw new DeviceRTException(-100, "failed to open usb device " + device.getDeviceName());
		}
		// A final copy, so that the anonymous closeLink can release it.
		final UsbInterface claimed = intf;
		// With force true, a kernel driver holding the interface is detached. The device is closed
		// on failure so it is not left open.
		if (!usb.claimInterface(claimed, true)) {
			usb.close();
			throw new DeviceRTException(-100, "failed to claim usb interface " + claimed.getId());
		}
		final UsbLink link = new UsbLink(usb, endpoint(claimed, UsbConstants.USB_DIR_IN),
				endpoint(claimed, UsbConstants.USB_DIR_OUT));
		DeviceConnection conn = new DeviceConnection() {
			@Override
			protected void closeLink() throws IOException {
				// closed is set and the queue signalled first, so a blocked read returns -1. The
				// reader loop stops within one transfer timeout.
				link.closed = true;
				link.queue.signal();
				usb.releaseInterface(claimed);
				usb.close();
			}
		};
		// Started before the link is handed out, so bytes arriving at once are queued.
		link.startReader();
		conn.start(link.input(), link.output());
		return conn;
	}

	/** The device's first interface with a bulk endpoint in each direction, or null. */
	private static UsbInterface bulkInterface(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			if (endpoint(intf, UsbConstants.USB_DIR_IN) != null && endpoint(intf, UsbConstants.USB_DIR_OUT) != null) {
				return intf;
			}
		}
		return null;
	}

	private static UsbEndpoint endpoint(UsbInterface intf, int direction) {
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			UsbEndpoint ep = intf.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) {
				return ep;
			}
		}
		return null;
	}

	/** The two bulk endpoints of the claimed interface and the bytes received from the IN one. */
	private static class UsbLink {
		final UsbDeviceConnection usb;
		final UsbEndpoint in;
		final UsbEndpoint out;
		final ByteQueue queue = new ByteQueue();
		volatile boolean closed;

		UsbLink(UsbDeviceConnection usb, UsbEndpoint in, UsbEndpoint out) {
			this.usb = usb;
			this.in = in;
			this.out = out;
		}

		void startReader() {
			Thread reader = new Thread("usb-reader") {
				@Override
				public void run() {
					// Sized to one packet of the IN endpoint, the most a single transfer here
					// returns.
					byte[] buf = new byte[in.getMaxPacketSize()];
					while (!closed) {
						// A timed-out transfer returns no bytes; the loop then checks closed
						// again, at most every 200 ms.
						int n = usb.bulkTransfer(in, buf, buf.length, TRANSFER_TIMEOUT_MS);
						if (n > 0) {
							// Copied because buf is reused by the next transfer.
							queue.append(Arrays.copyOf(buf, n));
							// Wakes a read waiting for data.
							queue.signal();
						}
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
		}

		InputStream input() {
			return new InputStream() {
				@Override
				public int read() throws IOException {
					byte[] one = new byte[1];
					return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					if (len == 0) {
						return 0;
					}
					// The wait is short because a signal given before it starts is not kept.
					while (queue.size() == 0) {
						if (closed) {
							return -1;
						}
						queue.waitForData(50);
					}
					byte[] got = new byte[len];
					int n = queue.readBytes(got, len);
					System.arraycopy(got, 0, b, off, n);
					return n;
				}
			};
		}

		OutputStream output() {
			return new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					write(new byte[] { (byte) b }, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					byte[] data = Arrays.copyOfRange(b, off, off + len);
					// The whole chunk goes in one transfer; a short or failed transfer is an error
					// and is not retried.
					if (usb.bulkTransfer(out, data, data.length, TRANSFER_TIMEOUT_MS) != data.length) {
						throw new IOException("usb bulk transfer failed");
					}
				}
			};
		}
	}
}
