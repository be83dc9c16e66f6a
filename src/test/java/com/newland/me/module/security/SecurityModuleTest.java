package com.newland.me.module.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dranorix.manager.PosTestBase;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationResult.ResultCode;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecurityModuleTest extends PosTestBase {
	private static final byte[] SERVER_RANDOM = { 1, 2, 3, 4, 5, 6, 7, 8 };

	private SecurityModule security() throws Exception {
		connect();
		return (SecurityModule) device().getStandardModule(ModuleType.COMMON_SECURITY);
	}

	@Test
	public void deviceIdentifiesItselfWithItsCsn() throws Exception {
		SecurityModule security = security();
		try {
			// With no CSN set, identification must be refused with -103.
			security.deviceIdentify(null, SERVER_RANDOM);
			fail("identified without a CSN");
		} catch (DeviceRTException e) {
			assertEquals(-103, e.code);
		}
		security.setCSN("CSN0001");
		// deviceIdentify returns hex, which is turned back into bytes for the comparison.
		byte[] data = ISOUtils.hex2byte(security.deviceIdentify(null, SERVER_RANDOM));
		// The expected plain text is 16 bytes: the 8 server random bytes, then the 7 bytes of
		// CSN0001, then one zero byte left by copyOf.
		byte[] plain = Arrays.copyOf(SERVER_RANDOM, 16);
		System.arraycopy("CSN0001".getBytes(), 0, plain, 8, 7);
		assertArrayEquals(des3(terminal.display.getIdentityKey(), plain), data);
	}

	@Test
	public void bidirectionalAuthenticationChecksTheServerAndAnswersTheChallenge() throws Exception {
		SecurityModule security = security();
		byte[] key = terminal.display.addAuthenticationKey(2);
		byte[] random = security.getSecurityRandom();
		assertEquals(8, random.length);
		// Two randoms fetched in a row must differ.
		assertFalse(Arrays.equals(random, security.getSecurityRandom()));
		// The challenge answered below is this last random fetched, not either of the two compared
		// above.
		random = security.getSecurityRandom();
		// The KCV is the first 4 bytes of 8 zero bytes encrypted under the key.
		byte[] kcv = Arrays.copyOf(des3(key, new byte[8]), 4);

		AuthenticationResult ok = security.bidirectionalAuthentication(null, null, 2, 16, des3(key, random),
				SERVER_RANDOM, kcv);
		assertEquals(ResultCode.SUCCESS, ok.getResultCode());
		assertArrayEquals(des3(key, SERVER_RANDOM), ok.getResultData());
		// Encrypting the server random instead of the device random gives FAILED.
		assertEquals(ResultCode.FAILED, security.bidirectionalAuthentication(null, null, 2, 16,
				des3(key, SERVER_RANDOM), SERVER_RANDOM, kcv).getResultCode());
		assertEquals(ResultCode.KCV_ERROR, security.bidirectionalAuthentication(null, null, 2, 16,
				des3(key, random), SERVER_RANDOM, new byte[4]).getResultCode());
		// Only index 2 was given a key, so index 3 gives KEY_INDEX_ERROR.
		assertEquals(ResultCode.KEY_INDEX_ERROR, security.bidirectionalAuthentication(null, null, 3, 16,
				des3(key, random), SERVER_RANDOM, kcv).getResultCode());
	}

	/**
	 * Two-key triple DES in ECB mode with no padding. A 16-byte key K1K2 becomes K1K2K1 by copying
	 * its first 8 bytes to offset 16. Data must be a multiple of 8 bytes, as both the 8- and
	 * 16-byte inputs here are.
	 */
	private static byte[] des3(byte[] key, byte[] data) throws Exception {
		byte[] k = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, k, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}
}
