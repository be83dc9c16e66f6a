package com.newland.me.cmd.cardreader.search;

import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtypex.serializer.Serializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Codes a set of tracks as one byte of bits, in {@link SwiperReadModel} order: 0x01 track 1, 0x02
 * track 2, 0x04 track 3, 0x08 the chip card's track 2 equivalent.
 */
public class TrackItemsConverter implements Serializer {

	@Override
	public byte[] serialize(Object value) throws Exception {
		int bits = 0;
		for (SwiperReadModel model : (SwiperReadModel[]) value) {
			// The bit is the enum ordinal: ordinal 1 gives 0x02. Reordering SwiperReadModel
			// changes the wire bits, and an ordinal of 8 or more is lost in the byte cast.
			bits |= 1 << model.ordinal();
		}
		return new byte[] { (byte) bits };
	}

	@Override
	public Object deserialize(byte[] data, int offset, int len) throws Exception {
		List<SwiperReadModel> models = new ArrayList<SwiperReadModel>();
		for (SwiperReadModel model : SwiperReadModel.values()) {
			// Bits that match no model are ignored; zero gives an empty array.
			if ((data[offset] & (1 << model.ordinal())) != 0) {
				models.add(model);
			}
		}
		return models.toArray(new SwiperReadModel[models.size()]);
	}
}
