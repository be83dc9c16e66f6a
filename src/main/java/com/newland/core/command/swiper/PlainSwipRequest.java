package com.newland.core.command.swiper;

import com.newland.device.command.pin.OptionalBytesSerializer;
import com.newland.mtype.module.common.swiper.Account;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Reads the tracks of the card last swiped, in clear. Request: the tracks wanted (one byte each: 01
 * first, 02 second, 03 third, 04 the chip's second-track equivalent). Answer: result type (00
 * read, 01 no card swiped), the account number (ASCII digits, from the second track), the tracks
 * returned (same coding), the first, second and third track as ASCII text as on the stripe without
 * sentinels (empty when not asked for or not on the card), the expiry date (4 ASCII digits YYMM)
 * and the service code (3 ASCII digits), both from the second track. The terminal answers at once
 * with what its reader holds.
 */
@CommandDef(code = { 0x1E, 0x01 }, response = PlainSwipRequest.Result.class)
public class PlainSwipRequest extends AbstractCommand<PlainSwipRequest.Result> {

	@PacketField(index = 0, description = "tracks wanted", maxLength = 4, converter = SwiperFields.ReadModelsSerializer.class)
	private SwiperReadModel[] models;

	// The array is kept as passed, so changing it before sending changes the request.
	public PlainSwipRequest(SwiperReadModel[] models) {
		this.models = models;
	}

	/** The tracks read. */
	@ResponseDef
	public static class Result extends AbstractResponse {
		/**
		 * Read first. Under 01 (no card swiped) the fields after it hold no card's data.
		 */
		@PacketField(index = 0, description = "result type", minLength = 1, maxLength = 1, converter = SwiperFields.ResultTypeConverter.class)
		private SwipResultType resultType;

		/**
		 * Up to 19 digits, the longest account number. It is taken from the second track, so a
		 * card without one gives nothing here.
		 */
		@PacketField(index = 1, description = "account number", maxLength = 19, converter = SwiperFields.AccountSerializer.class)
		private Account account;

		/**
		 * The tracks actually answered, which need not be all the ones asked for. Check here
		 * before reading the track fields.
		 */
		@PacketField(index = 2, description = "tracks returned", maxLength = 4, converter = SwiperFields.ReadModelsSerializer.class)
		private SwiperReadModel[] readModels;

		/**
		 * Empty, not absent, when the track was not asked for or is not on the card. Check the
		 * length before using it.
		 */
		@PacketField(index = 3, description = "first track", maxLength = 255, converter = OptionalBytesSerializer.class)
		private byte[] firstTrackData;

		@PacketField(index = 4, description = "second track", maxLength = 255, converter = OptionalBytesSerializer.class)
		private byte[] secondTrackData;

		@PacketField(index = 5, description = "third track", maxLength = 255, converter = OptionalBytesSerializer.class)
		private byte[] thirdTrackData;

		/**
		 * Exactly 4 ASCII digits, year before month, taken from the second track.
		 */
		@PacketField(index = 6, description = "expiry date YYMM", minLength = 4, maxLength = 4)
		private String validDate;

		/**
		 * Exactly 3 ASCII digits, also from the second track.
		 */
		@PacketField(index = 7, description = "service code", minLength = 3, maxLength = 3)
		private String serviceCode;

		public SwipResultType getResultType() {
			return resultType;
		}

		public Account getAccount() {
			return account;
		}

		public SwiperReadModel[] getReadModels() {
			return readModels;
		}

		public byte[] getFirstTrackData() {
			return firstTrackData;
		}

		public byte[] getSecondTrackData() {
			return secondTrackData;
		}

		public byte[] getThirdTrackData() {
			return thirdTrackData;
		}

		public String getValidDate() {
			return validDate;
		}

		public String getServiceCode() {
			return serviceCode;
		}
	}
}
