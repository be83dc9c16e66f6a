package com.newland.me.module.iccard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dranorix.manager.PosTestBase;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import standin.terminal.CardsChip;

public class ICCardReaderTest extends PosTestBase {
	private static final ICCardSlot IC1 = ICCardSlot.IC1;
	private static final ICCardType CPU = ICCardType.CPUCARD;

	@Test
	public void chipCardAnswersApdusBetweenPowerOnAndPowerOff() throws Exception {
		connect();
		ICCardModule ic = (ICCardModule) device().getStandardModule(ModuleType.COMMON_ICCARD);
		// checkSlotsState returns a map keyed by slot, and only IC1 is checked here.
		assertEquals(ICCardSlotState.NO_CARD, ic.checkSlotsState().get(IC1));
		powerOnFails(ic);
		CardsChip card = new CardsChip("6222021234567890123", "251231", "TEST/CARD", 1, "A0000003330101");
		terminal.cards.insert(card);
		assertEquals(ICCardSlotState.CARD_INSERTED, ic.checkSlotsState().get(IC1));
		ic.setICCardType(IC1, CPU);
		assertEquals(ISOUtils.hexString(card.getAtr()), ISOUtils.hexString(ic.powerOn(IC1, CPU)));
		// SELECT the application by the first bytes of its AID, then READ RECORD 1 of SFI 1
		String fci = ISOUtils.hexString(ic.call(IC1, CPU, ISOUtils.hex2byte("00A4040005A00000033300"), 5, TimeUnit.SECONDS));
		assertEquals("6F0E8407A0000003330101A503870101" + "9000", fci);
		String record = ISOUtils.hexString(ic.call(IC1, CPU, ISOUtils.hex2byte("00B2010C00"), 5, TimeUnit.SECONDS));
		// The card number has 19 digits, so packed two digits per byte it takes 10 bytes (tag 5A,
		// length 0A), with an F nibble filling the last half byte.
		assertEquals(true, record.startsWith("70") && record.endsWith("9000") && record.contains("5A0A6222021234567890123F"));
		ic.powerOff(IC1, CPU);
		try {
			ic.call(IC1, CPU, ISOUtils.hex2byte("00B2010C00"), 5, TimeUnit.SECONDS);
			fail("no APDU after power off");
		} catch (DeviceRTException e) {
			assertEquals(-103, e.code);
		}
	}

	/**
	 * Powering on an empty slot must throw DeviceRTException with code -103; if the call returns
	 * normally, the test fails.
	 */
	private static void powerOnFails(ICCardModule ic) {
		try {
			ic.powerOn(IC1, CPU);
			fail("no card to power on");
		} catch (DeviceRTException e) {
			assertEquals(-103, e.code);
		}
	}
}
