/*
 * Fills in the platform support for a MIDlet. playSound plays a packed Integer as a tone and
 * passes a SoundPlayer to its volume setter; it leaves any other sound to the base class. Titles,
 * URL requests and list select commands go straight to the MIDP API.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * Fix-up functionality for MIDP1-2 MIDLets
 */
public class DefaultPlatform
	extends PlatformSupport
	{
	public DefaultPlatform(BaseMidlet midlet)
		{
		super(midlet);
		}

	// Plays tones and sound players, otherwise defers to the base class
	public final boolean playSound(Object sound, int volume, int dwell)
		{
		boolean handled = false;

		try
			{
			if (sound instanceof Integer)
				{
				int value = ((Integer)sound).intValue();
				// Bits 16 to 23 give the note and the low 16 bits give the duration in
				// milliseconds, so 0x003C01F4 plays note 60 for 500 ms.
				Manager.playTone((value >> 16) & 0xff, value & 0xffff, volume);
				handled = true;
				}

			else if (sound instanceof SoundPlayer)
				{
				handled = SoundPlayer.setVolume((SoundPlayer)sound, volume, dwell);
				}
			else
				handled = super.playSound(sound, volume, dwell);
			}
		catch (Throwable e)
			{
			}

		// Any throwable while playing leaves handled false, so callers see the sound as not
		// played.
		return handled;
		}

	public final String titleOf(Displayable displayable)
		{
		return displayable.getTitle();
		}


	public final boolean openPlatformUrl(MIDlet midlet, String url) throws ConnectionNotFoundException
		{
		return midlet.platformRequest(url);
		}


	public final void addListCommand(List list, Command command)
		{
		// An empty list gets no select command.
		if (list.size() > 0)
			list.setSelectCommand(command);
		}



	}
