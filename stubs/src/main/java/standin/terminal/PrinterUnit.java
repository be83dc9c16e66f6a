package standin.terminal;

/**
 * The terminal stand-in's printer: the paper it printed and its status.
 */
public class PrinterUnit {
	private final Terminal terminal;

	PrinterUnit(Terminal terminal) {
		this.terminal = terminal;
	}
}
