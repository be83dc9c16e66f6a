package standin.terminal;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN part of the terminal's card readers (see {@link Cards}): a chip card (contact, or the
 * chip of a contactless card) with its EMV data in one record. It answers the APDUs of an EMV
 * read: SELECT of the payment system directory (1PAY.SYS.DDF01, its directory in SFI 2) or of the
 * contactless one (2PAY.SYS.DDF01, the directory in its answer), SELECT of one of its AIDs (a
 * leading part of an AID selects it), GET PROCESSING OPTIONS (AIP and an AFL naming record 1 of
 * SFI 1), READ RECORD and GENERATE AC (format 1: the cryptogram type asked for, the card's
 * transaction counter, and a 3DES-CBC MAC of the command data and the counter under the card's
 * key); other commands get 6D00. The record holds, besides the data given, a CVM list asking for
 * the PIN online (8E) and the CDOLs (8C, 8D) of the GENERATE AC data.
 * <p>
 * Public API: {@link #put}/{@link #tag} (the data of the record by tag: PAN 5A, expiry 5F24, track
 * 2 equivalent 57, cardholder name 5F20, PAN sequence number 5F34 ...), {@link #getAids},
 * {@link #getAtr}, {@link #exchange} (one APDU and the card's answer), {@link #cryptogram} (what the
 * issuer, which shares the card's key, checks a cryptogram against).
 */
public class CardsChip {
	private static final byte[] PSE = "1PAY.SYS.DDF01".getBytes(), PPSE = "2PAY.SYS.DDF01".getBytes();
	private static final byte[] AIP = KeysDukpt.hex("1800"), AFL = KeysDukpt.hex("08010100");

	private final byte[] atr = KeysDukpt.hex("3B6500002063CB6A00");
	private final List<byte[]> aids = new ArrayList<byte[]>();
	private final Map<Integer, byte[]> record = new LinkedHashMap<Integer, byte[]>();
	private final byte[] key = KeysDukpt.hex("0123456789ABCDEFFEDCBA9876543210");
	private byte[] selected;
	private int atc;

	/**
	 * A card with the PAN, the expiry date (YYMMDD), the cardholder name, the PAN sequence number
	 * and its AIDs (hex); its track 2 equivalent is the PAN, D, YYMM, service code 201 and 00000.
	 */
	public CardsChip(String pan, String expiry, String name, int panSequence, String... aids) {
		for (String aid : aids) {
			this.aids.add(KeysDukpt.hex(aid));
		}
		put(0x57, bcd(pan + "D" + expiry.substring(0, 4) + "20100000"));
		put(0x5A, bcd(pan));
		put(0x5F24, KeysDukpt.hex(expiry));
		put(0x5F20, name.getBytes());
		put(0x5F34, KeysDukpt.hex(String.format("%02d", panSequence)));
		put(0x8E, KeysDukpt.hex("00000000000000000200"));
		put(0x8C, KeysDukpt.hex("9F02069F03069F1A0295055F2A029A039C019F3704"));
		put(0x8D, KeysDukpt.hex("8A029F3704"));
	}

	/** The card's cryptogram over the data (the GENERATE AC data followed by the counter). */
	public byte[] cryptogram(byte[] data) {
		return Keys.mac(Keys.MAC_CBC, key, null, data);
	}

	/** Sets a data element of the card's record. */
	public synchronized CardsChip put(int tag, byte[] value) {
		record.put(tag, value.clone());
		return this;
	}

	/** The value of a data element of the card's record; null if the card has none. */
	public synchronized byte[] tag(int tag) {
		byte[] v = record.get(tag);
		return v == null ? null : v.clone();
	}

	/** The card's AIDs. */
	public List<byte[]> getAids() {
		List<byte[]> r = new ArrayList<byte[]>();
		for (byte[] aid : aids) {
			r.add(aid.clone());
		}
		return r;
	}

	/** The card's answer to reset. */
	public byte[] getAtr() {
		return atr.clone();
	}

	/** The card's answer to an APDU: its data and status word. */
	public synchronized byte[] exchange(byte[] apdu) {
		if (apdu.length < 4) {
			return sw(0x6700);
		}
		int ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff;
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xff)))
				: new byte[0];
		switch (ins) {
		case 0xA4:
			return select(data);
		case 0xA8:
			if (selected == null) {
				return sw(0x6985);
			}
			// This stub ignores the command data (the PDOL data) and always answers the same AIP
			// and AFL. An EMV card may answer according to that data.
			return ok(tlv(0x80, Keys.concat(AIP, AFL)));
		case 0xB2:
			return readRecord(p1, p2 >> 3);
		case 0xAE:
			// This stub always grants the cryptogram type asked for in P1. An EMV card may answer
			// a lower type, such as an AAC for a requested ARQC.
			byte[] counter = { (byte) (++atc >> 8), (byte) atc };
			return ok(tlv(0x80, Keys.concat(new byte[] { (byte) (p1 & 0xC0) },
					Keys.concat(counter, cryptogram(Keys.concat(data, counter))))));
		default:
			return sw(0x6D00);
		}
	}

	private byte[] select(byte[] name) {
		if (Arrays.equals(name, PSE)) {
			return ok(tlv(0x6F, Keys.concat(tlv(0x84, name), tlv(0xA5, tlv(0x88, new byte[] { 0x02 })))));
		}
		if (Arrays.equals(name, PPSE)) {
			return ok(tlv(0x6F, Keys.concat(tlv(0x84, name), tlv(0xA5, tlv(0xBF0C, directory())))));
		}
		for (byte[] aid : aids) {
			if (name.length > 0 && name.length <= aid.length && Arrays.equals(name, Arrays.copyOf(aid, name.length))) {
				selected = aid;
				return ok(tlv(0x6F, Keys.concat(tlv(0x84, aid), tlv(0xA5, tlv(0x87, new byte[] { 0x01 })))));
			}
		}
		return sw(0x6A82);
	}

	private byte[] readRecord(int number, int sfi) {
		if (number == 1 && sfi == 1) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Map.Entry<Integer, byte[]> e : record.entrySet()) {
				Tlv.write(out, e.getKey(), e.getValue());
			}
			return ok(tlv(0x70, out.toByteArray()));
		}
		if (number == 1 && sfi == 2) {
			return ok(tlv(0x70, directory()));
		}
		return sw(0x6A83);
	}

	/** The directory entries: one application template (AID, priority) per AID. */
	private byte[] directory() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < aids.size(); i++) {
			byte[] entry = Keys.concat(tlv(0x4F, aids.get(i)), tlv(0x87, new byte[] { (byte) (i + 1) }));
			Tlv.write(out, 0x61, entry);
		}
		return out.toByteArray();
	}

	private static byte[] tlv(int tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Tlv.write(out, tag, value);
		return out.toByteArray();
	}

	private static byte[] ok(byte[] data) {
		return Keys.concat(data, sw(0x9000));
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	/** Digits packed two to a byte, an odd count padded with F. */
	private static byte[] bcd(String digits) {
		return KeysDukpt.hex(digits.length() % 2 == 0 ? digits : digits + "F");
	}
}
