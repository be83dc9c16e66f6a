package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.lcd.DispType;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * The keys of the terminal: read one key, or let the user type an amount, a number, a text or a
 * password under two prompt lines; the typed value reaches the listener.
 */
public interface KeyBoard extends Module {

	/** Reads one key, waiting as long as it takes. */
	byte read();

	/** Reads one key within the time. */
	byte read(long timeout, TimeUnit unit);

	/** The keys pressed, as a stream. */
	InputStream getInputStream(long timeout);

	/** Lets the user type an amount. */
	void readAmt(DispType dispType, String promptFirstLine, String promptSecondLine, int minLength, int maxLength,
			long timeout, TimeUnit unit, DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> listener);

	/** Lets the user type a text. */
	void readString(DispType dispType, String promptFirstLine, String promptSecondLine, int minLength,
			int maxLength, long timeout, TimeUnit unit, DeviceEventListener<KeyBoardReadingEvent<String>> listener);

	/** Lets the user type a number. */
	void readNumber(DispType dispType, String promptFirstLine, String promptSecondLine, int minLength,
			int maxLength, long timeout, TimeUnit unit, DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> listener);

	/** Lets the user type a password; the terminal shows it masked. */
	void readPwd(DispType dispType, String promptFirstLine, String promptSecondLine, int minLength, int maxLength,
			long timeout, TimeUnit unit, DeviceEventListener<KeyBoardReadingEvent<String>> listener);

	/** Stops the input started last, if it still runs. */
	void cancelLastReading();
}
