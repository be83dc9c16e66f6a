package standin.terminal;

/**
 * The terminal stand-in's key store: main, working and DUKPT keys, PIN blocks and MACs.
 */
public class Keys {
	private final Terminal terminal;

	Keys(Terminal terminal) {
		this.terminal = terminal;
	}
}
