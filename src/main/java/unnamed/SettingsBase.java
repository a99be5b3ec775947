/*
 * Adds a byte-per-setting store to the base MIDlet, kept as record 1 of the record store and
 * loaded at start. When loading fails with a record-store error, the store is deleted and
 * recreated. Whenever the loaded settings are missing or shorter than getSettingsSize, the
 * subclass's initSettings supplies defaults. showSettings fills SettingControl items from the
 * store, shows them and writes changed values back through applyItems.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class SettingsBase extends MidletBase {

    public byte[] settings;

    public static int getSettingsSize() {
        return 100;
    }

    public void startApp() throws MIDletStateChangeException {
        busy++;
        super.startApp();
        boolean needRecovery = true;
        try {
            openRecordStore(recordStoreName,true);
            try {
                loadRecords();
                needRecovery = false;
            } catch ( RecordStoreException e ) {
                // Recover from record store errors by recreating the store
                closeRecordStore(recordStoreName);
                try {
                    RecordStore.deleteRecordStore(recordStoreName);
                } catch ( Exception ex ) {
                }
                openRecordStore(recordStoreName,true);
            }
        } catch ( Exception e ) {
        }
        // needRecovery stays true if opening or loading failed in any way, so defaults are written
        // in that case as well.
        if ( needRecovery || settings == null || settings.length < getSettingsSize() ) {
            initSettings();
        }
        busy--;
    }

    public void loadRecords() throws Exception {
        super.loadRecords();
        settings = loadRecord(recordStoreName,1);
    }

    public void saveRecords() throws Exception {
        super.saveRecords();
        saveRecord(recordStoreName,1,settings);
    }

    /**
     * Each value is stored as one byte, so anything outside -128 to 127 wraps: 200 reads back as
     * -56 through getSetting, which sign-extends.
     */
    public final void setSetting(final int index, final int value) {
        settings[index] = (byte)value;
    }

    public final int getSetting(final int index) {
        return settings[index];
    }

    public final void writeSetting(final int index, final int width, final long value) {
        writeInt((long)value,settings,index,width);
    }

    /**
     * Each control is primed with its stored value. After menu.show returns, applyItems reads the
     * controls back, then menu.restore follows.
     */
    public final void showSettings(final SettingControl[] settingItems) {
        final Item[] displayItems = new Item[settingItems.length];
        for ( int n=0; n<settingItems.length; n++ ) {
            final SettingControl set = settingItems[n];
            displayItems[n] = set.setCurrentValue(getSetting(set.index));
        }
        final MenuEntry component = new MenuEntry("Setup",displayItems,backCommand);
        component.mode = 134;
        menu.show(component);
        applyItems(settingItems);
        menu.restore();
    }

    /**
     * Controls whose current value is Integer.MIN_VALUE are skipped and keep their stored setting.
     */
    public void applyItems(final SettingControl[] items) {
        for ( int n=0; n<items.length; n++ ) {
            final SettingControl set = items[n];
            final int newValue = set.getCurrentValue();
            if ( newValue != Integer.MIN_VALUE ) {
                setSetting(set.index,newValue);
            }
        }
    }

    /**
     * An AlertType counts as played once its sound is requested. Other objects go to soundPlayer,
     * and with no player the result is false, so callers can fall back.
     */
    public final boolean playAlert(final Object object, final int volume, final int duration) {
        boolean played = false;
        if ( object instanceof AlertType ) {
	        ((AlertType)object).playSound(Display.getDisplay(this));
  	        played = true;
        } else
	    if ( soundPlayer != null ) {
	    	played = soundPlayer.play(object,volume,duration);
        }
        return played;
    }
}
