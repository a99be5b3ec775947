/*
 * Keeps a 100-byte licence state array for a MIDlet in its own record store and runs the app's
 * background engine around it. startApp loads that array from record 1 (or the copy in record 4),
 * or builds a new one. It works out the days left from a stored end-day number, queues any startup
 * notices and starts a thread that loops run → processState. apply builds the specs for the main,
 * About, licence menu, key entry and key request screens, and handleCommand reacts to their
 * commands. Keys are decoded into byte-level commands by decodeKey and applyCode, or fetched over
 * HTTP by requestKey and sendRegistration. Subclasses supply the abstract hooks and the
 * onLoad/onSave/onReset/onSetup callbacks.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import app.ItemSpec;

/** Handles licencing and other common features of a midlet application */
public abstract class LicenceManager implements EntryCodec, Runnable, Labeled {

    private static String[] cachedNames = null;
    /**
     * run passes this to processState as the longest wait for one step, and processState sleeps
     * for it while the engine is paused or destroyed.
     */
    private static int idleDelay = 1 * 1000; // msec background idle interval
    /**
     * Passed to decodeKey in place of the device phone code when a startup property value is
     * applied, so such values do not depend on the device hash.
     */
    private static final String initPhoneCode = "2475475"; // Phone code used for initialization properties

    private String purchaseRef; // Retail purchase reference
    private String licenceKey; // Stored persistent licence key
    private String email = null; // Purchaser email address
    /**
     * savePurchaseInfo writes record 3 only while this is set and clears it after a successful
     * write.
     */
    private boolean dirty = false; // Purchase info needs saving
    /**
     * Set by processState when the licence has expired, and cleared by uninstallLicence when the
     * user moves on to the licence menu. While set, apply leaves the Back command off the licence
     * menu.
     */
    private boolean expired; // Trial expired

    /**
     * Day number from today(); stops the periodic registration decision in processState from
     * running more than once on the same day.
     */
    private int lastCheckDay = 0; // Most recent day on which checks were done
    /**
     * While set, startApp posts no licence status message, and processState runs checkStatus on
     * its next RUN step.
     */
    private boolean checkDue = false; // Flag to indicate checkStatus due
    /**
     * processState does no state work while this is set; startApp clears it.
     */
    private boolean paused = false; // Flag to say to pause processing

    /** Device platform type, also used as a command type */
    public static int platformType;

    // Menu Commands
    private static final Command exitCommand; // Exit application
    private static final Command aboutCommand; // General info about the app
    private static Command okCommand;
    private static Command noCommand;
    private static Command backCommand;
    protected static final Command setupCommand; // App settings
    private static final Command licenceMenuCommand; // Licencing etc
    protected static final Command resetCommand; // Reset data and settings
    private Command upgradeCommand = new Command("Upgrade", Command.SCREEN, 21);

    /**
     * Keyed by resource name or URL. Entries are added by getImage and cacheImage, and nothing in
     * this class removes them.
     */
    private static Hashtable imageCache = new Hashtable(); // Cached images
    private static final CodeHasher codeHasher;
    private InfoScreen aboutScreen;
    /**
     * Timestamps of the last four About requests, oldest at index 0. All start at 0, so the first
     * few presses never count as being within a minute of each other.
     */
    private long[] initimes = new long[4]; // Times of the most recent About requests

    /**
     * Replaced by the result of rebind in each startApp.
     */
    protected MenuController ui; // General user interface
    /**
     * Set by requestMenu; after each processState step the run loop clears it and shows the main
     * menu.
     */
    private boolean menuPending;
    /**
     * Maps store name to open RecordStore, so that getStore, closeStore and stopEngine can find
     * stores opened through openRecordStore. saveAll does nothing while it is empty.
     */
    private Hashtable openStores = new Hashtable();

    protected String rsSuffix = " RS"; // Application record store
    private String ersSuffix = "ERS"; // Extended record store

    /**
     * App title plus "ERS"; when BuildInfo.suffix is non-empty that suffix replaces the title.
     */
    private String storeName; // name of record store
    /**
     * Licence state bytes, stored little-endian. 0 holds an integrity marker, 1-2 the format
     * version, 3-10 the creation time and 15 the licence level. 16-19 hold the device hash, 20-27
     * the time of the last startup dialog and 29-30 the licence end day. 31-34 hold the uninstall
     * code, 35 the licence status and 36-37 the last update day. Bytes from 40 on are filled with
     * random bytes on each save.
     */
    private byte[] data;
    private boolean busy = false;
    /**
     * Zero means the phone code is not computed yet; uninstallLicence resets it to 0 after
     * rewriting the device hash.
     */
    private int phoneCodeCache; // Cached phone code

    /**
     * Created on each full startApp, filled by postMessage and drained one dialog at a time by
     * processState in STATE_RUN.
     */
    private Vector pendingDialogs; // Used to display startup messages
    /**
     * Licence end day minus today; zero or negative once the end day is reached.
     */
    private int daysLeft; // Days left of evaluation
    /**
     * When set, apply replaces the licence menu with an update-software screen.
     */
    private boolean upgradeAvailable;
    private long demoEnd; // Demo ending time in msec
    /**
     * Milliseconds to hold the user after a bad key or a failed key request. It grows by half
     * after each failure up to 60000, for example 2000 → 3000 → 4500 → 6750, and falls back to
     * 2000 after a key decodes.
     */
    private int retryDelay = 2000;

    /**
     * run keeps looping only while this refers to its own thread, so assigning null or a new
     * thread stops the old loop.
     */
    private Thread thread; // Background processor
    protected int state = STATE_RUN; // Finite state machine
    /**
     * resume clears this while startApp runs and sets it again afterwards; while it is false, run
     * only sleeps in 50 ms steps.
     */
    private boolean running = false; // Processing is running
    /**
     * Time of the last full start; resume makes a full (non-auto) start when more than 24 hours
     * have passed. It starts at 0, so the first resume is always full.
     */
    private long lastTrialCheck = 0; // Most recent trial check or time
    private boolean destroyed; // Indicates destroyed state
    private boolean unusedFlag = false;
    private String imei;
    public static int featureLevel;
    private boolean pauseHold = false;
    /**
     * Copy of data[15], set by startApp and by the l and u key commands.
     */
    private byte licenceLevel = 0;

    protected DisplayHost midlet; // Host MIDlet
    private Alert alert = null;
    /**
     * Indexed by the status byte at OTA_LICENCE_OFFSET: 0 unlicensed, 1 full, 2 subscription, 3
     * trial, 5 adverts.
     */
    private static String[] licenceNames; // Licence status names, indexed by licence status byte

    /**
     * Input widgets are created by apply when their screen is built, and read back by
     * handleCommand when OK is pressed on that screen.
     */
    private TextField keyField;
    private TextField referenceField;
    private TextField emailField;
    private List licenceMenu;

    /**
     * Values of state; processState dispatches on them.
     */
    protected static final int STATE_RUN = 1; // Main application
    protected static final int STATE_RESTART = 2; // Restart after licence or settings change
    protected static final int STATE_ENGINEER = 3; // Show engineer mode page
    protected static final int STATE_LICENCE_MENU = 7; // Show licence menu
    protected static final int STATE_KEY = 10; // Display uninstall licence page

    /**
     * Byte offsets into data.
     */
    private static final int UNINSTALL_OFFSET = 31; // Uninstall code offset
    private static final int LICENCE_DATE_OFFSET = 29; // Licence date offset
    private static final int LICENCE_SIZE = 2; // Licence date bytes
    protected static final int OTA_LICENCE_OFFSET = 35; // Licence status
    private static final int LAST_UPDATE_OFFSET = 36; // Most recent status update

    /**
     * Message numbers looked up in ErrorCodeTable to build user-facing text.
     */
    private static final int TOKEN_ERROR = 1; // Generic reply invalid cause
    private static final int TOKEN_BAD_IMEI = 1010; // Invalid email address
    private static final int TOKEN_TIMEOUT = 10; // Service unavailable, please try later
    private static final int TOKEN_REQUEST_NOT_KNOWN = 32; // Something wrong, but don't know what
    private static final int TOKEN_NETWORK_DENIAL = 3207; // Network access permission was denied
    private static final int TOKEN_TRIAL_ISSUED = 3251; // Temporary licence issued
    private static final int TOKEN_BAD_COOKIE = 3204; // Bad licence code
    private static final int TOKEN_BAD_REF = 3205; // Missing purchase reference
    private static final int TOKEN_DUP_REQUEST = 3252; // Temporary licence already issued
    private static final int TOKEN_BAD_KEY = 3208; // Invalid phone code
    private static final int TOKEN_NEED_EMAIL = 3260; // Need email in order to issue a key
    private static final int TOKEN_NEED_REF = 3253; // Need purchase reference too
    private static final int TOKEN_OFFER_TRIAL = 3261; // Offer of a trial key
    private static final int TOKEN_TEMP_ISSUED = 3257; // Temporary licence pending completion of purchase
    private static final int TOKEN_ISSUED = 3258; // Licence issued OK
    private static final int TOKEN_REISSUED = 3259; // Licence issued a repeat
    private static final int TOKEN_REG_STATUS_UPDATED = 3266; // Registration status updated

    static {
        // Registers every message number used for licence and registration text, then installs the
        // table as the shared instance that ErrorCodeTable.lookup reads.
        ErrorCodeTable table = new ErrorCodeTable();
        table.addEntry(TOKEN_ERROR, "Error"); // Generic
        table.addEntry(TOKEN_BAD_IMEI, "Invalid email address. Your email address must be supplied so that we can issue the correct licence key or send you a trial key");
        table.addEntry(TOKEN_TIMEOUT, "Service unavailable, please try later");
        table.addEntry(TOKEN_REQUEST_NOT_KNOWN, "Registration failed to process your details, please contact vendor");
        table.addEntry(TOKEN_NETWORK_DENIAL, "Network access permission was denied. We can not issue licence keys directly to your phone, without network access. Please configure your connectivity and try again.");
        table.addEntry(TOKEN_TRIAL_ISSUED, "Temporary licence key issued");
        table.addEntry(3201, "Licence has expired or has been installed on another device, please contact vendor");
        table.addEntry(TOKEN_BAD_COOKIE, "Bad licence code");
        table.addEntry(TOKEN_BAD_REF, "Missing purchase reference");
        table.addEntry(TOKEN_DUP_REQUEST, "A temporary licence has already been issued");
        table.addEntry(3203, "Registration for this product is not possible, please contact vendor");
        table.addEntry(3202, "Email address must be the same as that used for purchase");
        table.addEntry(TOKEN_BAD_KEY, "Invalid Phone Code");
        table.addEntry(TOKEN_NEED_EMAIL, "Please enter your email address");
        table.addEntry(TOKEN_NEED_REF, "and your Purchase Reference.");
        table.addEntry(TOKEN_OFFER_TRIAL, "if you would like a trial key to be sent to you");
        table.addEntry(3263, "Get your anonymous free trial key?");
        table.addEntry(3262, "You can also request a key at");
        table.addEntry(3254, "Full licences can be purchased from");
        table.addEntry(3255, "This application requires a licence or registration key. Set your full or trial licence key if already known, or request a full or trial licence key now");
        table.addEntry(TOKEN_TEMP_ISSUED, "A temporary licence has been issued pending completion of purchase");
        table.addEntry(3206, "Purchase not completed successfully");
        table.addEntry(TOKEN_ISSUED, "Licence key issued");
        table.addEntry(TOKEN_REISSUED, "Licence key reissued");
        table.addEntry(TOKEN_REG_STATUS_UPDATED, "Licence status updated");
        table.addEntry(3264, "The trial period has ended and we hope that you have found this usefull. We do not provide free applications, but instead charge a fee, kept to a small fraction of the cost of a mobile phone device or phone operator payment plan. This enables us to continually improve our products, provide support for new devices and develop new applications.");
        table.addEntry(3265, "Update to full version now?");
        table.addEntry(34, "");
        table.addEntry(3402, "");
        table.addEntry(39, "");
        table.addEntry(3901, "Please visit our shop");
        table.addEntry(3902, "Please contact vendor");
        table.addEntry(3903, "by email to");
        table.addEntry(3904, "Please check your email and follow the instructions given");
        ErrorCodeTable.instance = table;

        String platform;
        // platformType defaults to 4; it is also passed as the type of one Unlock command.
        platformType = 4;
        if ((platform = System.getProperty("microedition.platform")) != null) {
            if (platform.toLowerCase().indexOf("sonyericsson") >= 0) {
                platformType = 1;
            }
        } else {
            platformType = 4;
        }

        exitCommand = new Command("Exit", Command.BACK, 99);
        aboutCommand = new Command("About", Command.HELP, 31);
        okCommand = MenuController.okCommand;
        new Command("Yes", Command.OK, 1);
        noCommand = new Command("No", Command.CANCEL, 1);
        backCommand = MenuController.backCommand;
        setupCommand = new Command("Setup", Command.SCREEN, 20);
        licenceMenuCommand = new Command("Licence Menu", Command.SCREEN, 21);
        new Command("Uninstall Licence", Command.SCREEN, 21);
        resetCommand = new Command("Reset to defaults", Command.HELP, 25);
        new Command("Lock", Command.SCREEN, 20);
        new Command("Unlock", Command.SCREEN, 1);
        new Command("Unlock", platformType, 1);
        new Command("Advert", Command.SCREEN, 1);
        new Command("Advert Settings", Command.SCREEN, 20);
        new Command("Licence", Command.OK, 1);
        new Command("Buy App Now", Command.SCREEN, 1);

        Calendar.getInstance();
        codeHasher = new CodeHasher();
        featureLevel = 1;
        // Order must match the status byte values written by applyCode and handleCommand.
        licenceNames = new String[]{"Unlicensed", "Licensed", "Subs", "Trial", "Impl", "With Adverts"};
    }

    private LicenceManager() {
        new StringBuffer();
    }

    public final DisplayHost getMidlet() {
        return midlet;
    }

    /**
     * The store name is fixed here, before any store is opened, so startApp and savePurchaseInfo
     * all use the same name. A failure in getAppName goes to reportError, which shows it and
     * always throws out of the constructor.
     */
    protected LicenceManager(DisplayHost midlet) {
        new StringBuffer();
        this.midlet = midlet; // Save host
        String appName = midlet.getAppTitle();
        if (BuildInfo.suffix.length() > 0) {
            appName = BuildInfo.suffix;
        }
        this.storeName = appName + ersSuffix;
        ui = MenuController.getInstance(this);
        aboutScreen = new InfoScreen(this, this.midlet.isColor());
        ui.setHelp("Licence Menu", ErrorCodeTable.lookup(3255));
        try {
            getAppName();
        } catch (Throwable t) {
            reportError("load", t);
        }
    }

    /**
     * Adds a line only for a licence with a non-zero status and between 1 and 3649 days left. The
     * end date is now plus daysLeft days. For example, 30 days gives now + 30 × 86,400,000 ms; the
     * 1440L factor makes the last multiply long.
     */
    public final void addLicenceExpiry(Vector v) {
        if ((data[OTA_LICENCE_OFFSET] > 0) &&
            (daysLeft < 3650) &&
            (daysLeft > 0)) {
            Date dx;
            long dt = (dx = new Date()).getTime() +
                daysLeft * 1000 * 60 * 1440L;
            dx.setTime(dt);
            v.addElement("\nLicensed until " + dx);
        }
    }

    /** Gracefully stop running engine */
    public boolean stopEngine(boolean unconditional) {
        thread = null; // Signal background task to exit
        try {
            saveAll();

            for (Enumeration e = openStores.keys(); e.hasMoreElements();) {
                closeStore((String) e.nextElement());
            }
            ui.setCommandHandler(null);
        } catch (Error e) {
        }
        return true;
    }

    /**
     * Saves only while some store is open and the engine is not destroyed. The two saves have
     * separate try blocks, so a failure writing the licence store still lets onSave run.
     */
    private void saveAll() {
        if (openStores.size() != 0) {
            if (!destroyed) { // and not being destroyed
                try {
                    saveRecordsEncoded();
                } catch (Exception e) {
                    ui.showWait("Save ERS failed");
                    e.printStackTrace();
                }
                try {
                    onSave();
                } catch (Exception e) {
                    ui.showWait("Save RS failed");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Nothing happens while data is null. Otherwise the array goes into a SecureEnvelope with a
     * random id, is serialised, and the same bytes are written to records 1 and 4 so that startApp
     * can fall back to the second copy.
     */
    private void saveRecordsEncoded() throws RecordStoreException {
        if (data != null) {
            // Fill the unused tail with random bytes
            Random rand = new Random();
            int rx;
            // The step is rx % 8 after rx is made non-negative, so a step of 0 rewrites the same
            // byte. For example, rx = 13 writes 13 and moves 5; rx = -6 is even, so it writes 0
            // and moves 6.
            for (int i = 40; i < data.length; i = i + rx % 8) {
                rx = rand.nextInt();
                int rz = rx;
                rz = rx % 2 == 0 ? 0 : rz;
                data[i] = (byte) (rz);
                if (rx < 0) {
                    rx = -rx;
                }
            }
            SecureEnvelope envelope = new SecureEnvelope(new Random().nextLong(), data);
            byte[] record = new ObjectStreamer().serialize(envelope);
            RecordStoreException re = null;

            // Write to both records, the last failure is reported
            int[] indexes = new int[] {1, 4};
            // re is cleared after each success, so only a failure on record 4 is thrown; if record
            // 1 fails but 4 succeeds, no exception escapes.
            for (int i = 0; i < indexes.length; i ++) {
                try {
                    writeRecord(storeName, indexes[i], record);
                    re = null;
                } catch (RecordStoreException e) {
                    re = e;
                }
            }
            if (re != null) {
                throw re;
            }
        }
    }

    /** Load settings, sessions, or history from (external) repository */
    protected void onLoad() throws Exception {
    }

    /** Save settings, sessions, or history to (external) repository */
    protected void onSave() throws Exception {
    }

    /** Open record store, closed automatically on pause or exit */
    protected final RecordStore openRecordStore(String name, boolean create)
        throws RecordStoreException {
        // Registering the store by name lets getStore, closeStore and stopEngine find it; opening
        // the same name again replaces the map entry.
        RecordStore rs = midlet.openRecordStore(name, true);
        openStores.put(name, rs);
        return rs;
    }

    /** Read a record from an open record store */
    public final byte[] readRecord(String storeName, int recordId) throws
        RecordStoreException {
        // Only stores opened through openRecordStore are found.
        RecordStore rs = getStore(storeName);
        if (rs == null) {
            throw new RecordStoreNotOpenException(storeName + " not yet open");
        }
        return rs.getRecord(recordId);
    }

    /**
     * A recordId of -1 means the next free id. An id below getNextRecordID is overwritten in
     * place. A higher id is reached by appending empty records first: with next id 2 and target 4,
     * empty records 2 and 3 are added, then the data at 4.
     */
    public final void writeRecord(String storeName, int recordId, byte[] data)
        throws RecordStoreException {
        RecordStore rs = getStore(storeName);
        if (rs == null) {
            throw new RecordStoreNotOpenException
                (storeName + " not known to midlet");
        }
        try {
            int recordIdOfInterest = recordId;
            int recordSize = data != null ? data.length : 0;
            int nextRecord = rs.getNextRecordID();

            if (recordIdOfInterest == -1) // Magic ref for next
            {
                recordIdOfInterest = nextRecord;
            }

            if (nextRecord > recordIdOfInterest) {
                rs.setRecord(recordIdOfInterest, data, 0, recordSize);
            } else {
                for (; nextRecord < recordIdOfInterest; ++nextRecord) {
                    rs.addRecord(null, 0, 0); // Pad to avoid ERS resets
                }
                rs.addRecord(data, 0, recordSize);
            }
        } catch (RecordStoreException e) {
            throw e;
        }
    }

    /** Reset settings to denote first-time install */
    protected void onReset() {
    }

    /**
     * Returns null for a name that is not open.
     */
    protected final RecordStore getStore(String dataId) {
        return (RecordStore) openStores.get(dataId);
    }

    /**
     * Errors while closing are ignored; the entry is removed either way, so the name no longer
     * counts as open.
     */
    protected final void closeStore(String dataId) {
        RecordStore rs = getStore(dataId);
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
            openStores.remove(dataId);
        }
    }

    /**
     * Chooses a full start when more than 24 hours have passed since lastTrialCheck, else a quick
     * auto start. running stays false while startApp runs, so the background thread idles, and the
     * finally block sets it even if startApp throws.
     */
    public final void resume() {
        try {
            running = false;
            boolean auto = true;
            long dt = System.currentTimeMillis();
            if (dt > lastTrialCheck + 24 * 60 * 60 * 1000) {
                auto = false;
            }
            startApp(auto);
            if (!auto) {
                lastTrialCheck = dt;
            }
        } finally {
            running = true;
        }
    }

    /** Start app, signals you can do real work now */
    public void startApp(boolean auto) {
        if (!auto) {
            ui.showWait("Loading");
        }
        paused = false;
        ui = ui.rebind();
        ui.setCommandHandler(this);

        String message = null;
        if (!auto) {
            pendingDialogs = new Vector();

            // Load current record store contents
            byte[] ers = null;
            try {
                // Opened with create, so a first run gets an empty store and both reads below
                // fail, leaving ers null.
                RecordStore rs = openRecordStore(storeName, true); // First time
                try {
                    try {
                        ers = rs.getRecord(1);
                    } catch (RecordStoreException e) {
                        // Record 4 holds the same encoded copy written by saveRecordsEncoded and
                        // is read only when record 1 cannot be read.
                        ers = rs.getRecord(4); // Second copy
                    }
                } catch (RecordStoreException e) {
                    ui.showWait("Initializing");
                }
            } catch (RecordStoreException e) {
                postMessage("Information", "Create ERS failed - " + e);
            }

            // A null ers makes loadOrCreateData build a fresh array.
            data = loadOrCreateData(ers);
        }

        if (!auto) {
            // Check licence status
            upgradeAvailable = false;
            int ldate = (int) readLong(data, LICENCE_DATE_OFFSET, LICENCE_SIZE);
            // An end day of 0 is replaced by day 1, which lies long before today(). daysLeft
            // therefore comes out strongly negative, and the data counts as expired unless a key
            // or startup value sets an end day.
            if (ldate == 0) {
                ldate = writeLicenceDate(1, data);
            }
            daysLeft = ldate - today();
            byte licenceStatus = data[OTA_LICENCE_OFFSET];

            if (!checkDue) {
                // Within the 3-day grace (daysLeft 0 to -2) a licence-required message is posted.
                // Once expired, no message is posted here, and processState moves to the licence
                // menu instead.
                if (daysLeft <= 0) {
                    upgradeAvailable = false;
                    if (!isExpired()) {
                        message = "To continue using this application, a licence is required.";
                    } else if (upgradeAvailable) {
                    }
                } else if (daysLeft < 7) {
                    if (licenceStatus != 2) {
                        // For example, daysLeft 1 gives "1 day." and 5 gives "5 days."; status 2
                        // gets no warning.
                        message = "This application will stop working in " + daysLeft + " day" + (daysLeft == 1 ? "." : "s.");
                    }
                } else if (!isLicensed()) {
                    message = "This application is not yet licenced. Functionality may be restricted.";
                }
            }

            // Show status message
            if (message != null) {
                postMessage("Information", new Object[] {
                    message + "\n\nLicences can be obtained from ",
                    new Integer(3401),
                    "http://vendor-shop.example/shop.html"});
            }
            // Level byte set by the l and u key commands.
            licenceLevel = data[15];
        }

        state = STATE_RUN;
        destroyed = false;

        thread = new Thread(this);
        thread.start();
    }

    /**
     * Reads record 3 only while email is null, so later calls keep the in-memory values. The
     * record has fixed slots: bytes 0-19 hold the reference, 20-63 the key and 64 onward the
     * email, and trim strips the zero padding. Any failure, such as a missing record or a short
     * record, leaves all three as empty strings, so callers can call length() safely.
     */
    private void loadPurchaseInfo() {
        if (email == null) {
            try {
                byte[] bytes = readRecord(storeName, 3);
                String record = new String(bytes);
                purchaseRef = record.substring(0, 20).trim();
                licenceKey = record.substring(20, 64).trim();
                email = record.substring(64).trim();
            } catch (Exception e) {
                purchaseRef = "";
                email = "";
                licenceKey = "";
            }
        }
    }

    /**
     * Writes a 128-byte record with the reference at 0, the key at 20 and the email at 64. A
     * string longer than its slot runs into the next slot; an email over 64 bytes makes arraycopy
     * throw, which is swallowed here and leaves dirty set.
     */
    private void savePurchaseInfo() {
        if (dirty) {
            try {
                byte[] bytes = new byte[128];
                if (purchaseRef != null) {
                    byte[] str = purchaseRef.getBytes("UTF-8");
                    System.arraycopy(str, 0, bytes, 0, str.length);
                }
                if (licenceKey != null) {
                    byte[] str = licenceKey.getBytes("UTF-8");
                    System.arraycopy(str, 0, bytes, 20, str.length);
                }
                if (email != null) {
                    byte[] str = email.getBytes("UTF-8");
                    System.arraycopy(str, 0, bytes, 64, str.length);
                }
                writeRecord(storeName, 3, bytes);
                dirty = false;
            } catch (Exception e) {
            }
        }
    }

    /** Return short licence status textual description */
    public final String getStatusText() {
        String str = "";
        StringBuffer buf = new StringBuffer();
        byte status = data[OTA_LICENCE_OFFSET];
        buf.append(licenceNames[status]);
        if (buf.length() > 0) {
            str = "(" + buf.toString().trim() + ")";
        }
        return str;
    }

    /**
     * Allows a 3-day grace: daysLeft 0, -1 and -2 are not expired, and -3 is.
     */
    public final boolean isExpired() {
        boolean b = daysLeft + 3 <= 0;
        return b;
    }

    /**
     * Requires a non-zero status byte and no expiry; both parts are always evaluated.
     */
    protected final boolean isLicensed() {
        boolean lx = data[OTA_LICENCE_OFFSET] > 0;
        return lx & !isExpired();
    }

    /**
     * 0 disables the periodic registration check in processState; a positive value is the interval
     * in days.
     */
    protected int getRetryDays() {
        return 0;
    }

    /**
     * Sent as the customer id in key requests.
     */
    protected String getUserId() {
        return null;
    }

    /**
     * Returns a new 100-byte array when ers is null. Otherwise it decodes the envelope, migrates
     * older format versions to 4 and turns status 5 back into unlicensed. this.data is set before
     * a startup property is applied, because those key commands write to this.data.
     */
    private byte[] loadOrCreateData(byte[] ers) {
        byte[] bytes = ers;
        if (bytes == null) {
            bytes = new byte[100];
            writeLong(118, bytes, 0, 1); // Integrity check
            writeLong(4, bytes, 1, 2); // Data format version
            writeLong(0, bytes, 11, 4);
            long today = System.currentTimeMillis();
            writeLong(today, bytes, 3, 8); // Creation time
            bytes[39] = 1;
            writeDeviceHash(bytes);
            data = bytes;
            initFromProperty("IslColdValue");
        } else {
            try {
                bytes = (byte[]) ((SecureEnvelope) new ObjectStreamer().deserialize(bytes)).getPayload(); // Decrypt
            } catch (Exception e) {
                // When the bytes are not a readable envelope, they are kept as raw data only if
                // byte 0 holds the integrity marker; otherwise a fresh array replaces them.
                int version = (int) readLong(bytes, 0, 1);
                if (version != 118) {
                    bytes = loadOrCreateData(null);
                }
            }
            int version = (int) readLong(bytes, 1, 2);
            if (version < 2) {
                loadOrCreateData(null);
            } else {
                // Steps through each version below 4; only the step from 3 clears bytes 38-47. For
                // example, stored version 2 runs steps 2 and 3 and ends at 4.
                for (; version < 4; version++) {
                    switch (version) {
                    case 3:
                        writeLong(0, bytes, 38, 10);
                        break;
                    default:
                        break;
                    }
                }
                writeLong(4, bytes, 1, 2);
            }

            byte oldLicence = bytes[OTA_LICENCE_OFFSET];
            // Status 5 is set by the Free Licence with Adverts command; loading from storage
            // resets it to unlicensed with end day 1 and no uninstall code.
            if (oldLicence == 5) { // Convert to unlicensed status
                writeLong(0, bytes, UNINSTALL_OFFSET, 4);
                writeLicenceDate(1, bytes);
                bytes[OTA_LICENCE_OFFSET] = 0;
            }
            data = bytes;
            initFromProperty("IslWarmValue");
        }
        return bytes;
    }

    /** Apply an initialization code given as a system property, if present */
    private void initFromProperty(String name) {
        String initValue = System.getProperty(name);
        if (initValue != null) {
            try {
                decodeKey(initPhoneCode, initValue);
            } catch (Exception e) {
                postMessage("", "Invalid Initialization code 1");
                try {
                    Thread.currentThread();
                    Thread.sleep(30000); // 30s until continue init
                } catch (InterruptedException cx) {
                }
            }
        }
    }

    /**
     * Whole days since the epoch in UTC; for example, 1,700,000,000,000 ms gives 19675.
     */
    private static int today() {
        return (int) (System.currentTimeMillis() / (24 * 60 * 60 * 1000));
    }

    /**
     * A positive arg is an absolute day number; zero or less means today plus -arg days. For
     * example, with today 19675, arg -30 stores 19705 and sets daysLeft to 30. Only 2 bytes are
     * stored, so Short.MAX_VALUE (32767) is used as a far-future end day. daysLeft is updated here
     * as well.
     */
    private int writeLicenceDate(int arg, byte[] bytes) {
        int today = today();
        int licenceEod = 0;
        if (arg <= 0) {
            licenceEod = today - arg; // Keep licence going for x days
        } else {
            licenceEod = arg;
        }
        writeLong(licenceEod, bytes, LICENCE_DATE_OFFSET, LICENCE_SIZE);
        daysLeft = licenceEod - today;
        return licenceEod;
    }

    /** Creates the main form */
    protected Displayable createForm() {
        return new Form(getAppName());
    }

    /** Save state and mark as destroyed, if not done already */
    public final void destroy() {
        if (!destroyed) {
            saveAll();
            ui.rebind();
            destroyed = true;
        }
    }

    /** Returns true iff this has been destroyed */
    public final boolean isDestroyed() {
        return destroyed;
    }

    /** Reset all data and return to initial state */
    protected final void resetSettings() {
        if (confirm(resetCommand.getLabel(), "Do you want to reset all settings?")) {
            ui.showWait(null);
            onReset();
            state = STATE_RESTART;
        } else {
            state = STATE_RUN;
        }
    }

    /** Restart program after licence install, uninstall, or reset */
    private void restartApp() {
        thread = null;
        ui.showWait("Restarting");
        destroy();
        try {
            resume();
        } catch (Throwable t) {
            reportError("restart", t);
        }
    }

    /** Set flag to request pending GUI dialog */
    public final void requestMenu() {
        menuPending = true;
    }

    /** Display main menu on background thread */
    protected void showMenu() {
        // After destroy, only the host display is refreshed and no menu is built.
        if (destroyed) {
            midlet.refreshDisplay();
            return;
        }
        ItemSpec cr = new ItemSpec(getAppName());
        try {
            apply(cr);
            cr.flags |= 0x10; // Force command menu
            ui.execute(cr);
        } catch (Exception e) {
            ui.showException(cr.label, e);
        }
    }

    /** Add program-specific commands */
    protected void addCommands(Vector v) {
        v.addElement(aboutCommand);
        if (!isLicensed() || (daysLeft < 14)) { // show nearly expired licence too
            v.addElement(licenceMenuCommand);
        }
        v.addElement(exitCommand);
    }

    /** Handle request from command to change the state of the interface */
    public String handleCommand(ItemSpec cr) {
        try {
            String actionTaken = null;
            String label = cr.hint;
            String op = cr.label;
            if (label == "Exit") { // Exit now
                exitApp();
                state = STATE_RUN;
            } else if (cr.command == MenuController.goCommand) { // Follow linked address
                Item si;
                if ((si = cr.item) != null && si instanceof StringItem) {
                    String addr = ((StringItem) si).getText();
                    // When platformRequest returns true the app exits, as the platform requires
                    // before it handles the link.
                    if (midlet.platformRequest(addr)) {
                        exitApp();
                    }
                }
            } else if (label == "Uninstall Licence") {
                uninstallLicence();
            } else if (label == "Stop Demo") {
                demoEnd = 0;
            } else if (label == "Setup") {
                onSetup();
                requestMenu();
            } else if (op == "Licence Menu" && (label == "OK" || cr.command == List.SELECT_COMMAND)) {
                // If a key is already stored and the user chose a request item, a dialog offers
                // Set Licence Key instead. The label of the command chosen in that dialog becomes
                // the action.
                String selectedItem;
                selectedItem = licenceMenu.getString(licenceMenu.getSelectedIndex());
                actionTaken = selectedItem;
                loadPurchaseInfo();

                if (selectedItem != "Set Licence Key" &&
                    selectedItem != "Free Licence with Adverts" &&
                    licenceKey.length() > 0) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(ErrorCodeTable.lookup(TOKEN_DUP_REQUEST) +
                              "\n");
                    sb.append(ErrorCodeTable.lookup(3904) +
                              "\n\n");

                    Command update = new Command("Set Licence Key", Command.SCREEN, 21);
                    actionTaken =
                        ui.showDialog("Licence Menu",
                                      new Object[]{sb.toString(), update},
                                      new Object[]{update, selectedItem}).getLabel();
                }
            } else if ((op == "Engineer Mode" || op == "Set Licence Key" || op == "Upgrade") && label == "OK") {
                String result;
                String prompt = keyField.getLabel();
                String mess;
                // Submitting an empty field just goes back.
                if ((mess = keyField.getString()).length() == 0) {
                    actionTaken = "Back";
                } else {
                    if (op == "Set Licence Key") {
                        // A PIN derived from the stored licence key selects that key
                        try {
                            // Typing a number lets the user pick the stored key by PIN. The PIN is
                            // derived from the seed and the key, and the seed hash is masked to
                            // 0-65535; for example, a hash remainder of -100 becomes 65436. On a
                            // match the stored key replaces the typed text; a non-numeric entry
                            // skips this step.
                            int reqPin = Integer.parseInt(mess);
                            loadPurchaseInfo();
                            if (licenceKey.length() > 0) {
                                String key = licenceKey;
                                int userCode = (getSeed().hashCode() % 47547) & 0xffff;
                                int pin = CodeHasher.scrambleHash(userCode, key) & 0xffff;
                                if (pin == reqPin) {
                                    mess = licenceKey;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    try {
                        // After a successful decode the stored reference and key are cleared and
                        // saved, and the retry delay is reset.
                        result = decodeKey(getPhoneCode(), mess);
                        retryDelay = 2000;
                        purchaseRef = "";
                        licenceKey = "";
                        dirty = true;
                        savePurchaseInfo();

                        // Engineer Mode returns to the previous screen; the other key screens
                        // restart the app so the new licence state takes effect.
                        if (cr.label != "Engineer Mode") {
                            state = STATE_RESTART;
                            actionTaken = "Main";
                        } else {
                            actionTaken = "Back";
                        }
                        if (result == null) {
                            result = prompt + " OK";
                        }
                    } catch (Exception e) {
                        // The user waits the current delay, and the next failure waits longer.
                        // From 2000 the delays run 2000, 3000, 4500, 6750, so the warning first
                        // appears on the fourth failure.
                        String str = "Invalid " + prompt + "!\n";
                        int delay = retryDelay;
                        if (delay > 5000) {
                            str += "WARNING Invalid entries may damage the application";
                        }
                        retryDelay = retryDelay * 3 / 2;
                        if (retryDelay > 60000) {
                            retryDelay = 60000;
                        }
                        Displayable displayable = ui.buildDisplayable(new ItemSpec(op, str));
                        ui.pushDisplayable(8, displayable);
                        Thread.currentThread();
                        Thread.sleep(delay);
                        result = null;
                        actionTaken = "Back";
                    }
                    // A plain "ok" result is flashed briefly; any other text, such as a diagnostic
                    // reply, is shown in a dialog.
                    if (result != null) { // Engineer or licence result text
                        if (result.trim().equalsIgnoreCase("ok")) {
                            ui.showMessage(result);
                            Thread.currentThread();
                            Thread.sleep(500); // Brief pause for effect
                        } else {
                            showMessage(op, result);
                        }
                    }
                }
            } else if (op == "Update Software" && label == "OK") {
                exitApp();
            } else if (label.equals("Buy App Now")) {
            } else if ((op == "Request Licence Key" || op == "Request Trial Key") && label == "OK") {
                // A trial request sends "TRIAL" as the purchase reference; changed reference or
                // email values are saved before sending.
                boolean trial = op == "Request Trial Key";
                String purv = referenceField.getString().trim();
                String mailv = emailField.getString().trim();
                try {
                    if (!purv.equals(purchaseRef) ||
                        !mailv.equals(email)) {
                        purchaseRef = purv;
                        email = mailv;
                        dirty = true;
                        savePurchaseInfo();
                    }

                    // requestKey returns true only when a key was installed, which then triggers a
                    // restart.
                    if (requestKey(trial, 0, mailv, "Requesting key")) {
                        showMessage(op, ErrorCodeTable.lookup(TOKEN_REG_STATUS_UPDATED));
                        restartApp();
                    }
                } catch (Exception e) {
                    long waitUntil = System.currentTimeMillis() + retryDelay;
                    retryDelay = (retryDelay * 3 / 2);
                    if (retryDelay > 60000) {
                        retryDelay = 60000;
                    }
                    // A SecurityException means network access was refused, so the user is told
                    // and the app exits; any other failure is shown wrapped in a generic
                    // registration error.
                    if (e instanceof SecurityException) {
                        showMessage("Registration", new Object[]{ErrorCodeTable.lookup(TOKEN_NETWORK_DENIAL),
                                    ErrorCodeTable.lookup(593086),
                                    "\nhttp://" + getServerHost()});
                        exitApp();
                    } else {
                        ErrorReplyException r = ErrorReplyException.wrap(TOKEN_REQUEST_NOT_KNOWN, e);
                        ui.showException("OTA registration", r);
                    }
                    int remains;
                    // Waits out the rest of the retry delay counted from the failure. For example,
                    // with a 3000 ms delay and 1000 ms spent on dialogs, it sleeps 2000 ms.
                    if ((remains = (int) (waitUntil - System.currentTimeMillis())) > 0) {
                        ui.showWait(null);
                        Thread.currentThread();
                        Thread.sleep(remains);
                    }
                }
                actionTaken = "Back";
            } else if (label == "Free Licence with Adverts") {
                // Sets status 5 with the far-future end day and clears the uninstall code.
                // loadOrCreateData turns status 5 back into unlicensed on the next load from
                // storage.
                byte[] ot = data;
                writeLong(0, ot, UNINSTALL_OFFSET, 4);
                writeLong(5, ot, OTA_LICENCE_OFFSET, 1); // Advert supported licence
                writeLicenceDate(Short.MAX_VALUE, ot); // 16 bit limits!
                ui.showDialog(label, new Object[] {"Adverts have been enabled", okCommand}, okCommand);
                state = STATE_RESTART;
                actionTaken = "Main";
            } else if (label != "Timeout") {
                state = STATE_RUN;
            }
            return actionTaken;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Acts only when no key is stored: it sends a silent request that shows the server's dialog
     * only for replies with flag bit 8, and it records today as the last update day. A new key
     * restarts the app and returns true, so processState skips its command wait. On failure the
     * day is still recorded, so the check waits another interval.
     */
    private boolean checkStatus() {
        boolean gui = false;
        int today = today();
        try {
            loadPurchaseInfo();
            if (licenceKey.length() == 0) {
                String cause = "Checking application status";
                boolean newCode = requestKey(false, 8, email, cause);
                writeLong(today, data, LAST_UPDATE_OFFSET, 2);
                if (newCode) {
                    restartApp();
                    gui = true;
                } else {
                    requestMenu();
                }
            }
        } catch (Exception e) {
            writeLong(today, data, LAST_UPDATE_OFFSET, 2);
            requestMenu();
        }
        return gui;
    }

    /**
     * StatusRecord fields carry the request values: name holds the phone code, cellId the licence
     * type, operator the customer id, region the device id, latitude the email, longitude the
     * reference and timestamp the platform. The reply holds the key, dialog content and a flag
     * int. Flag bit 1 keeps the key for later entry by PIN; otherwise the key is decoded at once.
     * The dialog shows when minTip is 0 or shares a bit with the flags.
     */
    private boolean requestKey(boolean tryTrial, int minTip, String eml,
                               String cause) {
        try {
            boolean installed = false;
            String pur = tryTrial ? "TRIAL" : purchaseRef;
            LicenseInfo eo = createDeviceInfo();
            eo.setCustomerId(getUserId());
            String ph = getPhoneCode();
            Integer lt = new Integer(eo.getLicenceType());
            String ml = eo.getCustomerId();
            String deviceId;
            if ((deviceId = getDeviceId()) == null) {
                deviceId = "";
            }
            String platform = System.getProperty("microedition.platform");
            ui.showWait(cause);
            StatusRecord xo = midlet.getSettings();
            midlet.getVersion();
            xo.name = ph;
            xo.cellId = lt;
            xo.operator = ml;
            xo.region = deviceId;
            xo.latitude = eml;
            xo.longitude = pur;
            xo.timestamp = platform;

            Vector result = sendRegistration(xo, cause);
            String key = (String) result.elementAt(0);
            Object gad = result.elementAt(1);
            int versionInfo = ((Integer) result.elementAt(2)).intValue();
            if (key != null) {
                if ((versionInfo & 1) != 0) {
                    licenceKey = key;
                    dirty = true;
                    savePurchaseInfo();
                } else {
                    try {
                        decodeKey(getPhoneCode(), key);
                        installed = true;
                    } catch (Exception e) {
                        throw new Exception("OTA registration failure 3");
                    }
                }
            }

            if (gad != null &&
                (minTip == 0 || (minTip & versionInfo) != 0)) {
                ui.runMenu(new ItemSpec("Registration",
                                        gad, MenuController.backCommand));
            }
            return installed;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The payload goes in a SecureEnvelope with a random id. The request vector is [8, parsed
     * version, 1, envelope]. After a 5-second wait a cancellable progress screen polls once a
     * second, 50 times at most, so about 55 seconds in all. A reply counts only if it is an
     * envelope with the same id as the request.
     */
    private Vector sendRegistration(StatusRecord xo, String cause) {
        try {
            HttpTask join = new HttpTask();

            Vector rave = new Vector();
            rave.addElement(xo.name); // phone code
            rave.addElement(xo.cellId); // licence type
            rave.addElement(xo.operator); // customer id
            rave.addElement(xo.region); // device id
            rave.addElement(xo.latitude); // email address
            rave.addElement(xo.longitude); // purchase reference
            rave.addElement(midlet.getHistory());
            rave.addElement(null); // spare

            SecureEnvelope signed = new SecureEnvelope(new Random().nextLong(), rave);
            DisplayHost mh = midlet;
            Vector retval;
            (retval = new Vector()).addElement(new Integer(8));
            retval.addElement(new Long(VersionParser.parseVersion(mh.getVersion())));
            retval.addElement(new Byte((byte) 1));
            retval.addElement(signed);
            Long wt = new Long(System.currentTimeMillis());
            String url = "http://" + getServerHost() + "/servlet/registration?AC=D";
            join.start(wt, url, retval);
            ObjectStreamer reply = join.await(5 * 1000);
            if (reply == null) {
                MenuController.showProgress(cause, null, MenuController.createLabel(
                    "\n\nPress Cancel, to ignore for now and try again later"));
                MenuController.enableProgressCancel(); // Support cancel
                for (int i = 0; i < 50000 &&
                     (reply = join.await(0)) == null;
                     i = i + 1000) {
                    Command comd = ui.waitCommand(null, 1000);
                    if (comd == MenuController.cancelCommand) {
                        break;
                    }
                }
            }
            if (reply == null) {
                throw new Exception("Connection timeout or cancelled");
            }
            SecureEnvelope answer;
            try {
                answer = (SecureEnvelope) reply.readObject();
            } catch (ClassCastException e) {
                throw new Exception("OTA registration failure 1");
            }
            if (!answer.isSameId(signed)) {
                throw new Exception("OTA registration failure 2");
            }
            return (Vector) answer.getPayload();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected final void setState(int newState) {
        state = newState;
    }

    /**
     * Only the thread stored in thread keeps looping. MenuAbortError outside STATE_RUN just resets
     * the state; in STATE_RUN it ends the loop. Other throwables from the current thread are
     * shown, with an exit option for security errors, and the menu is shown again.
     */
    public void run() { // Background thread
        menuPending = true; // Show menu
        while (thread == Thread.currentThread()) {
            try {
                if (thread == null || !running) {
                    Thread.currentThread();
                    Thread.sleep(50);
                    continue;
                }
                processState(idleDelay);
                if (thread == Thread.currentThread() && menuPending) {
                    menuPending = false;
                    showMenu();
                }
            } catch (MenuAbortError re) {
                if (state != STATE_RUN) {
                    state = STATE_RUN;
                    continue;
                }
                break;
            } catch (Throwable e) {
                if (thread == Thread.currentThread()) {
                    if ((e instanceof SecurityException)) {
                        String message =
                            MenuController.describeException(e) +
                            "\n\nRestart and try again or consider changing system settings or application setup";
                        Command c = ui.showDialog("Exception",
                                                  message, new Object[] {okCommand, exitCommand});
                        if (c == exitCommand) {
                            try {
                                exitApp();
                            } catch (MenuAbortError r) {
                                // Expected
                            }
                        }
                    } else {
                        try {
                            ui.showException("process " + state, e);
                        } catch (Exception x) {
                            System.out.println("run exception " + e);
                        }
                    }
                    state = STATE_RUN;
                    menuPending = true;
                }
            }
        }
    }

    /** Rethrow unchecked throwables, return otherwise */
    public static void rethrowUnchecked(Throwable e) {
        if (e instanceof Error) {
            throw (Error) e;
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
    }

    /** Run one step of background processing, waiting at most waitMsec */
    protected void processState(long waitMsec) {
        try {
            if (thread != Thread.currentThread()) { // Thread was stopped/cancelled
                return;
            }
            if (waitMsec < 0) {
                waitMsec = 0;
            }

            if (!destroyed && !paused) {
                switch (state) {
                case STATE_RUN: // Process pending user commands
                    System.currentTimeMillis();
                    if (pendingDialogs.size() > 0) {
                        while (pendingDialogs.size() > 0) {
                            ItemSpec dialog = (ItemSpec) pendingDialogs.elementAt(0);
                            pendingDialogs.removeElementAt(0);
                            ui.runMenu(dialog);
                            // Records when a startup dialog was last shown, in bytes 20-27.
                            writeLong(System.currentTimeMillis(), data, 20, 8);
                        }
                        state = STATE_RUN;
                    }
                    int uninstallCode = (int) readLong(data, UNINSTALL_OFFSET, 4);
                    if (uninstallCode != 0) { // Licence removed, return to uninstall page
                        state = STATE_KEY;
                    } else {
                        boolean wasExpired = isExpired();
                        int timeToday = today();

                        // Check registration every interval
                        int checkInterval = getRetryDays();
                        int lastCheckTime;
                        // Decided at most once a day, and only for licensed apps with a positive
                        // interval. A stored day with both bytes 0xFF is skipped. For example,
                        // last update 19670 with a 7-day interval is due on day 19677, and also
                        // when the stored day lies after today.
                        if (checkInterval > 0 && isLicensed() && timeToday != lastCheckDay
                            && (lastCheckTime = (int) readLong(data, LAST_UPDATE_OFFSET, 2)) != 65535) {
                            checkDue = (lastCheckTime + checkInterval <= timeToday) || (lastCheckTime > timeToday);
                        }
                        if (checkDue) {
                            lastCheckDay = timeToday;
                            checkDue = false;
                            if (checkStatus()) {
                                return; // Don't do ui timeout
                            }
                        }

                        // wasExpired was read before the check, so the decision uses the expiry
                        // status from the start of this step.
                        if (wasExpired) {
                            expired = true;
                            state = STATE_LICENCE_MENU;
                        }
                    }

                    if (waitMsec < 1) {
                        waitMsec = 1;
                    }
                    // The wait is at least 1 ms.
                    ui.processCommand(null, (int) waitMsec);
                    return;
                case STATE_RESTART:
                    // The state is reset before restarting, so a failure during the restart does
                    // not repeat it.
                    state = STATE_RUN;
                    restartApp();
                    return;
                case STATE_ENGINEER:
                    ui.runWithHandler(this, "Engineer Mode");
                    requestMenu();
                    state = STATE_RUN;
                    return;
                case STATE_LICENCE_MENU:
                    // Stays in this state, showing the licence menu again each step, until
                    // handleCommand sets another state.
                    ui.runWithHandler(this, "Licence Menu");
                    return;
                case STATE_KEY:
                    // Back leaves the state unchanged, so the uninstall page is shown again until
                    // the user picks the licence menu or exits.
                    uninstallLicence();
                    return;
                default:
                    Thread.currentThread();
                    Thread.sleep(waitMsec);
                    return;
                }
            }
            Thread.currentThread();
            Thread.sleep(idleDelay);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Application-specific setup */
    protected void onSetup() {
    }

    /**
     * Always ends by throwing MenuAbortError, so no caller continues past it; stopEngine has
     * already nulled thread, so the run loop stops.
     */
    protected final void exitApp() {
        midlet.showScreen(null);
        stopEngine(true);
        midlet.notifyDestroyed();
        throw new MenuAbortError();
    }

    /** Uninstall the licence and show the uninstall code */
    private void uninstallLicence() {
        int global = (int) readLong(data, UNINSTALL_OFFSET, 4);
        if (global == 0 && isLicensed()) {
            if (!confirm("Uninstall Licence",
                         "WARNING - This will uninstall the licence and disable " + getAppName() + ", confirm?")) {
                state = STATE_RUN;
                return;
            }
            byte[] bytes = data;
            phoneCodeCache = 0;
            writeDeviceHash(bytes);
            int phoneCode = getPhoneCodeValue();
            global = new CodeHasher().hashNumber(phoneCode, getAppName());
            writeLong(global, bytes, UNINSTALL_OFFSET, 4);
            writeLicenceDate(0, bytes);
            data[OTA_LICENCE_OFFSET] = 0;
        }
        if (global != 0) {
            Command c = ui.showDialog("Licence Removed", new Item[]{
                                      new StringItem(getAppName(), null),
                                      new StringItem("Phone Code", getPhoneCode()),
                                      new StringItem("Uninstall Code", global + "\n")}, new Command[]{
                                      licenceMenuCommand, exitCommand, backCommand});
            if (c == licenceMenuCommand) {
                expired = false;
                state = STATE_LICENCE_MENU;
                return;
            }
            if (c == exitCommand) {
                exitApp();
            }
        }
    }

    /** Decode a licence or engineer key and apply the commands it contains.
     @return null on success, else a result string.
     @throws ErrorReplyException if the key is invalid
     */
    private final String decodeKey(String code, String secret) throws
        ErrorReplyException {
        try {
            secret = secret.toLowerCase();
            char[] chars = secret.toCharArray();
            if ((chars[1] == 'p') &&
                (chars[2] == 'j') &&
                (chars[0] == 'g')
                ) {
                int func = Integer.parseInt(secret.substring(3,
                    Math.min(secret.length(), 3 + 3)));
                switch (func) {
                case 1:
                    return getPhoneCode() + " " + CodeUtil.sumChars(getSeed());
                default:
                    break;
                }
            }

            String value = null;
            try {
                value = lookupKey(code, secret);
            } catch (Exception e) {
                // Only when the key cannot be decoded as typed is it read as a decimal and retried
                // in hex form; if that also fails, the first error is thrown.
                try { // Also accept the key as a decimal number
                    value = lookupKey(code, CodeHasher.toHex(Long.parseLong(secret)));
                } catch (Exception e1) {
                }
                if (value == null) {
                    throw e;
                }
            }
            value = value + '\200'; // Add sentinel
            // Each high-bit char starts a command, the high bit is stripped, and the 0x80 sentinel
            // flushes the last command. For example, chars 0xEC '5' 0xF3 produce the commands "l5"
            // and "s".
            StringBuffer b = new StringBuffer(); // Step through all 'commands', each starting with a high-bit char
            for (int i = 0; i < value.length(); ++i) {
                char ch = value.charAt(i);
                if ((ch & 0x80) == 0x80) {
                    if (b.length() > 0) {
                        String partKey = b.toString(); // Apply command
                        applyCode(partKey);

                        b.setLength(0); // Next
                    }
                    ch = (char) (ch & 0x7f);
                }
                b.append(ch);
            }
            return null;
        } catch (Throwable e) {
            throw new ErrorReplyException(TOKEN_BAD_COOKIE, null);
        }
    }

    /** Apply a single command decoded from a key */
    private final void applyCode(String code) {
        try {
            if (data == null) {
                throw new Exception("Missing ERS");
            }
            if (code.equals("d")) {
                closeStore(storeName);
                midlet.deleteRecordStore(storeName);
                data = loadOrCreateData(null);
            } else if (code.equals("s")) {
                saveRecordsEncoded();
            } else if (code.equals("ul")) { // Licence uninstall interaction
                uninstallLicence();
            } else if (code.startsWith("v")) { // v<offset-byte><length-nibble>
                code = code.substring("v".length());
                // Two hex digits give the offset and one gives the length; for example, "v234"
                // shows bytes 35-38 of data.
                int ix = Integer.parseInt(code.substring(0, 2), 16);
                int len = Integer.parseInt(code.substring(2, 3), 16);

                StringBuffer sb = new StringBuffer();
                for (int i = ix; i < ix + len; ++i) {
                    int v = data[i] & 0xff;
                    sb.append((v < 16 ? " 0" : " ") + Integer.toHexString(v));
                }
                showMessage("Engineer View", new Item[]{
                            new StringItem(Integer.toHexString(ix), sb.toString())
                    });
            } else if (code.startsWith("w")) { // w<offset-byte>{<byte>}*
                code = code.substring("w".length());
                // For example, "w1f0102" writes 1 to data[31] and 2 to data[32]; an odd trailing
                // digit is parsed on its own.
                int ix = Integer.parseInt(code.substring(0, 2), 16);
                for (int i = 2; i < code.length(); i = i + 2) {
                    String nox = code.substring(i);
                    if (nox.length() > 2) {
                        nox = nox.substring(0, 2);
                    }
                    int b = Integer.parseInt(nox, 16);
                    data[ix++] = (byte) b;
                }
            } else if (code.startsWith("l") || code.startsWith("sl") || code.startsWith("t")) {
                String levelCode = "l";
                if (code.startsWith("sl")) {
                    levelCode = "sl";
                } else if (code.startsWith("t")) {
                    levelCode = "t";
                }
                int expire = Short.MAX_VALUE;
                // A bare "l" gives a full licence at level 0 with the far-future end day. "l" plus
                // one char sets the level from that char. Any prefix plus two chars sets the
                // end-day argument from CodeHasher.decodeLength. Other lengths, including bare
                // "sl" or "t", are rejected.
                if (code.equals("l")) {
                    licenceLevel = 0;
                    data[15] = licenceLevel;
                } else {
                    code = code.substring(levelCode.length());
                    if (code.length() == 2) {
                        expire = CodeHasher.decodeLength(code);
                    } else if (levelCode == "l" && code.length() == 1) {
                        licenceLevel = (byte) code.charAt(0);
                        data[15] = licenceLevel;
                    } else {
                        throw new Exception("Invalid code");
                    }
                }
                // Trial keys leave any uninstall code in place; full and subscription keys clear
                // it.
                if (levelCode != "t") {
                    writeLong(0, data, UNINSTALL_OFFSET, 4);
                }
                writeLong(levelCode == "l" ? 1 : (levelCode == "t" ? 3 : 2),
                          data, // full=1, sl=2, trial=3
                          OTA_LICENCE_OFFSET, 1);
                writeLong(today(), data, LAST_UPDATE_OFFSET, 2);
                writeLicenceDate(expire, data);
            } else if (code.startsWith("u")) {
                // A bare "u" sets level 127; otherwise the second char's code becomes the level.
                byte level = (byte) 127;
                if (!code.equals("u")) {
                    level = (byte) code.charAt(1);
                }
                licenceLevel = level;
                data[15] = level;
            } else {
                throw new Exception("Invalid code");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The digits of the device id are hashed with a seed-derived number into bytes 16-19, from
     * which the phone code is formed. With no device id, or if hashing throws, a random value is
     * stored instead, so the phone code differs on each call.
     */
    private void writeDeviceHash(byte[] bytes) {
        String key = getDeviceId();
        int code = Integer.MAX_VALUE;
        if (key != null) {
            key = CodeHasher.digitsOnly(key);
            String secret = getSeed();
            try {
                int b = secret.hashCode() % 47547;
                code = CodeHasher.scrambleHash(b, key);
            } catch (Exception e) {
            }
        }
        if (code == Integer.MAX_VALUE) {
            code = hashCode() + new Random().nextInt();
        }
        writeLong(code, bytes, 16, 4); // To form a phone code and be able to check the key
    }

    /** Return the IMEI or Bluetooth address, or null if neither is usable */
    private String getDeviceId() {
        String imei = getImei();
        if (imei == null) {
            imei = midlet.getBluetoothAddress();
        }
        // An id made only of '0' chars (and spaces) counts as missing.
        if (imei != null &&
            imei.replace('0', ' ').trim().length() == 0) {
            imei = null; // All zeros
        }
        return imei;
    }

    /**
     * The cached value is reduced to at most six digits. Because 0 means not cached, a result of 0
     * is recomputed on every call.
     */
    private int getPhoneCodeValue() {
        if (phoneCodeCache == 0) {
            int id = (int) readLong(data, 16, 4);
            phoneCodeCache = CodeHasher.reduceToDigits(id, 6) % 999999;
        }
        return phoneCodeCache;
    }

    /**
     * For example, a value of 123456 gives "2123456".
     */
    private String getPhoneCode() {
        String prefix = "2";
        return prefix + getPhoneCodeValue();
    }

    /**
     * decodeKey passes the phone code as the first argument; verification also uses the seed and
     * the subclass's licence info.
     */
    private String lookupKey(String deviceId, String keyCode) throws Exception {
        return new CodeVerifier(createDeviceInfo()).decode(getSeed(), deviceId, keyCode);
    }

    public abstract String getLogoResource(boolean isColour);

    protected abstract String getPlatformName();

    public abstract String getVersionName();

    /**
     * Its licence type and customer id are used both to verify keys and to fill registration
     * requests.
     */
    protected abstract LicenseInfo createDeviceInfo();

    protected final void showMessage(String what, Object message) {
        ui.showDialog(what, message, MenuController.okSecondaryCommand);
    }

    /**
     * True only when OK is chosen; No or any other result gives false.
     */
    private boolean confirm(String title, String text) {
        return ui.showDialog(title, text, new Command[]{okCommand, noCommand})
            == okCommand;
    }

    public final void logTime() {
        System.currentTimeMillis();
    }

    /**
     * Feeds the device hash, PIN and key verification, so overriding it changes the phone codes
     * and which keys are accepted.
     */
    protected String getSeed() {
        return "?";
    }

    public final String getAppName() {
        return midlet.getAppTitle();
    }

    /**
     * For example, "a.b.C" gives "C"; a name without a dot is returned whole.
     */
    public static String simpleNameOf(Class clazz) {
        String name = clazz.getName();
        int dot = name.lastIndexOf('.');
        return name.substring(dot + 1);
    }

    /** Obtain cached image and insert into cache if source available. */
    public static Image getImage(Object key) {
        Image image = null;
        if ((image = (Image) imageCache.get(key)) == null) {
            if (key instanceof String) {
                String name = (String) key;
                image = loadImage(name);
                if (image != null) {
                    cacheImage(name, image);
                }
            }
        }
        return image;
    }

    /**
     * Load an image from a URL or a resource name.
     * @param name URL or resource name.
     */
    private static Image loadImage(String name) {
        Image image = null;
        try {
            if (name.indexOf("://") == -1) {
                image = Image.createImage(name);
            } else {
                InputStream in = Connector.openInputStream(name);
                try {
                    image = Image.createImage(in);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
        }
        return image;
    }

    protected static void cacheImage(Object key, Image image) {
        imageCache.put(key, image);
    }

    /**
     * Little-endian, keeping only the low length bytes; for example, 0x1234 in 2 bytes gives
     * [0x34, 0x12], and 70000 in 2 bytes keeps 4464.
     */
    public static void writeLong(long value, byte[] bytes, int offset,
                                 int length) {
        for (int i = 0; i < length; ++i) {
            bytes[offset++] = (byte) (value & 0xff);
            value = value >>> 8;
        }
    }

    /**
     * Unsigned little-endian; for example, [0x34, 0x12] reads back as 4660.
     */
    public static long readLong(byte[] bytes, int offset, int length) {
        long val = 0;
        for (int i = 0; i < length; ++i) {
            val += ((long) (bytes[offset++] & 0xff)) << i * 8;
        }
        return val;
    }

    /**
     * Queued dialogs are shown later by the background thread in STATE_RUN; pendingDialogs must
     * exist, which a full startApp ensures.
     */
    protected final void postMessage(String what, Object message) {
        ItemSpec cr = new ItemSpec(what, message, MenuController.okSecondaryCommand);
        pendingDialogs.addElement(cr);
    }

    /**
     * Always throws: Errors and RuntimeExceptions as they are, other throwables as an Error
     * carrying only their text.
     */
    public final void reportError(String what, Throwable e) {
        ui.showException(getAppName() + " " + what, e);
        if (e instanceof Error) {
            throw (Error) e;
        } else if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new Error(e.toString());
    }

    /**
     * Fills cr.value with the screen content and cr.extra with its commands, keyed by the screen
     * name in cr.label. Labels it does not know leave cr unchanged.
     */
    public void apply(ItemSpec cr) {
        String op = cr.label;

        if (op.equals(getAppName())) { // Main screen
            cr.value = createForm();
            Vector commands = new Vector();
            addCommands(commands);
            cr.extra = commands;
            cr.tip = getAppName();
            return;
        }
        if (op == "About") {
            // Engineer mode is offered when About is requested 4 times within a minute
            long dt = System.currentTimeMillis();
            for (int i = 0; i < 3; ++i) {
                initimes[i] = initimes[i + 1];
            }
            initimes[3] = dt;
            // Engineer Mode is offered when the fourth-latest press was less than a minute ago;
            // for example, presses at 0, 20, 40 and 55 seconds qualify.
            boolean engineer = (dt - initimes[0]) < 60000L;
            cr.extra = new Object[] {
                engineer ? "Engineer Mode" : null,
                backCommand,
                null};
            cr.value = aboutScreen.buildItems();
            return;
        }
        if (op == "Licence Menu") {
            if (upgradeAvailable) {
                cr.label = "Update Software";
                cr.value = new Object[] {ErrorCodeTable.lookup(3264),
                             ErrorCodeTable.lookup(593078),
                             new Integer(3401),
                             "http://vendor-shop.example/shop.html",
                             ErrorCodeTable.lookup(68801),
                             okCommand};
                cr.extra = new Object[] {"About",
                           okCommand,
                           "Exit"};
                return;
            }
            licenceMenu = new List("Licence Menu",
                                   List.IMPLICIT);
            new Vector();
            licenceMenu.append("Request Trial Key", null);
            licenceMenu.append("Request Licence Key", null);
            String help = "Licence Menu";
            licenceMenu.append("Set Licence Key",
                               null);
            cr.value = licenceMenu;
            // An expired licence has no Back command, so the user cannot leave the licence menu
            // for the main screen.
            if (expired) {
                cr.extra = new Object[] {"About",
                           exitCommand};
            } else {
                cr.extra = new Object[] {"About",
                           backCommand,
                           exitCommand};
            }
            cr.help = help;
            return;
        }
        if (op != "Engineer Mode" &&
            op != "Set Licence Key" && op != "Upgrade") {
            if (op == "Request Licence Key" ||
                op == "Request Trial Key") { // Ask for key request details
                boolean trialRequest = op == "Request Trial Key";
                loadPurchaseInfo();
                // Cut to 19 chars to match the field limit and fit the 20-byte slot in record 3.
                if (purchaseRef.length() > 19) {
                    purchaseRef = purchaseRef.substring(0, 19);
                }
                referenceField = new PlainTextField(
                    "Purchase Reference",
                    purchaseRef, 19, TextField.NON_PREDICTIVE);
                emailField = new PlainTextField(
                    "Email", email, 127, TextField.EMAILADDR);
                // Trial requests put null in place of the reference field, so only the email is
                // asked for.
                TextField ereq = trialRequest ? null : referenceField;
                Object[] labels = new Object[] {
                                  emailField,
                                  ereq, okCommand,
                                  ErrorCodeTable.lookup(527548) +
                                  (trialRequest ? ErrorCodeTable.lookup(527549)
                                   : ErrorCodeTable.lookup(527541)),
                                  ErrorCodeTable.lookup(593086),
                                  new Integer(3401),
                                  "http://" + getServerHost(),
                                  ErrorCodeTable.lookup(593078),
                                  new Integer(3401),
                                  "http://vendor-shop.example/shop.html"
                };
                cr.value = labels;
                cr.extra = new Object[] {
                           MenuController.okCommand, MenuController.backCommand};
            }
            return;
        }
        boolean engineer = op == "Engineer Mode";
        String label = engineer ? "Code" : "Licence Key";
        StringItem phoneId = new StringItem("Phone Code ",
                                            getPhoneCode());
        PlainTextField field = new PlainTextField(label, "", 64, TextField.NON_PREDICTIVE);
        // The previous entry is kept while retryDelay is under 5000, which covers the first two
        // failures.
        if (retryDelay < 5000 && keyField != null) {
            field.setString(keyField.getString()); // Keep previous entry
        }
        keyField = field;
        Vector vx = new Vector();
        vx.addElement(keyField);
        vx.addElement(getAppName());
        vx.addElement(phoneId);
        vx.addElement(okCommand);
        Object[] items = new Object[vx.size()];
        vx.copyInto(items);
        cr.value = items;
        cr.extra = new Object[] {okCommand, backCommand};
    }

    final String getImei() {
        // Reads the value from the host's getLocale. A missing or blank value leaves the cache
        // null, so it is queried again on the next call.
        if (imei == null) { // Some devices prefix the value with "imei"
            String loc = midlet.getLocale();
            if (loc != null) {
                if (loc.toLowerCase().startsWith("imei")) {
                    loc = loc.substring("imei".length());
                }
                loc = loc.trim();
                if (loc.length() == 0) {
                    loc = null;
                }
            }
            imei = loc;
        }
        return imei;
    }

    protected static String getServerHost() {
        return "vendor-licensing.example";
    }

    /**
     * The type parameter is erased, so any Throwable, checked ones included, is thrown unchanged
     * without a throws clause. Callers write "throw sneakyThrow(t)" so the language's flow rules
     * see the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
