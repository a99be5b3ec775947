/*
 * Holds build metadata and a base URL as mutable static fields shared across the application.
 */
package unnamed;

/**
 * Build information.
 */
public final class AppInfo {
    public static String appName = "";
    public static int buildDate = Integer.parseInt("20100407");
    public static int buildNumber = Integer.parseInt("1739");

    public static String baseUrl;
}
