package standin.terminal;

/**
 * The terminal stand-in's EMV kernel: AIDs, CA keys, terminal parameters and the EMV steps.
 */
public class Emv {
	private final Terminal terminal;

	Emv(Terminal terminal) {
		this.terminal = terminal;
	}
}
