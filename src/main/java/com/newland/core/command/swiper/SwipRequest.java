package com.newland.core.command.swiper;

import com.newland.device.command.pin.OptionalBytesSerializer;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Encrypts a second track handed to the terminal, as {@link EncryptSwipRequest} encrypts a swiped
 * one. Request: the track (ASCII text), the card sequence number (ASCII, empty when none; not used
 * by the algorithms here), the index of the track key (1 byte) and the algorithm (01
 * BY_UNIONPAY_MODEL, 02 BY_MCP_MODEL, 03 BY_FUIOU_MODEL). Answer: result type (00 done, 01 failed),
 * the encrypted track, the KSN (10 bytes; empty for BY_UNIONPAY_MODEL) and extra information
 * (empty).
 */
@CommandDef(code = { 0x1E, 0x03 }, response = SwipRequest.Response.class)
public class SwipRequest extends AbstractCommand<SwipRequest.Response> {

	// The track as ASCII text, up to 255 bytes.
	@PacketField(index = 0, description = "second track", maxLength = 255)
	private String trackData;

	// Sent even though the algorithms here do not use it; empty when there is none.
	@PacketField(index = 1, description = "card sequence number", maxLength = 255)
	private String cardSeq;

	// Only the index of the key goes out, never the key itself.
	@PacketField(index = 2, description = "track key index", minLength = 1, maxLength = 1)
	private int keyIndex;

	@PacketField(index = 3, description = "algorithm", minLength = 1, maxLength = 1, converter = SwiperFields.AlgorithmConverter.class)
	private MSDAlgorithm algorithm;

	// wk must not be null, since its index is read at once.
	public SwipRequest(String trackData, String cardSeq, WorkingKey wk, MSDAlgorithm algorithm) {
		this.trackData = trackData;
		this.cardSeq = cardSeq;
		this.keyIndex = wk.getIndex();
		this.algorithm = algorithm;
	}

	/** The encrypted track and the KSN. */
	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * Under 01 (failed) the fields after it carry no encrypted track.
		 */
		@PacketField(index = 0, description = "result type", minLength = 1, maxLength = 1, converter = SwiperFields.ResultTypeConverter.class)
		private SwipResultType resultType;

		/**
		 * Under BY_MCP_MODEL and BY_FUIOU_MODEL the ciphertext is not ASCII, so do not read it as
		 * text.
		 */
		@PacketField(index = 1, description = "encrypted second track", maxLength = 255, converter = OptionalBytesSerializer.class)
		private byte[] secondTrackData;

		/**
		 * 10 bytes under BY_MCP_MODEL and BY_FUIOU_MODEL, and empty under BY_UNIONPAY_MODEL.
		 */
		@PacketField(index = 2, description = "KSN", maxLength = 255, converter = OptionalBytesSerializer.class)
		private byte[] ksn;

		@PacketField(index = 3, description = "extra information", maxLength = 255, converter = OptionalBytesSerializer.class)
		private byte[] extInfo;

		public SwipResultType getResultType() {
			return resultType;
		}

		public byte[] getSecondTrackData() {
			return secondTrackData;
		}

		public byte[] getKsn() {
			return ksn;
		}

		public byte[] getExtInfo() {
			return extInfo;
		}
	}
}
