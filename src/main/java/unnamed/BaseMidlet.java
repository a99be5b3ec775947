package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base MIDlet that synchronizes startApp, pauseApp and destroyApp
 * and delegates them to a controller.
 */
public abstract class BaseMidlet extends MIDlet
{
    private Object lock = new String("AMLock");
    private LicenceManager controller;


    protected BaseMidlet()
    {
        controller = createController(createPlatform());
    }

    /**
     * Can be overridden to modify platform controller returned
     */
    protected DisplayHost createPlatform()
    {
        return new DefaultPlatform(this);
    }

    protected final void startApp()
    {
        synchronized (lock)
        {
            try
            {
                controller.resume();
            }
            catch (Throwable e)
            {
                controller.reportError("startApp", e);
            }
        }
    }

    protected final void pauseApp()
    {
        synchronized (lock)
        {
            controller.destroy();
        }
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        synchronized (lock)
        {
            // This exit could be cancelled by the controller
            if (!controller.stopEngine(unconditional))
            {
                // An exception must be thrown if cancelled
                throw new MIDletStateChangeException();
            }
        }
    }

    protected abstract LicenceManager createController(DisplayHost platform);
}
