package standin.terminal;

/**
 * The parts of the terminal stand-in that only the secure chip built into an Android POS has (part
 * of the terminal stand-in, put on it by the chip link): it answers the key sound (2901: one byte,
 * 0x01 on, 0x00 off) and the IM81 confirmation (2902: no fields), and keeps what they set.
 */
public class PosChip {
	private volatile boolean keySound = true;
	private volatile int im81Confirmations;

	public PosChip(Terminal terminal) {
		terminal.on(0x2901, new Terminal.Handler() {
			public byte[] handle(byte[] fields) throws Terminal.TerminalError {
				if (fields.length != 1 || (fields[0] & 0xfe) != 0) {
					throw new Terminal.TerminalError("02");
				}
				keySound = fields[0] == 1;
				return new byte[0];
			}
		});
		terminal.on(0x2902, new Terminal.Handler() {
			public byte[] handle(byte[] fields) {
				im81Confirmations++;
				return new byte[0];
			}
		});
	}

	/** Whether the keys sound when pressed. */
	public boolean isKeySound() {
		return keySound;
	}

	/** How many IM81 confirmations the chip was given. */
	public int getIm81Confirmations() {
		return im81Confirmations;
	}
}
