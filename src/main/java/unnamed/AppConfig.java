/*
 * Holds mutable static build details and one shared SettingsStore; ConfigLoader.apply overwrites
 * the name, date and number.
 */
package unnamed;

/*
 * Stores configuration information.
 * @see ConfigLoader
 */
public final class AppConfig {
	public static String appName = "";
	public static int buildDate = Integer.parseInt("20070726");
	public static int buildNumber = Integer.parseInt("0856");
	public static SettingsStore settings = new SettingsStore();
}
