/*
 * Maps integer ids to strings in one shared Hashtable that is filled through putString and read
 * through the static lookup. Ids with bits set above the low 16 resolve to the string of the base
 * id held in those low 16 bits. That string then gets a newline or space added before or after it,
 * according to the flag bits.
 */
package unnamed;

import java.util.Hashtable;

public final class StringTable extends Hashtable {
	public static StringTable instance;
	private String lineSeperator;

	static {
		instance = new StringTable();
	}

	public StringTable() {
		lineSeperator = "\n";
	}

	public final void putString(final int id, final String string) {
		put(new Integer(id), string);
	}

	public static String lookup(final int id) {
		return instance.getString(id);
	}

	private String getString(final int id) {
		return resolve(new Integer(id));
	}

	// the upper 16 bits of an id are flags adding line breaks or spaces
	private String resolve(final Integer key) {
		final int id;
		int flags;
		Integer baseKey;
		StringBuffer sb;

		id = key.intValue();
		// Plain ids return the stored string, or null if it is absent; e.g. 0x30005 looks up id 5
		// and adds a newline before and after it.
		if ((flags = id & 0xffff0000) == 0) {
			return (String) super.get(key);

		}
		baseKey = new Integer(id & 0x0000ffff);
		sb = new StringBuffer((String) super.get(baseKey));

		if ((flags & 0x10000) != 0) {
			sb.insert(0, lineSeperator);
		}
		if ((flags & 0x20000) != 0) {
			sb.append(lineSeperator);
		}
		if ((flags & 0x40000) != 0) {
			sb.insert(0, " ");
		}
		if ((flags & 0x80000) != 0) {
			sb.append(" ");
		}
		return sb.toString();
	}
}
