/*
 * Before each test, inserts one chip card and connects, then a transaction is driven by startEmv.
 * The listener records each callback in events and answers the PIN request itself, either with a
 * fixed PIN block or by cancelling, as the cancelPin flag decides. The approval test checks the
 * online request's data and cryptogram, sends the issuer reply "00" through secondIssuance and
 * expects approval. The other test expects a decline with no online request.
 */
package com.newland.me.emv.trans;

import static org.junit.Assert.assertEquals;

import com.newland.me.ChipTestBase;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.util.ISOUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.terminal.CardsChip;

/** Transactions on the POS's own EMV kernel, through the controller its EMV module gives. */
public class InnerEmvTransControllerTest extends ChipTestBase {
	private static final byte[] PIN_BLOCK = ISOUtils.hex2byte("0123456789ABCDEF");
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	/**
	 * Volatile, so a value set on the test thread is seen by the listener if it runs on another
	 * thread.
	 */
	private volatile boolean cancelPin;
	private static final String PAN = "6222000000000000018";
	private final CardsChip card = new CardsChip(PAN, "301231", "TEST/CARD", 1, "A000000333010101");
	private InnerEmvTransController controller;

	@Before
	public void insertCard() throws Exception {
		// The card goes in before connecting, so it is already present when the transaction
		// starts.
		terminal.cards.insert(card);
		EmvModule emv = (EmvModule) connect("com.newland.me.K21Driver").getStandardModule(ModuleType.COMMON_EMV);
		emv.initEmvModule(RuntimeEnvironment.getApplication());
		// Kept in a field because the listener calls cancelPinInput and sendPinInputResult on this
		// controller, not on the one passed to it.
		controller = (InnerEmvTransController) emv.getEmvTransController(listener);
	}

	@Test
	public void chipCardGoesOnlineAndTheIssuerApprovesIt() throws Exception {
		controller.startEmv(new BigDecimal("12.34"), null, false);
		assertEquals("pin ONLINE", events.poll(20, TimeUnit.SECONDS));
		EmvTransInfo online = (EmvTransInfo) events.poll(20, TimeUnit.SECONDS);
		assertEquals(PAN, online.getCardNo());
		// 12.34 becomes 1234 minor units, zero-filled to twelve digits.
		assertEquals("000000001234", online.getAmountAuthorisedNumeric());
		assertEquals("8000048000", ISOUtils.hexString(online.getTerminalVerificationResults()));
		// The top two bits of the cryptogram information data are 10 (0x80), an ARQC in EMV
		// coding. The next assertion takes the transaction date and unpredictable number from the
		// reported info, since both can change from run to run.
		assertEquals(0x80, online.getCryptogramInformationData() & 0xC0);
		// the ARQC over the CDOL1 data (absent terminal data as zeros) and the card's counter
		assertEquals(ISOUtils.hexString(card.cryptogram(ISOUtils.hex2byte("000000001234" + "000000000000" + "0000"
				+ "8000048000" + "0000" + online.getTransactionDate() + "00"
				+ ISOUtils.hexString(online.getUnpredictableNumber()) + "0001"))), ISOUtils.hexString(online.getAppCryptogram()));
		SecondIssuanceRequest reply = new SecondIssuanceRequest();
		reply.setAuthorisationResponseCode("00");
		// secondIssuance returns the final info directly, while onEmvFinished separately puts
		// "approved" on the queue.
		EmvTransInfo done = controller.secondIssuance(reply);
		assertEquals("approved", events.poll(20, TimeUnit.SECONDS));
		// After the "00" reply the top bits are 01 (0x40), a TC.
		assertEquals(0x40, done.getCryptogramInformationData() & 0xC0);
	}

	@Test
	public void cancelledPinEndsTheTransactionWithoutGoingOnline() throws Exception {
		cancelPin = true;
		controller.startEmv(new BigDecimal("12.34"), null, false);
		assertEquals("pin ONLINE", events.poll(20, TimeUnit.SECONDS));
		// The next event is "declined" rather than an EmvTransInfo, which shows onRequestOnline
		// was never called.
		assertEquals("declined", events.poll(20, TimeUnit.SECONDS));
	}

	private final EmvControllerListener listener = new EmvControllerListener() {
		public void onRequestSelectApplication(EmvTransController c, EmvTransInfo info) {
		}

		public void onRequestTransferConfirm(EmvTransController c, EmvTransInfo info) {
		}

		public void onRequestPinEntry(EmvTransController c, EmvTransInfo info) {
			events.add("pin " + info.getEmvPinInputType());
			if (cancelPin) {
				controller.cancelPinInput();
			} else {
				controller.sendPinInputResult(PIN_BLOCK);
			}
		}

		public void onRequestOnline(EmvTransController c, EmvTransInfo info) {
			// Puts the info object itself on the queue, so events holds strings, infos and
			// exceptions alike.
			events.add(info);
		}

		public void onEmvFinished(boolean isSuccess, EmvTransInfo info) {
			events.add(isSuccess ? "approved" : "declined");
		}

		public void onFallback(EmvTransInfo info) {
		}

		public void onError(EmvTransController c, Exception e) {
			// An exception on the queue makes the next string assertion fail and show it.
			events.add(e);
		}

		public void onRequestEmvAidFinished(boolean isSuccess, EmvTransInfo info) {
		}
	};
}
