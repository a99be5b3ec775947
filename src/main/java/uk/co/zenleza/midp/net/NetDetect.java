/*
 * Watches for network access by repeatedly opening a socket connection to the local address and
 * port of a SocketServer, treating a successful open as network OK, and signals changes with a
 * chosen sound, vibration and backlight flash. processState drives it on each tick: it applies the
 * trial limits, runs a check once nextAttemptTime is due, and then uses scheduleRetry to space out
 * later checks. networkState, detecting, nextAttemptTime and retryIndex are shared by the command
 * handler, the checks and the icon drawing. The constructor must build the sound list before the
 * setting items, because their choice lists take the sound names.
 */
package uk.co.zenleza.midp.net;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDletStateChangeException;

import uk.co.zenleza.midp.FeaturedMIDlet;

import unnamed.AboutScreen;
import unnamed.AlertSound;
import unnamed.HelpTexts;
import unnamed.ItemSetting;
import unnamed.LogoItemFactory;
import unnamed.MidiSound;
import unnamed.SocketServer;
import unnamed.SoundDispatcher;
import unnamed.SoundList;
import unnamed.SoundPlayer;
import unnamed.ToneSound;

/**
 * Midlet that detects whether the network is available and alerts on changes
 */
public class NetDetect extends FeaturedMIDlet {

    // fields ----------------------------------------------------------
    
    // icon regions (x, y, width, height) in /images/net.png
    private static final byte[][] iconSpecs = new byte[3][];
    static {
	// Rows 0 to 2 are also the cache keys of the icons, and each row's x and y is where that icon
	// is drawn inside the bordered composite.
	iconSpecs[0] = new byte[] { 0, 0, 30, 60 };
	iconSpecs[1] = new byte[] { 30, 0, 30, 60 };
	iconSpecs[2] = new byte[] { 60, 0, 30, 60 };
    }
    
    // state
    private static final int OK = 1;
    private static final int NOT_OK = -1;
    private static final int NO_CHANGE = 0;
    /**
     * NO_CHANGE means there has been no result since startup or since Check, so the next result
     * beeps whichever way it goes; NOT_OK follows a failed connection.
     */
    private int networkState = NO_CHANGE; // OK if last connection succeeded

    // Commands
    private static final Command checkCommand = new Command("Check",
	    "Check now", platformKind, 1);
    private static final Command stopCommand = new Command("Stop",
	    platformKind, 1);
    static {
	new Command("Simulate on/off", Command.SCREEN, 1);
    }

    // Settings 
    private static String[] alertModes = { "On Command", "When OK",
	    "When OK & Lost", "Repeat Alert" };
    private static SoundList soundSet;
    private static String[] soundNames;
    private static ItemSetting[] settingItems;
    private static ItemSetting alertModeItem;
    private static ItemSetting okSoundItem;
    private static ItemSetting lostSoundItem;
    private static ItemSetting volumeItem;
    private static ItemSetting vibrateItem;
    private static ItemSetting flashItem;

    public byte[] trialData;

    private SocketServer detector;
    private SocketConnection socket = null;
    private OutputStream output = null;
    private InputStream input = null;

    private boolean searching = false;

    private ImageItem statusImage;
    private StringItem statusText;
    private StringItem detailText;

    /**
     * Delays are in seconds and scheduleRetry multiplies them by 1000. The index starts at the
     * last entry, so retries before any state change wait 30 s.
     */
    private static final int[] retryDelays = { 0, 5, 15, 30 };
    private long lastCheckTime = 0;
    private long nextAttemptTime = 0;
    private int retryIndex = retryDelays.length - 1;

    private Exception lastError;
    /**
     * repeatAlertTime is when the last alert played, used for the one-minute Repeat Alert spacing;
     * lastRunTime is when the status screen was last refreshed.
     */
    private long repeatAlertTime, lastRunTime;

    /**
     * Set when detection turns on and tested against the 20-hour cut-off in processState.
     */
    private long detectStartTime;
    private boolean detecting = false;

    /**
     * The names are taken from the list after removeDisabled, so a choice index picked in setup is
     * the same index that playAlert passes to elementAt.
     */
    private void scrambleRecord() {
	soundSet = new SoundList();
	soundSet.addElement(new MidiSound("chord", new int[][] { { 0x60, 0x00, 0x00, 57 },
		{ 0x60, 0x01, 0x00, 53 }, { 0x60, 0x02, 0x00, 63 },
		{ 0xc0, 0x07, 0, 0 } }));
	soundSet.addElement(new MidiSound("falling", new int[][] {{0x60, 0x00, 0x45, 63 }, 
		{0x30, 0x01, 0x45, 62}, {0x20, 0x02, 0x45, 61}, {0x60, 0x03, 0x45, 60}, 
		{0x40, 0x04, 0x45, 52}, {0xc0, 0x05, 0x45, 49}, {0x180, 0x07, 0, 0}}));
	soundSet.addElement(new AlertSound("alarm", AlertType.ALARM, this));
	soundSet.addElement(new AlertSound("warning", AlertType.WARNING, this));
	soundSet.addElement(new ToneSound("high tone", 64 + 24, 200));
	soundSet.addElement(new ToneSound("low tone", 64, 200));
	soundSet.addElement(new MidiSound("conga", 0x60, 9, 0, 63));
	soundSet.addElement(new MidiSound("whistle", 0x60, 9, 0, 71));
	soundSet.addElement(new MidiSound("octaves", new int[][] {
		{0x60, 0x00, 0x00, 53 }, {0x60, 0x01, 0x00, 65},
		{0xc0, 0x02, 0x00, 77}, {0xc0, 0x07, 0, 0} }));
	soundSet.addElement(new MidiSound("fanfare", new int[][] { { 0x60, 0x00,
		0x3d, 61 }, { 0x60, 0x01, 0x3d, 65 }, { 0x60, 0x02, 0x3d, 68 },
		{ 0xc0, 0x07, 0, 0 } }));

	soundSet.removeDisabled();
	soundNames = soundSet.getNames();
    }

    private static void uninstallLicence() {
	// As the rest of this class uses them, the arguments are the settings offset, its width for
	// storeLong and the default. Offsets 0 to 5 hold alert mode, OK sound, lost sound, volume,
	// vibrate and flash, and the defaults are When OK, the first sound, the second sound, full
	// volume, vibrate on and flash off.
	alertModeItem = new ItemSetting(0, 1, 1, new ChoiceGroup("Alert Mode", Choice.EXCLUSIVE, alertModes, null));
	okSoundItem = new ItemSetting(1, 1, 0, new ChoiceGroup("Network OK Sound", Choice.EXCLUSIVE, soundNames, null));
	lostSoundItem = new ItemSetting(2, 1, 1, new ChoiceGroup("Network Lost Sound", Choice.EXCLUSIVE, soundNames, null));
	volumeItem = new ItemSetting(3, 1, 5, new Gauge("Volume", true, 5, 5));
	vibrateItem = new ItemSetting(4, 1, 0, new ChoiceGroup("Vibrate", Choice.EXCLUSIVE,
		new String[] { "On", "Off" }, null));
	flashItem = new ItemSetting(5, 1, 1, new ChoiceGroup("Flash", Choice.EXCLUSIVE,
		new String[] { "On", "Off" }, null));
	// Setup shows the items in this order, and applySettings visits them in the same order.
	settingItems = new ItemSetting[] { alertModeItem, volumeItem, okSoundItem, lostSoundItem, vibrateItem, flashItem };
    }

    /**
     * Turning detection off shuts the server down, so the next start creates a new one; turning it
     * on restarts the 20-hour clock. Either way the icon is redrawn to show or hide the detecting
     * overlay.
     */
    private void setDetecting(boolean d) {
	detecting = d;
	if (!detecting) {
	    closeDetector();
	} else {
	    detectStartTime = System.currentTimeMillis();
	}
	updateIcon();
    }

    public NetDetect() {
	// handler is static and is used by FeaturedMIDlet.playAlert, which returns false while it is
	// null.
	handler = new SoundDispatcher();
	// Must run before uninstallLicence, which builds the sound choice groups from soundNames.
	scrambleRecord();
	uninstallLicence();
	textFormatter = new HelpTexts();
    }

    // methods ---------------------------------------------------------
    /**
     * Method to create the main Display screen for the application. The main screen is a Form with the status image,
     * status text and detail text.
     *
     * @return javax.microedition.lcdui.Displayable
     */
    public final Displayable createMainScreen() {
	Form form = new Form(super.getSimpleClassName());
	statusText = new StringItem("Status", "");
	form.append(statusText);
	statusImage = new ImageItem(null, null, ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_LEFT, "");
	form.append(statusImage);
	form.getWidth();
	createIcons();
	detailText = new StringItem(null, licenceMessage());
	form.append(detailText);
	return form;
    }

    public void startApp() throws MIDletStateChangeException {
	busyDepth++;
	try {
	    super.startApp();
	    // Clears any earlier result, so the first check after a restart beeps whether or not the
	    // network is there.
	    setNetworkState(NO_CHANGE);
	    beginDetection();
	} finally {
	    busyDepth--;
	}
    }

    public final void showMainMenu() {
	String status;
	super.showMainMenu();
	// An error from the last check takes priority over the status line; when the exception has no
	// message, its toString is shown instead.
	if (lastError != null) {
	    status = lastError.getMessage();
	    if (status == null || status.length() == 0) {
		status = lastError.toString();
	    }
	} else {
	    status = (searching ? "Searching for network"
		    : (networkState == OK ? "Network OK" : "No Network"));
	}
	statusText.setText(status);
	detailText.setText(licenceMessage());
    }

    private void beginDetection() {
	// Offset 0 holds the alert mode index. The != test compares references, which match here
	// because the array entry and the literal are the same interned constant.
	int mode = computeCode(0);

	// start detection unless this is 'on command' mode
	if (alertModes[mode] != "On Command") {
	    setDetecting(true);
	    // Due at once: the first tick that finds it past due shows Searching, and a later tick
	    // performs the check.
	    nextAttemptTime = System.currentTimeMillis();
	}
    }

    public final int maxLicenceDays() {
	return -14;
    }

    /**
     * Stop detection, close the connection and destroy the Midlet.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	closeDetector();
	closeConnection();
	super.destroyApp(unconditional);

    }

    private void closeDetector() {
	if (detector != null) {
	    detector.shutdown();
	    detector = null;
	}
    }

    private void closeConnection() {
	if (input != null) {
	    try {
		input.close();
	    } catch (Exception e) {
	    }
	}
	if (output != null) {
	    try {
		output.close();
	    } catch (Exception e) {
	    }
	}
	if (socket != null) {
	    try {
		socket.close();
	    } catch (Exception e) {
	    }
	}
	// Clearing socket makes checkNetwork open a new connection on every check. Close failures are
	// ignored, so the remaining streams and the socket are still closed.
	socket = null;
    }

    /**
     * Reset Settings
     */
    public final void resetSettings() {
        super.resetSettings();
	settings = new byte[getSettingsSize()];
	for (int i = 0; i < settingItems.length; i++) {
	    ItemSetting s = settingItems[i];
	    // Writes each item's default at its offset. Example: alertModeItem writes 1 at offset 0 in
	    // 1 byte, which selects When OK.
	    storeLong(s.min, s.max, s.step);
	}
	// Trial days survive a settings reset; the array is only created when none exists.
	if (trialData == null) {
	    initTrialData();
	}
    }

    private void initTrialData() {
	// Three 4-byte day slots; processState treats a slot holding zero as unused.
	trialData = new byte[12]; // room for 3 days
    }

    public final void onInit() throws Exception {
	super.onInit();
	// Record 2 holds the trial days next to the settings in record 1; if it is missing, all slots
	// start empty.
	trialData = readRecord(recordStoreName, 2);
	if (trialData == null) {
	    initTrialData();
	}
    }

    public final void onSave() throws Exception {
        super.onSave();
	writeRecord(recordStoreName, 2, trialData);
    }

    public final void setBaseCommands(boolean enable) {
	super.setBaseCommands(enable);
	if (!enable) {
	    removeMenuCommand(checkCommand);
	    removeMenuCommand(stopCommand);
	    removeMenuCommand(setupCommand);
	    removeMenuCommand(resetCommand);
	    removeMenuCommand(helpCommand);
	} else {
	    // Only one of Check or Stop is offered, depending on whether detection is running; the
	    // removal branch drops both because either may be present.
	    addMenuCommand(detecting ? stopCommand : checkCommand);
	    addMenuCommand(setupCommand);
	    addMenuCommand(resetCommand);
	    addMenuCommand(helpCommand);
	}
    }

    public final String getHelpText() {
	return "uk.co.zenleza.midp.net.NetDetect";
    }

    // -------------------------------------------------------------------
    // PROCESSING
    // -------------------------------------------------------------------
    /**
     * Command label handler
     *
     * @param label
     * @return true if label recognised
     */
    public final boolean handleCommandLabel(String label) {
	boolean value = true;
	try {
	    if (label == "Check") {
		setDetecting(true);
		showMainMenu();
		// Resetting to NO_CHANGE makes the next result beep even if the network state has not
		// changed.
		setNetworkState(NO_CHANGE);
		nextAttemptTime = System.currentTimeMillis(); // immediate
		// attempt
	    } else if (label == "Stop") {
		// Long.MAX_VALUE keeps the due test in processState false until detection is restarted.
		nextAttemptTime = Long.MAX_VALUE;
		setDetecting(false);
		showMainMenu();
	    } else {
		    value = super.handleCommandLabel(label);
	    }
	} catch (Exception ex) {
	    // A failure while handling a command is shown as an error alert, and the label still
	    // counts as handled.
	    showAlertOn(AlertType.ERROR, ex, Alert.FOREVER, currentScreen);
	}
	return value;
    }

    /**
     * Process a time message
     *
     * @param currentTime
     * @throws java.lang.Throwable
     */
    public final void processState(long currentTime) throws Throwable {
	// Wall-clock time in milliseconds; every timing test below uses it rather than the currentTime
	// argument.
	long elapsed = System.currentTimeMillis();
	boolean needRefresh = false;

	// While paused, or after the trial has expired, only the common handling runs, with no checks
	// and no trial bookkeeping.
	if (paused || isTrialExpired()) {
	    super.processState(currentTime);
	    return;
	}

	if (state == 1) {
	    // A refresh once a minute keeps the minutes-since-check text from licenceMessage current.
	    if(elapsed > lastRunTime + 60  * 1000) {
		// it has been a while since the status was refreshed
		needRefresh = true;
	    }

	    if (detecting && elapsed > nextAttemptTime) {
		if (!isLicensed()) {
		    // Hours are counted from the epoch, and a check may run only when the day number and
		    // the hour of day have the same parity. Example: day 10 and hour 5 give 0 and 1, so
		    // the check is refused, and at minute 40 of that hour the message says 20 mins.
		    long minutes = elapsed / (60 * 1000);
		    long hours = minutes / 60;
		    int days = (int) hours / 24;
		    int hourOfDay = (int) hours % 24;
		    if ((days % 2) != (hourOfDay % 2)) {
			// can't run at this hour
			String m = getAppName() + " is restricted to work during alternate hours only during the trial period. Please try again in "
                            + (60 - minutes % 60) + " mins.";
			queueMessage("Information", m);
			// Detection stops instead of waiting, so the user must press Check again once the hour
			// has changed.
			setDetecting(false);
			showMainMenu();
			super.processState(currentTime);
			return;
		    }
		    // unlicensed version limited to 3 days
		    int day = (int) (elapsed / (24 * 60 * 60 * 1000)); // days since the epoch
		    int di = -1;
		    // An empty slot takes today's day number and shows the notice once; a slot already
		    // holding today allows the run; three slots holding other days leave di at -1.
		    // Example: slots 5, 7 and 0 on day 9 store 9 in the third slot; on day 11 none match,
		    // so the trial ends.
		    for (int i = 0; i < 3; i++) {
			int d = (int) readLong(trialData, i * 4, 4);
			if (d == 0) {
			    // slot available
			    writeLong(day, trialData, i * 4, 4);
			    di = i;
                            String m = getAppName() + " is restricted for use on " + 3 + " separate days during the trial period.";
                            queueMessage("Information", m);
			    break;
			} else if (d == day) {
			    di = i;
			    break;
			}
		    }
		    if (di == -1) {
			// trial expired
			state = 7;
		    }
		}
		// 20 hours is 72,000,000 ms, which fits in int arithmetic. The limit is measured from when
		// detection was last switched on, and the error stays on screen as lastError.
		if (detectStartTime > 0 && elapsed > detectStartTime + 20 * 60 * 60 * 1000) {
		    // detection cut off after 20 hours
		    setDetecting(false);
		    lastError = new Exception("Maximum detection time exceeded");
		    needRefresh = true;
		} else {
		    lastError = null;
		    // Within the first second past due, only the Searching status is set, so it is on
		    // screen before the blocking connection attempt and a later tick does the check. If
		    // ticks are more than a second apart, this step is skipped.
		    if (elapsed - nextAttemptTime < 1000) {
			statusText.setText("Searching for network");
			searching = true;
		    } else {
			lastCheckTime = elapsed;
			try {
			    try {
				if (detector == null) {
				    // The server is created once and reused for each check until
				    // setDetecting(false) shuts it down. A SecurityException from creating it
				    // becomes a message for the status line.
				    detector = new SocketServer(-1);
				}
			    } catch (SecurityException se) {
				    throw new Exception("Network access denied");
			    }
			    checkNetwork(elapsed);
			    // When OK & Lost and Repeat Alert keep checking, while On Command and When OK stop
			    // after the first successful check. A failed check throws from checkNetwork into
			    // the catch, so those two modes keep retrying until the network is found.
			    int mode = computeCode(0);
			    String modeName = alertModes[mode];
			    if (modeName == "When OK & Lost") {
				// Example: after a state change checkNetwork has reset the index to 0, so this
				// moves it to 1 and the next check comes 5 s later; each further call steps to 15
				// s and then stays at 30 s.
				scheduleRetry(false);
			    } else if (modeName == "Repeat Alert") {
				scheduleRetry(false);
			    } else {
				setDetecting(false); // one-shot
				nextAttemptTime = Long.MAX_VALUE;
			    }
			} catch (Exception e) {
			    lastError = e;
			    scheduleRetry(false);
			} finally {
			    // Cleared whether the check worked or threw, so the status line leaves Searching.
			    searching = false;
			}
		    }
		    needRefresh = true;
		}
	    }
	}

	switch (state) {
	// State 9 opens setup, stores any changes through applySettings, then returns to state 1 and
	// redraws the status.
	case 9:
	    showSetup(settingItems);
	    needRefresh = true;
	    state = 1;
	    break;
	default:
	    super.processState(currentTime); // handle common events
	    break;
	}

	if (needRefresh) {
	    showMainMenu(); // this displays 'Searching' status
	    // Recorded only when a refresh happens, so the one-minute refresh test counts from the
	    // last redraw.
	    lastRunTime = elapsed;
	}
    }

    /**
     * A successful Connector.open to the server's own address and port counts as network OK. The
     * connection is closed in finally, so each call opens its own.
     */
    private void checkNetwork(long elapsed) throws Exception {
	StringBuffer msg = new StringBuffer();
	boolean connected = false;
	try {
	    if (detector != null) {
		if (socket == null) {
		    String addr = detector.getLocalAddress();
		    int port = detector.getLocalPort();
		    String url = "socket://" + addr + ":" + port;
		    socket = (SocketConnection) Connector.open(url);
		}
		connected = true;
	    }
	} catch (Exception e) {
	    // connection failed
	} finally {
	    closeConnection();
	}

	// beep 1 plays the network OK sound, 2 the network lost sound
	int beep = -1;

	// see if a beep is due
	if (connected && networkState != OK) {
	    // A change of result beeps with the matching sound. If the previous result was real rather
	    // than NO_CHANGE, the retry delay is also reset so the next check comes sooner.
	    beep = 1;
	    if (networkState != NO_CHANGE) {
		scheduleRetry(true);
	    }
	} else if (!connected && networkState != NOT_OK) {
	    beep = 2;
	    if (networkState != NO_CHANGE) {
		scheduleRetry(true);
	    }
	} else if (elapsed >= repeatAlertTime + 60 * 1000) {
	    // With no change, Repeat Alert beeps again once 60 s have passed since the last alert;
	    // repeatAlertTime starts at 0, so the first such test passes.
	    int mode = computeCode(0);
	    if (alertModes[mode] == "Repeat Alert") {
		beep = connected ? 1 : 2;
	    }
	}

	// change state
	setNetworkState(connected ? OK : NOT_OK);

	// play favourite beep tune
	if (beep != -1) {
	    // Offset 5 is the Flash choice, where index 0 is On; the backlight is flashed for 5 s.
	    if (computeCode(5) == 0) {
		Display.getDisplay(this).flashBacklight(5000);
	    }
	    playAlert(beep);
	    // Only an alert that is played restarts the one-minute repeat spacing.
	    repeatAlertTime = elapsed;
	}

	msg.append(connected ? "Network OK" : "No Network");
	// Throwing here lets processState record the error and schedule a retry; by this point the
	// state, the icon and any alert have already been updated.
	if (!connected) {
	    throw new Exception("Network unavailable");
	}
    }

    /**
     * Returns a leading newline followed by the detail text. With detection off and no check yet,
     * that is only the newline; under a minute after the last check it reads Detection off.
     * Example: 150 s gives 2 minutes since last check.
     */
    private String licenceMessage() {
	String s = "";
	if (!detecting) {
	    long elapsed = System.currentTimeMillis();
	    long minutes = 0;
	    if (lastCheckTime > 0) {
		minutes = (elapsed - lastCheckTime) / (60 * 1000);
		s = minutes < 1 ? "Detection off" : minutes + " minute"
			+ (minutes == 1 ? "" : "s") + " since last check";
	    }
	} else {
	    s = "Detection on";
	}

	StringBuffer sb = new StringBuffer();
	sb.append('\n').append(s);
	return sb.toString();
    }

    private void playAlert(int beep) {
	// Offset 4 is the Vibrate choice, where index 0 is On.
	if (computeCode(4) == 0) {
	    Display.getDisplay(this).vibrate(1000);
	}
	// The OK alert plays three times with 200 ms gaps; the lost alert plays once.
	int nBeeps = 1;
	if (beep == 1) {
	    nBeeps = 3;
	}
	// The gauge runs from 0 to 5, so a level of 4 gives a volume of 80.
	byte volume = (byte) (computeCode(3) * 20); // range 0 to 100
	// Offsets 1 and 2 hold the sound index for the OK and lost alerts, which is why the beep
	// values 1 and 2 can serve as offsets.
	int code = computeCode(beep);
	for (int i = 0; i < nBeeps; i++) {
	    if (i > 0) {
		try {
		    Thread.currentThread();
		    Thread.sleep(200);
		} catch (Exception e) {
		}
	    }
	    boolean custom = false;
	    // If the dispatcher is missing or reports that the sound was not played, the platform
	    // alarm sound plays instead.
	    if (!(custom = playAlert((SoundPlayer) soundSet.elementAt(code), volume,2000))) {
		playAlert(AlertType.ALARM, volume, 2000);
	    }
	}
    }

    private void setNetworkState(int state) {
	// The icon is redrawn only when the state really changes.
	if (state != networkState) {
	    networkState = state;
	    updateIcon();
	}
    }

    // -------------------------------------------------------------------
    // DISPLAY
    // -------------------------------------------------------------------
    private void createIcons() {
	// The composite under key -1 is built once; when it is already cached, the icons cached along
	// with it are reused.
	Image cachedImage = loadImage(new Byte((byte) -1));
	if (cachedImage != null)
	    return;

	// create the image
	try {
	    // If the image cannot be loaded, the catch leaves nothing cached and updateIcon then draws
	    // nothing.
	    Image image = Image.createImage("/images/net.png");
	    int x = 0, y = 0, w = image.getWidth(), h = image.getHeight();
	    // This leaves a 2-pixel border on each side, drawn as two nested bevelled rectangles.
	    int bw = w + 4, bh = h + 4;
	    Image compositeImage = Image.createImage(bw, bh);
	    Graphics g = compositeImage.getGraphics();
	    Display d = Display.getDisplay(this);
	    g.setColor(d.getColor(Display.COLOR_BACKGROUND));
	    for (int i = 0; i < 2; i++)
		drawBorder(g, i, i, bw - 1 - 2 * i, bh - 1 - 2 * i, false);

	    // Shifts drawing past the border so each icon lands at its own x and y.
	    g.translate(2, 2);
	    for (byte i = 0; i < iconSpecs.length; i++) {
		byte s[] = iconSpecs[i];
		Byte iKey = new Byte(i);
		x = s[0];
		y = s[1];
		w = s[2];
		h = s[3];
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, x, y, w, h);
		Image source = Image.createRGBImage(pixels, w, h, true);
		// Icons 1 and 2 are cached in full colour for updateIcon and drawn greyed into the base;
		// OR-ing 0xcccccc pushes each colour channel toward light grey and leaves alpha alone.
		// Icon 0 is drawn unchanged and is not cached on its own.
		if (i != 0) {
		    // cache the full-colour icon, then draw it greyed out
		    cacheImage(iKey, source);
		    for (int j = 0; j < pixels.length; j++) {
			pixels[j] |= 0xcccccc;
		    }
		    source = Image.createRGBImage(pixels, w, h, true);
		}
		g.drawImage(source, x, y, Graphics.TOP | Graphics.LEFT);
	    }
	    cacheImage(new Byte((byte) -1), compositeImage);
	} catch (Exception ioe) {
	    // no icons available
	}

    }

    /**
     * Light top and left edges with dark right and bottom edges give a raised look, and pressed
     * swaps them. Both shades are OR-ed with the current colour, and the dark shade is left set
     * afterwards.
     */
    private static void drawBorder(Graphics g, int x, int y, int w, int h, boolean pressed) {
	int c = g.getColor();
	g.setColor(c | (pressed ? 0x404040 : 0xc0c0c0));
	g.drawLine(x, y, x + w, y);
	g.drawLine(x, y, x, y + h);
	g.setColor(c | (pressed ? 0xc0c0c0 : 0x404040));
	g.drawLine(x + w, y, x + w, y + h);
	g.drawLine(x, y + h, x + w, y + h);
    }

    private void updateIcon() {
	statusImage.setAltText(networkState == OK ? "OK" : "Unavailable");
	Image base = loadImage(new Byte((byte) -1));
	if (base != null) {
	    // Starts each time from a copy of the cached base and overlays the full-colour network
	    // icon when OK and the detecting icon while detecting, so greyed icons mark states that
	    // are off.
	    Image compositeImage = Image.createImage(base.getWidth(),
		    base.getHeight());
	    Graphics g = compositeImage.getGraphics();
	    g.drawImage(base, 0, 0, Graphics.TOP | Graphics.LEFT);
	    // Uses the same 2-pixel offset as createIcons, so the overlays sit exactly on the greyed
	    // icons.
	    g.translate(2, 2);
	    if (networkState == OK)
		drawIcon(g, (byte) 2);
	    if (detecting)
		drawIcon(g, (byte) 1);
	    statusImage.setImage(compositeImage);
	}
    }

    private static void drawIcon(Graphics g, byte a) {
	byte[] s = iconSpecs[a];
	Byte nKey = new Byte(a);
	int x = s[0];
	int y = s[1];
	g.drawImage(loadImage(nKey), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void showScreen(Displayable screen) {
	// A null screen puts state back to 1, the only state in which processState runs checks.
	if (screen == null && state != 1) {
	    state = 1;
	}
	super.showScreen(screen);
    }

    /**
     * reset drops to the zero delay; otherwise the index steps up and stops at the last entry. The
     * delay counts from now.
     */
    private void scheduleRetry(boolean reset) {
	if (reset) {
	    retryIndex = 0;
	} else if (retryIndex < retryDelays.length - 1) {
	    retryIndex++;
	}
	nextAttemptTime = System.currentTimeMillis() + 1000 * retryDelays[retryIndex];
    }

    public final void applySettings(ItemSetting[] items) {
	// -1 means no sample; 1 and 2 pick which alert to sample. Because items arrive in settingItems
	// order, a lost sound change overrides an earlier OK sound, volume or vibrate choice, while a
	// volume or vibrate change alone samples the OK alert.
	int soundChanged = -1;
	// reassign all changed items
	for (int i = 0; i < items.length; i++) {
	    int nv;
	    ItemSetting itm = items[i];
	    if ((nv = itm.getChangedValue()) != Integer.MIN_VALUE) {
		if (itm == alertModeItem) {
		    // Stored first, because beginDetection reads the mode back through computeCode.
		    setSetting(itm.min, nv);
		    beginDetection();
		} else if (itm == okSoundItem) {
		    soundChanged = 1;
		} else if (itm == lostSoundItem) {
		    soundChanged = 2;
		} else if (itm == volumeItem || itm == vibrateItem) {
		    if (soundChanged < 0)
			soundChanged = 1;
		}
                setSetting(itm.min, nv);
	    }
	}

	// Play sample if necessary
	if (soundChanged >= 0) {
	    // Played after every change has been stored, so the sample uses the new sound, volume and
	    // vibrate settings.
	    playAlert(soundChanged);
	}
    }

    public final AboutScreen createAboutScreen() {
	return new LogoItemFactory();
    }
}
