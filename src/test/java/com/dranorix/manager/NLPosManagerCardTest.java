/*
 * Card-reading tests for NLPosManager. Each test connects a fresh terminal and puts any keys it
 * needs in the terminal's key slots. It then starts a read on a background thread and swipes, taps
 * or inserts a card on the terminal. Results arrive as delegate callbacks that expect takes in
 * order, so every card action must follow the read that waits for it. Enciphered track data is
 * checked by rebuilding the expected ciphertext with the JCE.
 */
package com.dranorix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.newland.depend.entity.CardInfoEntity;
import com.newland.depend.entity.ReadCardInfo;
import com.newland.depend.enums.CARD_STATE;
import com.newland.depend.enums.DataEncryptTypeEnum;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import example.DelegateLog;
import standin.terminal.CardsChip;
import standin.terminal.CardsContactless;
import standin.terminal.Keys;

public class NLPosManagerCardTest extends PosTestBase {
	private static final String PAN = "6222021234567890123";
	private static final String TRACK1 = "B" + PAN + "^TEST/CARD^2512101";
	private static final String TRACK2 = PAN + "=25121010000000000";
	private static final byte[] DATA_KEY = ISOUtils.hex2byte("0F1E2D3C4B5A69788796A5B4C3D2E1F0");

	/** Starts a read on its own thread, as an application must, with the track key at 3. */
	private void read(int seconds, DataEncryptTypeEnum type, OpenCardType... readers) {
		final ReadCardInfo info = new ReadCardInfo();
		info.setOpenCardType(readers);
		info.setTimeout(seconds);
		info.setText("SWIPE CARD");
		info.setType(type);
		info.setWkIndex(3);
		// The read waits for a card, so it runs off the test thread, which must stay free to act
		// on the terminal and take the callbacks.
		DelegateLog.background(() -> pos.startReadCard(info));
	}

	@Test
	public void swipedCardComesWithTrack2EncryptedUnderTheTrackKey() throws Exception {
		connect();
		// Slot 3 matches the work-key index that read sets, so the swipe is enciphered under this
		// key.
		terminal.keys.putKey(Keys.DATA, 3, DATA_KEY);
		read(30, DataEncryptTypeEnum.MKSK, OpenCardType.SWIPER, OpenCardType.ICCARD);
		terminal.cards.swipe(TRACK1, TRACK2, null);
		CardInfoEntity card = (CardInfoEntity) expect("onReadCardSucc").args[0];
		assertEquals(PAN + "/2512/" + TRACK1, card.getCardNo() + "/" + card.getExpiryDate() + "/" + new String(card.getStrTrack1()));
		// the 8 bytes before the last of the track's hex form ('=' as D) are 3DES-encrypted in place
		String h = TRACK2.replace('=', 'D');
		Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
		// JCE DESede needs 24 bytes, so the 16-byte key is zero-padded and its first 8 bytes are
		// copied to the end, giving the K1 K2 K1 form.
		byte[] k = Arrays.copyOf(DATA_KEY, 24);
		System.arraycopy(DATA_KEY, 0, k, 16, 8);
		des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		// TRACK2 has 37 characters, so the clear prefix is the 19-digit PAN plus D, then 16 hex
		// digits are enciphered, and the final 0 stays as it is.
		String block = ISOUtils.hexString(des3.doFinal(ISOUtils.hex2byte(h.substring(20, 36))));
		assertEquals(h.substring(0, 20) + block + h.substring(36), new String(card.getStrTrack2()));
		assertNull(card.getStrTrack3());
		assertNull(card.getKsn());
	}

	@Test
	public void dukptSwipeCarriesTheKsnThatIncreaseKsnStepped() throws Exception {
		connect();
		byte[] mk = ISOUtils.hex2byte("1F2E3D4C5B6A79880817263544536271");
		byte[] ipek = ISOUtils.hex2byte("6AC292FAA1315B4D858AB3A3D7D5933A");
		terminal.keys.putKey(Keys.MAIN, 1, mk);
		// The IPEK goes in enciphered under main key 1, with the IPEK's own check value, into slot
		// 3.
		pos.loadIpek(1, ISOUtils.hex2byte("FFFF9876543210E00000"), Keys.ecb(mk, ipek, true), Keys.kcv(ipek), 3);
		expect("onLoadIPEKSucc");
		pos.increaseKSN(3);
		expect("onIncreaseKsnSucc");
		read(30, DataEncryptTypeEnum.DUKPT, OpenCardType.SWIPER);
		terminal.cards.swipe(null, TRACK2, null);
		CardInfoEntity card = (CardInfoEntity) expect("onReadCardSucc").args[0];
		// After loading, the next use would take counter 1; increaseKSN steps past it, so the
		// swipe carries counter 2.
		assertEquals(PAN + "/FFFF9876543210E00002", card.getCardNo() + "/" + ISOUtils.hexString(card.getKsn()));
		pos.increaseKSN(4);
		// Slot 4 was never given an IPEK in this test, so stepping it fails.
		expectError(ErrorCode.ERR_INCREASEKSN);
	}

	@Test
	public void readWithoutAGoodCardEndsWithItsError() throws Exception {
		connect();
		ReadCardInfo none = new ReadCardInfo();
		none.setOpenCardType(new OpenCardType[0]);
		// This call is made on the test thread: a request that names no reader is refused without
		// waiting for a card.
		pos.startReadCard(none);
		expectError(ErrorCode.ERR_INPUTPARAMETE);
		read(30, DataEncryptTypeEnum.MKSK, OpenCardType.SWIPER);
		terminal.cards.swipeFailed();
		expectError(ErrorCode.ERR_READCARDINFO);
		// A 1-second timeout with no card presented ends in the timeout error.
		read(1, DataEncryptTypeEnum.MKSK, OpenCardType.SWIPER, OpenCardType.ICCARD);
		expectError(ErrorCode.ERR_READCARDINFO_TIMEOUT);
	}

	@Test
	public void cancelTradeEndsTheWaitingRead() throws Exception {
		connect();
		read(30, DataEncryptTypeEnum.MKSK, OpenCardType.SWIPER);
		// Polls up to 500 times at 10 ms, about five seconds, until the prompt shows, so the
		// cancel reaches a read that is already waiting.
		for (int i = 0; i < 500 && !"SWIPE CARD".equals(terminal.getDisplayText()); i++) {
			Thread.sleep(10);
		}
		pos.cancelTrade();
		HashSet<String> calls = new HashSet<String>();
		// The cancel's success and the read's error can come in either order, so they are compared
		// as a set, with the error code appended to the error's name.
		for (int i = 0; i < 2; i++) {
			DelegateLog.Call c = log.next(15);
			calls.add(c.name + (c.name.equals("onReceiveErrorCode") ? c.args[0] : ""));
		}
		assertEquals(new HashSet<String>(Arrays.asList("onCancelTradeSucc", "onReceiveErrorCode" + ErrorCode.ERR_CANCEL)), calls);
	}

	@Test
	public void checkCardStateTellsWhichCardIsThere() throws Exception {
		connect();
		NLPosManager manager = (NLPosManager) pos;
		manager.checkCardState();
		assertEquals(CARD_STATE.NO_CARD, expect("onCheckCardStateSucc").args[0]);
		terminal.cards.tap(new CardsContactless(CardsContactless.TYPE_A, ISOUtils.hex2byte("04A1B2C3"), ISOUtils.hex2byte("0578800270")));
		manager.checkCardState();
		assertEquals(CARD_STATE.RF_CARD, expect("onCheckCardStateSucc").args[0]);
		// The tapped card is never removed, yet the state reports the inserted chip card.
		terminal.cards.insert(new CardsChip(PAN, "251231", "TEST/CARD", 1, "A0000003330101"));
		manager.checkCardState();
		assertEquals(CARD_STATE.IC_CARD, expect("onCheckCardStateSucc").args[0]);
	}
}
