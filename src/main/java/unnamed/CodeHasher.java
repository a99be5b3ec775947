package unnamed;

/** Encode code into hex hash for display */
public class CodeHasher
{
	/** Hash characters */
	protected static char[] hexChars;

	static {
		/* Available hex characters */
		String hash = "adgjmptwbehknqux";
		hexChars = new char[hash.length()];
		for(int i=0, len = hexChars.length;i < len;i++)
			hexChars[i] = hash.charAt(i);
	}


	/**
	 * Encode a six character code into hash characters.
	 */
	protected static char[] encodeCode(String code)
		throws Exception
	{
		// Each char maps to the table entry at (char + 7*position) mod 16, so the same char gives
		// different output at different positions.
		if(code.length() != 6)
			throw new Exception("incorrect length");
		char[] encoded = code.toCharArray();
		for(int i=0;i < 6;i++){
			char c = encoded[i];
			int offset = (c + i*7) % 16;
			encoded[i] = hexChars[offset];
		}
		return encoded;
	}

	protected final char[] hashPair(String namespace, String seed) {
		char[] encodedPair = new char[2];
		int number = this.hashNumber(namespace.hashCode(),seed);
		for(int i=0;i<2;i++) {
			// The low two hex digits of the number are emitted, least significant first.
			encodedPair[i] = hexChars[number & 0x0F];
			number >>>= 4;
		}
		return encodedPair;
	}

	/** Generate checksum digits */
	protected static char[] checksumChars(String tickets)
	{
		// Generate residual string summation
		int bl = -1;
		for(int i=tickets.length();--i>=0;)
			bl -= (int)tickets.charAt(i);
		// The negative sum of chars, made positive; zero becomes 123 and small values are
		// multiplied by 15 until above 15, then the low byte gives two chars, low nibble first.
		if(bl < 0) bl = -bl;
		if(bl == 0) bl = 123;
		// Ensure that value padded beyond 16
		while(bl <= 15)
			bl *= 15;
		// Keep low byte
		bl %= (16*16);
		char cc[] = {hexChars[bl & 0x0F],hexChars[(bl & 0xF0) >>> 4]};
		return cc;
	}

	/** Reduce long to number of digits specified
	 * @param number value to reduce
	 * @param digits number of digits to reduce to */
	public static int reduceToDigits(int number, int digits) {
		// Example reduceToDigits(1234567, 6): limit 1000000, result 123456. Zero becomes 987654,
		// and small values are multiplied by 9 until they have the requested digit count.
		if(number < 0) number = -number;
		int limit = 1;
		for(int i=0;i<digits;i++){limit *= 10;};
		int floor = limit/10;
		// Reduce total to desired number of digits
		while(number >= limit) number /= 10;
		if(number == 0) number = 987654;
		while(number < floor) number *= 9;
		return number;
	}

	/** Convert a number to an encoded value */
	public final int hashNumber(int number, String dateString) {
		// Create a dependent key for position and number
		int total =0;
		int num = number;
		for(int i=0,len =dateString.length();i < len;i++)
			total = (total+dateString.charAt(i))<<1;
		try {
			// Sort out position dependent hash for content
			int divisor = 1+(total % 10000);
			String start = Integer.toString(number/divisor);
			number = reduceToDigits(total+ (num % divisor),6);
			StringBuffer buf = new StringBuffer(Integer.toString(number));
			// Map digits into original starting key
			buf.reverse();
			// Insert the first two digits of the quotient
			buf.insert(1,start.charAt(0));buf.insert(6,start.charAt(1));
			number = Integer.parseInt(buf.toString());
		} catch(Exception e) {
			System.out.println("Warning - hash failed  for "+num+" "+total+", "+e);
			number = total + num;
		}
		return reduceToDigits(number,8);
	}

	/** Convert an long to a encoded string */
	public static String toHex(long value) {
		StringBuffer b = new StringBuffer();
		// Digits come out least significant first, and zero gives an empty string.
		for(;value != 0; value>>>=4) {
			b.append(hexChars[((int)value) & 0x0F]);
		}
		return b.toString();
	}

	/** Remove spaces from name */
	public static String stripSpaces(String name) {
		// Remove blanks
		StringBuffer b = new StringBuffer();
		for(int i=0, len = name.length();i<len;i++) {
			char c;
			if((c=name.charAt(i)) != ' ') b.append(c);
		}
		return b.toString();
	}

	/** Produce a measure of the distribution of characters */
	public static int scrambleHash(int pre, String val) {
		if(val.length() > 10) {
			// Just use first and last 5 characters
			val = val.substring(0,5)+val.substring(val.length()-5);
		}
		String vs = val.toLowerCase();
		int value = 0;
		for(int i=0, len = vs.length();i < len;i++) {
		// This should scramble characters in a simple way
			if(value == 0) value = -1;
			value = (value * pre)/(vs.charAt(i));
		}
		return value;
	}

	public static String digitsOnly(String number) {
		if(number != null && number.length() > 0) {
			// Keep only digit characters
			number = number.trim();
			StringBuffer b = new StringBuffer(15);
			for(int i=0;i<number.length();i++) {
				char c = number.charAt(i);
				if(c>='0' && c<='9') b.append(c);
			}
			number = b.toString();
			// The result holds at most 15 digits; null or empty input returns null.
			if(number.length() > 15) number = number.substring(0,15);
		} else number = null;
		return number;
	}

	/** Decode the first two characters into a number */
	public static final int decodeLength(String encoded) {
		// Needs at least two characters; combines them as first*128 + second, then adds 14610.
		int base = (encoded.charAt(0) << 7) + encoded.charAt(1);
		base += 14610;
		return base;
	}
}
