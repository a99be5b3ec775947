package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.*;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import org.junit.*;

import app.ItemBinding;
import com.sun.net.httpserver.HttpServer;

/** NetDetectView as app.NetDetect runs it, driven through its own methods (a fresh install is expired). */
public class NetDetectViewTest {

    private NetDetectView v;
    private int plays, vibrates, volume;

    @BeforeClass
    public static void setUp() { EmulatorTestSupport.init(); }

    /** app.NetDetect started as the emulator starts it; its worker (which would show the Licence Menu) is stopped. */
    private NetDetectView start() throws Exception {
        Field c = BaseMidlet.class.getDeclaredField("controller");
        c.setAccessible(true);
        v = (NetDetectView) c.get(new app.NetDetect());
        v.resume();
        Field t = LicenceManager.class.getDeclaredField("thread");
        t.setAccessible(true);
        Thread worker = (Thread) t.get(v);
        t.set(v, null);
        worker.join(1000);
        final DisplayHost host = v.midlet; // counts alert plays and vibrations
        v.midlet = (DisplayHost) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {DisplayHost.class}, (p, m, a) -> {
                    if (m.getName().equals("playSound")) { plays++; volume = (Integer) a[1]; }
                    if (m.getName().equals("vibrate")) vibrates++;
                    return m.invoke(host, a);
                });
        return v;
    }

    @After
    public void tearDown() throws Exception {
        if (v != null) { v.stopEngine(true); v = null; }
        for (String name : RecordStore.listRecordStores()) RecordStore.deleteRecordStore(name); // fresh install
    }

    private Object call(String name, Object... args) throws Exception {
        for (Method m : NetDetectView.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try { return m.invoke(v, args); } catch (InvocationTargetException e) { throw (Exception) e.getCause(); }
            }
        throw new NoSuchMethodException(name);
    }

    private Object get(String name) throws Exception { return field(NetDetectView.class, v, name); }

    /** A field declared by that class, read from o (null for a static field). */
    private static Object field(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void set(String name, Object value) throws Exception {
        Field f = NetDetectView.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(v, value);
    }

    /** A command pressed on the main form, dispatched as the worker dispatches it. */
    private void command(String label) throws Exception {
        v.ui.commandAction(new Command(label, Command.OK, 1), v.createForm());
        v.ui.processCommand(null, 200);
    }

    private String text(String item) throws Exception { return ((StringItem) get(item)).getText(); }

    private Vector commands() {
        Vector cmds = new Vector(), labels = new Vector();
        v.addCommands(cmds);
        for (Object c : cmds) labels.addElement(((Command) c).getLabel());
        return labels;
    }

    private long untilNextCheck() throws Exception {
        return ((Long) get("nextCheckTime")).longValue() - System.currentTimeMillis();
    }

    /** Runs Setup on its own thread as the worker would; returns the Setup form once shown. */
    private Thread setup(final Form[] form) throws Exception {
        Thread t = new Thread(() -> v.onSetup());
        t.start();
        Display d = v.ui.getDisplay();
        while (!(d.getCurrent() instanceof Form && "Setup".equals(d.getCurrent().getTitle()))) Thread.sleep(10);
        form[0] = (Form) d.getCurrent();
        return t;
    }

    // Job 1
    @Test
    public void mainFormShowsStatusIconDetailAndCommands() throws Exception {
        start().showMenu();
        Form form = (Form) v.createForm();
        assertEquals("Net Detect", form.getTitle());
        assertEquals("Status", form.get(0).getLabel());
        assertEquals("not yet checked", text("statusItem"));
        Image icon = ((ImageItem) get("statusIcon")).getImage();
        assertEquals(94, icon.getWidth()); // net.png 90x60 plus the border
        assertEquals(64, icon.getHeight());
        assertEquals("\nDetection on", text("detailItem")); // default "When OK" starts detecting
        assertEquals("[Stop, Setup, About, Licence Menu, Exit]", commands().toString());
        command("Stop");
        assertEquals("Check", commands().firstElement());
        assertNotNull(((HelpTable) field(MenuController.class, v.ui, "helpTable")).lookupHelp("Alert Mode"));
    }

    // Job 2
    @Test
    public void checkWithLocalListenerGivesNetworkOkAndTheOkAlertThreeTimes() throws Exception {
        start();
        command("Stop");
        command("Check");
        assertTrue((Boolean) get("detecting"));
        assertTrue(untilNextCheck() <= 0);
        set("searching", true);
        v.showMenu();
        assertEquals("Searching for network", text("statusItem"));
        set("searching", false);
        SocketServer listener = new SocketServer(0); // echo server on a system-chosen port
        try {
            set("listener", listener);
            v.setByte(5, 0); // Flash On
            set("lastCheckTime", System.currentTimeMillis());
            call("checkNetwork", System.currentTimeMillis());
        } finally { listener.stop(); }
        assertEquals(1, get("status"));
        assertEquals(3, plays);
        assertEquals(100, volume); // volume 5 of 5
        assertEquals(1, vibrates); // Vibrate On by default
        v.showMenu();
        assertEquals("Network OK", text("statusItem"));
        assertEquals("\nDetection on", text("detailItem"));
    }

    // Job 3
    @Test
    public void unreachableNetworkGivesNoNetworkTheLostAlertAndBackOff() throws Exception {
        start();
        set("status", 1); // was OK
        set("lastCheckTime", System.currentTimeMillis());
        try {
            call("checkNetwork", System.currentTimeMillis()); // no listener, no server
            fail();
        } catch (Exception e) { assertEquals("Network unavailable", e.getMessage()); }
        assertEquals(-1, get("status"));
        assertEquals(1, plays);
        assertEquals(0, get("retryIndex")); // a change restarts the back-off at 0 s
        assertTrue(untilNextCheck() <= 0);
        int[] expected = {5, 15, 30, 30}; // then the retry time, 30s by default
        for (int s : expected) {
            call("scheduleRetry", false);
            assertEquals(s, (untilNextCheck() + 500) / 1000);
        }
        v.showMenu();
        assertEquals("No Network", text("statusItem"));
    }

    // Job 4
    @Test
    public void stopEndsDetectionCutsTheAlertShortAndLaterCountsMinutes() throws Exception {
        start().showMenu();
        v.ui.commandAction(new Command("Stop", Command.OK, 1), v.createForm()); // pressed while the alert plays
        call("playAlert", 1);
        assertEquals(1, plays);
        assertFalse((Boolean) get("detecting"));
        assertFalse((Boolean) get("stopRequested"));
        assertEquals(Long.MAX_VALUE, get("nextCheckTime"));
        long now = System.currentTimeMillis();
        set("lastCheckTime", now);
        assertEquals("\nDetection off", call("getDetailText"));
        set("lastCheckTime", now - 61000);
        assertEquals("\n1 minute since last check", call("getDetailText"));
        set("lastCheckTime", now - 5 * 60000);
        assertEquals("\n5 minutes since last check", call("getDetailText"));
        set("lastCheckTime", 0L);
        assertEquals("\n", call("getDetailText"));
    }

    // Job 5
    @Test
    public void remoteDetectionReadsYOrD() throws Exception {
        HttpServer yes = vendor.VendorServer.start(0);
        HttpServer no = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        no.createContext("/servlet/nd", ex -> {
            ex.sendResponseHeaders(200, 1);
            ex.getResponseBody().write('D');
            ex.close();
        });
        no.start();
        String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
        try {
            start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + yes.getAddress().getPort());
            set("serverUrl", call("buildServerUrl"));
            set("detectMode", 3); // Either, no local listener
            call("checkNetwork", System.currentTimeMillis());
            assertEquals(1, get("status"));
            assertEquals(3, plays);
            System.setProperty("http.proxyPort", "" + no.getAddress().getPort());
            try {
                call("checkNetwork", System.currentTimeMillis());
                fail();
            } catch (Exception e) { assertEquals("Service unavailable", e.getMessage()); }
            assertEquals(0, v.getByte(6)); // Detection type "Local"
            assertEquals(1, get("detectMode")); // remote turned off
        } finally {
            yes.stop(0);
            no.stop(0);
            restore("http.proxyHost", host);
            restore("http.proxyPort", port);
        }
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }

    // Job 6
    @Test
    public void setupShowsEightSettingsAppliesAndKeepsThemOverARestart() throws Exception {
        start();
        command("Stop");
        Form[] f = new Form[1];
        Thread t = setup(f);
        String[] labels = {"Alert Mode", "Volume", "Detection type", "Retry time", "Network OK Sound",
                "Network Lost Sound", "Vibrate", "Flash"};
        int[] defaults = {1, 5, 0, 0, 0, 1, 0, 1};
        for (int i = 0; i < 8; i++) {
            Item item = f[0].get(i);
            assertEquals(labels[i], item.getLabel());
            assertEquals(defaults[i], item instanceof Gauge ? ((Gauge) item).getValue()
                    : ((ChoiceGroup) item).getSelectedIndex());
        }
        ((ChoiceGroup) f[0].get(0)).setSelectedIndex(2, true); // When OK & Lost
        ((ChoiceGroup) f[0].get(3)).setSelectedIndex(2, true); // 3m
        ((ChoiceGroup) f[0].get(5)).setSelectedIndex(3, true); // lost sound
        v.ui.commandAction(MenuController.okSecondaryCommand, f[0]);
        t.join(5000);
        assertTrue((Boolean) get("detecting")); // new alert mode restarts detection
        assertTrue(untilNextCheck() <= 0);
        assertEquals(180, ((int[]) get("retryDelays"))[3]);
        assertEquals(1, plays); // lost alert previewed once
        v.persistentData[0] = 42; // a trial day (record 2)
        v.stopEngine(true);
        RecordStore rs = RecordStore.openRecordStore("Net Detect RS", false);
        assertEquals(3, rs.getRecord(1)[2]);
        rs.closeRecordStore();
        start();
        assertEquals(2, v.getByte(0));
        assertEquals(2, v.getByte(7));
        assertEquals(3, v.getByte(2));
        assertEquals(42, v.persistentData[0]);
    }

    // Job 7
    @Test
    public void resetToDefaultsAsksThenRestoresDefaultsAndKeepsTrialDays() throws Exception {
        start();
        v.setByte(0, 3);
        v.setByte(3, 2);
        v.persistentData[4] = 9;
        Form[] f = new Form[1];
        Thread t = setup(f);
        v.ui.commandAction(LicenceManager.resetCommand, f[0]);
        Display d = v.ui.getDisplay();
        while (!"Reset to defaults".equals(d.getCurrent().getTitle())) Thread.sleep(10);
        v.ui.commandAction(MenuController.okCommand, d.getCurrent());
        t.join(5000);
        assertEquals(1, v.getByte(0));
        assertEquals(5, v.getByte(3));
        assertEquals(9, v.persistentData[4]);
        assertEquals(2, field(LicenceManager.class, v, "state")); // restart
    }

    // Rules: retry-time parsing
    @Test
    public void everyRetryTimeParsesToSeconds() throws Exception {
        start();
        int[] seconds = {30, 60, 180, 600, 1800, 3600};
        for (int i = 0; i < seconds.length; i++) {
            v.setByte(7, i);
            call("updateRetryDelay");
            assertEquals(seconds[i], ((int[]) get("retryDelays"))[3]);
        }
    }

    // Rules: alert decisions on an unchanged or first status
    @Test
    public void repeatAlertOnlyInRepeatModeOncePerMinuteAndFirstCheckKeepsBackOff() throws Exception {
        start();
        set("retryIndex", 2);
        try { call("checkNetwork", 100000L); fail(); } catch (Exception expected) { }
        assertEquals(2, get("retryIndex")); // from unknown: alert, no back-off restart
        assertEquals(1, plays);
        call("scheduleRetry", false);
        try { call("checkNetwork", 170000L); fail(); } catch (Exception expected) { }
        assertEquals(1, plays); // unchanged, "When OK": no alert
        v.setByte(0, 3); // Repeat Alert
        try { call("checkNetwork", 159000L); fail(); } catch (Exception expected) { }
        assertEquals(1, plays); // under a minute since the last alert
        try { call("checkNetwork", 160000L); fail(); } catch (Exception expected) { }
        assertEquals(2, plays);
        assertEquals(3, get("retryIndex"));
    }

    // Rules: which alert a settings change previews; "On Command" does not start detection
    @Test
    public void settingsChangePreviewsTheRightAlert() throws Exception {
        start();
        command("Stop");
        ItemBinding[] items = (ItemBinding[]) field(NetDetectView.class, null, "settingItems");
        for (ItemBinding b : items) b.applyValue(new Integer(v.getByte(b.offset)));
        v.applyValues(items);
        assertEquals(0, plays); // nothing changed
        ((Gauge) items[1].getItem()).setValue(2);
        ((ChoiceGroup) items[6].getItem()).setSelectedIndex(1, true); // Vibrate Off
        ((ChoiceGroup) items[0].getItem()).setSelectedIndex(0, true); // On Command
        v.applyValues(items);
        assertEquals(3, plays); // OK alert previewed at the new volume
        assertEquals(40, volume);
        assertEquals(0, vibrates);
        assertFalse((Boolean) get("detecting"));
    }
}
