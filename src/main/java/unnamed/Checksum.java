package unnamed;

public final class Checksum {
    public static int compute(int factor, String text) {
        // long strings are reduced to their first and last five characters
        if (text.length() > 10) {
            text = text.substring(0, 5) + text.substring(text.length() - 5);
        }
        int result = 0;
        for (int i = 0; i < text.length(); i++) {
            // Zero is replaced by -1 before each step; otherwise multiplying would keep it zero.
            if (result == 0) result = -1;
            result *= factor;
            result /= (int)text.charAt(i);
        }
        return result;
    }
}
