/*
 * Maps integer error codes to message strings in one shared table. lookup uses the low 16 bits as
 * the key and reads bits 16 to 19 as flags that add line separators or spaces around the stored
 * message.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Central lookup for error codes and their meanings
 * @see ErrorReplyException
 */
public final class ErrorCodeTable extends Hashtable
{
	public static ErrorCodeTable instance = new ErrorCodeTable();

	private String lineSeparator = "\n";

	public final void addEntry(int errorCode, String message)
	{
		put(new Integer(errorCode), message);
	}


	public static String lookup(int errorCode)
	{
		String message;
		ErrorCodeTable e = ErrorCodeTable.instance;

		Integer key = new Integer(errorCode);
		// Bits above the low 16 select formatting: leading/trailing line separator, leading/trailing space
		int formatting = errorCode & (0xffff << 16);

		// With the flags 0x50000 set, bit 16 first puts "\n" in front and then bit 18 puts " " in
		// front of that, which gives " \n" followed by the message.
		if (formatting == 0)
		{
			message = (String)e.get(key);
		}
		else
		{
			key = new Integer(errorCode & 0xffff);
			StringBuffer buffer = new StringBuffer((String)e.get(key));

			if ((formatting & (0x10000 << 0)) != 0) buffer.insert(0, e.lineSeparator);
			if ((formatting & (0x10000 << 1)) != 0) buffer.append(e.lineSeparator);
			if ((formatting & (0x10000 << 2)) != 0) buffer.insert(0, " ");
			if ((formatting & (0x10000 << 3)) != 0) buffer.append(" ");

			message = buffer.toString();
		}

		return message;
	}

}
