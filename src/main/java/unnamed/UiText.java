/*
 * Holds user-interface text for the setup screens as one static array.
 */
package unnamed;

public final class UiText {

	/**
	 * Laid out as 14 pairs: a setting's title at an even index and its help text at the next odd
	 * index. Adding or removing a single string shifts every later pair out of that alignment. The
	 * help strings use "\n" to break lines within one entry.
	 */
	static Object[] entries = {
		"Setup",
		"Setup or change configuration.",
		"Alert Mode",
		"Sets whether the network should be checked once or frequently.\nOn Command - Only when requested\nWhen OK - Until network found and then stop detection\nWhen OK & Lost - Continue detection and report if status changes\nRepeat Alert - Continue detection and report status even if unchanged\nCheck with your phone company for possible data charges.",
		"Detection type",
		"Detect using the mobile phone cell network, or internet (either local or remote connection), try remote if local does not work.",
		"Cell Setup",
		"Change setup for detection via cell. eg. Set preferred network name, or leave blank for any network",
		"Internet Setup",
		"Change setup for detection via internet. eg. Set preferred network name, or use default",
		"Preferred Network Name",
		"Set name or part name of specific network to use where more than one may be available.\nLeave blank to allow any network.",
		"Access Point",
		"Select the preferred access point to use.\nNB. Some mobile devices will ignore this or use a different access point if this one is unavailable.\nSelect default to use any available access point.",
		"Retry time",
		"Time between network status checks when repeating.",
		"Network OK Sound",
		"Sound played when network has been detected again.",
		"Network Lost Sound",
		"Sound played when network can not be found.",
		"Volume",
		"Set volume of sounds.",
		"Vibrate",
		"Enable phone vibrate if supported.",
		"Flash",
		"Enable backlight flash if supported.",
		"Reset to defaults",
		"Reset all configuration to the initially installed settings.",
	};
}
