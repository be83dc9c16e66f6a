package com.newland.me.cmd.cardreader.search;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.cardreader.CardResultType;
import com.newland.mtype.module.common.cardreader.OpenCardReaderResult;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Opens the terminal's card readers and waits for a card to be swiped, inserted or tapped.
 * Request: the text shown while waiting (length byte, then up to 255 bytes GBK; empty for none);
 * the readers to open (1 byte, {@link ReaderTypesConverter} bits: 0x01 magnetic stripe, 0x02 chip
 * slot, 0x04 contactless); ignore a failed stripe check (1 byte, 0/1); refuse the swipe of a chip
 * card (1 byte, 0/1: with 1 a swiped stripe whose service code starts with 2 or 6 does not end the
 * wait, the card must be inserted); the tracks a swipe must carry to count (1 byte,
 * {@link TrackItemsConverter} bits, 0 for no check); the timeout (2 bytes, seconds). Answer "00",
 * a card was seen: the reader that saw it (1 byte, the same bits, one set) and, for a swipe or a
 * contactless card, the result (1 byte, {@link CardResultTypeConverter}: 0x00 swipe ok, 0x01 swipe
 * failed (a stripe it could not read, or without the tracks to check), 0x02-0x04 the contactless
 * card's type, 0x05 several contactless cards), left out for a chip card. Answer "01"
 * ({@link K21OpenResponse}): the same fields, for a card seen but not read. No card within the
 * timeout: an error answer. The terminal shows the text while it waits; stopped (a reset or the
 * command cancelled) before a card was seen, it answers "00" with no reader bit set.
 */
@CommandDef(code = { 0x1C, 0x01 }, response = OpenCardReaderCommand.OpenCardReaderResponse.class)
public class OpenCardReaderCommand extends AbstractCommand<OpenCardReaderCommand.OpenCardReaderResponse> {
	/** The answer code of {@link K21OpenResponse}. */
	private static final String READ_FAILED = "01";

	// This is GBK text after a one-byte length, so it is at most 255 bytes; empty shows no text
	// while waiting.
	@PacketField(index = 0, description = "text shown", maxLength = 255)
	private String description;
	@PacketField(index = 1, description = "readers", minLength = 1, maxLength = 1, converter = ReaderTypesConverter.class)
	private ModuleType[] readerTypes;
	@PacketField(index = 2, description = "ignore stripe check failure", minLength = 1, maxLength = 1)
	private boolean ignoreSwipeFailure;
	// When true, a swiped stripe whose service code starts with 2 or 6 does not end the wait, and
	// the card must be inserted.
	@PacketField(index = 3, description = "refuse chip card swipe", minLength = 1, maxLength = 1)
	private boolean isRechecking;
	// Only the second constructor sets this; 0 on the wire means no track check.
	@PacketField(index = 4, description = "tracks to check", minLength = 1, maxLength = 1, converter = TrackItemsConverter.class)
	private SwiperReadModel[] checkTrackdataItems;
	// This is two bytes of seconds; no card within it brings an error answer.
	@PacketField(index = 5, description = "timeout (s)", minLength = 2, maxLength = 2)
	private int timeout;

	// This constructor leaves the tracks to check unset, and the other leaves the chip-swipe
	// refusal false, so no call sets both.
	public OpenCardReaderCommand(String description, ModuleType[] readerTypes, boolean ignoreSwipeFailure,
			boolean isRechecking, int timeout) {
		this.description = description;
		this.readerTypes = readerTypes;
		this.ignoreSwipeFailure = ignoreSwipeFailure;
		this.isRechecking = isRechecking;
		this.timeout = timeout;
	}

	public OpenCardReaderCommand(String description, ModuleType[] readerTypes, boolean ignoreSwipeFailure,
			SwiperReadModel[] checkTrackdataItems, int timeout) {
		this.description = description;
		this.readerTypes = readerTypes;
		this.ignoreSwipeFailure = ignoreSwipeFailure;
		this.checkTrackdataItems = checkTrackdataItems;
		this.timeout = timeout;
	}

	@Override
	protected Class<? extends AbstractResponse> getResponseClass(String responseCode) {
		// An answer coded 01 carries the same fields as a read card, so it decodes as
		// K21OpenResponse; every other code decodes as the command definition says.
		return READ_FAILED.equals(responseCode) ? K21OpenResponse.class : super.getResponseClass(responseCode);
	}

	/** The answer when a card was read: the reader that saw it and how the read went. */
	@ResponseDef
	public static class OpenCardReaderResponse extends AbstractResponse {
		/**
		 * Exactly one bit is set when a card was seen; none is set when a reset or cancel stopped
		 * the wait.
		 */
		@PacketField(index = 0, description = "readers", minLength = 1, maxLength = 1, converter = ReaderTypesConverter.class)
		private ModuleType[] readerTypes;
		/**
		 * The answer leaves this byte out for a chip card, so there is then no result to read.
		 */
		@PacketField(index = 1, description = "result", minLength = 1, maxLength = 1, converter = CardResultTypeConverter.class)
		private CardResultType cardResultType;

		public ModuleType[] getReaderTypes() {
			return readerTypes;
		}

		public OpenCardReaderResult getResult() {
			return new OpenCardReaderResult(readerTypes, cardResultType);
		}
	}

	/** The answer when a card was seen but reading it failed. */
	@ResponseDef
	public static class K21OpenResponse extends OpenCardReaderResponse {

		@Override
		public boolean isSuccess() {
			// A 01 answer counts as success here, so its fields are read like those of a read
			// card.
			return READ_FAILED.equals(getResponseCode());
		}
	}
}
