/*
 * Builds the item list for an about screen. It adds an optional centred image found by platform
 * name, then header lines for the title, version and build stamp, then licence-expiry entries
 * supplied by the LicenceManager, the device ID, a small-font platform ID and a URL built from the
 * app version. Every plain String in the list is then replaced by a centred body-font
 * WrappedTextItem. The three fonts are static, so they are created once on the first call and
 * shared by all instances.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

public final class AboutItems {
    private static Font titleFont;
    private static Font bodyFont;
    private static Font smallFont;
    private LicenceManager info;
    private boolean verbose;

    public AboutItems(LicenceManager info, boolean verbose) {
        this.info = info;
        this.verbose = verbose;
    }

    /**
     * Builds and returns the text items.
     */
    public final Object[] buildItems() {
        // Only titleFont is checked because all three fonts are always set together.
        if (titleFont == null) {
            titleFont = Font.getFont(
                    Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
            bodyFont = Font.getFont(
                    Font.FACE_PROPORTIONAL, 0, Font.SIZE_MEDIUM);
            smallFont = Font.getFont(
                    Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
        }

        Vector v = new Vector();

        // Platform access
        String appName = info.getPlatformName(verbose);
        // With no matching image, the list simply starts with the header.
        Image img = LicenceManager.getImage(appName);
        if (img != null) {
            v.addElement(new ImageItem("", img,
                    ImageItem.LAYOUT_CENTER
                            | ImageItem.LAYOUT_NEWLINE_BEFORE
                            | ImageItem.LAYOUT_NEWLINE_AFTER,
                    null));
        }

        addHeader(v);
        info.addLicenceExpiry(v);

        // Append device ID.
        String deviceId = info.getDeviceId();
        // A null ID still adds an empty string, which later becomes an empty text item.
        v.addElement((deviceId != null)
                ? ("\nID " + deviceId)
                : "");

        // Platform access:
        String str = info.getPlatformId();
        WrappedTextItem wti = new WrappedTextItem(null, str);
        wti.setFont(smallFont);
        wti.setLayout(Item.LAYOUT_CENTER);
        v.addElement(wti);

        str = "http://" + info.getAppVersion();
        v.addElement(str);

        // The loop swaps elements in place, so the size taken here stays valid.
        int size = v.size();
        for (int i = 0; i < size; i++) {
            Object t = v.elementAt(i);
            if (t instanceof String) {
                wti = new WrappedTextItem((String) t,
                        bodyFont, Theme.foregroundColor);
                wti.setLayout(Item.LAYOUT_CENTER
                        | Item.LAYOUT_NEWLINE_BEFORE
                        | Item.LAYOUT_EXPAND);
                v.setElementAt(wti, i);
            }
        }
        Object result[] = new Object[v.size()];
        v.copyInto(result);
        return result;
    }

    private void addHeader(Vector v) {
        // Add title and version information.
        AppContext platformHost = info.platformHost;
        String platformVersion = platformHost.getVersion();
        String platformName = platformHost.getName();
        String appName = AppInfo.appName;
        String buildType = "";

        // Zero-pads to at least four digits, so 123 becomes "0123"; longer numbers are left as
        // they are.
        String buildNumberStr = Integer.toString(AppInfo.buildNumber);
        while (buildNumberStr.length() < 4) {
            buildNumberStr = "0" + buildNumberStr;
        }
        StringBuffer sb = new StringBuffer(
                AppInfo.buildDate + " " + buildNumberStr);
        // These fixed offsets expect an eight-digit buildDate. For example, 12345678 with build
        // 123 gives "12345678 0123", then "1234-5678 0123", then "1234-56-78 0123", and finally
        // "1234-56-78 01:23".
        sb.insert(4, '-');
        sb.insert(7, '-');
        sb.insert(13, ':');
        // The title is already an Item, so the String conversion in buildItems leaves its red
        // colour and large font alone.
        Item wti = new WrappedTextItem(platformName, titleFont, 0xFF0000);
        wti.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_EXPAND);
        v.addElement(wti);
        // An empty appName is left out; the empty buildType still leaves a trailing space.
        v.addElement(" "
                + ((platformVersion != null) ? ("v" + platformVersion) : "")
                + ((appName.length() == 0) ? "" : (" " + appName)) + " "
                + buildType);
        v.addElement(sb.toString());
    }

}
