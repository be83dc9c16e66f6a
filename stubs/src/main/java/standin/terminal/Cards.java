package standin.terminal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the terminal's card readers (part of the card terminal, which is not rebuilt): the
 * magnetic stripe reader, the chip card slot and the contactless reader, holding the card the
 * example or test presents. It answers:
 * <ul>
 * <li>1C01 wait for a card: at once when a card is there (a chip card inserted, a contactless card
 * in the field, a swipe not yet reported), else when one comes; "07" when none came in time. A
 * failed swipe, or one without the tracks asked for, is answered with result 01; a failed swipe is
 * passed over when failures are ignored, and a stripe with service code 2xx or 6xx when the swipe
 * of chip cards is refused. Stopped (reset or the SDK's cancel) before a card came: no reader. 1C02
 * closes the readers: a swipe not yet reported is dropped and the text shown cleared.</li>
 * <li>1E01 to 1E03 the tracks of the last card swiped, in clear or encrypted under the track key
 * (1E02 with no card swiped goes to {@link Keys#swipeWithoutCard}): with the data working key at
 * the index (track 1 stays in clear), or with the data key of the next KSN of the DUKPT key there,
 * as the swiper commands describe. No such key: "43".</li>
 * <li>2001 to 2005 the chip card: slot state, power on (its ATR), power off, APDUs.</li>
 * <li>2101 to 2111 the contactless card: power on or search (waiting up to the time given; no card:
 * kind 00 and no serial number), activation, anticollision and selection, APDUs, power off, and
 * the Mifare operations with keys stored in the terminal or sent along.</li>
 * </ul>
 * Other faults (no card, card not powered, block not authenticated, wrong key, no stored key, not a
 * value block): "02".
 * <p>
 * Public API: {@link #swipe}, {@link #swipeFailed}, {@link #insert}, {@link #tap}, {@link #remove},
 * {@link #getChipCard}, {@link #getContactlessCard}, {@link #getLastReader}.
 */
public class Cards {
	/** The reader that read the last card (as the EMV commands code it). */
	public static final int NONE = 0, STRIPE = 1, CHIP = 2, CONTACTLESS = 3;

	private static final Charset GBK = Charset.forName("GBK");
	private static final String FAULT = "02", TIMEOUT = "07", NO_KEY = "43";

	private final Terminal terminal;
	private String[] swiped;
	private boolean swipeToReport;
	private CardsChip chip;
	private boolean chipPowered;
	private CardsContactless contactless;
	private boolean contactlessPowered;
	private int authenticatedSector = -1;
	private final Map<Integer, byte[]> mifareKeys = new HashMap<Integer, byte[]>();
	private byte[] loadedKey;
	private volatile int lastReader;

	Cards(Terminal terminal) {
		this.terminal = terminal;
		terminal.on(0x1C01, f -> {
			Keys.In in = new Keys.In(f);
			String text = new String(in.var1(), GBK);
			int readers = in.u8();
			boolean ignoreFailure = in.u8() != 0;
			boolean refuseChipSwipe = in.u8() != 0;
			int tracks = in.u8();
			long end = System.currentTimeMillis() + in.u16() * 1000L;
			if (!text.isEmpty()) {
				terminal.show(text);
			}
			terminal.defer(0x1C01, () -> awaitCard(readers, ignoreFailure, refuseChipSwipe, tracks, end));
			return null;
		});
		terminal.on(0x1C02, f -> {
			synchronized (this) {
				swipeToReport = false;
			}
			terminal.show("");
			return new byte[0];
		});
		terminal.on(0x1E01, f -> tracks(new Keys.In(f).var1(), 0, null));
		terminal.on(0x1E02, f -> {
			Keys.In in = new Keys.In(f);
			byte[] models = in.var1();
			int index = in.u8();
			in.var1();
			int algorithm = in.u8();
			synchronized (this) {
				if (swiped == null) {
					return terminal.keys.swipeWithoutCard(f);
				}
			}
			byte[][] key = trackKey(algorithm, index);
			return Keys.concat(tracks(models, algorithm, key[0]), new Keys.Out().var1(key[1]).var1(null).bytes());
		});
		terminal.on(0x1E03, f -> {
			Keys.In in = new Keys.In(f);
			String track = new String(in.var1(), GBK);
			in.var1();
			int index = in.u8();
			int algorithm = in.u8();
			byte[][] key = trackKey(algorithm, index);
			return new Keys.Out().u8(0x00).var1(encrypt(algorithm, key[0], track)).var1(key[1]).var1(null).bytes();
		});

		terminal.on(0x2001, f -> new byte[0]);
		terminal.on(0x2002, f -> new byte[] { (byte) (getChipCard() != null ? 0x01 : 0x00) });
		terminal.on(0x2003, f -> {
			synchronized (this) {
				if (chip == null) {
					throw new Terminal.TerminalError(FAULT);
				}
				chipPowered = true;
				return new Keys.Out().var1(chip.getAtr()).bytes();
			}
		});
		terminal.on(0x2004, f -> {
			synchronized (this) {
				chipPowered = false;
			}
			return new byte[0];
		});
		terminal.on(0x2005, f -> {
			Keys.In in = new Keys.In(f);
			in.u8();
			in.u8();
			byte[] apdu = in.var2();
			CardsChip card;
			synchronized (this) {
				card = chipPowered ? chip : null;
			}
			if (card == null) {
				throw new Terminal.TerminalError(FAULT);
			}
			return new Keys.Out().var2(card.exchange(apdu)).bytes();
		});

		terminal.on(0x2101, f -> {
			Keys.In in = new Keys.In(f);
			return findContactless(0x2101, in.u8(), in.u8(), true);
		});
		terminal.on(0x210C, f -> {
			Keys.In in = new Keys.In(f);
			return findContactless(0x210C, in.u8(), in.u8(), false);
		});
		terminal.on(0x2110, f -> {
			Keys.In in = new Keys.In(f);
			return findContactless(0x2110, in.u8(), in.u8(), true);
		});
		terminal.on(0x2111, f -> {
			synchronized (this) {
				CardsContactless card = present();
				if (card.type == CardsContactless.MIFARE) {
					throw new Terminal.TerminalError(FAULT);
				}
				contactlessPowered = true;
				return new Keys.Out().u8(card.type).var1(card.serial).bytes();
			}
		});
		terminal.on(0x2102, f -> {
			synchronized (this) {
				contactlessPowered = false;
				authenticatedSector = -1;
			}
			return new byte[0];
		});
		terminal.on(0x2103, f -> {
			CardsChip card;
			synchronized (this) {
				card = contactlessPowered && contactless != null ? contactless.getChip() : null;
			}
			if (card == null) {
				throw new Terminal.TerminalError(FAULT);
			}
			return new Keys.Out().var2(card.exchange(new Keys.In(f).var2())).bytes();
		});
		terminal.on(0x2104, f -> {
			synchronized (this) {
				mifareKeys.put(keyMode(f[0]) << 8 | (f[1] & 0xff), Arrays.copyOfRange(f, 2, 8));
			}
			return new byte[0];
		});
		terminal.on(0x2105, f -> {
			synchronized (this) {
				loadedKey = mifareKeys.get(keyMode(f[0]) << 8 | (f[1] & 0xff));
				if (loadedKey == null) {
					throw new Terminal.TerminalError(FAULT);
				}
			}
			return new byte[0];
		});
		terminal.on(0x2106, f -> {
			Keys.In in = new Keys.In(Arrays.copyOfRange(f, 1, f.length));
			byte[] serial = in.var1();
			synchronized (this) {
				return authenticate(keyMode(f[0]), loadedKey, in.u8(), serial);
			}
		});
		terminal.on(0x2107, f -> {
			Keys.In in = new Keys.In(Arrays.copyOfRange(f, 8, f.length));
			return authenticate(keyMode(f[0]), Arrays.copyOfRange(f, 1, 7), f[7] & 0xff, in.var1());
		});
		terminal.on(0x2108, f -> {
			int block = f[0] & 0xff;
			return authenticated(block).read(block);
		});
		terminal.on(0x2109, f -> {
			int block = f[0] & 0xff;
			// Any block can be written here, including block 0 and the sector trailers. A Mifare
			// Classic card keeps block 0 read-only and lets the trailer's access bits decide
			// writes to a trailer.
			authenticated(block).block(block, Arrays.copyOfRange(f, 1, 17));
			return new byte[0];
		});
		terminal.on(0x210A, f -> changeValue(f, 1));
		terminal.on(0x210B, f -> changeValue(f, -1));
		terminal.on(0x210D, f -> {
			synchronized (this) {
				return new Keys.Out().var1(present().serial).bytes();
			}
		});
		terminal.on(0x210E, f -> {
			synchronized (this) {
				if (!Arrays.equals(present().serial, new Keys.In(f).var1())) {
					throw new Terminal.TerminalError(FAULT);
				}
			}
			return new byte[0];
		});
		terminal.on(0x210F, f -> {
			synchronized (this) {
				present();
			}
			return new byte[0];
		});
	}

	// ---- public API ----

	/**
	 * The person swipes a card: its tracks as on the stripe without sentinels (null for a track the
	 * card does not have), e.g. track 2 "6222000000000000018=2512101000000000".
	 */
	public synchronized void swipe(String track1, String track2, String track3) {
		swiped = new String[] { track1, track2, track3 };
		swipeToReport = true;
		notifyAll();
	}

	/** The person swipes a card the reader cannot read. */
	public synchronized void swipeFailed() {
		swiped = null;
		swipeToReport = true;
		notifyAll();
	}

	/** The person inserts a chip card. */
	public synchronized void insert(CardsChip card) {
		chip = card;
		chipPowered = false;
		notifyAll();
	}

	/** The person holds a contactless card to the reader. */
	public synchronized void tap(CardsContactless card) {
		contactless = card;
		contactlessPowered = false;
		authenticatedSector = -1;
		notifyAll();
	}

	/** The person takes every card away (and the tracks of the last swipe are dropped). */
	public synchronized void remove() {
		swiped = null;
		swipeToReport = false;
		chip = null;
		chipPowered = false;
		contactless = null;
		contactlessPowered = false;
		authenticatedSector = -1;
	}

	/** The chip card in the slot; null if none. */
	public synchronized CardsChip getChipCard() {
		return chip;
	}

	/** The contactless card in the field; null if none. */
	public synchronized CardsContactless getContactlessCard() {
		return contactless;
	}

	/** The reader that read the last card found by a wait for a card: {@link #STRIPE}, {@link #CHIP}, {@link #CONTACTLESS}, or {@link #NONE}. */
	public int getLastReader() {
		return lastReader;
	}

	// ---- the card reader ----

	/**
	 * Waits until a card is on one of the readers (bits: 01 stripe, 02 chip, 04 contactless) and
	 * gives the answer: the reader and, but for a chip card, the result.
	 */
	private synchronized byte[] awaitCard(int readers, boolean ignoreFailure, boolean refuseChipSwipe, int tracks,
			long end) throws Terminal.TerminalError {
		try {
			while (true) {
				if ((readers & 0x02) != 0 && chip != null) {
					lastReader = CHIP;
					return new byte[] { 0x02 };
				}
				if ((readers & 0x04) != 0 && contactless != null) {
					lastReader = CONTACTLESS;
					int kind = contactless.type;
					return new byte[] { 0x04, (byte) (kind == CardsContactless.TYPE_A ? 0x02 : kind == CardsContactless.TYPE_B ? 0x03 : 0x04) };
				}
				if ((readers & 0x01) != 0 && swipeToReport) {
					swipeToReport = false;
					boolean read = swiped != null;
					for (int i = 0; read && i < 3; i++) {
						read = (tracks & (1 << i)) == 0 || swiped[i] != null;
					}
					String service = read && swiped[1] != null ? serviceCode(swiped[1]) : "";
					boolean chipStripe = service.startsWith("2") || service.startsWith("6");
					if (read && !(refuseChipSwipe && chipStripe) || !read && !ignoreFailure) {
						lastReader = STRIPE;
						return new byte[] { 0x01, (byte) (read ? 0x00 : 0x01) };
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new Terminal.TerminalError(TIMEOUT);
				}
				wait(left);
			}
		} catch (InterruptedException e) {
			return new byte[] { 0x00 };
		}
	}

	// ---- the swiper ----

	/**
	 * The fields of a track read up to the service code: result, account, tracks returned, the
	 * three tracks (encrypted with the algorithm under key, or in clear with key null), expiry date,
	 * service code.
	 */
	private byte[] tracks(byte[] models, int algorithm, byte[] key) throws Terminal.TerminalError {
		String[] t;
		synchronized (this) {
			t = swiped;
		}
		Keys.Out out = new Keys.Out();
		if (t == null) {
			return out.u8(0x01).var1(null).var1(null).var1(null).var1(null).var1(null).raw(new byte[7]).bytes();
		}
		byte[][] data = new byte[3][];
		ByteArrayOutputStream returned = new ByteArrayOutputStream();
		for (byte m : models) {
			int i = m - 1;
			if (i >= 0 && i < 3 && t[i] != null) {
				returned.write(m);
				data[i] = key == null || algorithm == 0x01 && i == 0 ? t[i].getBytes(GBK) : encrypt(algorithm, key, t[i]);
			}
		}
		String track2 = t[1] == null ? "" : t[1];
		int sep = track2.indexOf('=');
		String pan = sep < 0 ? "" : track2.substring(0, sep);
		String expiry = sep < 0 ? "" : track2.substring(sep + 1, Math.min(sep + 5, track2.length()));
		return out.u8(0x00).var1(pan.getBytes(GBK)).var1(returned.toByteArray()).var1(data[0]).var1(data[1])
				.var1(data[2]).raw(Arrays.copyOf(expiry.getBytes(GBK), 4)).raw(Arrays.copyOf(serviceCode(track2).getBytes(GBK), 3))
				.bytes();
	}

	/**
	 * The track key of an algorithm (01 the data working key at the index; 02, 03 the data key of
	 * the next KSN of the DUKPT key there) and the KSN (null for 01).
	 */
	private byte[][] trackKey(int algorithm, int index) throws Terminal.TerminalError {
		Keys keys = terminal.keys;
		byte[] key;
		byte[] ksn = null;
		if (algorithm == 0x01) {
			key = keys.key(Keys.DATA, index);
		} else {
			ksn = keys.nextKsn(index);
			key = ksn == null ? null : KeysDukpt.dataKey(keys.dukptKey(index));
		}
		if (key == null) {
			throw new Terminal.TerminalError(NO_KEY);
		}
		return new byte[][] { key, ksn };
	}

	/**
	 * A track encrypted with the algorithm. 01: the text ('=' as 'D', an odd length padded with F)
	 * read as hex; the 8 bytes that end one byte before its end (a shorter track: all but its last
	 * byte, padded with FF) encrypted 3DES-ECB in their place; the hex text without the F added.
	 * 02, 03: the ASCII text padded with 00 to whole blocks, 3DES-CBC with a zero IV.
	 */
	private static byte[] encrypt(int algorithm, byte[] key, String track) {
		if (algorithm != 0x01) {
			byte[] text = track.getBytes(GBK);
			return Keys.cbc(key, null, Arrays.copyOf(text, (text.length + 7) / 8 * 8), true);
		}
		String hex = track.replace('=', 'D');
		boolean odd = hex.length() % 2 == 1;
		byte[] b = KeysDukpt.hex(odd ? hex + "F" : hex);
		byte[] last = new byte[] { b[b.length - 1] };
		if (b.length > 8) {
			byte[] block = Keys.ecb(key, Arrays.copyOfRange(b, b.length - 9, b.length - 1), true);
			System.arraycopy(block, 0, b, b.length - 9, 8);
		} else {
			byte[] block = Arrays.copyOf(b, 8);
			Arrays.fill(block, b.length - 1, 8, (byte) 0xFF);
			b = Keys.concat(Keys.ecb(key, block, true), last);
		}
		String out = Keys.hex(b);
		return (odd ? out.substring(0, out.length() - 1) : out).getBytes(GBK);
	}

	/** The service code of a track 2: the 3 digits after the expiry date. */
	private static String serviceCode(String track2) {
		int sep = track2.indexOf('=');
		return sep < 0 ? "" : track2.substring(Math.min(sep + 5, track2.length()), Math.min(sep + 8, track2.length()));
	}

	// ---- the contactless reader ----

	/**
	 * Waits up to the seconds given for a contactless card of one of the kinds (bits) and answers
	 * it, powered on if power: kind, serial number, answer to the power-on; no card: kind 00.
	 */
	private byte[] findContactless(int code, final int kinds, int seconds, final boolean power) {
		final long end = System.currentTimeMillis() + seconds * 1000L;
		terminal.defer(code, () -> {
			synchronized (Cards.this) {
				try {
					long left;
					while ((contactless == null || (contactless.type & kinds) == 0)
							&& (left = end - System.currentTimeMillis()) > 0) {
						Cards.this.wait(left);
					}
				} catch (InterruptedException e) {
					// stopped: no card
				}
				CardsContactless card = contactless;
				if (card == null || (card.type & kinds) == 0) {
					return new Keys.Out().u8(0x00).var1(null).var1(null).bytes();
				}
				contactlessPowered |= power;
				authenticatedSector = -1;
				return new Keys.Out().u8(card.type).var1(card.serial).var1(card.answer).bytes();
			}
		});
		return null;
	}

	private CardsContactless present() throws Terminal.TerminalError {
		if (contactless == null) {
			throw new Terminal.TerminalError(FAULT);
		}
		return contactless;
	}

	/** 0 for key A (codes 00, 60), 1 for key B (01, 61). */
	private static int keyMode(byte code) {
		return code & 0x01;
	}

	private synchronized byte[] authenticate(int mode, byte[] key, int block, byte[] serial) throws Terminal.TerminalError {
		CardsContactless card = present();
		authenticatedSector = -1;
		if (!contactlessPowered || key == null || serial.length > 0 && !Arrays.equals(serial, card.serial)
				|| !card.authenticates(mode == 1, key, block)) {
			throw new Terminal.TerminalError(FAULT);
		}
		authenticatedSector = block / 4;
		return new byte[0];
	}

	/** The card, when the sector of the block is authenticated. */
	private synchronized CardsContactless authenticated(int block) throws Terminal.TerminalError {
		if (!contactlessPowered || contactless == null || authenticatedSector != block / 4) {
			throw new Terminal.TerminalError(FAULT);
		}
		return contactless;
	}

	/** 210A/210B: block, amount (4 bytes, least significant first). */
	private byte[] changeValue(byte[] f, int sign) throws Terminal.TerminalError {
		int block = f[0] & 0xff;
		long amount = (f[1] & 0xff) | (f[2] & 0xff) << 8 | (f[3] & 0xff) << 16 | (long) (f[4] & 0xff) << 24;
		if (!authenticated(block).add(block, sign * amount)) {
			throw new Terminal.TerminalError(FAULT);
		}
		return new byte[0];
	}
}
