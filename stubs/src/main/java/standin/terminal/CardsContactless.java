package standin.terminal;

import java.util.Arrays;

/**
 * STAND-IN part of the terminal's card readers (see {@link Cards}): a contactless card. It has a
 * kind (type A or B CPU card, or Mifare One), a serial number and its answer to the power-on (ATS,
 * or ATQA for a Mifare card). A CPU card answers APDUs with the chip given to it; a Mifare One
 * card has 16 sectors of 4 blocks, the last block of each its trailer (key A, access bits FF078069,
 * key B; keys FFFFFFFFFFFF at first; read back with key A as zeros). A value block holds the value
 * (4 bytes, least significant first), its complement and the value again, then the address byte,
 * its complement, the address and its complement.
 * <p>
 * Public API: the constructor, {@link #keys}, {@link #block(int, byte[])}, {@link #value},
 * {@link #getBlock}, {@link #chip}/{@link #getChip}; for another reader (the external pin pad's):
 * {@link #type}, {@link #serial}, {@link #authenticates}, {@link #read}, {@link #add}.
 */
public class CardsContactless {
	/** The kinds, as the terminal codes them. */
	public static final int TYPE_A = 0x01, TYPE_B = 0x02, MIFARE = 0x04;

	public final int type;
	public final byte[] serial;
	final byte[] answer;
	private final byte[][] blocks = new byte[64][];
	private volatile CardsChip chip;

	public CardsContactless(int type, byte[] serial, byte[] answer) {
		this.type = type;
		this.serial = serial.clone();
		this.answer = answer.clone();
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = new byte[16];
		}
		byte[] key = KeysDukpt.hex("FFFFFFFFFFFF");
		for (int sector = 0; sector < 16; sector++) {
			keys(sector, key, key);
		}
	}

	/** Sets the keys of a Mifare sector (in its trailer). */
	public synchronized CardsContactless keys(int sector, byte[] keyA, byte[] keyB) {
		blocks[sector * 4 + 3] = Keys.concat(Keys.concat(keyA, KeysDukpt.hex("FF078069")), keyB);
		return this;
	}

	/** Sets a Mifare block (16 bytes). */
	public synchronized CardsContactless block(int n, byte[] data) {
		blocks[n] = data.clone();
		return this;
	}

	/** Makes a Mifare block a value block holding the value. */
	public CardsContactless value(int n, int value) {
		return block(n, valueBlock(n, value));
	}

	/** A Mifare block as it is on the card. */
	public synchronized byte[] getBlock(int n) {
		return blocks[n].clone();
	}

	/** The chip that answers the APDUs of this card (a type A or B CPU card). */
	public CardsContactless chip(CardsChip chip) {
		this.chip = chip;
		return this;
	}

	/** The chip that answers the APDUs of this card; null for a Mifare card. */
	public CardsChip getChip() {
		return chip;
	}

	/** Whether the key is the key A (or B) of the sector of block n. */
	public synchronized boolean authenticates(boolean keyB, byte[] key, int n) {
		// This stub never checks the access bits, so the right key opens every block of its
		// sector. On a Mifare Classic card, the access bits limit what each key may do.
		byte[] trailer = blocks[n / 4 * 4 + 3];
		return Arrays.equals(key, Arrays.copyOfRange(trailer, keyB ? 10 : 0, keyB ? 16 : 6));
	}

	/** A block as a reader reads it: a trailer with its key A as zeros. */
	public synchronized byte[] read(int n) {
		byte[] b = blocks[n].clone();
		if (n % 4 == 3) {
			Arrays.fill(b, 0, 6, (byte) 0);
		}
		return b;
	}

	/** Adds delta to value block n; false when it is no value block or the value would go below zero. */
	public synchronized boolean add(int n, long delta) {
		byte[] b = blocks[n];
		for (int i = 0; i < 4; i++) {
			if (b[i] != (byte) ~b[i + 4] || b[i] != b[i + 8]) {
				return false;
			}
		}
		if (b[12] != (byte) ~b[13] || b[12] != b[14] || b[12] != (byte) ~b[15]) {
			return false;
		}
		long value = (b[0] & 0xff | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (long) (b[3] & 0xff) << 24) + delta;
		if (value < 0 || value > Integer.MAX_VALUE) {
			return false;
		}
		blocks[n] = valueBlock(b[12] & 0xff, (int) value);
		return true;
	}

	private static byte[] valueBlock(int address, int value) {
		byte[] b = new byte[16];
		for (int i = 0; i < 4; i++) {
			b[i] = b[i + 8] = (byte) (value >> (8 * i));
			b[i + 4] = (byte) ~b[i];
		}
		b[12] = b[14] = (byte) address;
		b[13] = b[15] = (byte) ~address;
		return b;
	}
}
