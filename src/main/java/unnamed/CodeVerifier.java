/*
 * Checks and decodes a letter code. decode unscrambles the first eight letters into a six-letter
 * check and a two-letter checksum and verifies both. decodeBlock then turns the remaining letter
 * pairs into characters, using a running key built from the phone number, the LicenseInfo licence
 * code and val.
 */
package unnamed;

/**
 * Verifies and decodes number codes.
 */
public final class CodeVerifier extends CodeUtil {
    private LicenseInfo server;

    public CodeVerifier(LicenseInfo server) {
        this.server = server;
    }

    public final String decode(String val, String nr, String std) throws Exception {
        std = stripSpaces(std).replace(' ', 'h');
        char[] ction = std.toCharArray();
        char[] cnv = new char[6];
        char[] name = new char[2];
        // Once spaces are removed, data holds every letter past the first eight. The input
        // therefore needs at least eight letters, and an even remainder for decodeBlock's pairs.
        char[] data = new char[std.length() - cnv.length - name.length];
        cnv[3] = ction[0];
        name[1] = ction[1];
        cnv[5] = ction[2];
        cnv[1] = ction[3];
        cnv[4] = ction[4];
        name[0] = ction[5];
        cnv[2] = ction[6];
        cnv[0] = ction[7];
        for (int i = 0; i < data.length; ++i)
            data[i] = ction[i + name.length + cnv.length];
        // Because the first character is dropped, nr must have exactly seven characters here, or
        // encodeCode throws.
        verify(encodeCode(nr.substring(1)), cnv); // phone code less its one-digit prefix
        verify(checksumChars(new String(data) + new String(cnv)), name);
        return decodeBlock(val, data, nr, cnv);
    }

    private String decodeBlock(String val, char[] data, String nr, char[] cnv) {
        StringBuffer result = new StringBuffer(data.length / 2);
        int count = 0;
        // The key starts from the character sums and the licence code and grows by each raw pair
        // value n, so every decoded character depends on all earlier pairs.
        int code = sumChars(nr) + server.getLicenceCode() + (val != null ? sumChars(val) : 0);
        for (int i = 0; i < data.length; i += 2) {
            int digit0 = indexOfChar(data[i]);
            int digit1 = indexOfChar(data[i + 1]);
            // The first letter of a pair is the low nibble. The six check letters are subtracted
            // in turn, cycling, and the result is wrapped into 0..255.
            int n = digit0 + (digit1 << 4);
            int calc = n - code;
            int dec = calc - (int)cnv[count];
            for (; dec < 0; dec += 256);
            code += n;
            result.append((char)dec);
            if (++count >= cnv.length)
                count = 0;
        }
        return result.toString();
    }

    private static void verify(char[] val, char[] edVal) throws Exception {
        for (int i = 0; i < val.length; ++i)
            if (val[i] != edVal[i])
                throw new Exception("Code Incorrect");
    }

    private static int indexOfChar(char c) {
        for (int i = 0; i < alphabet.length; ++i)
            if (alphabet[i] == c)
                return i;
        return -1;
    }
}
