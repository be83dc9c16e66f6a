package com.newland.device.command.cardreader.open;

import com.newland.me.cmd.cardreader.search.OpenCardReaderCommand;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.cardreader.SearchCardRule;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.ResponseDef;

/**
 * {@link OpenCardReaderCommand} under the name some modules use; its answer "01" (a card was seen
 * but reading it failed) comes as a {@link CardReaderFailureResponse}. The search rule is the
 * terminal's usual order and is not sent.
 */
@CommandDef(code = { 0x1C, 0x01 }, response = OpenCardReaderRequest.OpenCardReaderResponse.class)
public class OpenCardReaderRequest extends OpenCardReaderCommand {
	// This is the answer code for a card that was seen but could not be read.
	private static final String READ_FAILED = "01";

	// searchCardRule is never passed on, so the terminal searches its readers in its usual order.
	public OpenCardReaderRequest(String description, ModuleType[] readerTypes, boolean ignoreSwipeFailure,
			boolean isRechecking, int timeout, SearchCardRule searchCardRule) {
		super(description, readerTypes, ignoreSwipeFailure, isRechecking, timeout);
	}

	public OpenCardReaderRequest(String description, ModuleType[] readerTypes, boolean ignoreSwipeFailure,
			SwiperReadModel[] checkTrackdataItems, int timeout) {
		super(description, readerTypes, ignoreSwipeFailure, checkTrackdataItems, timeout);
	}

	@Override
	protected Class<? extends AbstractResponse> getResponseClass(String responseCode) {
		// Only "01" is remapped. Every other code, success included, is parsed as the parent class
		// decides.
		return READ_FAILED.equals(responseCode) ? CardReaderFailureResponse.class : super.getResponseClass(responseCode);
	}

	/** The answer when a card was read. */
	@ResponseDef
	public static class OpenCardReaderResponse extends OpenCardReaderCommand.OpenCardReaderResponse {
	}

	/** The answer when a card was seen but reading it failed. */
	@ResponseDef
	public static class CardReaderFailureResponse extends OpenCardReaderResponse {

		@Override
		public boolean isSuccess() {
			// True only for "01". That lets the framework parse this answer as a response instead
			// of raising an error, and getException carries the failure.
			return READ_FAILED.equals(getResponseCode());
		}

		/** The failure, for the listener that hears it in place of a result. */
		public Exception getException() {
			// A new exception is built on each call and is returned, not thrown. The card result
			// type comes from the parsed answer.
			return new DeviceRTException(-103, "reading the card failed: " + getResult().getCardResultType());
		}
	}
}
