package com.newland.device.command.pin;

import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KSNKeyType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.KeyType;
import com.newland.mtype.module.common.pin.LoadPKResultCode;
import com.newland.mtype.module.common.pin.LoadPKType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtypex.converter.EnumConverter;

/**
 * How the PIN commands code their enum fields: one byte each. Where no codes are listed, a
 * constant's code is its position in its enum, from 00.
 */
final class PinFields {
	private PinFields() {
	}

	/** Codes 00, 01, ... for n constants. */
	static byte[][] inOrder(int n) {
		// The code is the index as one byte, so this fits enums of at most 256 constants. Each
		// code follows the declaration order of the constants.
		byte[][] codes = new byte[n][];
		for (int i = 0; i < n; i++) {
			codes[i] = new byte[] { (byte) i };
		}
		return codes;
	}

	/** 01 MKSK, 02 DUKPT, 03 SM4, 04 MKSK_AES. */
	static class KeyManageTypeConverter extends EnumConverter {
		KeyManageTypeConverter() {
			// Codes are given in the order of KeyManageType's constants. They start at 01, not at
			// the position, so inOrder cannot be used.
			super(KeyManageType.class, new byte[][] { { 0x01 }, { 0x02 }, { 0x03 }, { 0x04 } });
		}
	}

	/** 01 USE_ACCOUNT, 00 UNUSE_ACCOUNT. */
	static class AccountInputTypeConverter extends EnumConverter {
		AccountInputTypeConverter() {
			// The first constant, USE_ACCOUNT, takes 01 and the second takes 00, the reverse of
			// their positions.
			super(AccountInputType.class, new byte[][] { { 0x01 }, { 0x00 } });
		}
	}

	/**
	 * 00 TR31_BLOCK, 01 ENCRYPT_TMK, 02 PRIVATE_KEY, 03 MAIN_KEY, 04 TRANSPORT_KEY, 05 ICCARD, 06
	 * TR31_BLOCK_SM4, 07 ENCRYPT_TMK_SM4, 08 PRIVATE_KEY_SM4, 09 MAIN_KEY_SM4, 0A TRANSPORT_KEY_SM4, 0B
	 * ENCRYPT_TMK_AES, 0C MAIN_KEY_AES, 0D PLAIN_KEY, 0E PLAIN_KEY_SM4, 0F PLAIN_KEY_AES.
	 */
	static class KekUsingTypeConverter extends EnumConverter {
		KekUsingTypeConverter() {
			// Adding, removing or reordering KekUsingType constants shifts every code after the
			// change.
			super(KekUsingType.class, inOrder(KekUsingType.values().length));
		}
	}

	/**
	 * 00 PININPUT, 01 MAC, 02 DATAENCRYPT, 03 PININPUT_SM4, 04 MAC_SM4, 05 DATAENCRYPT_SM4, 06
	 * PININPUT_AES, 07 MAC_AES, 08 DATAENCRYPT_AES.
	 */
	static class WorkingKeyTypeConverter extends EnumConverter {
		WorkingKeyTypeConverter() {
			super(WorkingKeyType.class, inOrder(WorkingKeyType.values().length));
		}
	}

	/** 00 TR31_TYPE, 01 TRANSFERKEY_TYPE, 02 SELFKEY_TYPE, 03 MAINKEY_TYPE, 04 PLAIN. */
	static class KSNKeyTypeConverter extends EnumConverter {
		KSNKeyTypeConverter() {
			super(KSNKeyType.class, inOrder(KSNKeyType.values().length));
		}
	}

	/**
	 * 00 MAC_X99, 01 MAC_X919, 02 MAC_ECB, 03 MAC_9606, 04 MAC_CBC, 05 DISPERSE_MAC_X99, 06
	 * DISPERSE_MAC_X919, 07 DISPERSE_MAC_ECB, 08 DISPERSE_MAC_9606, 09 DISPERSE_DOUBLE_MAC_X99, 0A
	 * DISPERSE_DOUBLE_MAC_X919, 0B DISPERSE_DOUBLE_MAC_ECB, 0C DISPERSE_DOUBLE_MAC_9606, 0D SM4, 0E
	 * SM4_UNIONPAY, 0F AES.
	 */
	static class MacAlgorithmConverter extends EnumConverter {
		MacAlgorithmConverter() {
			// The code is the position in MacAlgorithm, so the enum's order is the wire format the
			// terminal expects.
			super(MacAlgorithm.class, inOrder(MacAlgorithm.values().length));
		}
	}

	/**
	 * 00 MAIN_KEY, 01 PIN_KEY, 02 MAC_KEY, 03 TRACK_KEY, 04-07 the same four in AES, 08-0B the same
	 * four in SM4.
	 */
	static class KeyTypeConverter extends EnumConverter {
		KeyTypeConverter() {
			// The AES block at 04-07 and the SM4 block at 08-0B rest on KeyType declaring the
			// constants in exactly that order.
			super(KeyType.class, inOrder(KeyType.values().length));
		}
	}

	/** 01 RSA. */
	static class LoadPKTypeConverter extends EnumConverter {
		LoadPKTypeConverter() {
			// RSA is the only type and takes 01; there is no 00.
			super(LoadPKType.class, new byte[][] { { 0x01 } });
		}
	}

	/** 00 SUCCESS, 01 FAILED. */
	static class LoadPKResultCodeConverter extends EnumConverter {
		LoadPKResultCodeConverter() {
			super(LoadPKResultCode.class, new byte[][] { { 0x00 }, { 0x01 } });
		}
	}
}
