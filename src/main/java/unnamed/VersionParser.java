package unnamed;

/**
 * Convenience class for extracting a version from a string
 */
public final class VersionParser
{
	public static long parseVersion(String version)
	{
		// Compare up to 1.1.1.1
		// Each field takes 16 bits, the first field being the most significant
		long value = 0;
		int atIndex = 0;

		for (int field = 0; field < 4; field++)
		{
			value <<= 16;

			// only parse if there is more left in the string
			if (atIndex < version.length())
			{
				int endIndex;

				try
				{
					if ((endIndex = version.indexOf(".", atIndex)) == -1)
					{
						endIndex = version.length();
					}

					int altEndIndex;

					// Stop at '_' if it comes before the next '.'
					if ((altEndIndex = version.indexOf("_", atIndex)) != -1
							&& altEndIndex < endIndex)
					{
						endIndex = altEndIndex;
					}

					value += Integer.parseInt(version.substring(atIndex, endIndex));
					atIndex = endIndex + 1;
				}
				catch (Exception e)
				{
					// Just ignore on error
				}

			}
		}
		return value;
	}

}
