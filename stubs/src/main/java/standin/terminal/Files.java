package standin.terminal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The terminal stand-in's file store (part of the terminal stand-in). It answers the file commands
 * (25xx) from its files, kept by path ("/dir/name"); a directory is there while a file lies under
 * it. The rules it follows:
 * <ul>
 * <li>Rename and delete act on the file at the path and on everything under it; nothing there:
 * error answer "02".</li>
 * <li>Exists: 1 when a file is at the path or under it, else 0.</li>
 * <li>Space: the store's size and the sum of its files' lengths, 4 bytes each.</li>
 * <li>List: the names right under the directory, in name order, separated by '\n' (2-byte length);
 * a directory other than "/" with nothing under it: "02".</li>
 * </ul>
 */
public class Files {
	private static final Charset GBK = Charset.forName("GBK");
	/** The size of the store, in bytes. */
	public static final int CAPACITY = 1 << 20;

	private final Map<String, byte[]> files = new TreeMap<String, byte[]>();

	public Files(Terminal terminal) {
		terminal.on(0x2501, new Terminal.Handler() {
			public byte[] handle(byte[] fields) throws Terminal.TerminalError {
				List<String> p = strings(fields);
				synchronized (files) {
					Map<String, byte[]> moved = new TreeMap<String, byte[]>();
					for (String key : under(p.get(0))) {
						moved.put(p.get(1) + key.substring(p.get(0).length()), files.remove(key));
					}
					files.putAll(moved);
				}
				return new byte[0];
			}
		});
		terminal.on(0x2502, new Terminal.Handler() {
			public byte[] handle(byte[] fields) throws Terminal.TerminalError {
				synchronized (files) {
					for (String key : under(strings(fields).get(0))) {
						files.remove(key);
					}
				}
				return new byte[0];
			}
		});
		terminal.on(0x2503, new Terminal.Handler() {
			public byte[] handle(byte[] fields) {
				try {
					under(strings(fields).get(0));
					return new byte[] { 1 };
				} catch (Terminal.TerminalError e) {
					return new byte[] { 0 };
				}
			}
		});
		terminal.on(0x2504, new Terminal.Handler() {
			public byte[] handle(byte[] fields) {
				int used = 0;
				synchronized (files) {
					for (byte[] f : files.values()) {
						used += f.length;
					}
				}
				return new byte[] { (byte) (CAPACITY >> 24), (byte) (CAPACITY >> 16), (byte) (CAPACITY >> 8),
						(byte) CAPACITY, (byte) (used >> 24), (byte) (used >> 16), (byte) (used >> 8), (byte) used };
			}
		});
		terminal.on(0x2505, new Terminal.Handler() {
			public byte[] handle(byte[] fields) throws Terminal.TerminalError {
				String dir = strings(fields).get(0);
				String prefix = dir.endsWith("/") ? dir : dir + "/";
				Set<String> names = new LinkedHashSet<String>();
				synchronized (files) {
					for (String key : files.keySet()) {
						if (key.startsWith(prefix)) {
							String rest = key.substring(prefix.length());
							names.add(rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest);
						}
					}
				}
				if (names.isEmpty() && !"/".equals(dir)) {
					throw new Terminal.TerminalError("02");
				}
				StringBuilder sb = new StringBuilder();
				for (Iterator<String> it = names.iterator(); it.hasNext();) {
					sb.append(it.next()).append(it.hasNext() ? "\n" : "");
				}
				byte[] b = sb.toString().getBytes(GBK);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(b.length >> 8);
				out.write(b.length);
				out.write(b, 0, b.length);
				return out.toByteArray();
			}
		});
	}

	/** Puts a file into the store. */
	public void put(String path, byte[] content) {
		synchronized (files) {
			files.put(path, content.clone());
		}
	}

	/** The file at the path, or null. */
	public byte[] get(String path) {
		synchronized (files) {
			byte[] f = files.get(path);
			return f == null ? null : f.clone();
		}
	}

	/** The paths of the file at the path and of the files under it; none: error "02". */
	private List<String> under(String path) throws Terminal.TerminalError {
		List<String> keys = new ArrayList<String>();
		synchronized (files) {
			for (String key : files.keySet()) {
				if (key.equals(path) || key.startsWith(path.endsWith("/") ? path : path + "/")) {
					keys.add(key);
				}
			}
		}
		if (keys.isEmpty()) {
			throw new Terminal.TerminalError("02");
		}
		return keys;
	}

	/** The request's strings, each after a 1-byte length. */
	private static List<String> strings(byte[] fields) {
		List<String> list = new ArrayList<String>();
		for (int pos = 0; pos < fields.length;) {
			int len = fields[pos] & 0xff;
			list.add(new String(fields, pos + 1, len, GBK));
			pos += 1 + len;
		}
		return list;
	}
}
