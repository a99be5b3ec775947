package unnamed;

import java.util.Vector;

/**
 * Convenience class for splitting a string into a vector of newline-delimited rows
 */
public final class LineVector extends Vector
{
	public LineVector(String from, char newLine)
	{
		int len, i = 0;

		if ((len = from.length()) > 0)
		{
			while (i < len)  // while characters remain
			{
				int next = i;
				while (next < len && from.charAt(next) != '\n')
					next++;
				addElement(from.substring(i, next));
				i = next + 1;
			}

			// If terminated with a newline, add a blank line
			if (from.charAt(len-1) == '\n')
				addElement("");
		}
	}

}
