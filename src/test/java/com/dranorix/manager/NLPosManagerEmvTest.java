/*
 * EMV tests of NLPosManager: AID and CA key storage, and chip and contactless reads that end with
 * PIN entry and an online step. A read runs on a background thread while the test types the PIN on
 * the terminal. The card data comes back as plain and enciphered TLV, which the tests unpack and
 * check against keys derived here. secondIssuance then passes the host reply, and its callback
 * carries the outcome.
 */
package com.dranorix.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.newland.depend.entity.CardInfoEntity;
import com.newland.depend.entity.ReadCardInfo;
import com.newland.depend.enums.DataEncryptTypeEnum;
import com.newland.depend.enums.MediaTypeEnum;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.TerminalConfig;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import example.DelegateLog;
import standin.terminal.CardsChip;
import standin.terminal.CardsContactless;
import standin.terminal.Keys;
import standin.terminal.KeysDukpt;

public class NLPosManagerEmvTest extends PosTestBase {
	private static final String PAN = "6222021234567890123";
	private static final String AID = "A0000003330101", AID2 = "A0000003330102";
	private static final byte[] PIN_KEY = ISOUtils.hex2byte("A1B2C3D4E5F60718293A4B5C6D7E8F90");
	private BigDecimal amount = new BigDecimal("12.34");

	/**
	 * Builds a read for one reader with PIN key and work key 1, tag 57 requested enciphered and no
	 * plain tags; encryption is switched on only for DUKPT, and choose lets the caller pick the
	 * application.
	 */
	private ReadCardInfo read(DataEncryptTypeEnum type, boolean choose, OpenCardType reader) {
		final ReadCardInfo info = new ReadCardInfo();
		info.setOpenCardType(new OpenCardType[] { reader });
		info.setTimeout(30);
		info.setAmout(amount);
		info.setType(type);
		info.setPkIndex(1);
		info.setWkIndex(1);
		info.setCipherTag(Collections.singletonList(0x57));
		info.setPlainTag(new ArrayList<Integer>());
		info.setDisplayContent("ENTER PIN");
		info.setEncrypt(type == DataEncryptTypeEnum.DUKPT);
		info.setEFSupportAppsel(choose);
		DelegateLog.background(() -> pos.startReadCard(info));
		return info;
	}

	/** The next two callbacks, whatever their order: names, with the error code or the result. */
	private HashSet<String> nextTwo() throws Exception {
		HashSet<String> calls = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			DelegateLog.Call c = log.next(15);
			// An error callback keeps its code and an onSecondIssuance callback keeps its first
			// argument, so results are compared by name and value.
			calls.add(c.name + (c.args == null || c.args.length == 0 ? "" : c.args[0]));
		}
		return calls;
	}

	@Test
	public void aidsAndTerminalParametersAreKeptByTheTerminal() throws Exception {
		connect();
		// Each AID entry is TLV: tag 9F06, length 07, then the 14-digit, 7-byte AID.
		pos.addAID(MediaTypeEnum.CONTACT, "9F0607" + AID);
		expect("onAddAIDSucc");
		pos.addAID(MediaTypeEnum.CONTACTLESS, "9F0607" + AID2);
		expect("onAddAIDSucc");
		pos.getAIDInfoList();
		List<?> list = (List<?>) expect("onGetAIDListSucc").args[0];
		// The list comes back in the order the AIDs were added, across both media types.
		assertEquals(AID + AID2, ISOUtils.hexString(((AIDConfig) list.get(0)).getAid())
				+ ISOUtils.hexString(((AIDConfig) list.get(1)).getAid()));
		pos.clearAIDs();
		expect("onClearAIDsSucc");
		pos.getAIDInfoList();
		assertTrue(((List<?>) expect("onGetAIDListSucc").args[0]).isEmpty());
		pos.addAID(MediaTypeEnum.CONTACT, null);
		expectError(ErrorCode.ERR_INPUTPARAMETE);
		pos.setTerminalParams(new TerminalConfig());
		expect("onSetTerminalParamsSucc");
	}

	@Test
	public void caKeyIsStoredOnlyWithItsCheckValueAndCleared() throws Exception {
		connect();
		// TLV fields, each a tag followed by a length byte: a 5-byte identifier, the key index, a
		// 16-byte modulus and a 3-byte exponent.
		String key = "9F0605A000000333" + "9F220101" + "DF0210" + "C696034213D7D8546984579D1D0F0EA5" + "DF0403010001";
		byte[] sha1 = MessageDigest.getInstance("SHA-1")
				.digest(ISOUtils.hex2byte("A000000333" + "01" + "C696034213D7D8546984579D1D0F0EA5" + "010001"));
		pos.addCAPublicKey(key + "DF0314" + ISOUtils.hexString(sha1));
		expect("onAddCAPKSucc");
		// Flipping one bit of the hash makes the check fail, and the store still holds only the
		// first key.
		sha1[0] ^= 1;
		pos.addCAPublicKey(key + "DF0314" + ISOUtils.hexString(sha1));
		expectError(ErrorCode.ERR_ERR_ADDCAPK);
		assertEquals(1, terminal.emv.getCaKeys().size());
		pos.clearCAPKs();
		expect("onClearCAPKSucc");
		assertTrue(terminal.emv.getCaKeys().isEmpty());
	}

	@Test
	public void chipCardGoesOnlineWithItsDataAndTheHostReplyApproves() throws Exception {
		connect();
		byte[] mk = ISOUtils.hex2byte("1F2E3D4C5B6A79880817263544536271");
		byte[] ipek = ISOUtils.hex2byte("6AC292FAA1315B4D858AB3A3D7D5933A");
		terminal.keys.putKey(Keys.MAIN, 1, mk);
		pos.loadIpek(1, ISOUtils.hex2byte("FFFF9876543210E00000"), Keys.ecb(mk, ipek, true), Keys.kcv(ipek), 1);
		expect("onLoadIPEKSucc");
		pos.addAID(MediaTypeEnum.CONTACT, "9F0607" + AID);
		expect("onAddAIDSucc");
		terminal.cards.insert(new CardsChip(PAN, "301231", "TEST/CARD", 1, AID));
		// an amount of more minor units than an int holds
		amount = new BigDecimal("30000000.00");
		read(DataEncryptTypeEnum.DUKPT, false, OpenCardType.ICCARD);
		terminal.enter("1234");
		CardInfoEntity card = (CardInfoEntity) expect("onReadCardSucc").args[0];
		assertEquals(PAN + "/301231/01", card.getCardNo() + "/" + card.getExpiryDate() + "/" + card.getPanSeqNo());
		// Each DUKPT use takes the next counter: the enciphered ICC data uses 1 and the PIN block
		// uses 2.
		assertEquals("FFFF9876543210E00001/FFFF9876543210E00002",
				ISOUtils.hexString(card.getKsn()) + "/" + ISOUtils.hexString(card.getPinKsn()));
		byte[] pinKey = KeysDukpt.pinKey(KeysDukpt.transactionKey(ipek, card.getPinKsn()));
		assertArrayEquals(Keys.ecb(pinKey, Keys.pinBlock("1234", PAN), true), card.getPinBlock());
		byte[] dataKey = KeysDukpt.dataKey(KeysDukpt.transactionKey(ipek, card.getKsn()));
		TLVPackage secret = ISOUtils.newTlvPackage();
		secret.unpack(Keys.ecb(dataKey, card.getIccDataEncrypt(), false));
		// The first 27 hex digits of tag 57 are the 19-digit PAN, the separator D, the 4-digit
		// expiry and 3 more digits.
		assertEquals(PAN + "D3012201", ISOUtils.hexString(secret.getValue(0x57)).substring(0, 27));
		TLVPackage icc = ISOUtils.newTlvPackage();
		icc.unpack(card.getIccDataPlain());
		// 30000000.00 is 3000000000 minor units, above the int maximum of 2147483647, and it must
		// come back whole in 9F02; the first 9F27 value is 80.
		assertEquals("003000000000/80", ISOUtils.hexString(icc.getValue(0x9F02)) + "/" + ISOUtils.hexString(icc.getValue(0x9F27)));
		assertEquals(8, icc.getValue(0x9F26).length);
		// The host reply is a TLV with tag 8A and a 2-byte value; with this reply 9F27 becomes 40.
		pos.secondIssuance("8A023030");
		DelegateLog.Call done = expect("onSecondIssuance");
		assertEquals(1, done.args[0]);
		icc.unpack((byte[]) done.args[1]);
		assertEquals("40", ISOUtils.hexString(icc.getValue(0x9F27)));
	}

	@Test
	public void multiApplicationCardLetsTheCallerChooseAndADeclinedReplyDeclines() throws Exception {
		connect();
		terminal.keys.putKey(Keys.PIN, 1, PIN_KEY);
		// A 5-byte entry that both 7-byte card AIDs begin with, so both are offered for selection.
		pos.addAID(MediaTypeEnum.CONTACT, "9F0605A000000333");
		expect("onAddAIDSucc");
		terminal.cards.insert(new CardsChip(PAN, "301231", "TEST/CARD", 1, AID, AID2));
		read(DataEncryptTypeEnum.MKSK, true, OpenCardType.ICCARD);
		byte[] candidates = (byte[]) expect("requestSelectApplication").args[0];
		// Candidates come as a length byte, 07, before each AID, in card order.
		assertEquals("07" + AID + "07" + AID2, ISOUtils.hexString(candidates));
		// The choice is given from another thread because the test thread must go on to enter the
		// PIN.
		DelegateLog.background(() -> pos.addSelectApplication(ISOUtils.hex2byte(AID2)));
		terminal.enter("1234");
		CardInfoEntity card = (CardInfoEntity) expect("onReadCardSucc").args[0];
		TLVPackage icc = ISOUtils.newTlvPackage();
		icc.unpack(card.getIccDataPlain());
		assertEquals(AID2, ISOUtils.hexString(icc.getValue(0x84)));
		assertArrayEquals(Keys.ecb(PIN_KEY, Keys.pinBlock("1234", PAN), true), card.getPinBlock());
		pos.secondIssuance("8A023035");
		// A declining reply gives onSecondIssuance with 2 as its first argument, plus the read's
		// error, in either order.
		assertEquals(new HashSet<String>(Arrays.asList("onSecondIssuance2", "onReceiveErrorCode" + ErrorCode.ERR_READCARDINFO)),
				nextTwo());
	}

	@Test
	public void contactlessCardIsReadByQpbocAndAnExpiredOneIsDeclined() throws Exception {
		connect();
		terminal.keys.putKey(Keys.PIN, 1, PIN_KEY);
		pos.addAID(MediaTypeEnum.CONTACTLESS, "9F0607" + AID);
		expect("onAddAIDSucc");
		CardsContactless tapped = new CardsContactless(CardsContactless.TYPE_A, ISOUtils.hex2byte("04A1B2C3"),
				ISOUtils.hex2byte("0578800270"));
		terminal.cards.tap(tapped.chip(new CardsChip(PAN, "301231", "TEST/CARD", 2, AID)));
		read(DataEncryptTypeEnum.MKSK, false, OpenCardType.NCCARD);
		terminal.enter("1234");
		CardInfoEntity card = (CardInfoEntity) expect("onReadCardSucc").args[0];
		// The chip's sequence number 2 comes back as 02, and 3 is the execution result the read
		// reports.
		assertEquals(PAN + "/02/3", card.getCardNo() + "/" + card.getPanSeqNo() + "/" + card.getExecuteRslt());
		assertArrayEquals(Keys.ecb(PIN_KEY, Keys.pinBlock("1234", PAN), true), card.getPinBlock());
		// Gives the card already tapped a chip whose expiry has passed, so the next read sees it
		// without a new tap.
		tapped.chip(new CardsChip(PAN, "200131", "TEST/CARD", 2, AID));
		read(DataEncryptTypeEnum.MKSK, false, OpenCardType.NCCARD);
		expectError(ErrorCode.ERR_READCARDINFO);
	}
}
