/*
 * Plays a sound by asking the AppContext to show an alert of the stored AlertType; playFor and
 * start both end in that one call, and nothing happens when the handler is null.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * Plays a system alert type as a sound.
 */
public final class AlertPlayer extends AudioPlayer
{
	private AlertType alertType;
	private AppContext alertHandler;

	public AlertPlayer(String name, AlertType type, AppContext handler)
	{
		super(name);

		this.alertType = type;
		this.alertHandler = handler;
	}

	public final void playFor(int duration, int interDelay) throws Exception
	{
		start();
	}

	public final void start() throws Exception
	{
		if (alertHandler != null) alertHandler.showAlert(alertType);
	}
}
