/*
 * Device-specific MidletActions. It plays a tone, plays an AudioPlayer clip or defers to the
 * superclass, and forwards title, URL and list-command calls to the MIDP platform.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class DeviceActions extends MidletActions {
    public DeviceActions(MIDlet midlet) {
        super(midlet);
    }

    public final boolean play(Object data, int volume, int duration) {
        boolean success = false;
        try {
            if (data instanceof Integer) {
                // An Integer packs a tone. Bits 16 to 23 give the note and the low 16 bits give
                // the duration in milliseconds, the order Manager.playTone takes them.
                Manager.playTone((((Integer)data).intValue() >> 16) & 0xff, ((Integer)data).intValue() & 0xffff, volume);
                success = true;
            } else if (data instanceof AudioPlayer) {
                success = AudioPlayer.playOnce((AudioPlayer)data, volume, duration);
            } else
                success = super.play(data, volume, duration);
        } catch (Throwable ignored) { }
        // Any Throwable during playback leaves success false instead of propagating.
        return success;
    }

    public final String getTitle(Displayable d) {
        return d.getTitle();
    }

    public final boolean openUrl(MIDlet midlet, String httpUrl) throws ConnectionNotFoundException {
        return midlet.platformRequest(httpUrl);
    }

    public final void setListSelectCommand(List l, Command c) {
        // An empty list gets no select command.
        if (l.size() > 0)
            l.setSelectCommand(c);
    }
}
