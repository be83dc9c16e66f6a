package com.newland.me.cmd.cardreader.search;

import com.newland.mtype.ModuleType;
import com.newland.mtypex.serializer.Serializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Codes a set of card readers as one byte of bits: 0x01 magnetic stripe, 0x02 chip slot, 0x04
 * contactless. Read back, the readers are COMMON_SWIPER, COMMON_ICCARD and COMMON_RFCARD.
 */
public class ReaderTypesConverter implements Serializer {
	/**
	 * Bit i stands for READERS[i], so this order fixes 0x01 stripe, 0x02 chip slot and 0x04
	 * contactless.
	 */
	private static final ModuleType[] READERS = { ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD,
			ModuleType.COMMON_RFCARD };

	@Override
	public byte[] serialize(Object value) throws Exception {
		int bits = 0;
		for (ModuleType type : (ModuleType[]) value) {
			for (int i = 0; i < READERS.length; i++) {
				// Types are matched by slot, so any type sharing a reader's slot sets its bit; a
				// type matching none is dropped.
				if (type.slot() == READERS[i].slot()) {
					bits |= 1 << i;
				}
			}
		}
		return new byte[] { (byte) bits };
	}

	@Override
	public Object deserialize(byte[] data, int offset, int len) throws Exception {
		List<ModuleType> types = new ArrayList<ModuleType>();
		for (int i = 0; i < READERS.length; i++) {
			// Only the byte at offset is read; bits above 0x04 are ignored, and no bit set gives
			// an empty array.
			if ((data[offset] & (1 << i)) != 0) {
				types.add(READERS[i]);
			}
		}
		return types.toArray(new ModuleType[types.size()]);
	}
}
