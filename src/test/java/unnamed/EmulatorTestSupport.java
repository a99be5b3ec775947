package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets MicroEmulator's device up in the test JVM, as org.microemu.app.Headless does but without
 * starting a MIDlet: default device, no display, record stores in memory, and the app properties
 * of NetDetect.jad (MIDlet-Version, ...). Call {@link #init()} before any lcdui object is made;
 * it runs once per JVM.
 */
public final class EmulatorTestSupport {

    private static Common emulator;

    private EmulatorTestSupport() {
    }

    public static synchronized void init() {
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return EmulatorTestSupport.class.getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context) {
            {
                // The JAD is read as MicroEmulator reads it for --propertiesjad.
                try (InputStream in = new FileInputStream("NetDetect.jad")) {
                    jad.read(in);
                } catch (IOException e) {
                    throw new IllegalStateException("NetDetect.jad: " + e);
                }
            }
        };
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator = common;
    }
}
