/*
 * Supplies the one-byte converters for the enum fields of the external pin pad commands. Each
 * nested converter passes its enum class and a table built by inOrder to EnumConverter, so the
 * table has exactly one row for each constant of that enum. Changing the order of an enum's
 * constants changes the bytes the pad receives.
 */
package com.newland.me.command.pinpad;

import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtypex.converter.EnumConverter;

/**
 * Field codes of the external pin pad commands: each enum goes out as one byte, the constant's
 * position in its enum (first constant 00, next 01 ...).
 */
public final class PinpadFields {

	private PinpadFields() {
	}

	/**
	 * Builds n single-byte rows where row i holds the byte i; n of 4 gives 00, 01, 02, 03, and n
	 * of 0 gives an empty table. The cast keeps only the low 8 bits, so an index past 255 wraps
	 * back to 00.
	 */
	private static byte[][] inOrder(int n) {
		byte[][] codes = new byte[n][];
		for (int i = 0; i < n; i++) {
			codes[i] = new byte[] { (byte) i };
		}
		return codes;
	}

	/**
	 * The table length comes from values().length each time a converter is built, so a constant
	 * added to an enum gets the next byte with no edit here.
	 */
	public static class KeyManageTypeConverter extends EnumConverter {
		public KeyManageTypeConverter() {
			super(KeyManageType.class, inOrder(KeyManageType.values().length));
		}
	}

	public static class AccountInputTypeConverter extends EnumConverter {
		public AccountInputTypeConverter() {
			super(AccountInputType.class, inOrder(AccountInputType.values().length));
		}
	}

	public static class MacAlgorithmConverter extends EnumConverter {
		public MacAlgorithmConverter() {
			super(MacAlgorithm.class, inOrder(MacAlgorithm.values().length));
		}
	}

	public static class WorkingKeyTypeConverter extends EnumConverter {
		public WorkingKeyTypeConverter() {
			super(WorkingKeyType.class, inOrder(WorkingKeyType.values().length));
		}
	}

	public static class EncryptTypeConverter extends EnumConverter {
		public EncryptTypeConverter() {
			super(EncryptType.class, inOrder(EncryptType.values().length));
		}
	}

	/**
	 * The serial port settings use the same positional scheme, so BaudrateType's first constant
	 * goes out as 00.
	 */
	public static class BaudrateTypeConverter extends EnumConverter {
		public BaudrateTypeConverter() {
			super(BaudrateType.class, inOrder(BaudrateType.values().length));
		}
	}

	public static class DataBitTypeConverter extends EnumConverter {
		public DataBitTypeConverter() {
			super(DataBitType.class, inOrder(DataBitType.values().length));
		}
	}

	public static class OddEvenCheckTypeConverter extends EnumConverter {
		public OddEvenCheckTypeConverter() {
			super(OddEvenCheckType.class, inOrder(OddEvenCheckType.values().length));
		}
	}

	public static class StopBitTypeConverter extends EnumConverter {
		public StopBitTypeConverter() {
			super(StopBitType.class, inOrder(StopBitType.values().length));
		}
	}
}
