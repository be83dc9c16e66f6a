/*
 * Drives the PosManager API through a fixed script of jobs against a Terminal attached at the far
 * end of Robolectric's Bluetooth socket, and later its USB port, and prints each job and the
 * callbacks it brings. A job either calls the SDK directly, or starts a blocking SDK call on a
 * background thread and then acts on the Terminal by typing, pressing cancel, swiping or inserting
 * cards. After that, job pulls the expected number of callbacks from the shared DelegateLog, which
 * runs the main looper while it waits. Later jobs rely on state that earlier ones leave behind:
 * keys put into the Terminal or loaded through pos, the connection, and the cards present. The
 * second method drives NewlandDevice instead; its EMV transactions end when newlandJob sees a
 * final status.
 */
package example;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dranorix.manager.NLPosManager;
import com.newland.depend.PosManager;
import com.newland.depend.entity.ReadCardInfo;
import com.newland.depend.enums.DataEncryptTypeEnum;
import com.newland.depend.enums.MediaTypeEnum;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.TerminalConfig;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.ISOUtils;
import com.quavirex.newland.BluetoothImpl;
import com.quavirex.newland.NewlandDevice;
import com.quavirex.poslib.commons.emv.EmvCard;
import com.quavirex.poslib.commons.emv.EmvTransactionType;
import com.quavirex.poslib.deviceinterface.EmvCardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.terminal.CardsChip;
import standin.terminal.CardsContactless;
import standin.terminal.Keys;
import standin.terminal.Terminal;

/**
 * The example: plays an application's part. It puts the terminal stand-in at the far end of the
 * Bluetooth link, runs the jobs of NLPosManager one after another and prints each job and every
 * callback it brings. Robolectric only hosts the Android classes here; this is no test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLink.Connection.class)
public class PosExample {
	/**
	 * The Bluetooth address the Terminal is attached at. The same value goes into the found-device
	 * broadcast and the connect call, so the SDK reaches the attached Terminal.
	 */
	private static final String MAC = "00:11:22:33:44:55";

	/**
	 * One log shared by every job. A callback that arrives beyond the count a job waits for stays
	 * queued, and the next job reads it first.
	 */
	private final DelegateLog log = new DelegateLog(true);

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Attached before the SDK exists, with BLUETOOTH_CONNECT granted. Robolectric gives every
		// RFCOMM socket the same far end, so the socket the SDK opens later reaches this Terminal.
		final Terminal t = TerminalLink.attach(new Terminal(), MAC);
		// Only index 1 gets a public key, so getTransportSessionKey(1, ..) below finds one and
		// index 2 does not.
		t.display.addPublicKey(1);
		// Every SDK callback goes to the DelegateLog proxy, which prints and queues it.
		final PosManager pos = new NLPosManager().sharedInstance(app, log.delegate());

		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The shadow adapter must report Bluetooth as enabled before the scan and the connects
		// below.
		Shadows.shadowOf(adapter).setEnabled(true);
		// Robolectric does no real discovery, so the found broadcast for the Terminal's device is
		// sent by hand right after the scan starts; two callbacks are awaited.
		job("scanBlueDevice(1000), the terminal found", () -> {
			pos.scanBlueDevice(1000);
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
					adapter.getRemoteDevice(MAC)));
		}, 2);
		// Runs before any connection; the single callback it brings is printed whatever it
		// reports.
		job("getDeviceInfo() before connecting", pos::getDeviceInfo, 1);
		// An empty address is tried first, then the Terminal's real address.
		job("connectDeviceByBluetooth(10, \"\")", () -> pos.connectDeviceByBluetooth(10, ""), 1);
		job("connectDeviceByBluetooth(10, " + MAC + ")", () -> pos.connectDeviceByBluetooth(10, MAC), 1);
		// isConnected answers directly rather than through a callback, so it is printed here.
		System.out.println("isConnected() = " + pos.isConnected());
		job("getDeviceInfo()", pos::getDeviceInfo, 1);
		job("setDeviceDateTime(now)", () -> pos.setDeviceDateTime(new Date()), 1);
		job("getDeviceDateTime()", pos::getDeviceDateTime, 1);
		// getParam on the next line reads back the same tag that setParam writes here.
		job("setParam(0xFF9F1A, 0156)", () -> pos.setParam(0xFF9F1A, new byte[] { 0x01, 0x56 }), 1);
		job("getParam(0xFF9F1A)", () -> pos.getParam(0xFF9F1A), 1);
		job("cancelTrade()", pos::cancelTrade, 1);
		job("showMessageWithinTime(\"Hello\", 5)", () -> pos.showMessageWithinTime("Hello", 5), 1);
		// Reads the Terminal's side to show what showMessageWithinTime put on its screen.
		System.out.println("display: " + t.getDisplayText());
		job("clearScreen()", pos::clearScreen, 1);
		job("callBuzzer(3, 2000, 100, 50)", () -> pos.callBuzzer(3, 2000, 100, 50), 1);
		job("operateLight(\"GREEN\", 2, 1, 500)", () -> pos.operateLight("GREEN", 2, 1, 500), 1);
		job("setLanguageTpye(\"EN\")", () -> pos.setLanguageTpye("EN"), 1);
		// getTransportSessionKey is called through a cast to NLPosManager; checkCardState below is
		// reached the same way.
		job("getTransportSessionKey(1, 16, 5)", () -> ((NLPosManager) pos).getTransportSessionKey(1, 16, 5), 1);
		job("getTransportSessionKey(2, 16, 5), no public key there",
				() -> ((NLPosManager) pos).getTransportSessionKey(2, 16, 5), 1);

		// Fixed 16-byte keys. tlk goes straight into the Terminal; mk is sent wrapped under tlk;
		// wk and ipek are sent wrapped under mk, each with its check value.
		final byte[] tlk = hex("0123456789ABCDEFFEDCBA9876543210"), mk = hex("1F2E3D4C5B6A79880817263544536271"),
				wk = hex("A1BA13C7DCAF8846544503BE9A28BE30"), ipek = hex("6AC292FAA1315B4D858AB3A3D7D5933A");
		// Stored at main-key index 9, the index that loadMainKey names next, so the Terminal holds
		// the key that mk arrives wrapped under.
		t.keys.putKey(Keys.MAIN, 9, tlk);
		job("loadMainKey(1, 9, ..)", () -> pos.loadMainKey(1, 9, Keys.ecb(tlk, mk, true), Keys.kcv(mk)), 1);
		// The same wk becomes working key index 2 for PIN input and for MAC. startPinInput and
		// calculateMAC below both name index 2.
		job("loadWorkingKey(PININPUT, 1, .., 2)", () -> pos.loadWorkingKey(WorkingKeyType.PININPUT, 1,
				Keys.ecb(mk, wk, true), Keys.kcv(wk), 2), 1);
		job("loadWorkingKey(MAC, 1, .., 2)", () -> pos.loadWorkingKey(WorkingKeyType.MAC, 1, Keys.ecb(mk, wk, true),
				Keys.kcv(wk), 2), 1);
		// startPinInput blocks until the Terminal has an answer, so it runs on a background thread
		// while this thread types the PIN on the Terminal.
		job("startPinInput(MKSK, 2, 4012345678909, ..), 1234 typed", () -> {
			DelegateLog.background(() -> pos.startPinInput(PinManageType.MKSK, 2, "4012345678909", 6, "30", "ENTER PIN"));
			t.enter("1234");
		}, 1);
		// Same call as above, but ended by the cancel key; one callback is awaited either way.
		job("startPinInput(..), cancel pressed", () -> {
			DelegateLog.background(() -> pos.startPinInput(PinManageType.MKSK, 2, "4012345678909", 6, "30", "ENTER PIN"));
			t.pressCancel();
		}, 1);
		job("calculateMAC(MKSK, 2, data, MAC_X919)", () -> pos.calculateMAC(PinManageType.MKSK, 2,
				"0200 4012345678909".getBytes(), MacAlgorithm.MAC_X919), 1);
		// The IPEK is loaded at index 5, the index that increaseKSN and the DUKPT card read below
		// use.
		job("loadIpek(1, FFFF9876543210E00000, .., 5)", () -> pos.loadIpek(1, hex("FFFF9876543210E00000"),
				Keys.ecb(mk, ipek, true), Keys.kcv(ipek), 5), 1);
		job("increaseKSN(5)", () -> pos.increaseKSN(5), 1);

		// wk is put straight into the Terminal as data key 3, the key index the MKSK card reads
		// and emvCard name.
		t.keys.putKey(Keys.DATA, 3, wk);
		// The swipe gives two track strings and null for the third; a read waiting on both the
		// swiper and the chip reader is completed by the swipe.
		job("startReadCard(SWIPER, ICCARD; MKSK, track key 3), a card swiped", () -> {
			DelegateLog.background(() -> pos.startReadCard(readCard(30, DataEncryptTypeEnum.MKSK, 3, OpenCardType.SWIPER,
					OpenCardType.ICCARD)));
			t.cards.swipe("B6222021234567890123^TEST/CARD^2512101", "6222021234567890123=25121010000000000", null);
		}, 1);
		job("startReadCard(SWIPER; DUKPT, key 5), a card swiped", () -> {
			DelegateLog.background(() -> pos.startReadCard(readCard(30, DataEncryptTypeEnum.DUKPT, 5, OpenCardType.SWIPER)));
			t.cards.swipe(null, "6222021234567890123=25121010000000000", null);
		}, 1);
		job("startReadCard(..), the swipe fails", () -> {
			DelegateLog.background(() -> pos.startReadCard(readCard(30, DataEncryptTypeEnum.MKSK, 3, OpenCardType.SWIPER)));
			t.cards.swipeFailed();
		}, 1);
		// Only starts a read with a 1-second timeout and gives no card; the callback that ends the
		// read comes within next's 15 s wait.
		job("startReadCard(.., 1 s), no card", () -> DelegateLog.background(
				() -> pos.startReadCard(readCard(1, DataEncryptTypeEnum.MKSK, 3, OpenCardType.SWIPER))), 1);
		job("startReadCard(..), then cancelTrade()", () -> {
			// The display is cleared first, so the loop ends only once this read shows readCard's
			// "SWIPE CARD" prompt and the trade is running when cancelTrade is called. Two
			// callbacks are awaited.
			t.show("");
			DelegateLog.background(() -> pos.startReadCard(readCard(30, DataEncryptTypeEnum.MKSK, 3, OpenCardType.SWIPER)));
			while (!"SWIPE CARD".equals(t.getDisplayText())) {
				Thread.yield();
			}
			pos.cancelTrade();
		}, 2);
		// Reads the card state three times as the Terminal's cards change: none, a tapped
		// contactless card, then an inserted chip card.
		job("checkCardState(), no card", ((NLPosManager) pos)::checkCardState, 1);
		t.cards.tap(new CardsContactless(CardsContactless.TYPE_A, hex("04A1B2C3"), hex("0578800270")));
		job("checkCardState(), a contactless card", ((NLPosManager) pos)::checkCardState, 1);
		t.cards.insert(new CardsChip("6222021234567890123", "251231", "TEST/CARD", 1, "A0000003330101"));
		job("checkCardState(), a chip card inserted", ((NLPosManager) pos)::checkCardState, 1);

		job("addAID(CONTACT, A000000333)", () -> pos.addAID(MediaTypeEnum.CONTACT, "9F0605A000000333"), 1);
		job("addAID(CONTACTLESS, A0000003330101)", () -> pos.addAID(MediaTypeEnum.CONTACTLESS, "9F0607A0000003330101"), 1);
		job("getAIDInfoList()", pos::getAIDInfoList, 1);
		// Passes a null AID string to addAID.
		job("addAID(CONTACT, null)", () -> pos.addAID(MediaTypeEnum.CONTACT, null), 1);
		job("addCAPublicKey(RID A000000333, index 01)", () -> pos.addCAPublicKey(
				"9F0605A0000003339F220101DF0210C696034213D7D8546984579D1D0F0EA5DF0403010001"), 1);
		job("clearCAPKs()", pos::clearCAPKs, 1);
		job("setTerminalParams(new TerminalConfig())", () -> pos.setTerminalParams(new TerminalConfig()), 1);
		// A new chip card replaces the one inserted before, and it is the one the EMV reads below
		// work on.
		t.cards.insert(new CardsChip("6222021234567890123", "301231", "TEST/CARD", 1, "A0000003330101"));
		// emvCard reads through the chip reader, asks for a PIN under key 2, and returns tag 0x57
		// encrypted under data key 3.
		job("startReadCard(ICCARD; PIN key 2, 57 encrypted under data key 3), 1234 typed", () -> {
			DelegateLog.background(() -> pos.startReadCard(emvCard(false, OpenCardType.ICCARD)));
			t.enter("1234");
		}, 1);
		// Answers the transaction started by the previous read, so it must follow that job.
		job("secondIssuance(8A023030), approved", () -> pos.secondIssuance("8A023030"), 1);
		// A chip carrying two applications. emvCard(true, ..) allows an application choice, so the
		// read stops after one callback; addSelectApplication resumes it with the second
		// application.
		t.cards.insert(new CardsChip("6222021234567890123", "301231", "TEST/CARD", 1, "A0000003330101", "A0000003330102"));
		job("startReadCard(ICCARD, application choice), two applications",
				() -> DelegateLog.background(() -> pos.startReadCard(emvCard(true, OpenCardType.ICCARD))), 1);
		job("addSelectApplication(A0000003330102), 1234 typed", () -> {
			DelegateLog.background(() -> pos.addSelectApplication(hex("A0000003330102")));
			t.enter("1234");
		}, 1);
		// Two callbacks are awaited for this answer.
		job("secondIssuance(8A023035), declined", () -> pos.secondIssuance("8A023035"), 2);
		// The chip card is removed, and a contactless card carrying its own chip is tapped for the
		// contactless EMV read.
		t.cards.remove();
		t.cards.tap(new CardsContactless(CardsContactless.TYPE_A, hex("04A1B2C3"), hex("0578800270"))
				.chip(new CardsChip("6222021234567890123", "301231", "TEST/CARD", 2, "A0000003330101")));
		job("startReadCard(NCCARD), contactless, 1234 typed", () -> {
			DelegateLog.background(() -> pos.startReadCard(emvCard(false, OpenCardType.NCCARD)));
			t.enter("1234");
		}, 1);
		job("clearAIDs()", pos::clearAIDs, 1);
		job("updateFirmware(/sdcard/firmware.bin)", () -> pos.updateFirmware("/sdcard/firmware.bin"), 1);
		// The connection is closed before the isConnected check that follows and before switching
		// to USB.
		job("disconnectDevice()", pos::disconnectDevice, 1);
		System.out.println("isConnected() = " + pos.isConnected());

		// Attaches the Terminal to a USB device before connectDeviceByUSB. Bulk reads reach it
		// only through the UsbLink.Connection shadow named in @Config.
		UsbLink.attach(new Terminal());
		job("connectDeviceByUSB()", pos::connectDeviceByUSB, 1);
		job("getDeviceInfo() over USB", pos::getDeviceInfo, 1);
		job("disconnectDevice()", pos::disconnectDevice, 1);

	}

	/** The app's POS library drives NewlandDevice (its part played here). */
	@Test
	public void newlandDevice() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// NewlandDevice and BluetoothImpl both take an Activity, so a set-up one is built.
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Terminal t = TerminalLink.attach(new Terminal(), MAC);
		final BluetoothDevice terminal = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		// The remote device is named before it is handed to NewlandDevice and to the discovery
		// broadcast, whose printout shows this name.
		Shadows.shadowOf(terminal).setName("C-ME30S");
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The Terminal is prepared in advance: an AID, main and PIN keys at index 1, an inserted
		// chip card, and the PIN typed before the transaction starts.
		t.emv.addAid("9F0605A000000333");
		t.keys.putKey(Keys.MAIN, 1, new byte[16]);
		t.keys.putKey(Keys.PIN, 1, hex("0123456789ABCDEFFEDCBA9876543210"));
		t.cards.insert(new CardsChip("6222021234567890123", "301231", "TEST/CARD", 1, "A0000003330101"));
		t.enter("1234");
		final NewlandDevice newland = new NewlandDevice(activity, "1F2E3D4C5B6A79880817263544536271",
				"A1BA13C7DCAF8846544503BE9A28BE30");
		newlandJob("NewlandDevice.beginEMVTransaction(12.50), a chip card, 1234 typed, the host answers 00", newland, terminal, "00");
		System.out.println("terminal: main key 1 " + ISOUtils.hexString(t.keys.key(Keys.MAIN, 1)) + ", PIN key 1 "
				+ ISOUtils.hexString(t.keys.key(Keys.PIN, 1)));
		// Sends the found broadcast twice for one device and idles the main looper so the receiver
		// runs. It then prints the first discovered name; no log callback is awaited, so the count
		// is 0.
		job("BluetoothImpl.startDiscovery(), the terminal found twice", () -> {
			BluetoothImpl.getInstance(activity).startDiscovery();
			for (int i = 0; i < 2; i++) {
				app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, terminal));
			}
			Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			System.out.println("  discovered: " + BluetoothImpl.getInstance(activity).getDiscoveredDevices().get(0).name);
		}, 0);
		// With a null device and a null host reply, the run ends with whatever status
		// NewlandDevice reports, or with the 30-second wait.
		newlandJob("NewlandDevice.beginEMVTransaction(no device)", newland, null, null);
		// Prints an empty item list; printer status comes to the lambda, not to the log, so no
		// callback is awaited.
		job("NewlandDevice.print(..)", () -> newland.print(new ArrayList<>(),
				state -> System.out.println("  <- onNotifyPrinterStatus(" + state + ")")), 0);
		// Waits 1.5 s before returning, so work still running on other threads has time to print.
		Thread.sleep(1500);
	}

	/** Runs an EMV transaction on NewlandDevice; the host answers the online request with the code given. */
	private void newlandJob(String name, final NewlandDevice device, BluetoothDevice terminal, final String hostReply)
			throws InterruptedException {
		// Receives the message of the final status; newlandJob waits on it.
		final BlockingQueue<String> end = new LinkedBlockingQueue<String>();
		// The count is 0 because NewlandDevice reports through this EmvCallback, not through the
		// log. The amount 1250 matches the 12.50 in the job names.
		job(name, () -> device.beginEMVTransaction(terminal, 1250, 0, EmvTransactionType.PURCHASE,
				new EmvCardReader.EmvCallback() {
					@Override
					public void onRequestOnlineProcessing(EmvCard card) {
						System.out.println("  <- onRequestOnlineProcessing(track 2 " + card.getTrack2() + ", ICC data "
								+ card.getIccData() + ")");
						// The host answer is sent from another thread after 500 ms, not from
						// inside the callback; if that thread is interrupted, no answer is sent.
						DelegateLog.background(() -> {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								return;
							}
							device.executeEmvOnlineResponse(hostReply, "", "", "");
						});
					}

					@Override
					public void onNotifyEmvStatus(EmvCardReader.Status status) {
						System.out.println("  <- onNotifyEmvStatus(" + status.getState() + ", " + status.getMessage() + ")");
						// Only APPROVED, DECLINED and FAILED end the transaction; every other
						// state is just printed.
						switch (status.getState()) {
						case APPROVED:
						case DECLINED:
						case FAILED:
							end.add(status.getMessage());
							break;
						default:
						}
					}
				}), 0);
		// Waits up to 30 s for a final status; the message is dropped, and newlandJob returns
		// either way.
		end.poll(30, TimeUnit.SECONDS);
	}

	/**
	 * An MKSK EMV read for 12.34 with a 30 s timeout. It asks for a PIN under key 2 and encrypts
	 * tag 0x57 under working key 3 with no plain tags; choose decides whether the card's
	 * application choice goes back to the caller.
	 */
	private static ReadCardInfo emvCard(boolean choose, OpenCardType reader) {
		ReadCardInfo info = new ReadCardInfo();
		info.setOpenCardType(new OpenCardType[] { reader });
		info.setTimeout(30);
		info.setAmout(new BigDecimal("12.34"));
		info.setType(DataEncryptTypeEnum.MKSK);
		info.setPkIndex(2);
		info.setWkIndex(3);
		info.setEncrypt(true);
		info.setCipherTag(Arrays.asList(0x57));
		info.setPlainTag(new ArrayList<Integer>());
		info.setDisplayContent("ENTER PIN");
		info.setEFSupportAppsel(choose);
		return info;
	}

	/**
	 * A read showing "SWIPE CARD", the text the cancelTrade job waits to see on the Terminal's
	 * display.
	 */
	private static ReadCardInfo readCard(int seconds, DataEncryptTypeEnum type, int wkIndex, OpenCardType... readers) {
		ReadCardInfo info = new ReadCardInfo();
		info.setOpenCardType(readers);
		info.setTimeout(seconds);
		info.setText("SWIPE CARD");
		info.setType(type);
		info.setWkIndex(wkIndex);
		return info;
	}

	private static byte[] hex(String s) {
		return ISOUtils.hex2byte(s);
	}

	/** Runs a job and prints the callbacks it brings (how many it waits for). */
	private void job(String name, Runnable job, int callbacks) throws InterruptedException {
		System.out.println("-> " + name);
		job.run();
		// Waits up to 15 s for each expected callback and prints a notice for each one that does
		// not arrive. A count of 0 only runs the job.
		for (int i = 0; i < callbacks; i++) {
			if (log.next(15) == null) {
				System.out.println("  (no callback)");
			}
		}
	}
}
