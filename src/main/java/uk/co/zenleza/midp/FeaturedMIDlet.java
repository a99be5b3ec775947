package uk.co.zenleza.midp;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ItemSetting;
import unnamed.SoundDispatcher;

/**
 * Base MIDlet that keeps its options in a settings byte array, saved as record 1 of the record
 * store.
 */
public abstract class FeaturedMIDlet extends IslMIDlet {

    // Settings
    public byte[] settings;

    /**
     * Minimum settings length. A loaded record shorter than this, say 50 bytes, is discarded and
     * replaced by defaults at startup.
     */
    public static int getSettingsSize() {
        return 100;
    }

    public static SoundDispatcher handler;

    public void startApp() throws MIDletStateChangeException {
        busyDepth++;
        super.startApp();
        boolean loaded = false;
        try {
            openStore(recordStoreName, true);
            try {
                // If the record store cannot be read, it is deleted and recreated empty. loaded
                // stays false, so defaults are applied below.
                onInit();
                loaded = true;
            } catch (RecordStoreException rse) {
                // unreadable store: recreate it
                closeStore(recordStoreName);
                try {
                    // A failed delete is ignored, and the store is still reopened with create set.
                    RecordStore.deleteRecordStore(recordStoreName);
                } catch (Exception e) {
                }
                openStore(recordStoreName, true);
            }
        } catch (Exception e) {
        }
        if (!loaded || settings.length < getSettingsSize()) resetSettings();
        busyDepth--;
    }

    /**
     * Loads the settings record.
     */
    public void onInit() throws Exception {
        super.onInit();
        settings = readRecord(recordStoreName, 1);
    }

    /**
     * Saves the settings record.
     */
    public void onSave() throws Exception {
        super.onSave();
        writeRecord(recordStoreName, 1, settings);
    }

    // ------------------------------------------------------------------
    // helper functions
    // ------------------------------------------------------------------

    public final void setSetting(int id, int value) {
        // Only the low 8 bits are kept, so 300 is stored as 44.
        settings[id] = (byte) value;
    }

    public final int computeCode(int id) {
        // The byte is returned signed, so a stored 200 reads back as -56.
        return settings[id];
    }

    public final void storeLong(int ofs, int id, long value) {
        writeLong(value, settings, ofs, id);
    }

    /**
     * Shows the setup form for the given settings and applies any changes.
     */
    public final void showSetup(ItemSetting[] items) {
        int activeItem;
        int n = items.length;
        Item[] iItems = new Item[n];
        setHelpItem(setupCommand);
        for (int i = 0; i < n; i++) {
            // An item's min field is its index into settings, the same index that applySettings
            // writes back through setSetting.
            activeItem = computeCode(items[i].min);
            iItems[i] = items[i].setValue2(activeItem);
            helpItems.addElement(iItems[i].getLabel());
        }
        showItemsWithCommands("Setup", iItems, new Command[] { helpCommand });
        applySettings(items);
    }

    /**
     * This method should be overridden by sub-classes that wish to take any action on changed settings.
     */
    public void applySettings(ItemSetting[] items) {
        for (int i = 0; i < items.length; i++) {
            ItemSetting itm = items[i];
            int nv;
            // Integer.MIN_VALUE marks an unchanged item. Only changed values are written.
            if ((nv = itm.getChangedValue()) != Integer.MIN_VALUE) {
                setSetting(itm.min, nv);
            }
        }
    }

    /**
     * Play an alert
     * 
     * @param a (SoundPlayer or AlertType) the alert to play
     * @param volume (0 to 100) sound volume
     * @param duration (milliseconds) sound duration
     * @return true if the alert was played
     */
    public final boolean playAlert(Object a, int volume, int duration) {
        if (a instanceof AlertType) {
            ((AlertType) a).playSound(Display.getDisplay(this));
            return true;
        } else if (handler == null) {
            return false;
        } else {
            return handler.playItem(a, volume, duration);
        }
    }
}
