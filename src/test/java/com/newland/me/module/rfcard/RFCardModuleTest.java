package com.newland.me.module.rfcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dranorix.manager.PosTestBase;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.rfcard.RFCardModule;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.rfcard.RFKeyMode;
import com.newland.mtype.module.common.rfcard.RFResult;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import standin.terminal.CardsChip;
import standin.terminal.CardsContactless;

public class RFCardModuleTest extends PosTestBase {
	private static final byte[] SERIAL = ISOUtils.hex2byte("A1B2C3D4");
	private static final byte[] KEY_A = ISOUtils.hex2byte("A0A1A2A3A4A5");
	private static final byte[] KEY_B = ISOUtils.hex2byte("B0B1B2B3B4B5");

	/**
	 * Connects on each call, so each test gets its own connection.
	 */
	private RFCardModule rf() throws Exception {
		connect();
		return (RFCardModule) device().getStandardModule(ModuleType.COMMON_RFCARD);
	}

	@Test
	public void mifareBlocksAreReadWrittenAndCountedAfterAuthentication() throws Exception {
		RFCardModule rf = rf();
		// No card has been tapped yet, so powerOn reports card type 0.
		assertEquals(0, (int) rf.powerOn(RFCardType.M1CARD, 1).getQpCardType());
		CardsContactless card = new CardsContactless(CardsContactless.MIFARE, SERIAL, ISOUtils.hex2byte("0400"))
				.keys(1, KEY_A, KEY_B).value(6, 100);
		terminal.cards.tap(card);
		// Polling with ABM1CARD finds the tapped card and reports it as M1CARD.
		RFResult found = rf.powerOn(RFCardType.ABM1CARD, 1);
		assertEquals(RFCardType.M1CARD.getCode(), (int) found.getQpCardType());
		assertEquals("A1B2C3D4/0400", ISOUtils.hexString(found.getCardSerialNo()) + "/" + ISOUtils.hexString(found.getATQA()));
		// Reading before any authentication must be refused.
		fails(() -> rf.readDataBlock(4));
		// The key is stored at reader index 2, loaded from there, and then used with the card's
		// serial to authenticate block 4.
		rf.storeKey(RFKeyMode.KEYA_0X60, 2, KEY_A);
		rf.loadKey(RFKeyMode.KEYA_0X60, 2);
		rf.authenticateByLoadedKey(RFKeyMode.KEYA_0X60, SERIAL, 4);
		byte[] data = ISOUtils.hex2byte("00112233445566778899AABBCCDDEEFF");
		rf.writeDataBlock(4, data);
		assertEquals(ISOUtils.hexString(data), ISOUtils.hexString(rf.readDataBlock(4)));
		rf.incrementOperation(6, new byte[] { 50, 0, 0, 0 });
		// 100 + 50 - 30 leaves 120 in block 6, which is 0x78.
		rf.decrementOperation(6, new byte[] { 30, 0, 0, 0 });
		// a value block: 120 least significant first, its complement, 120 again, address 6 and complement twice
		assertEquals("7800000087FFFFFF7800000006F906F9", ISOUtils.hexString(rf.readDataBlock(6)));
		// Decrementing by 121 would take the 120 below zero, so it is refused.
		fails(() -> rf.decrementOperation(6, new byte[] { 121, 0, 0, 0 }));
		// Block 4 holds plain data written above, not a value block, so an increment is refused.
		fails(() -> rf.incrementOperation(4, new byte[] { 1, 0, 0, 0 }));
		// KEY_A is refused as the B key for block 8, while the all-FF key below is accepted.
		fails(() -> rf.authenticateByExtendKey(RFKeyMode.KEYB_0X61, KEY_A, 8, SERIAL));
		rf.authenticateByExtendKey(RFKeyMode.KEYB_0X61, ISOUtils.hex2byte("FFFFFFFFFFFF"), 8, SERIAL);
		// After authenticating for block 8, block 4 is refused again, because the earlier
		// authentication no longer covers it.
		fails(() -> rf.readDataBlock(4));
	}

	@Test
	public void cpuCardAnswersApdusUntilPowerOff() throws Exception {
		RFCardModule rf = rf();
		// The chip data gives the contactless card its application, so it can answer APDUs the way
		// the contact card does.
		terminal.cards.tap(new CardsContactless(CardsContactless.TYPE_A, SERIAL, ISOUtils.hex2byte("0578800270"))
				.chip(new CardsChip("6222021234567890123", "251231", "TEST/CARD", 1, "A0000003330101")));
		assertEquals("0578800270", ISOUtils.hexString(rf.powerOn(RFCardType.ACARD, 1).getATQA()));
		String ppse = ISOUtils.hexString(rf.call(ISOUtils.hex2byte("00A404000E325041592E5359532E444446303100"), 5,
				TimeUnit.SECONDS));
		// The answer must list the application id in a 4F tag and end with status 9000.
		assertEquals(true, ppse.contains("4F07A0000003330101") && ppse.endsWith("9000"));
		rf.powerOff(0);
		fails(() -> rf.call(ISOUtils.hex2byte("00B2010C00"), 5, TimeUnit.SECONDS));
	}

	/**
	 * Runs op and passes only if it throws DeviceRTException with code -103. If op returns
	 * normally the test fails, and any other exception propagates.
	 */
	private static void fails(Runnable op) {
		try {
			op.run();
			fail("the terminal should refuse it");
		} catch (DeviceRTException e) {
			assertEquals(-103, e.code);
		}
	}
}
