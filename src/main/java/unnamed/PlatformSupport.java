package unnamed;

import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Fix-up functionality for MIDP1-2 MIDLets
 */
public abstract class PlatformSupport
	implements DisplayHost
	{
	protected BaseMidlet midlet;
	private Display display;

	public abstract boolean openPlatformUrl(MIDlet midlet, String url) throws ConnectionNotFoundException;

	public PlatformSupport(BaseMidlet midlet)
		{
		this.midlet = midlet;
		display = Display.getDisplay(this.midlet);
		}

	public boolean playSound(Object sound, int volume, int dwell)
		{
		boolean handled = false;
		if (sound instanceof AlertType)
			{
			((AlertType)sound).playSound(Display.getDisplay(midlet));
			handled = true;
			}
		return handled;
		}


	// Plays the sound of the given alert type
	public void showAlert(AlertType alertType)
    {
		alertType.playSound(display);
    }



	/**
	 * Get the product version
	 */
	public String getVersion()
		{
		return getAppProperty("MIDlet-Version");
		}

	public String getAppProperty(String key)
		{
		return midlet.getAppProperty(key);
		}

	public String getAppTitle()
		{
		return TextUtil.splitWords(LicenceManager.simpleNameOf(midlet.getClass()));
		}

	public Display getDisplay()
    {
      return display;
    }

	public void refreshDisplay()
		{
		display.setCurrent(null);
		}

	// Return Display.isColor() as a default.
	public boolean isColor()
		{
		return display.isColor();
		}

	public void showScreen(Displayable displayable)
		{
		display.setCurrent(displayable);
		}


	public Displayable getCurrentScreen()
		{
		return display.getCurrent();
		}

	public void notifyDestroyed()
		{
		midlet.notifyDestroyed();
		}

	public boolean platformRequest(String url) throws ConnectionNotFoundException
		{
		return openPlatformUrl(midlet, url);
		}


	// Vibrates for half a second; false if the device cannot vibrate
	public boolean vibrate()
		{
		return display.vibrate(500);
		}

	/**
	 * Get a unique ID for this mobile
	 */
	public String getBluetoothAddress()
		{
		String address = null;

		// Some phones don't support Bluetooth.
		try
			{
			// Forcibly load the LocalDevice Class
			Class.forName("javax.bluetooth.LocalDevice");
			address = LocalDevice.getLocalDevice().getBluetoothAddress();
			}
		catch (Exception e)
			{
			}

		if (address != null && address.trim().length() == 0)
			address = null;

		return address;
		}


	/**
	 * Look up the device IMEI from vendor-specific system properties
	 */
	public String getLocale()
		{
		String value = null;

		String[] prefixes = {"com.sonyericsson.", "com.nokia.mid.", "com.nokia.", "phone.", "com.siemens.", "",
							 "com.motorola.", "com.samsung.", "com.siemens.", "com.lge."};
		String[] suffixes = {"imei", "IMEI"};

		for (int s = 0; s < suffixes.length; s++)
			{
			String suffix = suffixes[s];
			for (int i = 0; i < prefixes.length; i++)
				{
				String toFetch = prefixes[i] + suffix;
				if ((value = System.getProperty(toFetch)) != null)
					break;
				}
			if (value != null)
				break;
			}
		return value;
		}


	// Open a recordstore with the provided name
	public RecordStore openRecordStore(String storeName, boolean create) throws RecordStoreException
		{
		return RecordStore.openRecordStore(storeName, create);
		}

	// Destroy the named recordstore
	public void deleteRecordStore(String storeName) throws RecordStoreException
		{
		RecordStore.deleteRecordStore(storeName);
		}


	// Collects the microedition.* system properties as name=value entries
	public Vector getHistory()
		{
		Vector history = new Vector();
		addProperty(history, "platform");
		addProperty(history, "profiles");
		addProperty(history, "configuration");
		addProperty(history, "locale");
		addProperty(history, "encoding");
		addProperty(history, "hostname");
		return history;
		}

	private static void addProperty(Vector into, String tag)
		{
		String value;
		if ((value = System.getProperty("microedition." + tag)) != null)
			into.addElement(tag + "=" + value);
		}


	public StatusRecord getSettings() { return new StatusRecord(); }


	public boolean isIapAvailable() { return false; }

	/**
	 * Return null if none supported
	 */
	public String[] getAccessPointNames() { return null; }

	/**
	 * Default returns the address unchanged
	 */
	public String resolveUrl(String accessPointName, String toResolve)
		{
		return toResolve;
		}

	}
