package standin.terminal;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN part of the terminal's EMV kernel (see {@link Emv}): one transaction on one chip card,
 * from application selection to the end, its tags (the card's and the terminal's) and the form of
 * its answers. The steps (2608), each answering DF75 the result and the tags asked:
 * <ul>
 * <li>00 application selection: the card's directory (SELECT 1PAY.SYS.DDF01 and READ RECORD of its
 * SFI, or SELECT 2PAY.SYS.DDF01 for a contactless card), the card's AIDs that start with an AID
 * stored for the reader, by their priority (87). None: FE (fall back). Several with
 * multi-application selection: F0, the candidates in DF7A (each a length byte and the AID); an
 * application given (its AID, or the number of the candidate from 1) is taken, else the first.
 * Then SELECT of the AID (84, 4F, 9F06 and 82 kept); 00.</li>
 * <li>01 reading: GET PROCESSING OPTIONS (AIP 82 and AFL) and READ RECORD of every record the AFL
 * names; the card's tags are kept. The terminal's: 9A date, 9F37 unpredictable number, 95 TVR
 * (80 00 00 00 00: no offline data authentication), 9F41 sequence counter, and the terminal tags
 * (see {@link Emv}). 00.</li>
 * <li>04 cardholder verification: with PIN settings the PIN typed on the keypad
 * ({@link Terminal#awaitEntry}, the text shown), its ISO 9564 format 0 block with the PAN under the
 * PIN key at the index (MK/SK the PIN working key; DUKPT the PIN key of the next KSN) in DF76, the
 * KSN in DF79, 9F34 420300; an empty entry when allowed: no PIN (9F34 1F0302, TVR "PIN not
 * entered"); cancel or time out: FF. Without PIN settings: 9F34 1F0302. 00.</li>
 * <li>06 terminal action analysis and first GENERATE AC: an expired card (5F24 before 9A) gets an
 * AAC (9F27 00, result 02 declined), any other an ARQC (9F27 80, result 03 online); 9F36 the card's
 * ATC stepped, 9F26 the cryptogram over the CDOL1 data 9F02 9F03 9F1A 95 5F2A 9A 9C 9F37 82 9F36
 * ({@link Emv}), 9F10 07 01 0A 03 CVR(A0 ARQC, 90 TC, 80 AAC) 00 00 00.</li>
 * </ul>
 * 2609 second issuance (after an ARQC): the issuer's 8A, 91, 71, 72, 89 kept; 8A "00" gets a TC
 * (9F27 40, result 01 approved), anything else an AAC (result 02 declined); the second cryptogram
 * is over 8A and the CDOL1 data. Its answer has the form of the last step's.
 * <p>
 * Every answer has the tags asked that the transaction has; with tags to encrypt, those are left
 * out and their TLV (padded with 00 to whole blocks) is answered 3DES-ECB encrypted in DF36: under
 * the data working key at the index, or for the model BY_MCP_MODEL under the data key of the next
 * KSN of the DUKPT key there (stepped once per transaction; DF79 is then the data KSN followed by
 * the PIN KSN, if any); the plain tags given are answered too.
 */
final class EmvKernel {
	static final int GO_ON = 0x00, APPROVED = 0x01, DECLINED = 0x02, ONLINE = 0x03, SELECT = 0xF0, FALLBACK = 0xFE,
			CANCELLED = 0xFF;
	private static final byte[] PSE = "1PAY.SYS.DDF01".getBytes(), PPSE = "2PAY.SYS.DDF01".getBytes();
	/**
	 * This list is fixed: the GENERATE AC data is built from these tags whatever CDOL1 (8C) the
	 * card gives, whereas an EMV kernel follows the card's 8C.
	 */
	private static final int[] CDOL1 = { 0x9F02, 0x9F03, 0x9F1A, 0x95, 0x5F2A, 0x9A, 0x9C, 0x9F37, 0x82, 0x9F36 };
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Emv emv;
	private final Terminal terminal;
	private final CardsChip card;
	private final boolean contactless;
	private final Map<Integer, byte[]> tags = new LinkedHashMap<Integer, byte[]>();
	private Map<Integer, byte[]> aidSet;
	/** 0 started, 1 application selected, 2 read, 3 first GENERATE AC done with an ARQC. */
	private int stage;
	private byte[] asked = new byte[0], cipher = new byte[0], plainTags = new byte[0];
	private String model = "";
	private int keyIndex;
	private byte[] dataKey, dataKsn, pinKsn;
	private boolean forced;

	EmvKernel(Emv emv, CardsChip card, boolean contactless) {
		this.emv = emv;
		this.terminal = emv.terminal;
		this.card = card;
		this.contactless = contactless;
	}

	/** The form of the answers: tags asked, tags to encrypt, plain tags, model, data key index. */
	synchronized void form(byte[] asked, byte[] cipher, byte[] plainTags, String model, int keyIndex) {
		this.asked = asked;
		this.cipher = cipher;
		this.plainTags = plainTags;
		this.model = model;
		this.keyIndex = keyIndex;
	}

	/** The request's data: 9C, 9F02, 9F03 (all zero when not given) and forced online (TVR). */
	synchronized void terminalData(int transType, byte[] amount, byte[] other, boolean forced) {
		tags.put(0x9C, new byte[] { (byte) transType });
		tags.put(0x9F02, amount);
		tags.put(0x9F03, other);
		this.forced = forced;
	}

	synchronized int select(byte[] chosen, boolean multi) throws Terminal.TerminalError {
		List<byte[]> candidates = new ArrayList<byte[]>();
		List<Integer> priorities = new ArrayList<Integer>();
		Map<String, byte[]> stored = emv.aidsFor(contactless);
		for (Map<Integer, byte[]> entry : directory()) {
			byte[] aid = entry.get(0x4F);
			byte[] p = entry.get(0x87);
			int priority = p == null ? 15 : p[0] & 0x0f;
			if (aid != null && setFor(stored, aid) != null) {
				int i = 0;
				while (i < priorities.size() && priorities.get(i) <= priority) {
					i++;
				}
				candidates.add(i, aid);
				priorities.add(i, priority);
			}
		}
		if (candidates.isEmpty()) {
			return result(FALLBACK);
		}
		byte[] aid = candidates.get(0);
		if (chosen != null && chosen.length == 1) {
			int n = chosen[0] & 0xff;
			if (n < 1 || n > candidates.size()) {
				throw new Terminal.TerminalError(Emv.FAULT);
			}
			aid = candidates.get(n - 1);
		} else if (chosen != null && chosen.length > 0) {
			aid = null;
			for (byte[] c : candidates) {
				if (startsWith(c, chosen)) {
					aid = c;
					break;
				}
			}
			if (aid == null) {
				throw new Terminal.TerminalError(Emv.FAULT);
			}
		} else if (candidates.size() > 1 && multi) {
			ByteArrayOutputStream list = new ByteArrayOutputStream();
			for (byte[] c : candidates) {
				list.write(c.length);
				list.write(c, 0, c.length);
			}
			tags.put(0xDF7A, list.toByteArray());
			return result(SELECT);
		}
		byte[] r = card.exchange(apdu(0x00, 0xA4, 0x04, 0x00, aid));
		if (!ok(r)) {
			return result(FALLBACK);
		}
		Map<Integer, byte[]> fci = parse(parse(data(r)).get(0x6F));
		tags.put(0x84, fci.get(0x84));
		tags.put(0x4F, aid);
		byte[] set = setFor(stored, aid);
		aidSet = parse(set);
		tags.put(0x9F06, aidSet.get(0x9F06));
		stage = 1;
		return result(GO_ON);
	}

	synchronized int read() throws Terminal.TerminalError {
		if (stage != 1) {
			throw new Terminal.TerminalError(Emv.FAULT);
		}
		// GET PROCESSING OPTIONS always goes out with an empty PDOL (83 00), even when the card
		// asks for PDOL data in 9F38. An EMV kernel would fill that data in.
		byte[] r = card.exchange(apdu(0x80, 0xA8, 0x00, 0x00, new byte[] { (byte) 0x83, 0x00 }));
		if (!ok(r)) {
			throw new Terminal.TerminalError(Emv.FAULT);
		}
		Map<Integer, byte[]> gpo = parse(data(r));
		byte[] aip, afl;
		if (gpo.containsKey(0x80)) {
			byte[] v = gpo.get(0x80);
			aip = Arrays.copyOf(v, 2);
			afl = Arrays.copyOfRange(v, 2, v.length);
		} else {
			Map<Integer, byte[]> t = parse(gpo.get(0x77));
			aip = t.get(0x82);
			afl = t.get(0x94);
		}
		tags.put(0x82, aip);
		for (int i = 0; afl != null && i + 3 < afl.length; i += 4) {
			int sfi = (afl[i] & 0xff) >> 3;
			for (int rec = afl[i + 1] & 0xff; rec <= (afl[i + 2] & 0xff); rec++) {
				byte[] record = card.exchange(apdu(0x00, 0xB2, rec, sfi << 3 | 0x04, null));
				if (!ok(record)) {
					throw new Terminal.TerminalError(Emv.FAULT);
				}
				tags.putAll(parse(parse(data(record)).get(0x70)));
			}
		}
		tags.put(0x9A, KeysDukpt.hex(new SimpleDateFormat("yyMMdd", Locale.ENGLISH).format(terminal.now())));
		byte[] un = new byte[4];
		RANDOM.nextBytes(un);
		tags.put(0x9F37, un);
		tags.put(0x95, new byte[] { (byte) 0x80, 0, 0, 0, 0 });
		tags.put(0x9F41, KeysDukpt.hex(String.format("%08d", emv.nextSequence())));
		tags.put(0x9F33, emv.terminalTag(0x9F33, aidSet, KeysDukpt.hex("E0F8C8")));
		tags.put(0x9F35, emv.terminalTag(0x9F35, aidSet, KeysDukpt.hex("22")));
		tags.put(0x9F1A, emv.terminalTag(0x9F1A, aidSet, KeysDukpt.hex("0156")));
		tags.put(0x5F2A, emv.terminalTag(0x5F2A, aidSet, KeysDukpt.hex("0156")));
		tags.put(0x9F1E, emv.terminalTag(0x9F1E, aidSet, "00000001".getBytes()));
		tags.put(0x9F09, emv.terminalTag(0x9F09, aidSet, KeysDukpt.hex("0030")));
		stage = 2;
		return result(GO_ON);
	}

	/**
	 * The online PIN. Settings: key index, manage type (00 MK/SK, 01 DUKPT), 00, a 20-byte label,
	 * 2-byte BCD length and a working key (not used here), longest PIN, 10 allowed lengths, 01 when
	 * an empty entry is allowed, seconds, 2-byte BCD length and text.
	 */
	int verify(byte[] settings) throws Terminal.TerminalError {
		synchronized (this) {
			if (stage < 2) {
				throw new Terminal.TerminalError(Emv.FAULT);
			}
			if (settings.length == 0) {
				tags.put(0x9F34, KeysDukpt.hex("1F0302"));
				return result(GO_ON);
			}
		}
		Emv.Req in = new Emv.Req(settings);
		int index = in.u8();
		boolean dukpt = in.u8() == 0x01;
		in.fixed(21);
		in.fixed(bcdLength(in.fixed(2)));
		in.u8();
		in.fixed(10);
		boolean emptyAllowed = in.u8() == 0x01;
		long end = System.currentTimeMillis() + in.u8() * 1000L;
		String text = Emv.text(in.fixed(bcdLength(in.fixed(2))));
		byte[] key = pinKey(index, dukpt, false);
		terminal.show(text.isEmpty() ? "PLEASE INPUT PIN" : text);
		String pin;
		do {
			pin = terminal.awaitEntry(Math.max(end - System.currentTimeMillis(), 1));
		} while (pin != null && pin != Terminal.CANCELED && pin.isEmpty() && !emptyAllowed);
		synchronized (this) {
			if (pin == null || pin == Terminal.CANCELED) {
				return result(CANCELLED);
			}
			if (pin.isEmpty()) {
				tags.get(0x95)[2] |= 0x08;
				tags.put(0x9F34, KeysDukpt.hex("1F0302"));
				return result(GO_ON);
			}
			key = pinKey(index, dukpt, true);
			String pan = Keys.hex(tags.get(0x5A)).replace("F", "");
			tags.put(0xDF76, Keys.ecb(key, Keys.pinBlock(pin, pan), true));
			tags.get(0x95)[2] |= 0x04;
			tags.put(0x9F34, KeysDukpt.hex("420300"));
			return result(GO_ON);
		}
	}

	synchronized int generateAc() throws Terminal.TerminalError {
		if (stage != 2) {
			throw new Terminal.TerminalError(Emv.FAULT);
		}
		byte[] expiry = tags.get(0x5F24);
		boolean expired = expiry != null && Keys.hex(expiry).compareTo(Keys.hex(tags.get(0x9A))) < 0;
		if (expired) {
			tags.get(0x95)[1] |= 0x40;
		}
		if (forced) {
			tags.get(0x95)[3] |= 0x08;
		}
		int atc = emv.nextAtc(card);
		tags.put(0x9F36, new byte[] { (byte) (atc >> 8), (byte) atc });
		cryptogram(expired ? 0x00 : 0x80, null);
		stage = expired ? 4 : 3;
		return result(expired ? DECLINED : ONLINE);
	}

	/** 2609: the issuer's reply (8A, 91, 71, 72, 89). */
	synchronized byte[] secondIssuance(Map<Integer, byte[]> reply) throws Terminal.TerminalError {
		if (stage != 3) {
			throw new Terminal.TerminalError(Emv.FAULT);
		}
		// Issuer scripts 71 and 72 are only kept here. An EMV kernel sends their commands to the
		// card.
		for (int tag : new int[] { 0x8A, 0x91, 0x71, 0x72, 0x89 }) {
			if (reply.containsKey(tag)) {
				tags.put(tag, reply.get(tag));
			}
		}
		byte[] code = reply.get(0x8A);
		boolean approved = code != null && "00".equals(Emv.text(code));
		cryptogram(approved ? 0x40 : 0x00, code == null ? new byte[2] : code);
		stage = 4;
		result(approved ? APPROVED : DECLINED);
		return answer();
	}

	/** 260B: the tags asked that the transaction has, plain. */
	synchronized byte[] plain(byte[] wanted) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int tag : tagList(wanted)) {
			if (tags.containsKey(tag)) {
				Tlv.write(out, tag, tags.get(tag));
			}
		}
		return out.toByteArray();
	}

	/** The answer fields: the asked tags (encrypted as set) with a two-byte length. */
	synchronized byte[] answer() throws Terminal.TerminalError {
		List<Integer> secret = tagList(cipher);
		if (!secret.isEmpty()) {
			ByteArrayOutputStream clear = new ByteArrayOutputStream();
			for (int tag : secret) {
				if (tags.containsKey(tag)) {
					Tlv.write(clear, tag, tags.get(tag));
				}
			}
			byte[] data = clear.toByteArray();
			tags.put(0xDF36, Keys.ecb(dataKey(), Arrays.copyOf(data, (data.length + 7) / 8 * 8), true));
		}
		byte[] ksn = dataKsn == null ? pinKsn : pinKsn == null ? dataKsn : Keys.concat(dataKsn, pinKsn);
		if (ksn != null) {
			tags.put(0xDF79, ksn);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Set<Integer> written = new HashSet<Integer>(secret);
		List<Integer> answered = tagList(asked);
		answered.addAll(tagList(plainTags));
		for (int tag : answered) {
			if (written.add(tag) && tags.containsKey(tag)) {
				Tlv.write(out, tag, tags.get(tag));
			}
		}
		return Tlv.withLength(out.toByteArray(), 2);
	}

	// ---- helpers ----

	synchronized int result(int result) {
		tags.put(0xDF75, new byte[] { (byte) result });
		return result;
	}

	/** The card's directory entries (61 templates: 4F AID, 87 priority). */
	private List<Map<Integer, byte[]>> directory() {
		List<Map<Integer, byte[]>> entries = new ArrayList<Map<Integer, byte[]>>();
		byte[] r = card.exchange(apdu(0x00, 0xA4, 0x04, 0x00, contactless ? PPSE : PSE));
		if (!ok(r)) {
			return entries;
		}
		Map<Integer, byte[]> fci = parse(parse(parse(data(r)).get(0x6F)).get(0xA5));
		byte[] list;
		if (contactless) {
			list = fci.get(0xBF0C);
		} else {
			byte[] sfi = fci.get(0x88);
			// Only record 1 of the directory SFI is read. EMV reads the records from 1 until the
			// card answers that the record is not found.
			byte[] record = sfi == null ? null : card.exchange(apdu(0x00, 0xB2, 0x01, (sfi[0] & 0x1f) << 3 | 0x04, null));
			list = record != null && ok(record) ? parse(data(record)).get(0x70) : null;
		}
		for (int pos = 0; list != null && pos < list.length;) {
			int[] tag = Tlv.tag(list, pos);
			int[] len = Tlv.length(list, tag[1]);
			if (tag[0] == 0x61) {
				entries.add(parse(Arrays.copyOfRange(list, len[1], len[1] + len[0])));
			}
			pos = len[1] + len[0];
		}
		return entries;
	}

	/** The stored set whose AID starts the card's AID; null if none. */
	private static byte[] setFor(Map<String, byte[]> stored, byte[] cardAid) {
		for (Map.Entry<String, byte[]> e : stored.entrySet()) {
			if (startsWith(cardAid, KeysDukpt.hex(e.getKey()))) {
				return e.getValue();
			}
		}
		return null;
	}

	/**
	 * The card's GENERATE AC: cryptogram information cid, ATC as set, 9F26 the MAC of (the issuer's
	 * 8A, for the second) the CDOL1 data under the card's key, 9F10 with its CVR.
	 */
	private void cryptogram(int cid, byte[] responseCode) {
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		if (responseCode != null) {
			d.write(responseCode, 0, responseCode.length);
		}
		for (int tag : CDOL1) {
			byte[] v = tags.get(tag);
			if (v != null) {
				d.write(v, 0, v.length);
			}
		}
		tags.put(0x9F26, Keys.mac(Keys.MAC_X919, emv.cardKey(card), null, d.toByteArray()));
		tags.put(0x9F27, new byte[] { (byte) cid });
		int cvr = cid == 0x80 ? 0xA0 : cid == 0x40 ? 0x90 : 0x80;
		tags.put(0x9F10, new byte[] { 0x07, 0x01, 0x0A, 0x03, (byte) cvr, 0x00, 0x00, 0x00 });
	}

	/** The PIN key at the index (DUKPT: of the next KSN when step, which is kept). */
	private byte[] pinKey(int index, boolean dukpt, boolean step) throws Terminal.TerminalError {
		Keys keys = terminal.keys;
		byte[] key;
		if (!dukpt) {
			key = keys.key(Keys.PIN, index);
		} else {
			byte[] ksn = step ? keys.nextKsn(index) : keys.currentKsn(index);
			key = ksn == null ? null : KeysDukpt.pinKey(keys.dukptKey(index));
			if (step) {
				pinKsn = ksn;
			}
		}
		if (key == null) {
			throw new Terminal.TerminalError(Emv.NO_KEY);
		}
		return key;
	}

	/** The data key of the encryption (for DUKPT the KSN is stepped once per transaction). */
	private byte[] dataKey() throws Terminal.TerminalError {
		if (dataKey == null) {
			Keys keys = terminal.keys;
			if ("BY_MCP_MODEL".equals(model)) {
				dataKsn = keys.nextKsn(keyIndex);
				dataKey = dataKsn == null ? null : KeysDukpt.dataKey(keys.dukptKey(keyIndex));
			} else {
				dataKey = keys.key(Keys.DATA, keyIndex);
			}
			if (dataKey == null) {
				throw new Terminal.TerminalError(Emv.NO_KEY);
			}
		}
		return dataKey;
	}

	/** The top-level tags of BER-TLV data (empty for null). */
	static Map<Integer, byte[]> parse(byte[] d) {
		Map<Integer, byte[]> r = new LinkedHashMap<Integer, byte[]>();
		for (int pos = 0; d != null && pos < d.length;) {
			if (d[pos] == 0x00 || d[pos] == (byte) 0xFF) {
				pos++;
				continue;
			}
			int[] tag = Tlv.tag(d, pos);
			int[] len = Tlv.length(d, tag[1]);
			r.put(tag[0], Arrays.copyOfRange(d, len[1], len[1] + len[0]));
			pos = len[1] + len[0];
		}
		return r;
	}

	/** Tags one after another in their BER bytes. */
	private static List<Integer> tagList(byte[] d) {
		List<Integer> r = new ArrayList<Integer>();
		for (int pos = 0; d != null && pos < d.length;) {
			int[] tag = Tlv.tag(d, pos);
			r.add(tag[0]);
			pos = tag[1];
		}
		return r;
	}

	private static int bcdLength(byte[] b) {
		return Integer.parseInt(Keys.hex(b));
	}

	private static byte[] apdu(int cla, int ins, int p1, int p2, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cla);
		out.write(ins);
		out.write(p1);
		out.write(p2);
		if (data != null) {
			out.write(data.length);
			out.write(data, 0, data.length);
		}
		out.write(0x00);
		return out.toByteArray();
	}

	private static boolean ok(byte[] r) {
		return r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0x00;
	}

	private static byte[] data(byte[] r) {
		return Arrays.copyOf(r, r.length - 2);
	}

	private static boolean startsWith(byte[] a, byte[] prefix) {
		return prefix.length <= a.length && Arrays.equals(prefix, Arrays.copyOf(a, prefix.length));
	}
}
