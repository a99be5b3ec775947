/*
 * A base MIDlet that runs one worker thread through a state machine for exit, help, licence entry,
 * reset, restart, setup and uninstall, while subclasses supply the main screen and the about
 * screen. startApp reads a byte record from the engineer record store, creates or upgrades its
 * layout, works out the days left on the licence and queues warnings. The worker then calls
 * processState about once a second whenever busyDepth is zero. commandAction either ends a pending
 * modal dialog or turns a command label into a new state. Dialogs block the worker by polling
 * until commandAction clears the dialog field, and writeLong/readLong pack the record's fields at
 * fixed offsets.
 */
package uk.co.zenleza.midp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.AboutScreen;
import unnamed.CodeVerifier;
import unnamed.HelpRegistry;
import unnamed.MenuForm;
import unnamed.WordSplitter;

public abstract class AbstractMIDlet extends MIDlet implements CommandListener, Runnable {
	/**
	 * Defaults to 2; the static block sets it to 1 when the platform property contains one
	 * particular vendor string, matched without regard to case.
	 */
	public static int platformKind = 2;

	static {
		String platform;
		// The property may be absent, so null is checked before toLowerCase is called.
		if ((platform = System.getProperty("microedition.platform")) != null)
			if (platform.toLowerCase().indexOf("sonyericsson") > -1)
				platformKind = 1;
	}

	private static final Command exitCommand = new Command("Exit", Command.BACK, 3);
	private static final Command aboutCommand = new Command("About", Command.HELP, 9);
	private static final Command debugCommand = new Command("Debug", Command.HELP, 8);
	public final static Command okCommand = new Command("OK", Command.OK, 1);
	/**
	 * Same label as okCommand but a separate object; showDialog always puts this one first, and
	 * confirm compares by identity against it.
	 */
	public final static Command confirmCommand = new Command("OK", Command.OK, 1);
	private final static Command yesCommand = new Command("Yes", Command.OK, 1);
	public final static Command noCommand = new Command("No", Command.CANCEL, 1);
	public final static Command backCommand = new Command("Back", Command.BACK, 2);
	public final static Command helpCommand = new Command("Help", Command.HELP, 7);
	private final static Command licenceCommand = new Command("Licence", Command.SCREEN, 5);
	private final static Command uninstallCommand = new Command("Uninstall Licence", Command.SCREEN, 5);
	public final static Command resetCommand = new Command("Reset to defaults", Command.SCREEN, 6);
	public final static Command setupCommand = new Command("Setup", Command.SCREEN, 2);
	private final static Command lockCommand = new Command("Lock", Command.SCREEN, 1);
	public static final Command unlockCommand = new Command("Unlock", Command.SCREEN, 1);

	public Displayable currentScreen;
	/**
	 * Each entry is an Object[] of {Displayable, helpItems}, so going back also restores the help
	 * context of the earlier screen.
	 */
	private Stack screenStack = new Stack();

	private static Hashtable imageCache = new Hashtable();

	/**
	 * Non-null only while a modal dialog is waiting; commandAction or onDialogCommand stores the
	 * chosen command and nulls this field, which releases showDialog's polling loop.
	 */
	private MenuForm dialog;
	private Command selectedCommand;

	public Hashtable recordStores = new Hashtable();

	public String recordStoreName = getSimpleClassName() + " RS";
	public String engineerSuffix = "ERS";
	public String engineerStoreName = getSimpleClassName() + engineerSuffix;
	/**
	 * Record layout as used here: byte 0 major version, 1-2 minor version, 3-10 creation millis,
	 * 16-19 seed, 20-27 time of the last shown message, 29-30 expiry day number, 31-34 uninstall
	 * code, 35 licence flag.
	 */
	public byte[] storeData;

	public Choice choiceList;
	private boolean locked = false;
	private static String secretCode = "*1111#";
	/**
	 * Static, so progress through secretCode is shared by every instance.
	 */
	private static int secretIndex;
	private int phoneCodeCache;
	public HelpRegistry helpRegistry;
	public Vector pendingMessages;
	private int daysLeft;
	private Thread worker;
	public int state;
	private static final int STATE_INIT = 1;
	private static final int STATE_RESTART = 2;
	private static final int STATE_ENGINEER = 3;
	private static final int STATE_EXIT = 4;
	private static final int STATE_HELP = 5;
	private static final int STATE_LOG_ON = 7;
	private static final int STATE_RESET = 8;
	private static final int STATE_SETUP = 9;
	private static final int STATE_UNINSTALL = 10;
	/**
	 * The worker only processes states while this is zero; startApp raises it for the length of
	 * its setup.
	 */
	public int busyDepth = 0;
	public boolean paused;

	/**
	 * Creates a MIDlet.
	 */
	public AbstractMIDlet() {
		state = STATE_INIT;
		helpRegistry = new HelpRegistry();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// A conditional destroy while locked is refused by throwing, so the MIDlet stays alive.
		if (!unconditional && locked)
			throw new MIDletStateChangeException();

		suspendStorage();
		// Clearing worker makes run() leave its loop, because the loop compares worker with the
		// current thread.
		worker = null;
	}

	/**
	 * Each step has its own try, so a failed scramble still lets onSave run, and the stores are
	 * closed in every case.
	 */
	public final void suspendStorage() {
		try {
			scrambleRecord();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			onSave();
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeAllStores();
	}

	/**
	 * Bytes from offset 40 onward get random values, or zero when the random int is even. The
	 * index moves by |r| % 8, so a step of 0 rewrites the same byte. Bytes 0-39, which hold all
	 * the fields above, are kept.
	 */
	private void scrambleRecord() throws Exception {
		if (storeData != null) {
			Random random = new Random();
			for (int i = 40; i < storeData.length;) {
				int r = random.nextInt();
				int increment = r;
				if (r % 2 == 0)
					r = 0;
				storeData[i] = (byte) r;

				if (increment < 0)
					increment = -increment;
				i += increment % 8;
			}
			writeRecord(engineerStoreName, 1, storeData);
		}
	}

	public void onInit() throws Exception {
	}

	public void onSave() throws Exception {
	}

	public final RecordStore openStore(String string, boolean create) throws RecordStoreException {
		// The store is registered under its name so that getStore and closeAllStores can find it;
		// opening the same name again replaces the map entry.
		RecordStore rs = RecordStore.openRecordStore(string, create);
		recordStores.put(string, rs);
		return rs;
	}

	public final byte[] readRecord(String storeName, int idx) throws RecordStoreException {
		RecordStore rs;
		// Only stores opened through openStore can be read here.
		if ((rs = getStore(storeName)) == null)
			throw new RecordStoreNotOpenException(storeName + " not yet open");
		return rs.getRecord(idx);
	}

	public final void writeRecord(String storeName, int idx, byte[] data) throws RecordStoreException {
		RecordStore rs;
		// Does nothing if the store is not open. Record IDs are handed out in sequence, so
		// one-byte placeholders are added until idx exists. Example: an empty store has next ID 1,
		// so for idx 1 one record is added and then overwritten.
		if ((rs = getStore(storeName)) != null) try {
			// stuff records to address directly
			while (rs.getNextRecordID() <= idx)
				rs.addRecord(new byte[1], 0, 1);				
			rs.setRecord(idx, data, 0, data.length);
		} catch (RecordStoreException e) {
			throw e;
		}
	}

	public void resetSettings() {
	}

	public final RecordStore getStore(String fid) {
		return (RecordStore) recordStores.get(fid);
	}

	public final void closeAllStores() {
		for (Enumeration e = recordStores.keys(); e.hasMoreElements();)
			closeStore((String) e.nextElement());
	}

	public final void closeStore(String fid) {
		RecordStore rs;
		if ((rs = getStore(fid)) != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
			// The entry is removed even if closing failed.
			recordStores.remove(fid);
		}
	}

	public void startApp() throws MIDletStateChangeException {
		busyDepth++;
		pendingMessages = new Vector();
		byte[] record = null;
		try {
			// The store is created if it is missing; a missing record 1 leaves record null, so
			// loadStore builds a fresh layout.
			RecordStore rs = openStore(engineerStoreName, true);
			try {
				record = rs.getRecord(1);
			} catch (RecordStoreException e) {
			}
		} catch (RecordStoreException e) {
		}
		storeData = loadStore(record);
		// Stored expiry day number minus today's day number since the epoch. Example: stored 20010
		// and today 20005 gives 5, which leads to "will stop working in 5 days."
		daysLeft = (int) readLong(storeData, 29, 2) - (int) (System.currentTimeMillis() / MILLIS_PER_DAY);
		String message = null;

		if (daysLeft <= 0)
			message = !isTrialExpired() ? "You must enter a licence key to continue using this application."
					: "This application will not work until you have entered your licence key.";
		else {
			if (daysLeft < 7)
				message = "This application will stop working in " + daysLeft + " day" + (daysLeft == 1 ? "." : "s.");
			else if (!isLicensed())
				message = notLicencedMessage();
		}

		if (message != null) {
			// Queued rather than shown here; the worker shows it in STATE_INIT before the main
			// menu appears.
			queueMessage("Information", message + licenceMessage());
		}

		// The main screen is kept across pause and resume; restart nulls it so it gets rebuilt.
		if (currentScreen == null) {
			currentScreen = createMainScreen();
			currentScreen.setCommandListener(this);
		}
		paused = false;
		// The new thread replaces worker, so any older worker thread ends its loop.
		worker = new Thread(this);
		worker.start();
		busyDepth--;
	}

	public final boolean isIdle() {
		if (busyDepth == 0)
			return true;
		return false;
	}

	final public boolean isTrialExpired() {
		boolean licensed = storeData[35] > 0;
		// Expired when the licence flag is clear and more than 3*31 days have passed since the
		// build date, or when daysLeft is -3 or lower (daysLeft -2 still counts as valid).
		if (!licensed && System.currentTimeMillis() > AboutScreen.getBuildDate().getTime() + 3 * MILLIS_PER_MONTH)
			return true;

		// three days of grace after the licence period ends
		if (daysLeft + 3 <= 0)
			return true;

		return false;
	}

	public final boolean isLicensed() {
		boolean licensed;
		// True only when the flag at byte 35 is positive and the trial has not expired.
		return licensed = 0 < (storeData[35] > 0 ? 1 : 0) & !isTrialExpired();
	}

	public static String notLicencedMessage() {
		return "This application is not yet licenced. Functionality may be restricted.";
	}

	private String licenceMessage() {
		return "\nPlease use the Licence command to enter your licence key." + "\nLicences can be obtained from " + shopUrl() + "."
				+ "\nYou can then request your licence key by submitting your Phone Code:" + formattedPhoneCode() + ".";
	}

	public static String shopUrl() {
		return "http://shop.example/shop.html";
	}

	public final byte[] loadStore(byte[] b) {
		if (b == null) {
			// A fresh record is 100 bytes. With the default maxLicenceDays of Integer.MAX_VALUE,
			// writeLong keeps only the low two bytes, so the stored expiry day number is 65535.
			b = new byte[100];
			writeLong(APP_VERSION_MAJOR, b, 0, 1);
			writeLong(APP_VERSION_MINOR, b, 1, 2);

			long createdMillis = System.currentTimeMillis();
			writeLong(createdMillis, b, 3, 8);
			setDaysLeft(maxLicenceDays(), b);
			writeSeed(b);
		} else {
			// upgrade data
			int major;
			int minor;

			// A different major version, or a minor number newer than this code knows, is treated
			// as minor 0, so every upgrade step is replayed.
			if ((major = (int) readLong(b, 0, 1)) != APP_VERSION_MAJOR) {
				minor = 0;
			} else
				minor = (int) readLong(b, 1, 2);

			if (minor > APP_VERSION_MINOR)
				minor = 0;

			for (int i = minor; i < APP_VERSION_MINOR; i++) {
				// Step i turns layout minor i into minor i+1.
				switch (i) {
				case 0:
					// Shifts the whole buffer right by three bytes to make room for the two-byte
					// minor field; the last three bytes are lost.
					System.arraycopy(b, 0, b, 3, b.length - 3);
					writeLong(APP_VERSION_MAJOR, b, 0, 1);
					writeLong(0, b, 29, 2);
					break;
				case 1:
					writeLong(0, b, 32, 8);
					writeLong(0, b, 31, 4);
					// At this point daysLeft still holds the value from any earlier computation,
					// which is 0 on the first start.
					writeLong(daysLeft > maxLicenceDays() ? 1 : 0, b, 35, 1);
					break;
				default:
					break;
				}
			}

			writeLong(APP_VERSION_MINOR, b, 1, 2);

		}
		storeData = b;
		return b;
	}

	public int maxLicenceDays() {
		return Integer.MAX_VALUE;
	}
	
	/**
	 * A positive days value is an absolute day number. Zero or a negative value means today plus
	 * |days|: 0 expires today, and -10 gives today + 10. daysLeft becomes the gap to today.
	 */
	private void setDaysLeft(int days, byte[] data) {
		long now;
		int today = (int) ((now = System.currentTimeMillis()) / (MILLIS_PER_DAY));
		if (days <= 0)
			days = today + -days;
		writeLong(days, data, 29, 2);
		daysLeft = days - today;
	}

	public void showScreen(Displayable d) {
		// A null argument means back: the current screen is popped and the one below is shown with
		// its help items. When nothing is left, a "Please wait" form is shown.
		if (d == null) { // back switch
			if (!screenStack.empty()) {
				screenStack.pop();
				d = null;
				if (!screenStack.empty()) {
					Object[] object = (Object[]) screenStack.peek();
					d = (Displayable) object[0];
					helpItems = (Vector) object[1];
				}
			}

			if (d == null) {
				d = new Form(getAppName());
				StringItem item = new StringItem(null, "Please wait ...");
				((Form) d).append(item);
			}

		} else {
			// The current helpItems are saved with the screen so that going back can restore them.
			Object[] object = new Object[] { d, helpItems };
			screenStack.push(object);
		}

		Display.getDisplay(this).setCurrent(d);
	}

	public abstract Displayable createMainScreen();

	public void pauseApp() {
		suspendStorage();
		paused = true;
	}

	public final void restart() throws MIDletStateChangeException {
		// pauseApp saves and closes the stores; the null screen forces startApp to call
		// createMainScreen again.
		pauseApp();
		currentScreen = null;
		startApp();
	}

	public void showMainMenu() {
		// A new stack means Back from the main screen has nothing to return to.
		screenStack = new Stack();
		showScreen(currentScreen);
		showMainCommands();
	}

	public Vector helpItems = new Vector();

	public final void showMainCommands() {
		// The base commands are removed first so the later add does not duplicate them;
		// setHelpItem resets helpItems before addMenuCommand adds the commands to it.
		setBaseCommands(false);
		setHelpItem("Main Help");
		if (locked) {
			addMenuCommand(unlockCommand);
			removeMenuCommand(exitCommand);
		} else {
			setBaseCommands(true);
			// Exit is removed and added again so it always ends up last.
			removeMenuCommand(exitCommand);
			addMenuCommand(exitCommand);
		}
	}

	public final void removeMenuCommand(Command command) {
		// With a choice list, commands are list entries matched by label, and only the first match
		// is deleted.
		if (choiceList != null) {
			for (int i = 0; i < choiceList.size(); i++)
				if (choiceList.getString(i).equals(command.getLabel())) {
					choiceList.delete(i);
					break;
				}
		} else
			currentScreen.removeCommand(command);
	}

	public final void addMenuCommand(Command command) {
		if (choiceList != null) {
			choiceList.append(command.getLabel(), null);
		} else {
			currentScreen.addCommand(command);
		}
		// Each added command is also a help key, so showHelp can look up its text.
		helpItems.addElement(command);
	}

	public void setBaseCommands(boolean enable) {
		if (!enable) {
			removeMenuCommand(aboutCommand);
			removeMenuCommand(licenceCommand);
		} else {
			addMenuCommand(aboutCommand);
			// Licence is offered when unlicensed or when fewer than 7 days are left.
			if (!isLicensed() || daysLeft < 7)
				addMenuCommand(licenceCommand);
		}
	}

	public void commandAction(Command command, Displayable d) {
		if (d == dialog) {
			selectedCommand = command;
			dialog = null;
			return;
		}

		String label = command.getLabel();
		// OK or the list's select action uses the selected entry's text as the label, so list
		// entries are handled like commands; choiceList must be set for this path.
		if (command == okCommand || command == List.SELECT_COMMAND)
			label = choiceList.getString(choiceList.getSelectedIndex());
		handleCommandLabel(label);
	}

	public boolean handleCommandLabel(String label) {
		boolean handled = true;
		// Labels are compared by reference with literals, which matches the interned labels of the
		// commands declared above. The state-setting labels only change state, and the worker acts
		// on it at its next processState. Returning false leaves other labels to subclasses.
		if (label == "About")
			createAboutScreen().show(this);
		else if (label == "Back")
			showScreen(null); // pops
		else if (label == "Debug") {
			// accepted without action
		} else if (label == "Help")
			showHelp();
		else if (label == "Exit")
			state = STATE_EXIT;
		else if (label == "Licence")
			state = STATE_LOG_ON;
		else if (label == "Uninstall Licence")
			state = STATE_UNINSTALL;
		else if (label == "Reset to defaults")
			state = STATE_RESET;
		else if (label == "Setup")
			state = STATE_SETUP;
		else
			handled = false;
		return handled;
	}

	public void run() {
		boolean first = true;
		while (worker == Thread.currentThread())
			try {
				if (isIdle()) {
					// processState comes before the first showMainMenu, so queued messages are
					// shown as modal dialogs first.
					processState(1000);
					if (first) {
						first = false;
						showMainMenu();
					}
				} else
					Thread.currentThread().sleep(100);
			} catch (Throwable t) {
				// Any error is shown as an alert and the machine goes back to STATE_INIT instead
				// of ending the thread.
				showAlertOn(AlertType.ERROR, t.toString(), Alert.FOREVER, currentScreen);
				t.printStackTrace();
				state = STATE_INIT;
			}
	}

	public void processState(long millis) throws Throwable {
		if (worker != Thread.currentThread())
			return;
		if (paused) {
			Thread.currentThread().sleep(millis);
			return;
		}

		switch (state) {
		case STATE_INIT:
			if (pendingMessages.size() > 0) {
				while (pendingMessages.size() > 0) {
					showObject(pendingMessages.elementAt(0));
					pendingMessages.removeElementAt(0);
					// The time each message is shown is stored at offset 20.
					writeLong(System.currentTimeMillis(), storeData, 20, 8);
				}
				state = STATE_INIT;
			}

			if (isTrialBuild())
				throw new Exception("trial version?");
			
			// A stored uninstall code sends every start back to the uninstall screen until that
			// code is cleared.
			if ((int) readLong(storeData, 31, 4) != 0) { // unlicensed must uninstall
				state = STATE_UNINSTALL;
			} else if (isTrialExpired()) {
				state = STATE_LOG_ON;
			}

			Thread.currentThread().sleep(millis);
			break;
		case STATE_EXIT:
			if (confirm(null, "Exit " + getAppName() + "?")) {
				try {
					destroyApp(false);
					notifyDestroyed();
				} catch (MIDletStateChangeException ignore) {
				}
			}

			state = STATE_INIT;
			break;
		case STATE_HELP: {
			String helpText = HelpRegistry.getHelp(helpItems);
			showItems("Help", new Item[] { new StringItem(null, helpText) });
			state = STATE_INIT;
			break;
		}
		case STATE_LOG_ON:
			// Stays in STATE_LOG_ON until a key is applied; Back or a rejected key sets STATE_INIT
			// inside enterLicenceKey.
			if (enterLicenceKey("Licence", "Licence Key"))
				state = STATE_RESTART;
			break;
		case STATE_RESET:
			if (confirm("Reset to defaults", "Do you want to reset all settings?")) {
				resetSettings();
				currentScreen = null;
				state = STATE_RESTART;
			} else
				state = STATE_INIT;
			break;
		case STATE_RESTART:
			state = STATE_INIT;
			restart();
			break;
		case STATE_ENGINEER:
			enterLicenceKey("Engineer Mode", "Code");
			break;
		case STATE_UNINSTALL:
			uninstallLicence();
			break;
		case STATE_SETUP:
			showMainMenu();
			state = STATE_INIT;
			break;
		default:
			break;
		}
	}

	private boolean enterLicenceKey(String title, String label) {
		boolean ok = false;
		try {
			TextField field = new TextField(label, "", 64, TextField.ANY);
			Vector commands = toVector(new Command[] { backCommand, exitCommand });
			// The phone code is read before the dialog and passed to applyActivationCode with the
			// key.
			String phoneCode = "" + getPhoneCode();
			StringItem phoneCodeItem = new StringItem("Phone Code ", formattedPhoneCode() + "\n");
			StringItem appName = new StringItem(getAppName(), null);
			Command cmd = showItemsWithCommands(title, new Item[] { field, appName, phoneCodeItem }, commands);
			if (cmd == backCommand)
				state = STATE_INIT;
			else if (cmd == exitCommand)
				try {
					destroyApp(true);
					notifyDestroyed();
				} catch (MIDletStateChangeException ignore) {
				}
			else {
				String activationKey = field.getString();
				if (activationKey.length() > 0) {
					// Any exception from here, including a key that is too short or badly formed,
					// goes to the catch below and shows the invalid-entry warning.
					String msg = applyActivationCode(phoneCode, activationKey);
					ok = true;
					if (msg == null)
						msg = label + " OK";
					showMessage(title, msg);
				}
				showMainMenu();
				state = STATE_INIT;
			}
		} catch (Exception ex) {
			Item[] items = { new StringItem(null, "Invalid " + label + "!\n"),
					new StringItem(null, "WARNING Invalid entries may damage the application") };
			showItems(title, items);
			state = STATE_INIT;
		}
		return ok;
	}

	private final static long MILLIS_PER_DAY = 1000l * 60 * 60 * 24;
	private final static long MILLIS_PER_MONTH = MILLIS_PER_DAY * 31;

	private void uninstallLicence() {
		int code;
		// The licence is uninstalled only when no uninstall code is stored yet and a valid licence
		// is present.
		if (0 == (code = (int) readLong(storeData, 31, 4))) {
			if (isLicensed()) {
				if (!confirm("Uninstall Licence", "WARNING - This will uninstall the licence and disable " + getAppName() + ", confirm?")) {
					state = STATE_INIT;
					return;
				}
				byte[] rec = storeData;
				// Clearing the cache and writing a new seed give a new phone code; the uninstall
				// code comes from it, the expiry is set to today and the flag is cleared.
				phoneCodeCache = 0;
				writeSeed(rec);
				code = computeCode(getPhoneCode());
				writeLong(code, rec, 31, 4);
				setDaysLeft(0, rec);
				storeData[35] = 0;
			}
		}

		if (code != 0) {
			String title = "Licence Removed";
			StringItem codeItem = new StringItem("Uninstall Code", code + "\n");
			StringItem phoneCode = new StringItem("Phone Code", formattedPhoneCode());
			StringItem appNameItem = new StringItem(getAppName(), null);
			Vector commands = toVector(new Command[] { licenceCommand, exitCommand });
			// When OK is chosen the state stays STATE_UNINSTALL, so this screen appears again on
			// the next cycle.
			Command cmd = showItemsWithCommands(title, new Item[] { appNameItem, phoneCode, codeItem }, commands);
			if (cmd == licenceCommand) {
				state = STATE_LOG_ON;
				return;
			}

			if (cmd == exitCommand)
				try {
					destroyApp(true);
					notifyDestroyed();
				} catch (MIDletStateChangeException ignore) {
				}
		}
	}

	private int computeCode(int seed) {
		return CodeVerifier.generate(seed, getSimpleClassName());
	}

	public final void checkSecretKey(int c) {
		// Each matching key moves one step through secretCode and any mismatch starts over;
		// completing the sequence selects engineer mode.
		if (secretCode.charAt(secretIndex) == c) {
			secretIndex++;
			if (secretIndex == secretCode.length()) {
				state = STATE_ENGINEER;
				secretIndex = 0;
			}
		} else
			secretIndex = 0;
	}

	public final String applyActivationCode(String phoneCode, String activationKey) throws Exception {
		activationKey = activationKey.toLowerCase();
		char[] activeChars = activationKey.toCharArray();
		// Keys with a fixed three-letter prefix whose numeric rest is 1 modulo 1000 only report
		// the phone code; other keys go on to processInput.
		if (activeChars[1] == 'p' && activeChars[2] == 'j' && activeChars[0] == 'g') {
			int mod = (int) (Integer.parseInt(activationKey.substring(3)) % 1000);
			switch (mod) {
			case 1:
				return "Phone Code: " + formattedPhoneCode();
			}
		}

		String s = processInput(phoneCode, activationKey);
		// The last character is dropped before the text is run as a command. With the default
		// processInput, "Not Supported" becomes "Not Supporte", which matches no command and
		// throws "Invalid code".
		s = s.substring(0, s.length() - 1);
		runEngineerCommand(s);

		return null;
	}

	public final void runEngineerCommand(String s) throws Exception {
		if (storeData != null) {
			if (s.equals("d")) {
				closeStore(engineerStoreName);
				RecordStore.deleteRecordStore(engineerStoreName);
				storeData = loadStore(null);
			} else if (s.equals("s")) {
				scrambleRecord();
			} else if (s.startsWith("v")) {
				s = s.substring("v".length());
				// Format "v" + two hex digits for the offset + one hex digit for the count; for
				// example "v1f4" shows bytes 31 to 34.
				int offset = Integer.parseInt(s.substring(0, 2), 16);
				int count = Integer.parseInt(s.substring(2, 3), 16);
				StringBuffer sb = new StringBuffer();
				for (int i = offset; i < offset + count; i++) {
					int x = (int) (storeData[i] & 0xff);
					sb.append(x < 16 ? " 0" : " ").append(Integer.toHexString(x));
				}
				Item[] items = { new StringItem(Integer.toHexString(offset), sb.toString()) };
				showItems("Engineer View", items);
			} else if (s.startsWith("w")) {
				s = s.substring("w".length());
				// Format "w" + two hex digits for the offset, then hex pairs written one after
				// another; "w2301" writes 0x01 at byte 35, and an odd last digit is parsed on its
				// own.
				int offset = Integer.parseInt(s.substring(0, 2), 16);
				for (int i = 2; i < s.length(); i += 2) {
					String hex = s.substring(i);
					if (hex.length() > 2)
						hex = hex.substring(0, 2);
					byte b = (byte) Integer.parseInt(hex, 16);
					storeData[offset++] = b;
				}
			} else if (s.startsWith("l")) {
				// The default 32767 is positive, so setDaysLeft stores it as an absolute day
				// number; "l" followed by a number parses the digits after the first character.
				int days = 32767;
				if (!s.equals("l"))
					days = Integer.parseInt(s.substring("w".length()));
				writeLong(0, storeData, 31, 4); // clear uninstall code
				writeLong(1, storeData, 35, 1); // set license state
				setDaysLeft(days, storeData);
			} else if (s.equals("ul")) {
				uninstallLicence();
			} else
				throw new Exception("Invalid code");
		} else
			throw new Exception("Missing Engineer RS");
	}

	private void writeSeed(byte[] b) {
		int seed;
		// The seed at bytes 16-19 is what the phone code is derived from.
		seed  = (hashCode() + new Random().nextInt());
		writeLong(seed, b, 16, 4);
	}

	public final int getPhoneCode() {
		// Zero means not yet computed, so a derived code of 0 is computed again on every call.
		if (phoneCodeCache == 0) {
			int seed = (int) readLong(storeData, 16, 4);
			phoneCodeCache = CodeVerifier.generate(seed, 6) % 999999;
		}

		return phoneCodeCache;
	}

	private String formattedPhoneCode() {
		return "1" + getPhoneCode();
	}

	public String processInput(String phoneCode, String input) throws Exception {
		return "Not Supported";
	}

	public final void setHelpItem(Object helpItem) {
		helpItems = new Vector();
		helpItems.addElement(helpItem);
	}

	public final void showHelp() {
		StringBuffer helpText = new StringBuffer();

		for (int i = 0; i < helpItems.size(); i++) {
			String text = HelpRegistry.getHelp(helpItems.elementAt(i));
			if (text != null)
				helpText.append(text + "\n\n");
		}

		if (helpText.length() == 0)
			helpText.append(HelpRegistry.getHelp("Main Help"));

		showAlert(AlertType.INFO, helpText.toString(), Alert.FOREVER);
	}

	public final void showMessage(String title, String msg) {
		showItems(title, new Item[] { new StringItem(null, msg) });
	}

	public final void showItems(String title, Item[] items) {
		showItemsWithCommands(title, items, null);
	}

	public final Command showItemsWithCommands(String title, Item[] items, Object commands) {
		return showDialog(title, items, commands, true);
	}

	public final Command showDialog(String title, Item[] items, Object commands, boolean modal) {
		// commands may be null, a Vector, which gets confirmCommand inserted into it, or a Command
		// array.
		Vector commandVector = (commands == null ? new Vector() : (commands instanceof Vector) ? (Vector) commands : toVector((Command[])commands) );
		commandVector.insertElementAt(confirmCommand, 0);
		dialog = new MenuForm(this, title, items, this, commandVector, modal);
		selectedCommand = null;
		if (!modal)
			Display.getDisplay(this).setCurrent(dialog);
		// Polls every 500 ms until a command or an interrupt clears dialog. It must run on the
		// worker: on the thread that delivers commandAction it would block the very callback that
		// ends it.
		do
			try {
				Thread.currentThread().sleep(500);
			} catch (InterruptedException ignore) {
				dialog = null;
			}
		while (dialog != null);
		return selectedCommand;
	}

	public final boolean confirm(String title, String message) {
		// True only when the inserted OK command is chosen; No or any other outcome gives false.
		if (showItemsWithCommands(title, new Item[] { new StringItem(null, message) }, new Command[] { noCommand }) == confirmCommand)
			return true;
		return false;
	}

	public final boolean onDialogCommand(Displayable d, Command command) {
		if (d == dialog) {
			selectedCommand = command;
			dialog = null;
		}
		return false;
	}

	public final void showAlert(AlertType type, Object msg, int time) {
		showAlertOn(type, msg, time, null);
	}

	public final void showAlertOn(AlertType type, Object msg, int time, Displayable onscreen) {
		showAlertOnDisplay(Display.getDisplay(this), type, msg, time, onscreen);
	}

	public static void showAlertOnDisplay(Display display, AlertType type, Object msg, int time, Displayable onscreen) {
		String string = null;
		// Exceptions use toString; if that yields no text, msg.toString() is used.
		if (msg instanceof Exception)
			string = ((Exception) msg).toString();
		if (string == null || string.length() == 0)
			string = msg.toString();
		Alert alert = new Alert(null, string, null, type);
		// A time of 0 leaves the Alert's default timeout; with onscreen given, that screen is
		// shown after the alert.
		if (time != 0)
			alert.setTimeout(time);
		if (onscreen == null)
			display.setCurrent(alert);
		else
			display.setCurrent(alert, onscreen);
	}

	public final void showObject(Object showable) {
		if (showable == null)
			return;

		// A Vector is shown element by element. An Object[] is a title followed by items, which is
		// the form queueMessage produces, and non-Item parts are wrapped as text.
		if (showable instanceof Vector) {
			for (int i = 0; i < ((Vector) showable).size(); i++)
				showObject(((Vector) showable).elementAt(i));
			return;
		}

		String title = null;
		Item[] items = null;
		if (showable instanceof Object[]) {
			Object[] params = (Object[]) showable;
			title = (String) params[0];
			items = new Item[params.length - 1];
			for (int i = 1; i < params.length; i++) {
				Object o = params[i];
				if (!(o instanceof Item))
					o = new StringItem(null, o.toString());
				items[i - 1] = (Item) o;
			}
		} else
			items = new Item[] { new StringItem(null, showable.toString()) };

		showItems(title, items);
	}

	public String getHelpText() {
		return null;
	}

	public final String getAppName() {
		return getSimpleClassName();
	}

	public final String getSimpleClassName() {
		// The class name without its package, passed through WordSplitter; the result also names
		// the record stores.
		return WordSplitter.splitCamelCase(simpleNameOf(getClass()));
	}

	public static String simpleNameOf(Class class1) {
		String name = class1.getName();
		String sname = name.substring(name.lastIndexOf('.') + 1);
		return sname;
	}

	public static Image loadImage(Object key) {
		Object image = imageCache.get(key);
		if (image == null && key instanceof String) {
			String fileName = (String) key;
			try {
				// A failed load returns null and caches nothing, so the next call tries again.
				Image i = Image.createImage(fileName);
				image = i;
				cacheImage(fileName, i);
			} catch (Exception e) {
			}
		}
		return (Image) image;
	}

	public static void cacheImage(Object fileName, Image i) {
		imageCache.put(fileName, i);
	}

	public abstract AboutScreen createAboutScreen();

	public static boolean isTrialBuild() {
		return false;
	}

	private final static int APP_VERSION_MAJOR = 118;
	private final static int APP_VERSION_MINOR = 2;

	/**
	 * Little-endian: writeLong(0x1234, b, 29, 2) sets b[29]=0x34 and b[30]=0x12, and readLong(b,
	 * 29, 2) returns 0x1234.
	 */
	public static void writeLong(long x, byte[] b, int sindex, int size) {
		for (int i = 0; i < size; i++) {
			b[sindex++] = (byte) (x & 0xff);
			x >>>= 8;
		}
	}

	public static long readLong(byte[] b, int sindex, int size) {
		long l = 0;
		for (int i = 0; i < size; i++) {
			// Each byte is masked, so results are unsigned for sizes under 8.
			long x = (int) b[sindex++] & 0xff;
			l += x << (i * 8);
		}
		return l;
	}

	public final void queueMessage(String title, Object message) {
		pendingMessages.addElement(new Object[] { title, message });
	}

	public static Vector toVector(Object[] array) {
		// A null array gives a null Vector.
		Vector vector = null;
		if (array != null) {
			int length = array.length;
			vector = new Vector(length);
			for (int ii = 0; ii < length; ii++)
				vector.addElement(array[ii]);

		}
		return vector;
	}
}
