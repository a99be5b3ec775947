/*
 * Declares the services an application shell gives the rest of the program: lifecycle calls,
 * access to the LCDUI Display and its current screen, alerts, platform requests, record store
 * management, device identity and a history vector. Callers rely only on this contract, so each
 * implementing class decides how every call is carried out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public interface AppContext {

	public String getVersion();

	public String getName();

	public void quit();

	public Display getDisplay();

	public boolean isActive();

	public void setCurrent(Displayable displayable);

	public Displayable getCurrent();

	public void notifyPaused();

	public void notifyDestroyed();

	public boolean platformRequest(String url) throws Exception;

	public boolean isSupported();

	public boolean handleInput(Object value, int mode, int flags);

	public void showAlert(final AlertType alertType);

	/**
	 * The declared exceptions let MIDP record store failures reach the caller, such as a missing
	 * store when createflag is false or a store that is full.
	 */
	public RecordStore openRecordStore(String name, boolean createflag) throws RecordStoreException,
			RecordStoreNotFoundException, RecordStoreFullException;

	public String[] listRecordStores();

	public void deleteRecordStore(String recordStoreName) throws RecordStoreException, RecordStoreNotFoundException;

	public String getTitle(final Displayable d);

	public void setListCommand(List l, Command c);

	public String getBluetoothAddress();

	public String getDeviceID();

	public Vector getHistory();
}
