package unnamed;

import java.util.Vector;

/**
 * Convenience class for splitting a string into a vector of rows, delimited by newLine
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
				while (next < len && from.charAt(next) != newLine)
					next++;
				addElement(from.substring(i, next));
				i = next + 1;
			}

			// If terminated with the delimiter, add a blank line
			if (from.charAt(len-1) == newLine)
				addElement("");
		}
	}

}
