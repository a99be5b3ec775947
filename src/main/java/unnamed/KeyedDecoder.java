/*
 * Turns a character code back into text, two code characters per output character, undoing a
 * running checksum seeded from the salt and user name and a repeating six-entry key.
 */
package unnamed;

public final class KeyedDecoder extends CodeVerifier {
	/**
	 * Decodes pairs of code characters into text, using the key characters.
	 */
	public final String decode(String userName, char[] code,
			String salt, char[] keyId) {
		StringBuffer result = new StringBuffer(code.length / 2);
		int codeOffset = 0;
		int checksum = CodeTables.checksum(salt) + 475;
		if (userName != null) {
			checksum += CodeTables.checksum(userName);
		}
		// The code length must be even, or code[option + 1] runs past the end.
		for (int option = 0; option < code.length; option += 2) {
			int char0 = charIndex(code[option]);
			int char1 = charIndex(code[option + 1]);
			int byte0 = char0 + (char1 << 4);
			int decodedByte = byte0 - checksum;
			int keyByte = keyId[codeOffset];
			decodedByte -= keyByte;

			int MIN_VAL = 256;
			while (decodedByte < 0) {
				decodedByte += MIN_VAL;
			}

			checksum += byte0;
			result.append((char) decodedByte);
			// keyId must hold at least six entries, since the offset cycles through 0 to 5.
			if (++codeOffset >= 6) {
				codeOffset = 0;
			}
		}
		return result.toString();
	}	//...decode(.,.,.,.)
}	//...class KeyedDecoder
