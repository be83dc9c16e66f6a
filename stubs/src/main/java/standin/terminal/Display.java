package standin.terminal;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The terminal stand-in's display, keypad, buzzer, indicator light and security chip (part of the
 * terminal stand-in). It answers the display (23xx), light and buzzer (24xx), keypad (22xx) and
 * security (1Fxx, but 1F01, answered by {@link Terminal}, and 1F05) commands from its own state.
 * The rules it follows:
 * <ul>
 * <li>Display: drawn text is added to what is shown (at once, or at the next flush in manual flush
 * mode); text drawn for a time is shown and cleared after that time unless something else was
 * shown meanwhile. Display type, backlight, idle screen text and Bluetooth name are taken and not
 * shown (the stand-in shows plain text only). The buzzer and the lights only log each request.</li>
 * <li>Keypad: a key read gives the code of the first character entered ('\r' when the value is
 * empty, 0x1B for the cancel key; no entry in time: error answer "07"). An input shows its two
 * prompt lines and answers the value entered: an amount is entered in cents ("1234" gives
 * "12.34"); an amount or a number takes digits only; a value that does not fit the mode or the
 * length limits is answered "02", the cancel key "06", no entry in time "07" (no value field in
 * these).</li>
 * <li>Random: 8 bytes, kept as the terminal's last random.</li>
 * <li>Device identify: the identification data is 3DES-ECB under the identity key of the server
 * random followed by the CSN, padded with zeros to whole blocks; the extra data is the CSN. No CSN
 * written yet: error answer "02".</li>
 * <li>Bidirectional authentication with the authentication key at the key index: the server's data
 * must be 3DES-ECB of the terminal's last random under that key, and the verification key, when
 * given, the key's check value; the terminal then answers 3DES-ECB of the challenge (padded with
 * zeros) under the key. Faults: no key at the index 03, a key length other than the key's 04, a
 * wrong check value 02, wrong data (or no random given out yet) 01.</li>
 * <li>Asymmetric data: a fresh random key of the asked length (8, 16 or 24 bytes, else 04), kept as
 * the transport key at the transport key index, RSA/PKCS#1 v1.5-enciphered under the public key at
 * the public key index (none there: 05), with its check value.</li>
 * </ul>
 * A check value is the first 4 bytes of 3DES-ECB of 8 zero bytes under the key (a 8- or 16-byte key
 * is used as K K K or K1 K2 K1).
 */
public class Display {
	private static final Charset GBK = Charset.forName("GBK");
	private static final String TIMEOUT = "07";
	private final Terminal terminal;
	private final SecureRandom random = new SecureRandom();
	private final Timer timer = new Timer("terminal-display", true);
	private final List<String> buzzerCalls = new ArrayList<String>();
	private final List<String> lightOperations = new ArrayList<String>();
	private final Map<Integer, KeyPair> publicKeys = new ConcurrentHashMap<Integer, KeyPair>();
	private final Map<Integer, byte[]> transportKeys = new ConcurrentHashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> authenticationKeys = new ConcurrentHashMap<Integer, byte[]>();
	private final byte[] identityKey = new byte[16];
	private volatile boolean autoFlush = true;
	private volatile String pending = "";
	private volatile String language = "";
	private volatile String csn;
	private volatile byte[] lastRandom;

	Display(Terminal terminal) {
		this.terminal = terminal;
		random.nextBytes(identityKey);
		on(0x2301, new Step() {
			byte[] run(In in) {
				pending = "";
				terminal.show("");
				return new byte[0];
			}
		});
		on(0x2303, new Step() {
			byte[] run(In in) {
				autoFlush = in.u8() == 1;
				return new byte[0];
			}
		});
		on(0x2304, new Step() {
			byte[] run(In in) {
				terminal.show(terminal.getDisplayText() + pending);
				pending = "";
				return new byte[0];
			}
		});
		on(0x2306, new Step() {
			byte[] run(In in) {
				String text = in.text(2);
				if (autoFlush) {
					terminal.show(terminal.getDisplayText() + text);
				} else {
					pending += text;
				}
				return new byte[0];
			}
		});
		on(0x2307, new Step() {
			byte[] run(In in) {
				final String text = in.text(2);
				int seconds = in.num(4);
				terminal.show(text);
				timer.schedule(new TimerTask() {
					public void run() {
						if (text.equals(terminal.getDisplayText())) {
							terminal.show("");
						}
					}
				}, seconds * 1000L);
				return new byte[0];
			}
		});
		Step accept = new Step() {
			byte[] run(In in) {
				return new byte[0];
			}
		};
		on(0x2302, accept);
		on(0x2305, accept);
		on(0x2308, accept);
		on(0x2309, accept);
		on(0x2401, new Step() {
			byte[] run(In in) {
				log(lightOperations, in.text(1) + "/" + in.num(4) + "/" + in.u8() + "/" + in.num(4));
				return new byte[0];
			}
		});
		on(0x2402, new Step() {
			byte[] run(In in) {
				log(buzzerCalls, in.num(4) + "/" + in.num(4) + "/" + in.num(4) + "/" + in.num(4));
				return new byte[0];
			}
		});
		on(0x2201, new Step() {
			byte[] run(In in) {
				final int timeout = in.num(4);
				terminal.defer(0x2201, new Terminal.Deferred() {
					public byte[] run() throws Terminal.TerminalError {
						String v = terminal.awaitEntry(timeout);
						if (v == null) {
							throw new Terminal.TerminalError(TIMEOUT);
						}
						return new byte[] { (byte) (v == Terminal.CANCELED ? 0x1B : v.isEmpty() ? '\r' : v.charAt(0)) };
					}
				});
				return null;
			}
		});
		on(0x2202, new Step() {
			byte[] run(In in) {
				final int timeout = in.num(4);
				final int mode = in.u8();
				final int min = in.u8();
				final int max = in.u8();
				in.u8();
				terminal.show(in.text(1) + "\n" + in.text(1));
				terminal.defer(0x2202, new Terminal.Deferred() {
					public byte[] run() throws Terminal.TerminalError {
						String v = terminal.awaitEntry(timeout);
						if (v == null) {
							throw new Terminal.TerminalError(TIMEOUT);
						} else if (v == Terminal.CANCELED) {
							throw new Terminal.TerminalError("06");
						} else if (v.length() < min || v.length() > max || mode <= 2 && !v.matches("[0-9]+")) {
							throw new Terminal.TerminalError("02");
						}
						return Tlv.withLength((mode == 1 ? new BigDecimal(v).movePointLeft(2).toPlainString() : v)
								.getBytes(GBK), 1);
					}
				});
				return null;
			}
		});
		on(0x1F02, new Step() {
			byte[] run(In in) {
				byte[] r = new byte[8];
				random.nextBytes(r);
				lastRandom = r;
				return Tlv.withLength(r, 1);
			}
		});
		on(0x1F03, new Step() {
			byte[] run(In in) throws Terminal.TerminalError {
				in.u8();
				byte[] serverRandom = in.bytes(1);
				String c = csn;
				if (c == null) {
					throw new Terminal.TerminalError("02");
				}
				byte[] plain = concat(serverRandom, c.getBytes(GBK));
				return concat(Tlv.withLength(des3(identityKey, plain), 2), Tlv.withLength(c.getBytes(GBK), 2));
			}
		});
		on(0x1F04, new Step() {
			byte[] run(In in) {
				in.u8();
				csn = in.text(1);
				return new byte[0];
			}
		});
		on(0x1F06, new Step() {
			byte[] run(In in) {
				in.u8();
				in.u8();
				byte[] key = authenticationKeys.get(in.u8());
				int keyLength = in.num(2);
				byte[] data = in.bytes(2);
				byte[] challenge = in.bytes(2);
				byte[] verifyKey = in.bytes(2);
				byte[] r = lastRandom;
				if (key == null) {
					return new byte[] { 0x03 };
				} else if (keyLength != key.length) {
					return new byte[] { 0x04 };
				} else if (verifyKey.length > 0 && !Arrays.equals(verifyKey, checkValue(key))) {
					return new byte[] { 0x02 };
				} else if (r == null || !Arrays.equals(data, des3(key, r))) {
					return new byte[] { 0x01 };
				}
				return concat(new byte[] { 0x00 }, Tlv.withLength(des3(key, challenge), 2));
			}
		});
		on(0x1F07, new Step() {
			byte[] run(In in) {
				in.u8();
				KeyPair pair = publicKeys.get(in.num(2));
				int length = in.num(2);
				int transportIndex = in.num(2);
				if (pair == null) {
					return new byte[] { 0x05 };
				} else if (length != 8 && length != 16 && length != 24) {
					return new byte[] { 0x04 };
				}
				byte[] key = new byte[length];
				random.nextBytes(key);
				transportKeys.put(transportIndex, key);
				byte[] enciphered = crypt("RSA/ECB/PKCS1Padding", pair.getPublic(), key);
				return concat(concat(new byte[] { 0x00 }, Tlv.withLength(enciphered, 2)),
						Tlv.withLength(checkValue(key), 1));
			}
		});
		on(0x1F08, new Step() {
			byte[] run(In in) {
				language = in.text(1);
				return new byte[0];
			}
		});
	}

	/** Each buzzer request, as "beeps/frequency/beep length/interval". */
	public List<String> getBuzzerCalls() {
		synchronized (buzzerCalls) {
			return new ArrayList<String>(buzzerCalls);
		}
	}

	/** Each light request, as "light/flashes/color/interval". */
	public List<String> getLightOperations() {
		synchronized (lightOperations) {
			return new ArrayList<String>(lightOperations);
		}
	}

	/** The language the terminal shows its prompts in. */
	public String getLanguage() {
		return language;
	}

	/** The key the terminal proves its identity with (3DES, 16 bytes). */
	public byte[] getIdentityKey() {
		return identityKey.clone();
	}

	/** Makes an RSA key pair and keeps it at the public key index; the test decrypts with its private key. */
	public KeyPair addPublicKey(int index) {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024, random);
			KeyPair pair = g.generateKeyPair();
			publicKeys.put(index, pair);
			return pair;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The transport key made last at the index, or null. */
	public byte[] getTransportKey(int index) {
		return transportKeys.get(index);
	}

	/** Makes a 16-byte authentication key and keeps it at the key index. */
	public byte[] addAuthenticationKey(int index) {
		byte[] key = new byte[16];
		random.nextBytes(key);
		authenticationKeys.put(index, key);
		return key.clone();
	}

	private void on(int code, final Step step) {
		terminal.on(code, new Terminal.Handler() {
			public byte[] handle(byte[] fields) throws Terminal.TerminalError {
				return step.run(new In(fields));
			}
		});
	}

	private static void log(List<String> list, String entry) {
		synchronized (list) {
			list.add(entry);
		}
	}

	/** 3DES-ECB of the data, padded with zeros to whole blocks. */
	static byte[] des3(byte[] key, byte[] data) {
		byte[] k = new byte[24];
		for (int i = 0; i < k.length; i++) {
			k[i] = key[i % key.length];
		}
		return crypt("DESede/ECB/NoPadding", new SecretKeySpec(k, "DESede"),
				Arrays.copyOf(data, (data.length + 7) / 8 * 8));
	}

	static byte[] checkValue(byte[] key) {
		return Arrays.copyOf(des3(key, new byte[8]), 4);
	}

	private static byte[] crypt(String transformation, java.security.Key key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance(transformation);
			c.init(Cipher.ENCRYPT_MODE, key);
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(a, 0, a.length);
		out.write(b, 0, b.length);
		return out.toByteArray();
	}

	/** One command's work on its request fields. */
	private abstract static class Step {
		abstract byte[] run(In in) throws Terminal.TerminalError;
	}

	/** Reads request fields in order. */
	private static class In {
		private final byte[] d;
		private int pos;

		In(byte[] d) {
			this.d = d;
		}

		int u8() {
			return d[pos++] & 0xff;
		}

		/** A big-endian number of n bytes. */
		int num(int n) {
			int v = 0;
			for (int i = 0; i < n; i++) {
				v = (v << 8) | u8();
			}
			return v;
		}

		/** Bytes after their length in n bytes. */
		byte[] bytes(int n) {
			int len = num(n);
			pos += len;
			return Arrays.copyOfRange(d, pos - len, pos);
		}

		String text(int n) {
			return new String(bytes(n), GBK);
		}
	}
}
