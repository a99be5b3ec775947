/*
 * Sets AppInfo's name, build date and build number, parsing the number strings to ints; AboutItems
 * formats these into its header.
 */
package unnamed;

public final class VersionSetup {
    public static void initVersion() {
        AppInfo.appName = "NetDetectNoSign";
        AppInfo.buildDate = 
            Integer.parseInt("20100407");
        AppInfo.buildNumber =
            Integer.parseInt("1740");
    }
}
