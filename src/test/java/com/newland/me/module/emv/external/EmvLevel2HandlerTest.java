/*
 * Runs a level-3 transaction on a card with two applications and answers the kernel's dialogs on
 * Robolectric's main looper. The test picks the second application in the selection dialog and
 * types the amount in the next dialog. The listener then answers the PIN request with a fixed
 * block, replies "00" to the online request and records the end. Each callback leaves one string
 * on events, and the test checks them in order.
 */
package com.newland.me.module.emv.external;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.newland.me.ChipTestBase;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.emv.level3.EmvLevel3ControllerListener;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.terminal.CardsChip;

/** A level-3 transaction on the POS's own kernel: its dialogs, the PIN, the online request and the end. */
public class EmvLevel2HandlerTest extends ChipTestBase {
	private static final String PAN = "6222000000000000018";
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final EmvDialogStrings strings = new EmvDialogStrings();

	@Test
	public void chipCardTransactionAsksTheCardholderAndGoesOnline() throws Exception {
		// Two application IDs on the card make the kernel show the selection dialog.
		terminal.cards.insert(new CardsChip(PAN, "301231", "TEST/CARD", 1, "A000000333010101", "A000000333010102"));
		EmvModule emv = (EmvModule) connect("com.newland.me.K21Driver").getStandardModule(ModuleType.COMMON_EMV);
		EmvTransController controller = emv.getEmvLevel3TransController(listener, false);
		controller.startEmv(0x01, 0, null, false);

		AlertDialog select = awaitDialog(null);
		assertEquals(strings.getAidSelectTitle(), shadowOf(select).getTitle().toString());
		// Item 1 is the second entry, whose ID the online request later reports.
		shadowOf(select).clickOnItem(1);
		click(select, DialogInterface.BUTTON_POSITIVE, strings.getConfirmText());
		// Passing the answered dialog keeps awaitDialog from returning it again while it is still
		// the latest one.
		AlertDialog amount = awaitDialog(select);
		assertEquals(strings.getAmountInputTitle(), shadowOf(amount).getTitle().toString());
		((EditText) shadowOf(amount).getView()).setText("12.34");
		click(amount, DialogInterface.BUTTON_POSITIVE, strings.getConfirmText());
		// Each poll waits up to 20 seconds for the listener's thread.
		assertEquals("pin ONLINE", events.poll(20, TimeUnit.SECONDS));
		// "12.34" typed in the dialog comes back as twelve digits of minor units, 000000001234.
		assertEquals("online A000000333010102 " + PAN + " 000000001234", events.poll(20, TimeUnit.SECONDS));
		assertEquals("finished true", events.poll(20, TimeUnit.SECONDS));
	}

	private final EmvLevel3ControllerListener listener = new EmvLevel3ControllerListener() {
		public void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) {
			events.add("pin " + info.getEmvPinInputType());
			controller.sendPinInputResult(4, ISOUtils.hex2byte("0123456789ABCDEF"));
		}

		public void onRequestOnline(EmvTransController controller, EmvTransInfo info) {
			events.add("online " + ISOUtils.hexString(info.getDedicatedFileName()) + " " + info.getCardNo() + " "
					+ info.getAmountAuthorisedNumeric());
			SecondIssuanceRequest reply = new SecondIssuanceRequest();
			reply.setAuthorisationResponseCode("00");
			// The reply is sent from inside the callback, before the callback returns.
			controller.secondIssuance(reply);
		}

		public void onEmvFinished(boolean isSuccess, EmvTransInfo info) {
			events.add("finished " + isSuccess);
		}
	};

	/** The next dialog shown on the UI thread. */
	private static AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
		// Up to 200 rounds of idling plus a 50 ms sleep, so about ten seconds at most before
		// failing.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A dialog counts only if it is new and showing, since the latest one may be the one
			// just answered and then dismissed.
			if (d != null && d != previous && d.isShowing()) {
				Thread.sleep(100); // lets the listener's thread start waiting for the answer
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	private static void click(AlertDialog dialog, int button, String text) {
		// Checks the button's label first, so a wrong dialog fails here rather than being clicked.
		assertEquals(text, dialog.getButton(button).getText().toString());
		dialog.getButton(button).performClick();
		// Idles the main looper so the click's handler runs before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
