/*
 * Labels come in pairs: each even index holds an entry title and the next odd index its help text,
 * so the eight entries fill sixteen slots.
 */
package unnamed;

public interface MenuText {
	/** Contains the literary text of the menu user interface. */
	public static final Object[] labels = {
		"Setup", "Setup or change configuration.",
		"Alert Mode", "Sets whether the network should be checked regularly or once.",
		"Network OK Sound", "Sound played when network has been detected again.",
		"Network Lost Sound", "Sound played when network can not be found.",
		"Volume", "Set volume of sounds.",
		"Vibrate", "Enable phone vibrate if supported.",
		"Flash", "Enable backlight flash if supported.",
		"Reset to defaults", "Reset all configuration to the initially installed settings.",
	};
}
