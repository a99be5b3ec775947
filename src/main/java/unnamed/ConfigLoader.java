package unnamed;

/*
 * Loads configuration information relating to the build.
 * @see AppConfig
 */
public final class ConfigLoader {
    /**
     * This must run before AppConfig values are read; NetDetect calls it from its static
     * initializer.
     */
    public static void apply() {
        AppConfig.appName = "NetDetectNoSign";
        AppConfig.buildDate = Integer.parseInt("20070726");
        AppConfig.buildNumber = Integer.parseInt("1205");
    }
}
