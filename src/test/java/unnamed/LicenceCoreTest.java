package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import app.ItemSpec;
import app.NetDetect;

/**
 * The platform and licence core as app.NetDetect joins them: start, Licence Menu, keys, About,
 * Help, Exit and the worker's exception dialog. The app runs on its own worker thread; a test
 * "presses" a soft key by passing the shown screen's command to the MenuController, as LCDUI does.
 */
public class LicenceCoreTest {

    private static com.sun.net.httpserver.HttpServer server;
    private NetDetect midlet;
    private NetDetectView view;

    @BeforeClass
    public static void setUp() throws Exception {
        EmulatorTestSupport.init();
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        server = vendor.VendorServer.start(port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void tearDown() throws Exception {
        if (midlet != null) {
            view.destroy(); // wakes the worker out of its menu wait
            midlet.destroyApp(true);
        }
    }

    // ---- helpers ----

    /** A fresh install (no record stores), started; returns when the Licence Menu shows. */
    private List startFresh() throws Exception {
        wipe();
        return start();
    }

    private static void wipe() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    /** Makes and starts the MIDlet; returns the Licence Menu, the first screen an expired install shows. */
    private List start() throws Exception {
        midlet = new NetDetect();
        Field f = BaseMidlet.class.getDeclaredField("controller");
        f.setAccessible(true);
        view = (NetDetectView) f.get(midlet);
        midlet.startApp();
        return (List) shown("Licence Menu");
    }

    private Displayable current() {
        return view.getMidlet().getCurrentScreen();
    }

    private Displayable shown(String title) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not shown: " + title + ", current: "
                + (current() == null ? null : current().getTitle() + " " + text(current())));
    }

    private Displayable shownWith(String part) throws InterruptedException {
        return shownWith(part, null);
    }

    /** Waits for a screen other than before whose text holds part. */
    private Displayable shownWith(String part, Displayable before) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Displayable d = current();
            if (d != null && d != before && text(d).indexOf(part) >= 0) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not shown: " + part);
    }

    /** The text of a shown screen: its items' labels and texts, or a List's strings. */
    private static String text(Displayable d) {
        StringBuffer b = new StringBuffer();
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                b.append(item.getLabel()).append('|');
                if (item instanceof StringItem) {
                    b.append(((StringItem) item).getText()).append('|');
                } else if (item instanceof TextField) {
                    b.append(((TextField) item).getString()).append('|');
                } else {
                    b.append(item).append('|');
                }
            }
        } else if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                b.append(((List) d).getString(i)).append('|');
            }
        }
        return b.toString();
    }

    /** Presses the soft key with this label on the screen, as the user would. */
    private void press(Displayable d, String label) throws Exception {
        Vector commands = commands(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                view.ui.commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** The commands on a screen, in the order they were added. */
    private static Vector commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector entries = (Vector) m.invoke(d), commands = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            Object c = entries.elementAt(i);
            if (!(c instanceof Command)) {
                Method cm = c.getClass().getMethod("getCommand");
                cm.setAccessible(true);
                c = cm.invoke(c);
            }
            commands.addElement(c);
        }
        return commands;
    }

    /** Runs a call that blocks on a dialog on its own thread, as the worker would. */
    private static Thread background(final Runnable r, final Object[] result) {
        Thread t = new Thread() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable e) {
                    result[0] = e;
                }
            }
        };
        t.start();
        return t;
    }

    private static ItemSpec command(String screen, String hint) {
        ItemSpec spec = new ItemSpec(screen);
        spec.hint = hint;
        return spec;
    }

    /** The key entry form (Set Licence Key or Engineer Mode): its text field. */
    private TextField keyForm(String op) {
        ItemSpec spec = new ItemSpec(op);
        view.apply(spec);
        return (TextField) ((Object[]) spec.value)[0];
    }

    // ---- one test per job ----

    @Test
    public void aFreshInstallStartsStraightIntoTheLicenceMenu() throws Exception {
        List menu = startFresh(); // no Information dialog first: it would wait for its OK
        assertTrue(view.isExpired());
        assertEquals("Request Trial Key|Request Licence Key|Set Licence Key|", text(menu));
        // The main form was built and put on the stack under the Licence Menu
        assertEquals("Net Detect", view.createForm().getTitle());
        assertFalse(view.isLicensed());
    }

    @Test
    public void requestLicenceKeyIsRefusedAndTheAppStaysUnlicensed() throws Exception {
        startFresh();
        ItemSpec form = new ItemSpec("Request Licence Key");
        view.apply(form);
        Object[] items = (Object[]) form.value;
        ((TextField) items[0]).setString("user@example.com");
        ((TextField) items[1]).setString("REF-1");
        final Object[] result = new Object[2];
        Thread t = background(new Runnable() {
            public void run() {
                result[1] = view.handleCommand(command("Request Licence Key", "OK"));
            }
        }, result);
        Displayable error = shownWith("403");
        press(error, "Back");
        t.join(10000);
        assertNull(result[0]);
        assertEquals("Back", result[1]);
        assertFalse(view.isLicensed());
        assertEquals("(Unlicensed)", view.getStatusText());
        // the purchase details were kept for the next request
        ItemSpec again = new ItemSpec("Request Trial Key");
        view.apply(again);
        assertEquals("user@example.com", ((TextField) ((Object[]) again.value)[0]).getString());
    }

    @Test
    public void setLicenceKeyRejectsWrongKeysWarnsLaterAndShowsThePhoneCode() throws Exception {
        startFresh();
        String warning = "WARNING Invalid entries may damage the application";
        for (int i = 0; i < 4; i++) { // delays 2, 3, 4.5, 6.75 s: the 4th warns
            keyForm("Set Licence Key").setString("12345678901");
            Displayable before = current();
            final Object[] result = new Object[1];
            Thread t = background(new Runnable() {
                public void run() {
                    view.handleCommand(command("Set Licence Key", "OK"));
                }
            }, result);
            String text = text(shownWith("Invalid Licence Key!", before));
            assertEquals(text, i == 3, text.indexOf(warning) >= 0);
            t.interrupt(); // skip the retry delay
            t.join(5000);
        }
        assertFalse(view.isLicensed());

        keyForm("Set Licence Key").setString("");
        assertEquals("Back", view.handleCommand(command("Set Licence Key", "OK")));

        ItemSpec form = new ItemSpec("Set Licence Key");
        view.apply(form);
        String phoneCode = ((StringItem) ((Object[]) form.value)[2]).getText();
        assertTrue(phoneCode, phoneCode.matches("2\\d{1,6}"));
        ((TextField) ((Object[]) form.value)[0]).setString("gpj001");
        final Object[] result = new Object[1];
        Thread t = background(new Runnable() {
            public void run() {
                view.handleCommand(command("Set Licence Key", "OK"));
            }
        }, result);
        Displayable shown = shownWith(phoneCode + " ");
        press(shown, "OK");
        t.join(5000);
        assertFalse(t.isAlive());
        assertFalse(view.isLicensed());
    }

    @Test
    public void aboutShowsTheAppAndOffersEngineerModeOnTheFourthRequestInAMinute() throws Exception {
        startFresh();
        ItemSpec about = null;
        for (int i = 0; i < 4; i++) {
            about = new ItemSpec("About");
            view.apply(about);
            assertEquals(i == 3 ? "Engineer Mode" : null, ((Object[]) about.extra)[0]);
        }
        Object[] items = (Object[]) about.value;
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            all.append(items[i]).append('|');
        }
        String text = all.toString();
        assertTrue(text, items[0] instanceof javax.microedition.lcdui.ImageItem); // the logo
        assertTrue(text, text.indexOf("Custom Field Net Detect|") >= 0);
        assertTrue(text, text.indexOf("v1.0.0 NetDetectNoSign (Unlicensed)") >= 0);
        assertTrue(text, text.indexOf("2015-02-19 16:49") >= 0);
        assertTrue(text, text.indexOf("mlib " + BuildInfo.version) >= 0);
        assertTrue(text, text.endsWith("|3401|http://vendor.example|"));

        // Engineer Mode's code entry takes the same checks
        keyForm("Engineer Mode").setString("999999999");
        final Object[] result = new Object[1];
        Thread t = background(new Runnable() {
            public void run() {
                view.handleCommand(command("Engineer Mode", "OK"));
            }
        }, result);
        shownWith("Invalid Code!");
        t.interrupt();
        t.join(5000);
    }

    @Test
    public void helpShowsTheTextRegisteredForTheLicenceMenu() throws Exception {
        List menu = startFresh();
        press(menu, "Help");
        Displayable help = shown("Help");
        String text = text(help);
        assertTrue(text, text.indexOf("Licence Menu\n") >= 0);
        assertTrue(text, text.indexOf(ErrorCodeTable.lookup(3255)) >= 0);
        press(help, "Back");
        assertTrue(shown("Licence Menu") == menu);
    }

    @Test
    public void exitSavesAndTheNextStartReadsTheStoresBack() throws Exception {
        startFresh();
        ItemSpec form = new ItemSpec("Set Licence Key");
        view.apply(form);
        String phoneCode = ((StringItem) ((Object[]) form.value)[2]).getText();
        view.setByte(7, 3); // a setting

        try {
            view.handleCommand(command("Licence Menu", "Exit"));
        } catch (MenuAbortError expected) {
        }
        assertEquals(null, view.getStore(view.recordName)); // stores closed
        view.destroy();
        midlet = null;

        start();
        form = new ItemSpec("Set Licence Key");
        view.apply(form);
        assertEquals(phoneCode, ((StringItem) ((Object[]) form.value)[2]).getText());
        assertEquals(3, view.getByte(7));
    }

    @Test
    public void anExceptionInTheWorkerShowsDetailsAndTheAppGoesOn() throws Exception {
        List menu = startFresh();
        menu.setSelectedIndex(0, true); // Request Trial Key
        view.ui.commandAction(List.SELECT_COMMAND, menu);
        Displayable form = shown("Request Trial Key");
        ((TextField) ((Form) form).get(0)).setString("user@example.com");
        press(form, "OK");
        Displayable error = shownWith("Service unavailable");
        press(error, "Details");
        Displayable details = shown("Details");
        assertTrue(text(details), text(details).indexOf("during OTA registration") >= 0);
        press(details, "Back");
        assertTrue(shown("Licence Menu") == menu);
        assertFalse(view.isLicensed());
    }

    // ---- rules and error paths the jobs rest on ----

    @Test
    public void errorTextsAreComposedFromCodes() {
        assertNotNull(LicenceManager.simpleNameOf(LicenceManager.class)); // loads the table
        // the high bits add line separators and spaces around the text
        assertEquals("Please enter your email address ", ErrorCodeTable.lookup(527548));
        assertEquals("\nPlease visit our shop\n", ErrorCodeTable.lookup(0x30000 | 3901));
        // an unknown code takes the text of its group
        ErrorReplyException e = new ErrorReplyException(1051, "[403, Forbidden]");
        assertEquals("Service unavailable, please try later \n- [403, Forbidden]", e.getMessage());
        assertEquals("ISL1051\n- [403, Forbidden]", e.toString());
        assertTrue(ErrorReplyException.wrap(32, e) == e);
        assertEquals("Error Reply Exception\n" + e.getMessage(), MenuController.describeException(e));
        assertEquals("Exception", MenuController.describeException(new NullPointerException()));
        assertEquals((2L << 48) | (10L << 32) | (3L << 16), VersionParser.parseVersion("2.10_3"));
    }

    @Test
    public void dialogsJoinTextMakeLinksAndOfferHelpOnlyWhenRegistered() throws Exception {
        startFresh();
        ItemSpec spec = new ItemSpec("T", new Object[] {"a", "b", new Integer(3401), "http://x",
                MenuController.okCommand});
        Form form = (Form) view.ui.buildDisplayable(spec);
        // (MicroEmulator reports every StringItem as PLAIN, so text after a link or button
        // would join it: the host, not the program)
        assertEquals("null|ab|null|http://x|null|OK|", text(form));

        spec = new ItemSpec("U", "text", MenuController.backCommand);
        spec.tip = "Licence Menu";
        assertEquals("Back|Help|", labels(view.ui.buildDisplayable(spec)));
        spec = new ItemSpec("V", "text", MenuController.backCommand);
        spec.tip = "Nothing registered";
        assertEquals("Back|", labels(view.ui.buildDisplayable(spec)));

        // a code with no text of its own shows the code and its group's text
        form = (Form) view.ui.buildDisplayable(new ItemSpec("W", new Integer(1051)));
        assertEquals("null|(1051) " + ErrorCodeTable.lookup(10) + "|", text(form));

        // a Form built for one message leaves no entry in the command table
        Field f = MenuController.class.getDeclaredField("commandsByDisplayable");
        f.setAccessible(true);
        java.util.Hashtable table = (java.util.Hashtable) f.get(view.ui);
        int before = table.size();
        view.ui.showMessage("note");
        assertEquals(before, table.size());
    }

    @Test
    public void aMenuWaitEndsOnACommandOrTimeoutAndAbortsOnRebind() throws Exception {
        startFresh();
        final MenuController ui = view.ui;
        final Object[] result = new Object[1];
        Thread t = background(new Runnable() {
            public void run() {
                result[0] = ui.waitCommand(new Form("other"), 0);
            }
        }, result);
        Thread.sleep(200);
        synchronized (ui) {
            ui.notifyAll(); // a wakeup with no command: no timeout was set, so it waits on
        }
        Thread.sleep(200);
        assertTrue(t.isAlive());
        ui.rebind();
        t.join(5000);
        assertTrue(String.valueOf(result[0]), result[0] instanceof MenuAbortError);
    }

    @Test
    public void rowsSplitOnTheirDelimiter() {
        assertEquals(java.util.Arrays.asList("a", "b", ""), new LineVector("a;b;", ';'));
    }

    private static String labels(Displayable d) throws Exception {
        Vector commands = commands(d);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < commands.size(); i++) {
            b.append(((Command) commands.elementAt(i)).getLabel()).append('|');
        }
        return b.toString();
    }

    @Test
    public void anExceptionWithoutMessageOffersOnlyBack() throws Exception {
        startFresh();
        final Object[] result = new Object[1];
        Thread t = background(new Runnable() {
            public void run() {
                view.ui.showException("process 1", new IllegalStateException());
            }
        }, result);
        Displayable dialog = shownWith("java.lang.IllegalStateException\nduring process 1");
        assertEquals("Back|", labels(dialog));
        press(dialog, "Back");
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void recordsArePaddedUpToTheirSlot() throws Exception {
        startFresh();
        RecordStore rs = view.openRecordStore("pad test", true);
        view.writeRecord("pad test", 4, new byte[] {4});
        assertEquals(5, rs.getNextRecordID());
        assertNull(rs.getRecord(2));
        view.writeRecord("pad test", 2, new byte[] {2});
        assertEquals(2, view.readRecord("pad test", 2)[0]);
        view.closeStore("pad test");
        try {
            view.readRecord("pad test", 2);
            throw new AssertionError("read from a closed store");
        } catch (javax.microedition.rms.RecordStoreNotOpenException expected) {
        }
    }

    @Test
    public void aShortSettingsRecordIsResetToDefaults() throws Exception {
        wipe();
        RecordStore rs = RecordStore.openRecordStore("Net Detect RS", true);
        rs.addRecord(new byte[10], 0, 10);
        rs.closeRecordStore();
        start();
        assertEquals(100, view.settingsData.length);
    }
}
