/*
 * Converters for the swiper commands' fields. Result type and algorithm map to one-byte codes
 * through EnumConverter, the track list codes each model as its ordinal plus one and decodes it
 * back, and the account number travels as text in the shared default charset.
 */
package com.newland.core.command.swiper;

import com.newland.mtype.common.Const;
import com.newland.mtype.module.common.swiper.Account;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtypex.converter.EnumConverter;
import com.newland.mtypex.serializer.Serializer;

/**
 * How the swiper commands code their fields.
 */
final class SwiperFields {
	private SwiperFields() {
	}

	/** Result type: 00 success, 01 no card read. */
	static class ResultTypeConverter extends EnumConverter {
		ResultTypeConverter() {
			super(SwipResultType.class, new byte[][] { { 0x00 }, { 0x01 } });
		}
	}

	/** Algorithm: 01 BY_UNIONPAY_MODEL, 02 BY_MCP_MODEL, 03 BY_FUIOU_MODEL. */
	static class AlgorithmConverter extends EnumConverter {
		AlgorithmConverter() {
			super(MSDAlgorithm.class, new byte[][] { { 0x01 }, { 0x02 }, { 0x03 } });
		}
	}

	/**
	 * Tracks: one byte per track, 01 first, 02 second, 03 third, 04 the chip's second-track
	 * equivalent.
	 */
	static class ReadModelsSerializer implements Serializer {
		@Override
		public byte[] serialize(Object value) {
			SwiperReadModel[] models = (SwiperReadModel[]) value;
			byte[] b = new byte[models.length];
			for (int i = 0; i < models.length; i++) {
				// The wire code follows the declared order of SwiperReadModel: the first constant
				// goes as 01, so reordering or inserting constants changes every code after it.
				b[i] = (byte) (models[i].ordinal() + 1);
			}
			return b;
		}

		@Override
		public Object deserialize(byte[] data, int offset, int len) {
			// One model per byte of the field, so a len of 0 gives an empty array rather than
			// null.
			SwiperReadModel[] models = new SwiperReadModel[len];
			for (int i = 0; i < len; i++) {
				// The & 0xff reads the byte as unsigned before the 1 is taken off; a 00 byte, or a
				// code above the number of constants, throws ArrayIndexOutOfBoundsException
				// instead of being skipped.
				models[i] = SwiperReadModel.values()[(data[offset + i] & 0xff) - 1];
			}
			return models;
		}
	}

	/** Account: the account number in ASCII digits. */
	static class AccountSerializer implements Serializer {
		@Override
		public byte[] serialize(Object value) throws Exception {
			// Uses the same Const.DEFAULT_CHARSET as deserialize, so an account number written
			// here reads back unchanged.
			return ((Account) value).getAcctNo().getBytes(Const.DEFAULT_CHARSET);
		}

		@Override
		public Object deserialize(byte[] data, int offset, int len) throws Exception {
			return new Account(new String(data, offset, len, Const.DEFAULT_CHARSET));
		}
	}
}
