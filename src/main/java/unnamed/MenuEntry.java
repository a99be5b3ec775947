/*
 * Holds one menu item: a key, an optional value and extra object, and public fields for mode,
 * position, title, message and commands that callers fill in after construction.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class MenuEntry {

	public String key;
	public Object value;
	public Object extra;
	public int mode;
	public int index;
	public String title;
	public String message;
	public Command command;
	public Command secondaryCommand;

	public MenuEntry(String key) {
		this.key = key;
	}

	public MenuEntry(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public MenuEntry(String key, Object value, Object extra) {
		this.key = key;
		this.value = value;
		this.extra = extra;
	}

}
