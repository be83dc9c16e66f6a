package standin.terminal;

/**
 * The terminal stand-in's display, keypad, buzzer, indicator light and security chip.
 */
public class Display {
	private final Terminal terminal;

	Display(Terminal terminal) {
		this.terminal = terminal;
	}
}
