/*
 * Static build metadata; the date and number strings are parsed to ints when the class loads.
 */
package unnamed;

/** Build information */
public final class BuildInfo
{
	public static String  suffix      = "";

	public static int buildDate       = Integer.parseInt("20150219");
	public static int buildNumber     = Integer.parseInt("1649");
	public static String version   = "1.6.35 ";
}
