/*
 * STAND-IN for the Android POS's native EMV kernel library (JNI, not available here). It runs a
 * plain EMV flow on the card through the callbacks it is given (emv_oper), which reach the card,
 * the cardholder and the screen: it powers the card up, selects the application (the payment
 * system directory, 1PAY.SYS.DDF01 or for contactless 2PAY.SYS.DDF01; with several applications
 * the cardholder chooses), asks for the amount, initiates the application (GET PROCESSING OPTIONS
 * with the PDOL data), reads the records of the AFL, checks the dates, verifies the cardholder by
 * the card's CVM list (online PIN, signature, no CVM; it has no offline PIN), does the floor limit
 * check (terminal data 9F1B, else 0) and the terminal action analysis with the issuer action
 * codes (9F0E, 9F0F, 9F0D; absent: the EMV defaults), and asks the card for its cryptogram
 * (GENERATE AC with the CDOL1 data). After an ARQC it takes the issuer's reply
 * (jniemvCompleteTrans): issuer authentication (EXTERNAL AUTHENTICATE), the scripts of 71 and 72
 * and the second GENERATE AC with the CDOL2 data (TC for answer code 00). Offline data
 * authentication is not performed: it holds no CA keys. It keeps the TVR (95), TSI (9B), CVM
 * results (9F34) and every tag of the card and the transaction (jniemvgetdata); the terminal data
 * set with jniemvsetdata stay for the following transactions. A Java exception thrown by a
 * callback ends the call that runs the flow (as a pending JNI exception does).
 * Results: 1 approved, 2 declined, 3 go online (then jniemvCompleteTrans); -1 terminated (card
 * fault or missing data), -2 cancelled (by the cardholder, or jniemvSuspend(1) before a step), -3
 * no application.
 */
package com.newland.emv.jni.service;

import com.newland.emv.jni.type.candidate;
import com.newland.emv.jni.type.emv_oper;
import com.newland.emv.jni.type.publickey;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmvJNIService {
	private static final int APPROVED = 1, DECLINED = 2, ONLINE = 3, TERMINATED = -1, CANCELLED = -2, NO_APP = -3;
	private static final int AAC = 0x00, TC = 0x40, ARQC = 0x80;
	/** Numeric data: a DOL pads and cuts them on the left. */
	private static final List<Integer> NUMERIC = Arrays.asList(0x9F02, 0x9F03, 0x9F1A, 0x5F2A, 0x9A, 0x9C, 0x9F21,
			0x9F41);
	private static volatile int debugMode;

	private final Map<Integer, byte[]> terminal = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> data = new HashMap<Integer, byte[]>();
	private volatile boolean suspended;
	private volatile emv_oper oper;
	private int channel;
	private byte[] tvr = new byte[5], tsi = new byte[2], cvmResult = { 0x3F, 0, 0 };
	private boolean awaitingOnline;

	public String jniemvgetVersion() {
		return "stand-in EMV kernel 1.0";
	}

	/** Keeps the kernel's debug level; returns 0 (done). */
	public int jniemvSetDebugMode(int mode) {
		debugMode = mode;
		return 0;
	}

	/** 1: the transaction in progress stops before its next step; 0: transactions run. */
	public int jniemvSuspend(int flag) {
		suspended = flag != 0;
		return 0;
	}

	/** Sets a terminal data element (e.g. 9F1A, 5F2A, 9F1B); 0. */
	public int jniemvsetdata(int tag, byte[] value, int len) {
		synchronized (data) {
			terminal.put(tag, Arrays.copyOf(value, len));
		}
		return 0;
	}

	/** Sets a proprietary terminal data element, as {@link #jniemvsetdata}. */
	public int jniemvWriteNLTagData(int tag, byte[] value, int len) {
		return jniemvsetdata(tag, value, len);
	}

	/**
	 * A data element of the transaction (card, terminal or result): 0 with the value in out and
	 * its length in len[0]; -1 when absent or longer than out.
	 */
	public int jniemvgetdata(int tag, byte[] out, int[] len) {
		return copy(value(tag), out, len);
	}

	/** A data element the card gives on GET DATA (e.g. 9F17, 9F36), as {@link #jniemvgetdata}. */
	public int jniemvICCGetDataByTagName(int tag, byte[] out, int[] len) {
		if (oper == null) {
			return -1;
		}
		byte[] r = exchange(apdu(0x80, 0xCA, tag >> 8, tag & 0xff, null, true));
		return ok(r) ? copy(find(body(r), tag), out, len) : -1;
	}

	/** Runs a transaction of the type (9C) on the card of the channel (0 contact, 1 contactless). */
	public int jniemvStartTrans(emv_oper oper, int transType, int channel) {
		synchronized (data) {
			this.oper = oper;
			this.channel = channel;
			data.clear();
			tvr = new byte[5];
			tsi = new byte[2];
			cvmResult = new byte[] { 0x3F, 0, 0 };
			awaitingOnline = false;
		}
		int result = process(transType);
		keep();
		if (result != ONLINE) {
			oper.emv_rf_powerdown(channel);
		}
		return result;
	}

	/** Completes an online transaction with the issuer's reply (TLV: 8A, 91, 71, 72). */
	public int jniemvCompleteTrans(byte[] reply, int len) {
		if (!awaitingOnline) {
			return TERMINATED;
		}
		awaitingOnline = false;
		byte[] issuer = Arrays.copyOf(reply, len);
		byte[] code = find(issuer, 0x8A);
		byte[] iad = find(issuer, 0x91);
		int type;
		if (code == null) {
			put(0x8A, "Z3".getBytes());
			type = matches(0x9F0D, 0xFF) ? AAC : TC;
		} else {
			put(0x8A, code);
			type = Arrays.equals(code, "00".getBytes()) ? TC : AAC;
		}
		if (iad != null && (value(0x82)[0] & 0x04) != 0) {
			put(0x91, iad);
			tsi[0] |= 0x10;
			if (!ok(exchange(apdu(0x00, 0x82, 0, 0, iad, false)))) {
				tvr[4] |= 0x40;
				oper.lcd_msg_new(0x0106, 0, 3);
			}
		}
		scripts(find(issuer, 0x71), 0x20);
		int result = generateAc(type, value(0x8D), false);
		scripts(find(issuer, 0x72), 0x10);
		keep();
		oper.emv_rf_powerdown(channel);
		return result;
	}

	private int process(int transType) {
		if (oper.emv_icc_powerup(new int[] { channel }) != 0) {
			return TERMINATED;
		}
		int tsc = oper.inc_tsc();
		if (tsc > 0) {
			put(0x9F41, bcd(String.format("%08d", tsc)));
		}
		List<byte[]> apps = directory();
		if (apps.isEmpty()) {
			return NO_APP;
		}
		int index = 0;
		if (apps.size() > 1) {
			candidate[] list = candidates(apps);
			index = oper.candidate_sel(list, list.length, list.length);
			if (index < 0 || index >= apps.size()) {
				return CANCELLED;
			}
		}
		byte[] aid = find(apps.get(index), 0x4F);
		byte[] fci = exchange(apdu(0x00, 0xA4, 0x04, 0x00, aid, true));
		if (suspended) {
			return CANCELLED;
		}
		if (!ok(fci)) {
			return TERMINATED;
		}
		store(body(fci));
		put(0x4F, aid);
		byte[] amount = new byte[6], cashback = new byte[6];
		if (oper.emv_get_bcdamt((byte) transType, amount, cashback) != 0) {
			return CANCELLED;
		}
		Date now = new Date();
		byte[] unpredictable = new byte[4];
		new SecureRandom().nextBytes(unpredictable);
		put(0x9F02, amount);
		put(0x9F03, cashback);
		put(0x9C, new byte[] { (byte) transType });
		put(0x9A, bcd(new SimpleDateFormat("yyMMdd").format(now)));
		put(0x9F21, bcd(new SimpleDateFormat("HHmmss").format(now)));
		put(0x9F37, unpredictable);
		byte[] pdol = value(0x9F38);
		byte[] gpo = exchange(apdu(0x80, 0xA8, 0, 0, tlv(0x83, pdol == null ? new byte[0] : dol(pdol)), true));
		if (suspended) {
			return CANCELLED;
		}
		if (!ok(gpo)) {
			return TERMINATED;
		}
		byte[] format1 = find(body(gpo), 0x80);
		if (format1 != null && format1.length >= 2) {
			put(0x82, Arrays.copyOf(format1, 2));
			put(0x94, Arrays.copyOfRange(format1, 2, format1.length));
		} else {
			store(body(gpo));
		}
		byte[] aip = value(0x82), afl = value(0x94);
		if (aip == null || afl == null || !readRecords(afl)) {
			return TERMINATED;
		}
		if (value(0x5A) == null || value(0x5F24) == null || value(0x8C) == null || value(0x8D) == null) {
			return TERMINATED;
		}
		tvr[0] |= 0x80;
		String today = hex(value(0x9A));
		if (hex(value(0x5F24)).compareTo(today) < 0) {
			tvr[1] |= 0x40;
		}
		if (value(0x5F25) != null && hex(value(0x5F25)).compareTo(today) > 0) {
			tvr[1] |= 0x20;
		}
		if (suspended) {
			return CANCELLED;
		}
		if ((aip[0] & 0x10) != 0) {
			int r = verifyCardholder();
			if (r != 0) {
				return r;
			}
			tsi[0] |= 0x40;
		}
		if ((aip[0] & 0x08) != 0) {
			byte[] floor = value(0x9F1B);
			long limit = floor == null ? 0 : Long.parseLong(hex(floor), 16);
			if (Long.parseLong(hex(amount)) >= limit) {
				tvr[3] |= 0x80;
			}
			tsi[0] |= 0x08;
		}
		if (suspended) {
			return CANCELLED;
		}
		int type = matches(0x9F0E, 0x00) ? AAC : matches(0x9F0F, 0xFF) ? ARQC : TC;
		return generateAc(type, value(0x8C), true);
	}

	/** The application templates (61) of the payment system directory. */
	private List<byte[]> directory() {
		List<byte[]> apps = new ArrayList<byte[]>();
		byte[] r = exchange(apdu(0x00, 0xA4, 0x04, 0x00, (channel == 1 ? "2PAY.SYS.DDF01" : "1PAY.SYS.DDF01").getBytes(),
				true));
		if (!ok(r)) {
			return apps;
		}
		byte[] entries = find(body(r), 0xBF0C);
		if (entries != null) {
			templates(entries, apps);
			return apps;
		}
		byte[] sfi = find(body(r), 0x88);
		for (int rec = 1; sfi != null; rec++) {
			byte[] record = exchange(apdu(0x00, 0xB2, rec, (sfi[0] << 3) | 4, null, true));
			if (!ok(record) || find(body(record), 0x70) == null) {
				break;
			}
			templates(find(body(record), 0x70), apps);
		}
		return apps;
	}

	private static void templates(byte[] list, List<byte[]> apps) {
		for (int pos = 0; pos < list.length;) {
			int[] t = tag(list, pos);
			int[] l = length(list, t[1]);
			if (t[0] == 0x61) {
				apps.add(Arrays.copyOfRange(list, l[1], l[1] + l[0]));
			}
			pos = l[1] + l[0];
		}
	}

	private static candidate[] candidates(List<byte[]> apps) {
		candidate[] list = new candidate[apps.size()];
		for (int i = 0; i < list.length; i++) {
			byte[] app = apps.get(i);
			candidate c = new candidate();
			c._aid = find(app, 0x4F);
			c._aid_len = c._aid.length;
			c._lable = orEmpty(find(app, 0x50));
			c._lable_len = c._lable.length;
			c._preferred_name = orEmpty(find(app, 0x9F12));
			c._preferred_name_len = c._preferred_name.length;
			byte[] priority = find(app, 0x87);
			c._priority = priority == null ? 0 : priority[0];
			c._kernel_id = orEmpty(find(app, 0x9F2A));
			c._enable = 1;
			list[i] = c;
		}
		return list;
	}

	private boolean readRecords(byte[] afl) {
		for (int i = 0; i + 3 < afl.length; i += 4) {
			int sfi = (afl[i] & 0xff) >> 3;
			for (int rec = afl[i + 1] & 0xff; rec <= (afl[i + 2] & 0xff); rec++) {
				byte[] r = exchange(apdu(0x00, 0xB2, rec, (sfi << 3) | 4, null, true));
				if (!ok(r) || (r[0] & 0xff) != 0x70) {
					return false;
				}
				store(body(r));
			}
		}
		return true;
	}

	/** The CVM list (8E): 0, or the result that ends the transaction. */
	private int verifyCardholder() {
		byte[] list = value(0x8E);
		if (list == null || list.length < 10) {
			tvr[0] |= 0x20;
			return 0;
		}
		boolean tried = false;
		for (int i = 8; i + 1 < list.length; i += 2) {
			int code = list[i] & 0xff, method = code & 0x3F, condition = list[i + 1] & 0xff;
			boolean supported = method == 0x00 || method == 0x02 || method == 0x1E || method == 0x1F;
			if (condition != 0x00 && (condition != 0x03 || !supported)) {
				continue;
			}
			int outcome = 0x01;
			if (method == 0x02) {
				publickey none = new publickey();
				none.pk_modulus = new byte[0];
				none.pk_exponent = new byte[0];
				int r = oper.emv_get_pinentry(0, none, new byte[64]);
				if (r > 0) {
					tvr[2] |= 0x04;
					outcome = 0x00;
				} else if (r == -2) {
					tvr[2] |= 0x08;
				} else {
					return r == -1 ? TERMINATED : CANCELLED;
				}
			} else if (method == 0x1E) {
				outcome = 0x00;
			} else if (method == 0x1F) {
				outcome = 0x02;
			} else if (method != 0x00) {
				tvr[2] |= method <= 0x05 ? 0x10 : 0x40;
			}
			tried = true;
			cvmResult = new byte[] { (byte) code, (byte) condition, (byte) outcome };
			if (outcome != 0x01) {
				return 0;
			}
			if ((code & 0x40) == 0) {
				break;
			}
		}
		tvr[2] |= 0x80;
		if (!tried) {
			cvmResult = new byte[] { 0x3F, 0, 0x01 };
		}
		return 0;
	}

	/** GENERATE AC of the type with the DOL's data, and the result of the card's cryptogram. */
	private int generateAc(int type, byte[] cdol, boolean first) {
		keep();
		byte[] r = exchange(apdu(0x80, 0xAE, type, 0, dol(cdol), true));
		if (!ok(r)) {
			return TERMINATED;
		}
		byte[] format1 = find(body(r), 0x80);
		if (format1 != null && format1.length >= 11) {
			put(0x9F27, Arrays.copyOf(format1, 1));
			put(0x9F36, Arrays.copyOfRange(format1, 1, 3));
			put(0x9F26, Arrays.copyOfRange(format1, 3, 11));
			put(0x9F10, Arrays.copyOfRange(format1, 11, format1.length));
		} else {
			store(body(r));
		}
		byte[] cid = value(0x9F27);
		if (cid == null || value(0x9F26) == null) {
			return TERMINATED;
		}
		tsi[0] |= 0x20;
		switch (cid[0] & 0xC0) {
		case ARQC:
			awaitingOnline = first;
			return first ? ONLINE : TERMINATED;
		case TC:
			return APPROVED;
		default:
			return DECLINED;
		}
	}

	/** Sends the commands (86) of a script template; a failure sets the TVR bit and ends it. */
	private void scripts(byte[] template, int failBit) {
		if (template == null) {
			return;
		}
		tsi[0] |= 0x04;
		for (int pos = 0; pos < template.length;) {
			int[] t = tag(template, pos);
			int[] l = length(template, t[1]);
			if (t[0] == 0x86) {
				byte[] r = exchange(Arrays.copyOfRange(template, l[1], l[1] + l[0]));
				int sw1 = r == null ? 0 : r[r.length - 2] & 0xff;
				if (sw1 != 0x90 && sw1 != 0x62 && sw1 != 0x63) {
					tvr[4] |= failBit;
					return;
				}
			}
			pos = l[1] + l[0];
		}
	}

	/** Whether the TVR has a bit of the issuer action code (absent: every byte the default). */
	private boolean matches(int tag, int absent) {
		byte[] code = value(tag);
		for (int i = 0; i < 5; i++) {
			if ((tvr[i] & (code == null ? absent : code[i])) != 0) {
				return true;
			}
		}
		return false;
	}

	/** The data of a data object list: each value cut or padded to its length, absent as zeros. */
	private byte[] dol(byte[] dol) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int pos = 0; pos < dol.length;) {
			int[] t = tag(dol, pos);
			int len = dol[t[1]] & 0xff;
			pos = t[1] + 1;
			byte[] v = value(t[0]);
			byte[] field = new byte[len];
			if (v != null && NUMERIC.contains(t[0])) {
				int n = Math.min(len, v.length);
				System.arraycopy(v, v.length - n, field, len - n, n);
			} else if (v != null) {
				System.arraycopy(v, 0, field, 0, Math.min(len, v.length));
			}
			out.write(field, 0, len);
		}
		return out.toByteArray();
	}

	private byte[] exchange(byte[] apdu) {
		byte[] out = new byte[512];
		int n = oper.emv_icc_rw(0, apdu, apdu.length, out, out.length);
		return n < 2 ? null : Arrays.copyOf(out, n);
	}

	private void keep() {
		put(0x95, tvr.clone());
		put(0x9B, tsi.clone());
		put(0x9F34, cvmResult.clone());
	}

	private void put(int tag, byte[] value) {
		synchronized (data) {
			data.put(tag, value);
		}
	}

	private byte[] value(int tag) {
		synchronized (data) {
			byte[] v = data.get(tag);
			return v != null ? v : terminal.get(tag);
		}
	}

	/** Keeps every primitive data object of the data, inside templates too. */
	private void store(byte[] d) {
		for (int pos = 0; pos < d.length;) {
			int[] t = tag(d, pos);
			int[] l = length(d, t[1]);
			byte[] v = Arrays.copyOfRange(d, l[1], l[1] + l[0]);
			if ((firstByte(t[0]) & 0x20) != 0) {
				store(v);
			} else {
				put(t[0], v);
			}
			pos = l[1] + l[0];
		}
	}

	/** The value of the first data object with the tag, searching inside templates. */
	private static byte[] find(byte[] d, int tag) {
		for (int pos = 0; d != null && pos < d.length;) {
			int[] t = tag(d, pos);
			int[] l = length(d, t[1]);
			byte[] v = Arrays.copyOfRange(d, l[1], l[1] + l[0]);
			if (t[0] == tag) {
				return v;
			}
			if ((firstByte(t[0]) & 0x20) != 0) {
				byte[] inner = find(v, tag);
				if (inner != null) {
					return inner;
				}
			}
			pos = l[1] + l[0];
		}
		return null;
	}

	private static int firstByte(int tag) {
		while (tag > 0xff) {
			tag >>>= 8;
		}
		return tag;
	}

	private static int[] tag(byte[] d, int pos) {
		int tag = d[pos++] & 0xff;
		if ((tag & 0x1f) == 0x1f) {
			int b;
			do {
				b = d[pos++] & 0xff;
				tag = (tag << 8) | b;
			} while ((b & 0x80) != 0);
		}
		return new int[] { tag, pos };
	}

	private static int[] length(byte[] d, int pos) {
		int len = d[pos++] & 0xff;
		if (len == 0x81) {
			len = d[pos++] & 0xff;
		} else if (len == 0x82) {
			len = ((d[pos] & 0xff) << 8) | (d[pos + 1] & 0xff);
			pos += 2;
		}
		return new int[] { len, pos };
	}

	private static byte[] tlv(int tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (value.length >= 0x80) {
			out.write(0x81);
		}
		out.write(value.length);
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	/** A command APDU: header, the data with its length if any, and Le 00 when le. */
	private static byte[] apdu(int cla, int ins, int p1, int p2, byte[] data, boolean le) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cla);
		out.write(ins);
		out.write(p1);
		out.write(p2);
		if (data != null) {
			out.write(data.length);
			out.write(data, 0, data.length);
		}
		if (le) {
			out.write(0);
		}
		return out.toByteArray();
	}

	private static boolean ok(byte[] r) {
		return r != null && r.length >= 2 && (r[r.length - 2] & 0xff) == 0x90 && r[r.length - 1] == 0;
	}

	private static byte[] body(byte[] r) {
		return Arrays.copyOf(r, r.length - 2);
	}

	private static int copy(byte[] v, byte[] out, int[] len) {
		if (v == null || v.length > out.length) {
			return -1;
		}
		System.arraycopy(v, 0, out, 0, v.length);
		len[0] = v.length;
		return 0;
	}

	private static byte[] orEmpty(byte[] v) {
		return v == null ? new byte[0] : v;
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x & 0xff));
		}
		return s.toString();
	}

	private static byte[] bcd(String digits) {
		byte[] b = new byte[digits.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
