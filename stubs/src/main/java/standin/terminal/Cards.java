package standin.terminal;

/**
 * The terminal stand-in's card readers: magnetic stripe, chip and contactless cards.
 */
public class Cards {
	private final Terminal terminal;

	Cards(Terminal terminal) {
		this.terminal = terminal;
	}
}
