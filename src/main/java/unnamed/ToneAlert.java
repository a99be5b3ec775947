/*
 * Plays one tone with Manager.playTone at the inherited volume, enabled only if a silent probe
 * tone worked. The probe runs once per class, and its result is cached in a static field that all
 * instances share.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public final class ToneAlert extends SoundPlayer{
	private int note;
	private int durationMs;
	private static Boolean toneSupported = null;

	/** Construct Tone alert */
	public ToneAlert(String name, int note, int duration) {
		super(name);
		this.note = note;
		this.durationMs = 200; // 200ms default
		// Detect tone support
		if(toneSupported == null) {
			try {
				// Try to play minimal silent tone
				Manager.playTone(this.note,1,0);
				toneSupported = new Boolean(true);
			} catch(Exception e) {
				toneSupported = new Boolean(false);
			}
		}
		super.setEnabled(toneSupported.booleanValue());
	}

	public final void playFor(int minPeriod, int maxDuration)
		throws MediaException
	{
		// Sound a short tone
		int oldDuration = this.durationMs;
		// Caps the length for this one start and restores it in finally even if start throws, e.g.
		// 200 ms and a maxDuration of 150 plays 150 ms.
		this.durationMs = Math.min(this.durationMs, maxDuration);
		try {
			this.start();
		} finally {
			this.durationMs = oldDuration;
		}
	}

	// Play the tone
	public final void start()
		throws MediaException
	{
		System.currentTimeMillis();
		// Start tone
		Manager.playTone(this.note,this.durationMs,this.volumeLevel);
	}

	public final String toString()
	{
		return super.toString()+" "+this.durationMs+"ms";
	}
}
