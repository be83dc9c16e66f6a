package com.newland.me.command.keyboard;

import com.newland.me.command.lcd.DispTypeConverter;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

import java.math.BigDecimal;

/**
 * Lets the user type a value on the terminal's keys under two prompt lines. Request: the timeout
 * (4 bytes, milliseconds); the mode (1 byte: 1 amount, 2 number, 3 text, 4 password, shown
 * masked); the minimum and the maximum length (1 byte each); the display type (1 byte,
 * {@link DispTypeConverter}); the first and the second prompt line (length byte, then up to 255
 * bytes of GBK text each). Answer "00" ({@link InputResult}): the value typed (length byte, then up
 * to 255 bytes of GBK text; an amount as a decimal with a point, e.g. "12.34"; no field at all when
 * nothing was typed). When the input does not end well the terminal answers another two-digit
 * code ({@link InputError}): "06" when the user pressed cancel, others for a failure (e.g. a
 * timeout), followed by the value typed so far in the same form. The host may cancel the command.
 */
@CommandDef(code = { 0x22, 0x02 }, response = CmdInputData.InputResult.class)
public class CmdInputData extends AbstractCommand<CmdInputData.InputResult> {
	// Milliseconds in four bytes, e.g. 60000 gives the user a minute.
	@PacketField(index = 0, description = "timeout (ms)", minLength = 4, maxLength = 4)
	private int timeout;
	@PacketField(index = 1, description = "mode", minLength = 1, maxLength = 1)
	private int mode;
	// Both lengths are one byte (0 to 255). The value itself is at most 255 bytes of GBK.
	@PacketField(index = 2, description = "minimum length", minLength = 1, maxLength = 1)
	private int minLength;
	@PacketField(index = 3, description = "maximum length", minLength = 1, maxLength = 1)
	private int maxLength;
	@PacketField(index = 4, description = "display type", minLength = 1, maxLength = 1, converter = DispTypeConverter.class)
	private DispType dispType;
	// Each prompt line takes up to 255 bytes of GBK.
	@PacketField(index = 5, description = "first prompt line", maxLength = 255)
	private String firstLine;
	@PacketField(index = 6, description = "second prompt line", maxLength = 255)
	private String secondLine;

	public CmdInputData(int timeout, int mode, int minLength, int maxLength, DispType dispType, String firstLine,
			String secondLine) {
		this.timeout = timeout;
		this.mode = mode;
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.dispType = dispType;
		this.firstLine = firstLine;
		this.secondLine = secondLine;
	}

	@Override
	protected Class<? extends AbstractResponse> getResponseClass(String responseCode) {
		// Every code other than "00", cancel "06" included, is read as InputError. That way the
		// value typed so far is still available.
		return "00".equals(responseCode) ? InputResult.class : InputError.class;
	}

	/** The value typed, as the answers carry it. */
	public abstract static class InputValue extends AbstractResponse {
		@PacketField(index = 0, description = "value", maxLength = 255)
		private String value;

		public BigDecimal getAmount() {
			// No field gives null, and "12.34" gives 12.34 with scale 2. A value that is not a
			// decimal, as text input may be, throws NumberFormatException.
			return value == null ? null : new BigDecimal(value);
		}

		public BigDecimal getNumber() {
			// The same parse as getAmount(): "0012" gives 12. Use getString() to keep leading
			// zeros.
			return value == null ? null : new BigDecimal(value);
		}

		public String getString() {
			return value;
		}
	}

	/** The input ended with the value typed. */
	@ResponseDef
	public static class InputResult extends InputValue {
	}

	/** The input did not end well: its code (6 = cancelled by the user) and the value typed so far. */
	@ResponseDef
	public static class InputError extends InputValue {

		/** An answer of this form is a result of the input, not a failed command. */
		@Override
		public boolean isSuccess() {
			return true;
		}

		public int getCode() {
			// The two-digit code as a number, e.g. "06" gives 6.
			return Integer.parseInt(getResponseCode());
		}
	}
}
