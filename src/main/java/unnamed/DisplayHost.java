package unnamed;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 A platform-specific interface class. Normal BaseMidlet objects expect
 an implementer of this to do platform-specific operations.
 */
public interface DisplayHost {

    /** Gets the version string. */
    String getVersion();

    /** Gets the application title. */
    String getAppTitle();

    /** Refreshes the display. */
    void refreshDisplay();

    /** Gets the display object. */
    Display getDisplay();

    /** Checks if the display shows colour. */
    boolean isColor();

    /** Shows the given screen. */
    void showScreen(Displayable nextScreen);

    /** Gets the currently shown screen. */
    Displayable getCurrentScreen();

    /** Ends the application. */
    void notifyDestroyed();

    /** Passes a request on to the platform. */
    boolean platformRequest(String url) throws ConnectionNotFoundException;

    /** Vibrates; false if the device cannot vibrate. */
    boolean vibrate();

    /** Plays a sound at a volume; false if it could not be played. */
    boolean playSound(Object sound, int volume, int dwell);

    /** Plays an alert of the given type. */
    void showAlert(AlertType type);

    /** Opens a record store. */
    RecordStore openRecordStore(String recordStoreName,
            boolean createIfNecessary) throws RecordStoreException;

    /** Deletes a record store. */
    void deleteRecordStore(String recordStoreName) throws RecordStoreException;

    /** Gets the title of a screen. */
    String titleOf(Displayable screen);

    /** Adds a command to a list. */
    void addListCommand(List list, Command command);

    /** Gets the device's Bluetooth address. */
    String getBluetoothAddress();

    /** Gets the device's locale. */
    String getLocale();

    /** Gets the view history Vector. */
    Vector getHistory();

    /** Gets the settings record. */
    StatusRecord getSettings();

    /** Checks if the Nokia IAP class is available. */
    boolean isIapAvailable();

    /** Gets a list of IAP access point string names. */
    String[] getAccessPointNames();

    /** Resolves a url for a named access point. */
    String resolveUrl(String apName, String url);
}
