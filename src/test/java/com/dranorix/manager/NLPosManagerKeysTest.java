/*
 * Key-management tests of NLPosManager. Main, working, DUKPT and public keys are loaded enciphered
 * together with their check values. PIN entry, MAC and DUKPT PIN blocks are then checked against
 * values rebuilt here with the JCE. The helpers at the end do the 3DES, check-value and hex work
 * the tests share.
 */
package com.dranorix.manager;

import static org.junit.Assert.assertEquals;

import com.newland.mtype.module.common.pin.LoadPKType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKeyType;

import org.junit.Test;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import example.DelegateLog;
import standin.terminal.Keys;

public class NLPosManagerKeysTest extends PosTestBase {
	private static final byte[] TLK = hex("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] MK = hex("1F2E3D4C5B6A79880817263544536271");
	private static final byte[] PIN_KEY = hex("A1B2C3D4E5F60718293A4B5C6D7E8F90");
	private static final byte[] MAC_KEY = hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
	private static final String PAN = "4012345678909";

	/** Connects, loads main key 1 under the transport key the terminal holds at 9, then PIN and MAC keys 2 under it. */
	private void loadKeys() throws Exception {
		connect();
		terminal.keys.putKey(Keys.MAIN, 9, TLK);
		pos.loadMainKey(1, 9, des3(TLK, MK), kcv(MK));
		expect("onLoadMainKeySucc");
		pos.loadWorkingKey(WorkingKeyType.PININPUT, 1, des3(MK, PIN_KEY), kcv(PIN_KEY), 2);
		expect("onLoadWorkingKeySucc");
		pos.loadWorkingKey(WorkingKeyType.MAC, 1, des3(MK, MAC_KEY), kcv(MAC_KEY), 2);
		expect("onLoadWorkingKeySucc");
	}

	@Test
	public void keysLoadOnlyWhenTheCheckValueMatches() throws Exception {
		loadKeys();
		// A data key loads at slot 3 under main key 1 when its check value matches.
		pos.loadWorkingKey(WorkingKeyType.DATAENCRYPT, 1, des3(MK, TLK), kcv(TLK), 3);
		expect("onLoadWorkingKeySucc");
		pos.loadMainKey(1, 9, null, kcv(MK));
		expectError(ErrorCode.ERR_INPUTPARAMETE);
		// The check value of a different key makes the load fail.
		pos.loadMainKey(1, 9, des3(TLK, MK), kcv(TLK));
		expectError(ErrorCode.ERR_LOADMAINKEY);
		pos.loadWorkingKey(WorkingKeyType.MAC, 1, des3(MK, MAC_KEY), kcv(PIN_KEY), 2);
		expectError(ErrorCode.ERR_LOADWORKINGKEY);
	}

	@Test
	public void pinTypedOnTheTerminalComesAsItsBlockOrIsCancelled() throws Exception {
		loadKeys();
		// An empty PAN is refused before any PIN is asked for.
		pos.startPinInput(PinManageType.MKSK, 2, "", 6, "30", "ENTER PIN");
		expectError(ErrorCode.ERR_INPUTPARAMETE);
		DelegateLog.background(() -> pos.startPinInput(PinManageType.MKSK, 2, PAN, 6, "30", "ENTER PIN"));
		terminal.enter("1234");
		byte[] block = crypt("DESede/ECB/NoPadding", PIN_KEY, null, (byte[]) expect("onInputPinCompleted").args[0], false);
		assertEquals("ENTER PIN", terminal.getDisplayText());
		// The PIN field is 04, 1234, then F padding. The PAN field is 0000 and twelve digits; for
		// this 13-digit PAN those are its first twelve, the ones before the check digit.
		assertEquals("041234FFFFFFFFFF", hex(xor(block, hex("0000" + PAN.substring(0, 12)))));
		DelegateLog.background(() -> pos.startPinInput(PinManageType.MKSK, 2, PAN, 6, "30", "ENTER PIN"));
		terminal.pressCancel();
		expectError(ErrorCode.ERR_CANCEL);
	}

	@Test
	public void macIsTheX919MacUnderTheMacKey() throws Exception {
		loadKeys();
		pos.calculateMAC(PinManageType.MKSK, 2, new byte[0], MacAlgorithm.MAC_X919);
		expectError(ErrorCode.ERR_INPUTPARAMETE);
		// 31 bytes, zero-padded below to four 8-byte blocks.
		byte[] data = "0200 4012345678909 000000001000".getBytes();
		pos.calculateMAC(PinManageType.MKSK, 2, data, MacAlgorithm.MAC_X919);
		byte[] left = Arrays.copyOf(MAC_KEY, 8);
		// CBC-DES runs over the blocks with the left key half and a zero IV; the last 8 bytes are
		// the chained result.
		byte[] chain = crypt("DES/CBC/NoPadding", left, new byte[8], Arrays.copyOf(data, 32), true);
		byte[] mac = crypt("DES/ECB/NoPadding", Arrays.copyOfRange(MAC_KEY, 8, 16), null, Arrays.copyOfRange(chain, 24, 32), false);
		// The last block is decrypted with the right half and encrypted again with the left, as
		// the X9.19 MAC does.
		assertEquals(hex(crypt("DES/ECB/NoPadding", left, null, mac, true)), hex((byte[]) expect("onGetMACSucc").args[0]));
	}

	/** ANSI X9.24 test data: the IPEK of KSN FFFF9876543210E00000, PIN 1234 and its PAN give these blocks. */
	@Test
	public void dukptPinBlocksFollowTheKsnThatIncreaseKsnAdvances() throws Exception {
		connect();
		terminal.keys.putKey(Keys.MAIN, 1, MK);
		byte[] ipek = hex("6AC292FAA1315B4D858AB3A3D7D5933A");
		// Given the main key's check value instead of the IPEK's, the load fails.
		pos.loadIpek(1, hex("FFFF9876543210E00000"), des3(MK, ipek), kcv(MK), 5);
		expectError(ErrorCode.ERR_LOADIPEK);
		pos.loadIpek(1, hex("FFFF9876543210E00000"), des3(MK, ipek), kcv(ipek), 5);
		expect("onLoadIPEKSucc");
		assertEquals("1B9C1845EB993A7A/FFFF9876543210E00001", dukptPin());
		pos.increaseKSN(5);
		expect("onIncreaseKsnSucc");
		// The first PIN used counter 1 and the increase passes over 2, so this PIN uses 3.
		assertEquals("18DC07B94797B466/FFFF9876543210E00003", dukptPin());
	}

	/**
	 * Returns the PIN block and its KSN as hex, joined by a slash.
	 */
	private String dukptPin() throws Exception {
		DelegateLog.background(() -> pos.startPinInput(PinManageType.DUKPT, 5, PAN, 6, "30", "ENTER PIN"));
		terminal.enter("1234");
		Object[] args = expect("onInputPinCompleted").args;
		return hex((byte[]) args[0]) + "/" + hex((byte[]) args[1]);
	}

	@Test
	public void publicKeyLoadsWhenItsCheckValueMatches() throws Exception {
		connect();
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 64; i++) {
			key.append(String.format("%02X", 0xC1 + i));
		}
		key.append("010001");
		// The check value given is the first 4 bytes of the SHA-1 of the key bytes; a zeroed check
		// value is refused.
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(hex(key.toString()));
		NLPosManager manager = (NLPosManager) pos;
		manager.loadPublicKey(LoadPKType.RSA, 1, key.toString(), new byte[] { 64 }, new byte[] { 3 }, Arrays.copyOf(sha1, 4), null);
		expect("onLoadpublickeySucc");
		manager.loadPublicKey(LoadPKType.RSA, 1, key.toString(), new byte[] { 64 }, new byte[] { 3 }, new byte[4], null);
		expectError(ErrorCode.ERR_LOADPUBLICKEY);
	}

	private static byte[] des3(byte[] key, byte[] data) throws Exception {
		return crypt("DESede/ECB/NoPadding", key, null, data, true);
	}

	/**
	 * Returns the full 8-byte 3DES encryption of a zero block, not shortened.
	 */
	private static byte[] kcv(byte[] key) throws Exception {
		return des3(key, new byte[8]);
	}

	private static byte[] crypt(String how, byte[] key, byte[] iv, byte[] data, boolean encrypt) throws Exception {
		Cipher c = Cipher.getInstance(how);
		// DESede needs 24 bytes, so a 16-byte key is padded and its first 8 bytes are copied to
		// the end; single-DES keys are used as they are.
		byte[] k = how.startsWith("DESede") ? Arrays.copyOf(key, 24) : key;
		if (k.length == 24) {
			System.arraycopy(key, 0, k, 16, 8);
		}
		// The algorithm name is the transformation up to its first slash.
		SecretKeySpec spec = new SecretKeySpec(k, how.substring(0, how.indexOf('/')));
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (iv == null) {
			c.init(mode, spec);
		} else {
			c.init(mode, spec, new IvParameterSpec(iv));
		}
		return c.doFinal(data);
	}

	/**
	 * b must be at least as long as a.
	 */
	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// Formatter treats a Byte as unsigned 8-bit for %X, so each byte gives exactly two
			// digits.
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}
}
