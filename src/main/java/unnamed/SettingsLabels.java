/*
 * Supplies settings text as one flat array of pairs, each title followed by its help text.
 */
package unnamed;

public interface SettingsLabels {
    /**
     * Index 2k holds a title and 2k+1 its help, giving ten pairs. The Alert Mode help lists its
     * four options in one string, and the trailing comma adds no element.
     */
    Object[] labels = new Object[] {
        "Setup",
        "Setup or change configuration.",
        "Alert Mode",
        "Sets whether the network should be checked once or frequently.\n" +
            "On Command - Only when requested\n" +
            "When OK - Until network found and then stop detection\n" +
            "When OK & Lost - Continue detection and report if status changes\n" +
            "Repeat Alert - Continue detection and report status even if unchanged\n" +
            "Check with your phone company for possible data charges.",
        "Detection type",
        "Detect using local (on device) or remote connection, try remote if local does not work.",
        "Retry time",
        "Time between network status checks when repeating.",
        "Network OK Sound",
        "Sound played when network has been detected again.",
        "Network Lost Sound",
        "Sound played when network can not be found.",
        "Volume", "Set volume of sounds.",
        "Vibrate", "Enable phone vibrate if supported.",
        "Flash", "Enable backlight flash if supported.",
        "Reset to defaults", "Reset all configuration to the initially installed settings.",
    };
}
