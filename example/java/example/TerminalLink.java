package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;

import com.newland.mtypex.bluetooth.BlueToothV100ConnDriver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.terminal.Terminal;

/**
 * Puts the terminal stand-in at the far end of the Bluetooth socket Robolectric hands the SDK
 * (Robolectric gives every RFCOMM socket to the same far end).
 */
public final class TerminalLink {
	private TerminalLink() {
	}

	public static <T extends Terminal> T attach(T terminal, String mac) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The SDK's Bluetooth calls on this device need this permission.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothSocket socket = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(mac)
				.createRfcommSocketToServiceRecord(BlueToothV100ConnDriver.SPP_UUID);
		ShadowBluetoothSocket shadow = shadowOf(socket);
		// The terminal reads what the SDK writes to the socket, and writes into the feeder the SDK
		// reads from.
		terminal.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
		return terminal;
	}
}
