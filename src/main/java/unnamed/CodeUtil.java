/*
 * Static helpers that map small numbers onto a sixteen-letter alphabet and derive numeric codes
 * from strings. The static initializer fills alphabet first. encodeCode, checksumChars, toHex and
 * alphabetChar all index into it, so every index they pass must lie in 0..15. computeCode uses
 * hashString and roundTo to shape its result. digitsOnly and stripSpaces normalise text before it
 * is encoded.
 */
package unnamed;

/**
 * Encoding and decoding numeric codes.
 */
public class CodeUtil {
    /**
     * Position i stands for the nibble value i, so any index outside 0..15 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static char[] alphabet;

    static {
        String alpha = new String("adgjmptwbehknqux");
        alphabet = new char[alpha.length()];
        for (int ctr = 0; ctr < alphabet.length; ++ctr)
            alphabet[ctr] = alpha.charAt(ctr);
    }

    /**
     * Any length other than six throws. Each char value plus 7 times its position, modulo 16,
     * picks a letter; for example '1' (49) at position 0 gives 49 % 16 = 1, the second letter.
     */
    public static char[] encodeCode(String code) throws Exception {
        if (code.length() != 6)
            throw new Exception("incorrect length");
        char[] n = code.toCharArray();
        for (int ctr = 0; ctr < 6; ++ctr)
            n[ctr] = alphabetChar((n[ctr] + (ctr * 7)) % 16);
        return n;
    }

    /**
     * Starts at -1 and subtracts every char, so after negation the value is the char sum plus one.
     * Zero becomes 123, values up to 15 are multiplied by 15, and the low byte is split into two
     * letters, low nibble first. Example: "A" gives -66, then 66 = 0x42, so letters 2 and 4.
     */
    public static char[] checksumChars(String input) {
        int edVal = -1;
        for (int ctr = 0; ctr < input.length(); ++ctr)
            edVal -= input.charAt(ctr);
        if (edVal < 0) edVal = -edVal;
        if (edVal == 0) edVal = 123;
        while (edVal <= 15)
            edVal *= 15;
        edVal = edVal % 256;
        return new char[]{alphabetChar(edVal & 0x0f), alphabetChar((edVal & 0xf0) >>> 4)};
    }

    public static final int sumChars(String orig) {
        int result = 0;
        for (int i = 0; i < orig.length(); ++i)
            result += (int)orig.charAt(i);
        return result;
    }

    public static char alphabetChar(final int ctr) {
        return alphabet[ctr];
    }

    /**
     * Fits a value to places digits. It divides by 10 until the value is below 10^places, replaces
     * zero with 987654, then multiplies by 9 until the value is at least 10^(places-1). With
     * places 6, 12345678 becomes 123456 and 42 becomes 42*9*9*9*9 = 275562.
     */
    public static final int roundTo(int maxPlaces, int places) {
        if (maxPlaces < 0) maxPlaces = -maxPlaces;

        int max = 1;
        for (int ctr = 0; ctr < places; ++ctr)
            max *= 10;
        int min = max / 10;

        while (maxPlaces >= max)
            maxPlaces /= 10;

        if (maxPlaces == 0)
            maxPlaces = 987654;

        while (maxPlaces < min)
            maxPlaces *= 9;

        return maxPlaces;
    }

    /**
     * Adds each char and then shifts left one bit, so earlier characters end up in higher bits; on
     * long strings the oldest bits are shifted out of the int.
     */
    private static int hashString(String orig) {
        int result = 0;
        for (int i = 0; i < orig.length(); ++i) {
            result += (int)orig.charAt(i);
            result <<= 1;
        }
        return result;
    }

    /**
     * Splits orig by a divisor of 1 to 10000 taken from the seed hash. The remainder, offset by
     * the hash and fitted to six digits, is reversed, and the first two digits of the quotient go
     * in at positions 1 and 6. If any step throws, for example charAt(1) on a one-digit quotient,
     * the result is hash plus orig. Both paths are fitted to eight digits.
     */
    public static final int computeCode(int orig, String seed) {
        int code = hashString(seed);

        try {
            int hm = 1 + (code % 10000);
            String stx = Integer.toString(orig / hm);
            String lt = Integer.toString(roundTo(code + (orig % hm), 6));
            StringBuffer sb = new StringBuffer(lt);
            sb.reverse();
            sb.insert(1, stx.charAt(0));
            sb.insert(6, stx.charAt(1));
            code = Integer.parseInt(sb.toString());
        } catch (Exception ignored) {
            System.out.println("Warning - hash failed  for " + orig + " " + code + ", " + ignored);
            code += orig;
        }
        return roundTo(code, 8);
    }

    /**
     * Convert the value to alphabet characters, four bits at a time,
     * lowest bits first.
     */
    public static String toHex(long in) {
        StringBuffer result = new StringBuffer();
        // Zero gives an empty string. The unsigned shift makes a negative value stop after sixteen
        // letters.
        while (in != 0) {
            int digit = (int)in & 0x0f;
            result.append(alphabetChar(digit));
            in >>>= 4;
        }
        return result.toString();
    }

    public static String stripSpaces(String orig) {
        StringBuffer sb = new StringBuffer();
        for (int ctr = 0; ctr < orig.length(); ++ctr) {
            char c;
            if ((c = orig.charAt(ctr)) != ' ')
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Generate a hashcode of original number by seed.
     */
    public static final int computeHash(int code, String seed) {
        return StringHasher.hash(code, seed);
    }

    /**
     * Strip out all non-numeric characters and crop to maximum numeric
     * length. Return null if the input is null or empty.
     */
    public static final String digitsOnly(String phone) {
        String max = null;
        if (phone != null && phone.length() > 0) {
            phone = phone.trim();
            // Keeps digits only and caps the result at 15. Input with no digits returns an empty
            // string, not null.
            StringBuffer phoneBuf = new StringBuffer(15);
            for (int ctr = 0; ctr < phone.length(); ++ctr) {
                char c = phone.charAt(ctr);
                if (c >= '0' && c <= '9')
                    phoneBuf.append(c);
            }
            max = phoneBuf.toString();
            if (max.length() > 15)
                max = max.substring(0, 15);
        }
        return max;
    }
}
