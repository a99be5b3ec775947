/*
 * Ties the MIDlet lifecycle to a LicenceManager core that the subclass supplies, and runs
 * startApp, pauseApp and destroyApp under one private lock so no two of them reach the core at
 * once.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet controller class
 */
public abstract class AppMidlet extends MIDlet
{
	// -------------------------------------------------------------------------
	// FIELDS
	// -------------------------------------------------------------------------

	private Object lock = new Object();

	/**
	 * The device's application context
	 */
	public LicenceManager core;

	// -------------------------------------------------------------------------
	// METHODS
	// -------------------------------------------------------------------------

	public final void startApp() throws MIDletStateChangeException
	{
		synchronized (lock)
		{
		// Any Throwable from the refresh goes to reportError instead of leaving startApp, so the
		// platform still sees a normal start.
		try { core.refreshLicence(); } catch (Throwable e) { core.reportError("startApp", e); }
		}
	}

	public final void pauseApp()
	{
		synchronized (lock)
		{
		core.pauseSave();
		}
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		synchronized (lock)
		{
		// A false result from tryClose becomes MIDletStateChangeException, the MIDP way to decline
		// a destroy.
		if (!core.tryClose(unconditional)) throw new MIDletStateChangeException();
		}
	}

	/**
	 * Used during startup to initialise the core.
	 */
	public abstract LicenceManager createCore(AppContext context);

	// -------------------------------------------------------------------------
	// CONSTRUCTORS
	// -------------------------------------------------------------------------

	/**
	 * Create a new MIDlet
	 */
	public AppMidlet()
	{
		// createCore runs inside this constructor, before any subclass field initialisers, so it
		// must not rely on subclass fields.
		core = createCore(new DeviceActions(this));
	}
}
