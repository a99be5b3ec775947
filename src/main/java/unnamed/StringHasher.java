/*
 * Computes an int hash of a lower-cased string from at most its first and last five characters,
 * multiplying by k and dividing by each character in turn.
 */
package unnamed;

public final class StringHasher {

	public static int hash(int k, String str) {
		if (str.length() > 10) {
			str = str.substring(0, 5) + str.substring(str.length() - 5);
		}
		str = str.toLowerCase();
		int p = 0;

		for (int j = 0; j < str.length(); j++) {
			if (p == 0) {
				p = -1;
			}
			p *= k;
			p /= str.charAt(j);
		}

		return p;
	}

}
