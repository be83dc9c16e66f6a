/*
 * Tests of the terminal's screen, buzzer, light, language and transport-key calls made through
 * NLPosManager, checking each callback and what the terminal recorded.
 */
package com.dranorix.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.newland.mtype.util.ISOUtils;

import org.junit.Test;

import java.security.KeyPair;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class NLPosManagerDisplayTest extends PosTestBase {

	@Test
	public void messageIsShownForItsTimeAndCleared() throws Exception {
		connect();
		pos.showMessageWithinTime("Hello", 1);
		expect("onShowMessageSucc");
		assertEquals("Hello", terminal.getDisplayText());
		// Waits past the one-second display time, after which the terminal's screen must be empty.
		Thread.sleep(1500);
		assertEquals("", terminal.getDisplayText());
		// A 1025-character message is refused.
		char[] tooLong = new char[1025];
		Arrays.fill(tooLong, 'x');
		pos.showMessageWithinTime(new String(tooLong), 1);
		expectError(ErrorCode.ERR_SHOWMESSAGE);

		// The display time is long, so an empty screen afterwards can only come from clearScreen.
		pos.showMessageWithinTime("Pay 12.34", 60);
		expect("onShowMessageSucc");
		pos.clearScreen();
		expect("onClearScreenSucc");
		assertEquals("", terminal.getDisplayText());
	}

	@Test
	public void buzzerAndLightReachTheTerminal() throws Exception {
		connect();
		pos.callBuzzer(3, 2000, 100, 50);
		expect("onCallBuzzerSucc");
		pos.operateLight("GREEN", 2, 1, 500);
		expect("onOperateLightSucc");
		assertEquals(Arrays.asList("3/2000/100/50"), terminal.display.getBuzzerCalls());
		assertEquals(Arrays.asList("GREEN/2/1/500"), terminal.display.getLightOperations());
		char[] tooLong = new char[256];
		Arrays.fill(tooLong, 'x');
		pos.operateLight(new String(tooLong), 2, 1, 500);
		expectError(ErrorCode.ERR_OPERATELIGHT);
	}

	@Test
	public void languageIsSetTrimmedAndLowerCased() throws Exception {
		connect();
		pos.setLanguageTpye(" EN ");
		expect("onSetLanguageTypeSucc");
		assertEquals("en", terminal.display.getLanguage());
		pos.setLanguageTpye(null);
		expectError(ErrorCode.ERR_SETLANGUAGE);
	}

	@Test
	public void transportSessionKeyComesEncipheredUnderThePublicKey() throws Exception {
		connect();
		KeyPair pair = terminal.display.addPublicKey(1);
		((NLPosManager) pos).getTransportSessionKey(1, 16, 5);
		Object[] args = expect("onGetTransportSessionKey").args;
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		// The first argument is the session key in hex, enciphered with RSA PKCS#1 under public
		// key 1; decrypting it must give the terminal's transport key at slot 5.
		byte[] key = rsa.doFinal(ISOUtils.hex2byte((String) args[0]));
		assertArrayEquals(terminal.display.getTransportKey(5), key);
		byte[] k3 = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, k3, 16, 8);
		Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k3, "DESede"));
		// The second argument is the check value: the first 4 bytes of the key's 3DES encryption
		// of 8 zero bytes, in hex.
		assertEquals(ISOUtils.hexString(des.doFinal(new byte[8]), 0, 4), args[1]);
		((NLPosManager) pos).getTransportSessionKey(2, 16, 5);
		// No public key was added at index 2, so the request fails.
		expectError(ErrorCode.ERR_GETTRANSPORTSESSIONKEY);
	}
}
