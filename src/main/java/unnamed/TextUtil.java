/*
 * Provides text helpers; splitWords puts a space before an uppercase letter that follows a
 * non-uppercase character, so "myURLTest" becomes "my URLTest".
 */
package unnamed;

import java.util.Vector;

/**
 * Provides useful text manipulation methods.
 */
public final class TextUtil {
    static {
        new Vector();
        new Vector();
    }

    public static String splitWords(String s) {
        StringBuffer buffer = new StringBuffer();
        boolean lastCharNotUpper = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A run of capitals gets only one space, before its first letter, because the flag is
            // cleared until a non-uppercase character appears.
            if (Character.isUpperCase(ch)) {
                if (lastCharNotUpper) {
                    buffer.append(' ');
                    lastCharNotUpper = false;
                }
            } else {
                lastCharNotUpper = true;
            }
            buffer.append(ch);
        }
        return buffer.toString();
    }

}
