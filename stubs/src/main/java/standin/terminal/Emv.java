package standin.terminal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * STAND-IN for the terminal's EMV kernel (part of the card terminal, which is not rebuilt): the AID
 * parameter sets, CA public keys and terminal parameters it is given, and the EMV transaction it
 * runs on the chip card inserted or on the chip of the contactless card tapped ({@link EmvKernel}
 * has the steps). It answers:
 * <ul>
 * <li>2601 add an AID parameter set (BER-TLV: 9F06 the AID, DF70 the media, 00 contact or 01
 * contactless, none for both), replacing the set of the same AID; 2602 the AIDs stored (each one
 * length byte and the AID); 2603 the set stored for an AID; 2604 remove the set of an AID, or all
 * with no AID.</li>
 * <li>2605 add a CA public key (BER-TLV: 9F06 the RID, 9F22 the index, DF02 the modulus, DF04 the
 * exponent, DF03 a check value: the SHA-1 of RID, index, modulus and exponent), replacing the key
 * of the same RID and index; 2606 remove the keys of a RID and index, of a RID, or all.</li>
 * <li>2607 terminal parameters (BER-TLV): each tag kept, replacing its value. The kernel takes a
 * terminal tag (9F33, 9F35, 9F1A, 5F2A, 9F1E, 9F09) from these, else from the AID's set, else its
 * own default (E0F8C8, 22, 0156, 0156, "00000001", 0030).</li>
 * <li>2608 one EMV step, 2609 the second issuance, 260A end the transaction, 260B read tags of the
 * transaction (see {@link EmvKernel}); 260C the reader of the last card found
 * ({@link Cards#getLastReader()}: 01 stripe, 02 chip, 03 contactless; none: empty).</li>
 * <li>2701 a whole contactless (qPBOC) transaction on the card tapped (waiting for it up to the time
 * given, "07" when none came); 2702 and 2703 store and read the user parameters.</li>
 * </ul>
 * Errors: "02" an AID or CA key set without its AID/RID and index, an AID not stored, a step out of
 * order, no card; "41" a CA key whose check value does not match; "43" no PIN or data key at the
 * index given.
 * <p>
 * The card's part of GENERATE AC is played here, as the card stand-in answers only SELECT, GET
 * PROCESSING OPTIONS and READ RECORD: the card's application cryptogram key is derived from the
 * issuer master key ({@link #setIssuerKey}) with the PAN and PAN sequence number (EMV option A:
 * the 16 digits before the end of PAN and sequence number as 8 bytes, Y, give the key 3DES(IMK, Y)
 * and 3DES(IMK, Y XOR FF..FF)); the cryptogram 9F26 is the ANSI X9.19 MAC ({@link Keys#mac}, 00
 * padding) of the CDOL data under that key. The card's transaction counter (9F36) is kept here per
 * card.
 * <p>
 * Public API: {@link #addAid}, {@link #getAids}, {@link #getCaKeys}, {@link #getTerminalParams},
 * {@link #setIssuerKey}, {@link #cardKey}.
 */
public class Emv {
	private static final Charset GBK = Charset.forName("GBK");
	static final String FAULT = "02", CHECK_ERROR = "41", NO_KEY = "43", TIMEOUT = "07";

	final Terminal terminal;
	private final Map<String, byte[]> aids = new LinkedHashMap<String, byte[]>();
	private final Map<String, byte[]> caKeys = new LinkedHashMap<String, byte[]>();
	private final Map<Integer, byte[]> params = new LinkedHashMap<Integer, byte[]>();
	private final Map<CardsChip, Integer> atcs = new WeakHashMap<CardsChip, Integer>();
	private volatile byte[] issuerKey = KeysDukpt.hex("9E15204313F7318ACB79B90BD986AD29");
	private int sequence;
	private byte[] customParams = new byte[0];
	private EmvKernel transaction;

	Emv(Terminal terminal) {
		this.terminal = terminal;
		terminal.on(0x2601, f -> {
			if (!storeAid(new Req(f).var2())) {
				throw new Terminal.TerminalError(FAULT);
			}
			return new byte[0];
		});
		terminal.on(0x2602, f -> {
			Keys.Out out = new Keys.Out();
			for (byte[] aid : getAids()) {
				out.var1(aid);
			}
			return Tlv.withLength(out.bytes(), 2);
		});
		terminal.on(0x2603, f -> {
			byte[] set;
			synchronized (this) {
				set = aids.get(Keys.hex(new Req(f).var1()));
			}
			if (set == null) {
				throw new Terminal.TerminalError(FAULT);
			}
			return Tlv.withLength(set, 2);
		});
		terminal.on(0x2604, f -> {
			byte[] aid = new Req(f).var1();
			synchronized (this) {
				if (aid.length == 0) {
					aids.clear();
				} else {
					aids.remove(Keys.hex(aid));
				}
			}
			return new byte[0];
		});
		terminal.on(0x2605, f -> addCaKey(new Req(f).var2()));
		terminal.on(0x2606, f -> {
			Req in = new Req(f);
			String rid = Keys.hex(in.var1());
			String index = Keys.hex(in.var1());
			synchronized (this) {
				caKeys.keySet().removeIf(k -> k.startsWith(rid) && k.endsWith(index));
			}
			return new byte[0];
		});
		terminal.on(0x2607, f -> {
			Map<Integer, byte[]> set = EmvKernel.parse(new Req(f).var2());
			synchronized (this) {
				params.putAll(set);
			}
			return new byte[0];
		});
		terminal.on(0x2608, f -> {
			final Req in = new Req(f);
			terminal.defer(0x2608, () -> step(in));
			return null;
		});
		terminal.on(0x2609, f -> {
			EmvKernel t = current();
			return t.secondIssuance(EmvKernel.parse(new Req(f).var2()));
		});
		terminal.on(0x260A, f -> {
			synchronized (this) {
				transaction = null;
			}
			return new byte[0];
		});
		terminal.on(0x260B, f -> {
			byte[] tags = new Req(f).var2();
			EmvKernel t;
			synchronized (this) {
				t = transaction;
			}
			return Tlv.withLength(t == null ? new byte[0] : t.plain(tags), 2);
		});
		terminal.on(0x260C, f -> {
			int reader = terminal.cards.getLastReader();
			return new Keys.Out().var1(reader == Cards.NONE ? null : new byte[] { (byte) reader }).bytes();
		});
		terminal.on(0x2701, f -> {
			final Req in = new Req(f);
			terminal.defer(0x2701, () -> qpboc(in));
			return null;
		});
		terminal.on(0x2702, f -> {
			byte[] d = new Req(f).var2();
			synchronized (this) {
				customParams = d;
			}
			return new byte[0];
		});
		terminal.on(0x2703, f -> {
			synchronized (this) {
				return Tlv.withLength(customParams, 2);
			}
		});
	}

	// ---- public API ----

	/**
	 * Stores an AID parameter set (hex BER-TLV with 9F06, as 2601 takes it), as if the SDK had added
	 * it; false without 9F06.
	 */
	public boolean addAid(String tlvHex) {
		return storeAid(KeysDukpt.hex(tlvHex));
	}

	/** The AIDs stored, in the order they were added. */
	public synchronized List<byte[]> getAids() {
		List<byte[]> r = new ArrayList<byte[]>();
		for (String aid : aids.keySet()) {
			r.add(KeysDukpt.hex(aid));
		}
		return r;
	}

	/** The CA public keys stored, each as the TLV it was given in. */
	public synchronized List<byte[]> getCaKeys() {
		List<byte[]> r = new ArrayList<byte[]>();
		for (byte[] k : caKeys.values()) {
			r.add(k.clone());
		}
		return r;
	}

	/** The terminal parameters set (2607), by tag. */
	public synchronized Map<Integer, byte[]> getTerminalParams() {
		return new LinkedHashMap<Integer, byte[]>(params);
	}

	/** Sets the issuer master key (16 bytes) the cards' cryptogram keys are derived from. */
	public void setIssuerKey(byte[] key) {
		issuerKey = key.clone();
	}

	/** The application cryptogram key of a card: derived from the issuer master key with its PAN and PAN sequence number. */
	public byte[] cardKey(CardsChip card) {
		String pan = Keys.hex(card.tag(0x5A)).replace("F", "");
		byte[] seq = card.tag(0x5F34);
		String y = "0000000000000000" + pan + (seq == null ? "00" : Keys.hex(seq));
		byte[] block = KeysDukpt.hex(y.substring(y.length() - 16));
		byte[] inverted = block.clone();
		for (int i = 0; i < inverted.length; i++) {
			inverted[i] = (byte) ~inverted[i];
		}
		return Keys.concat(Keys.ecb(issuerKey, block, true), Keys.ecb(issuerKey, inverted, true));
	}

	// ---- for the kernel ----

	/** The AID parameter sets that serve a reader (contactless or not), by AID. */
	synchronized Map<String, byte[]> aidsFor(boolean contactless) {
		Map<String, byte[]> r = new LinkedHashMap<String, byte[]>();
		for (Map.Entry<String, byte[]> e : aids.entrySet()) {
			byte[] media = EmvKernel.parse(e.getValue()).get(0xDF70);
			if (media == null || media.length == 0 || media[0] == (contactless ? 1 : 0)) {
				r.put(e.getKey(), e.getValue());
			}
		}
		return r;
	}

	/** A terminal tag: the terminal parameter, else the AID set's value, else the default. */
	synchronized byte[] terminalTag(int tag, Map<Integer, byte[]> aidSet, byte[] dflt) {
		byte[] v = params.get(tag);
		if (v == null && aidSet != null) {
			v = aidSet.get(tag);
		}
		return v != null ? v : dflt;
	}

	/** The card's transaction counter, stepped. */
	synchronized int nextAtc(CardsChip card) {
		Integer atc = atcs.get(card);
		int next = (atc == null ? 0 : atc) + 1;
		atcs.put(card, next);
		return next;
	}

	/** The terminal's transaction sequence counter, stepped. */
	synchronized int nextSequence() {
		return ++sequence;
	}

	static String text(byte[] b) {
		return new String(b, GBK);
	}

	// ---- the commands ----

	private boolean storeAid(byte[] set) {
		byte[] aid = EmvKernel.parse(set).get(0x9F06);
		if (aid == null || aid.length == 0) {
			return false;
		}
		synchronized (this) {
			aids.put(Keys.hex(aid), set.clone());
		}
		return true;
	}

	private byte[] addCaKey(byte[] key) throws Terminal.TerminalError {
		Map<Integer, byte[]> t = EmvKernel.parse(key);
		byte[] rid = t.get(0x9F06), index = t.get(0x9F22), check = t.get(0xDF03);
		if (rid == null || index == null || index.length != 1) {
			throw new Terminal.TerminalError(FAULT);
		}
		if (check != null && check.length > 0) {
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			for (byte[] part : new byte[][] { rid, index, t.get(0xDF02), t.get(0xDF04) }) {
				d.write(part == null ? new byte[0] : part, 0, part == null ? 0 : part.length);
			}
			byte[] sha1;
			try {
				sha1 = MessageDigest.getInstance("SHA-1").digest(d.toByteArray());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			if (!Arrays.equals(check, sha1)) {
				throw new Terminal.TerminalError(CHECK_ERROR);
			}
		}
		synchronized (this) {
			caKeys.put(Keys.hex(rid) + Keys.hex(index), key.clone());
		}
		return new byte[0];
	}

	private synchronized EmvKernel current() throws Terminal.TerminalError {
		if (transaction == null) {
			throw new Terminal.TerminalError(FAULT);
		}
		return transaction;
	}

	/**
	 * 2608: step, reader, transaction type, operation, amount, other amount, forced online, select
	 * mode, application, multi-application selection, PIN settings, tags to answer, tags to
	 * encrypt, plain tags, encryption model, data key index.
	 */
	private byte[] step(Req in) throws Terminal.TerminalError {
		int step = in.u8();
		boolean contactless = in.u8() == 0x01;
		int transType = in.u8();
		in.u8();
		byte[] amount = in.fixed(6), other = in.fixed(6);
		boolean forced = in.u8() == 0x01;
		int selectMode = in.u8();
		byte[] aid = in.var1();
		boolean multi = in.u8() == 0x01;
		byte[] pinConfig = in.var2();
		EmvKernel t;
		if (step == 0x00) {
			t = new EmvKernel(this, card(contactless), contactless);
			synchronized (this) {
				transaction = t;
			}
		} else {
			t = current();
		}
		t.form(in.var2(), in.var1(), in.var1(), text(in.var1()), in.u8());
		t.terminalData(transType, amount, other, forced);
		switch (step) {
		case 0x00:
			t.select(selectMode == 0x01 ? aid : null, multi);
			break;
		case 0x01:
			t.read();
			break;
		case 0x04:
			t.verify(pinConfig);
			break;
		case 0x06:
			t.generateAc();
			break;
		default:
			throw new Terminal.TerminalError(FAULT);
		}
		return t.answer();
	}

	/**
	 * 2701: card type, data processing, amount, other amount, seconds, online PIN, multi-application
	 * selection, PIN settings, tags to answer, tags to encrypt, plain tags, model, data key index.
	 */
	private byte[] qpboc(Req in) throws Terminal.TerminalError {
		in.u8();
		in.u8();
		byte[] amount = in.fixed(6), other = in.fixed(6);
		long end = System.currentTimeMillis() + in.u16() * 1000L;
		boolean onlinePin = in.u8() == 0x01;
		in.u8();
		byte[] pinConfig = in.var2();
		CardsChip card = null;
		try {
			while ((card = contactlessChip()) == null && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			throw new Terminal.TerminalError(TIMEOUT);
		}
		if (card == null) {
			throw new Terminal.TerminalError(TIMEOUT);
		}
		EmvKernel t = new EmvKernel(this, card, true);
		synchronized (this) {
			transaction = t;
		}
		t.form(in.var2(), in.var1(), in.var1(), text(in.var1()), in.u8());
		t.terminalData(0x00, amount, other, false);
		if (t.select(null, false) == EmvKernel.GO_ON) {
			t.read();
			if (t.generateAc() == EmvKernel.ONLINE && onlinePin && t.verify(pinConfig) == EmvKernel.GO_ON) {
				t.result(EmvKernel.ONLINE);
			}
		}
		return t.answer();
	}

	private CardsChip card(boolean contactless) throws Terminal.TerminalError {
		CardsChip card = contactless ? contactlessChip() : terminal.cards.getChipCard();
		if (card == null) {
			throw new Terminal.TerminalError(FAULT);
		}
		return card;
	}

	private CardsChip contactlessChip() {
		CardsContactless c = terminal.cards.getContactlessCard();
		return c == null ? null : c.getChip();
	}

	/** Reads request fields in order: bytes, fixed fields, fields with a 1- or 2-byte length. */
	static final class Req {
		private final byte[] b;
		private int p;

		Req(byte[] b) {
			this.b = b;
		}

		int u8() {
			return b[p++] & 0xff;
		}

		int u16() {
			return u8() << 8 | u8();
		}

		byte[] fixed(int n) {
			byte[] v = Arrays.copyOfRange(b, p, p + n);
			p += n;
			return v;
		}

		byte[] var1() {
			return fixed(u8());
		}

		byte[] var2() {
			return fixed(u16());
		}
	}
}
