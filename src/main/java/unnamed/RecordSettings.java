package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

import app.ItemBinding;
import app.ItemSpec;

/**
 *  Record based settings
 */
public abstract class RecordSettings extends BrandedBase
{
	protected byte[] settingsData;
	protected String recordName;
	private Form setupForm;

	public RecordSettings( DisplayHost midlet)
	{
		super(midlet);
		// Each subclass keeps its settings in a store named from the app name plus RECORD_SUFFIX.
		this.recordName = getAppName()+rsSuffix;
	}

	/** Load the settings record, resetting to defaults if it is missing or bad */
	public void startApp(boolean firstRun) {
		super.startApp(firstRun);
		// Check if individual setting record exist
		if(getStore(this.recordName) == null) {
			boolean loaded = false;
			try{
				// Attempt to open record
				openRecordStore(this.recordName,true);
				// Attempt to read data
				try {
					this.onLoad();
					loaded = true;
				} catch(RecordStoreException e) {
					// Data bad reset
					closeStore(this.recordName);
					try{midlet.deleteRecordStore(recordName);}catch(Exception e2){}
					// Recreate
					this.openRecordStore(this.recordName, true);
				}
			} catch(Exception e) {}
			// Data missing or bad - reset now after closing database
			if(!loaded || this.settingsData == null || this.settingsData.length < 100) {
				// New record so reset to defaults
				this.onReset();
			}
		}
	}

	protected void onLoad()
		throws Exception
	{
		super.onLoad();
		this.settingsData = this.readRecord(this.recordName, 1);
	}

	protected void onSave()
		throws Exception
	{
		super.onSave();
		this.writeRecord(this.recordName, 1, this.settingsData);
	}

	public final void setByte(int offset, int value) {this.settingsData[offset] = (byte)value;}
	public final int getByte(int offset) { return (int)this.settingsData[offset];}
	public final void setValue(int offset, int size, long value) {writeLong(value,settingsData,offset,size);}

	// Show setup menu and save result
	protected final void showSetupForm(ItemBinding[] items) {
		if(this.setupForm == null) this.setupForm = new Form("Setup");
		this.showForm(setupForm,items);
	}

	/** Show a user interface allowing user to adjust item settings */
	protected final void showForm(Form setupForm, ItemBinding[] items)
	{
		try {
			// Get current defined values
			int value;
			//  Populate form with updated values
			int i = 0;
			Item[] itemSet = new Item[items.length];
			int filled = 0;
			// Null bindings are skipped, so itemSet may have fewer filled slots than items; filled
			// counts the ones added.
			for(; i<items.length; i++) {
				// Get next item to apply
				ItemBinding b = items[i];
				// Allow for nullable entries to allow conditional lists
				if(b == null) continue;
				// Get current value
				value = (int)readLong(this.settingsData,b.offset,b.size);
				// Build value to apply
				Object o;
				// Text fields keep what the user typed; other items are refreshed from the stored
				// value at the binding's kind offset and mode size.
				if(!(b.getItem() instanceof TextField)  ) {
					// Refresh
					o = new Integer(value);
				} else { // Restore existing value
					o = ((TextField)b.getItem()).getString();
				}
				itemSet[filled] = b.applyValue(o);
				setupForm.append(itemSet[filled++]);
			}

			// The reset command is offered only on the shared setup form, not on forms passed in
			// by callers.
			ItemSpec spec = new ItemSpec(null, setupForm,new Object[] {MenuController.okSecondaryCommand, setupForm == this.setupForm ? resetCommand : null});
			spec.flags = 6;
			Command button = ui.execute(spec);
			if(button == resetCommand) {
				resetSettings();
			} else {
				ui.applyCommands(setupForm, null, null, null, null);
				applyValues(items);
				ui.showCurrent();
			}
		} finally {
			// Remove all items from form
			int itemCount;
			while((itemCount = setupForm.size()) > 0)setupForm.delete(itemCount-1);
		}
	}

	// Apply values to configuration
	protected void applyValues(ItemBinding[] items)
	{
		Object o, stringItem = null;
		for(int i=0;i<items.length; i++) {
			// Get next item to apply
			ItemBinding b = 	items[i];
			// Allow for nullable entries to allow conditional lists
			if(b == null) continue;
			o = b.getChangedValue();
			int value = 0;
			// A null value marks an item that stores nothing. Text that is not a number is saved
			// as 0.
			if(o!= null) {
				if(o instanceof Integer)
					value = ((Integer)o).intValue();
				else
					try{value = Integer.parseInt((String)o);}catch(Exception e2){}
				this.setValue(b.offset, b.size, value);
			} else continue; // Synthetic item
			stringItem = processValue(b, o, stringItem);
		}
		// Notify once if any value was processed
		if(stringItem != null) onApplied(stringItem);
	}

	/** Translate item content to save state.
	 *  @return stateString  content to apply */
	protected Object processValue(ItemBinding b, Object stringValue, Object stringItem) {
		return null;
	}

	/** Handle callback when settings applied */
	protected void onApplied(Object stringItem) {}
}
