package com.newland.core.command.swiper;

import com.newland.device.command.pin.OptionalBytesSerializer;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.MSDAlgorithm;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Reads the tracks of the card last swiped, encrypted under a track key. Request: the tracks
 * wanted (as in {@link PlainSwipRequest}), the index of the track key (1 byte), additional data
 * (empty when none; the algorithms here do not use it) and the algorithm (01 BY_UNIONPAY_MODEL, 02
 * BY_MCP_MODEL, 03 BY_FUIOU_MODEL). Answer: the fields of {@link PlainSwipRequest.Result} with each
 * track encrypted, then the KSN (10 bytes; empty for BY_UNIONPAY_MODEL) and extra information
 * (empty). The account number, expiry date and service code stay in clear. Encryption of a track
 * (its ASCII text as on the stripe):
 * <ul>
 * <li>BY_UNIONPAY_MODEL, key: the 3DES working key at the index. The second and third tracks are
 * numeric, the first is not and stays in clear. The text, '=' written as 'D' and
 * an odd length padded with 'F', is read as hex; the 8 bytes that end one byte before its end
 * (a shorter track: all its bytes but the last, padded with FF to 8) are encrypted 3DES-ECB and put
 * back in their place; the track is answered as that hex text in ASCII, without the 'F' added.</li>
 * <li>BY_MCP_MODEL and BY_FUIOU_MODEL, key: the DUKPT key at the index. The terminal steps its KSN
 * and encrypts the track's ASCII bytes, padded with 00 to a multiple of 8, 3DES-CBC (zero IV) under
 * the data variant of the derived key; the track is answered as that ciphertext.</li>
 * </ul>
 */
@CommandDef(code = { 0x1E, 0x02 }, response = EncryptSwipRequest.Result.class)
public class EncryptSwipRequest extends AbstractCommand<EncryptSwipRequest.Result> {

	// Up to 4 tracks, one byte each, coded as in SwiperFields.ReadModelsSerializer.
	@PacketField(index = 0, description = "tracks wanted", maxLength = 4, converter = SwiperFields.ReadModelsSerializer.class)
	private SwiperReadModel[] models;

	// Only the index of the key goes out, never the key itself.
	@PacketField(index = 1, description = "track key index", minLength = 1, maxLength = 1)
	private int keyIndex;

	// Sent as given, up to 255 bytes; the algorithms here do not use it.
	@PacketField(index = 2, description = "additional data", maxLength = 255)
	private byte[] seq;

	@PacketField(index = 3, description = "algorithm", minLength = 1, maxLength = 1, converter = SwiperFields.AlgorithmConverter.class)
	private MSDAlgorithm algorithm;

	// wk must not be null, since its index is read at once. The arrays are kept as passed, not
	// copied.
	public EncryptSwipRequest(SwiperReadModel[] models, WorkingKey wk, byte[] seq, MSDAlgorithm algorithm) {
		this.models = models;
		this.keyIndex = wk.getIndex();
		this.seq = seq;
		this.algorithm = algorithm;
	}

	/** The tracks read, encrypted, and the KSN. */
	@ResponseDef
	public static class Result extends PlainSwipRequest.Result {
		/**
		 * Index 8 follows fields 0 to 7 of PlainSwipRequest.Result, so both answers share that
		 * first part. A field added there shifts these two.
		 */
		@PacketField(index = 8, description = "KSN", maxLength = 255, converter = OptionalBytesSerializer.class)
		private byte[] ksn;

		/**
		 * Empty in the answers described above.
		 */
		@PacketField(index = 9, description = "extra information", maxLength = 255, converter = OptionalBytesSerializer.class)
		private byte[] extInfo;

		public byte[] getKsn() {
			return ksn;
		}

		public byte[] getExtInfo() {
			return extInfo;
		}
	}
}
