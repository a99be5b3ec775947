package unnamed;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public abstract class AudioSound {
	public String name;
	private Player player;
	private PlayerListener listener;
	private boolean failed;
	public VolumeControl volumeControl;
	public byte volume = 100;
	public boolean available = true;

	public AudioSound(String name) {
		this.name = name;
	}

    /**
     * The default yields no player, which makes open return without setting anything up.
     */
    public Player createPlayer() throws IOException, MediaException {
        return null;
    }

    /**
     * Initializes things that need to be ready to play the music.
     * Use play() instead unless you know what you are doing.
     */
	public final void open()
		throws Exception
	{
		// step names the step under way, so the rethrown message says which step failed.
		String step = "";
		if (player == null) {
			step = "createPlayer";
			player = createPlayer();
		}
		if (player == null)  return;
		failed = false;
		if (listener != null) {
			player.addPlayerListener(listener);
		}
		try {
			// realize is skipped when already realized; prefetch always runs, and the volume is
			// set only after it.
			if (player.getState() != Player.REALIZED) {
				step = "realize";
				realize();
			}
			step = "prefetch";
			player.prefetch();
			if (volumeControl != null) {
				volumeControl.setLevel(volume);
			}
		} catch (Exception e) {
			// On failure the player is closed and cleared, so the next open builds a new one.
			close();
			throw new Exception("AudioSound " + step + " got " + e);
		}
	}
	
	public final void realize()
		throws MediaException
	{
		player.realize();
		// This is cleared first, so a player without a volume control does not keep one from an
		// earlier player.
		volumeControl = null;
		Control[] controls = player.getControls();
		for (int i = 0; i < controls.length; i++) {
			Control c = controls[i];
			StringBuffer status = new StringBuffer();
			if (c instanceof VolumeControl) {
				volumeControl = (VolumeControl) c;
				status.append("Volume: ").append(volumeControl.getLevel())
					.append(", Muted: ").append(volumeControl.isMuted());
			}
		}
	}

	/**
     * Plays the sound, or segment thereof until stopped.
	 * 
	 * @param startTime how far into the sound to play from, in seconds.
	 * @param limitTimeMs if > 0, maximum time to play for in milliseconds.
	 * @throws Exception in case of any problems.
	 */
	public void play(int startTime, int limitTimeMs)
		throws Exception
	{
		if (player == null) open();

        player.prefetch();

        // Long.MAX_VALUE means no limit, and the loop then ends only when the player leaves
        // STARTED.
        long stopLimitTime = Long.MAX_VALUE;
		if (limitTimeMs > 0 && supportsTimeLimit()) {
			stopLimitTime = System.currentTimeMillis() + limitTimeMs;
		}
		// Media time is in microseconds
		final long oneSecond = 1000000;
		int playerState = player.getState();
		try {
			// A seek failure is ignored, and playback starts from the current position.
			player.setMediaTime(startTime * oneSecond);
		} catch (Exception e) {
		}
		start();
		// This polls in 10 ms steps until the player stops or the time limit passes.
		do {
			if (System.currentTimeMillis() >= stopLimitTime) {
				if (player != null) {
					try {
						stop();
					} catch (Exception e) {}
				}
				break;
			}
			pauseBriefly();
			if (failed)  {
				failed = false;
				throw new Exception("Audio Player Error");
			}
			playerState = player.getState();
		} while (player != null && playerState == Player.STARTED);
	}

	public static boolean supportsTimeLimit() {
        return true;
    }

	public final void pauseBriefly() {
		try {
			synchronized(this)  {
				wait(10);
			}
		} catch (Exception e) {}
	}

	/**
	 * Restarts the sound without resetting its playing position.
	 */
	public void start() throws Exception {
		if (player == null)  open();
		player.start();
	}	// ...start()

	/** Stops the sound where it is to save later resumption by resume(). */
	public final void stop() throws Exception {
		if (player != null)  player.stop();
	}	// ...stop()

	/** Closes this player, in preparation for it not being used for a while. */
	public final void close() {
		if (player != null) player.close();
		// Clearing the field makes the next open create a fresh player.
		player = null;
	}	// ...close()
	
	/**
	 * Sets this AudioSound's volume.
	 * @see #volumeChanged(byte)
	 */
	public final void setVolume(byte volume) {
		// Only a real change is applied; if volumeChanged returns true, an open player is reopened
		// so prefetch sets the level.
		if (volume != this.volume) {
			this.volume = volume;
			if (volumeChanged(volume)) {
				if (player != null) {
					close();
					try {
						open();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/** Callback for when this sound's volume internal value is changed. */
	public boolean volumeChanged(byte newVolume) {
		// The base version adjusts the live control and returns false, so no reopen follows.
		if (volumeControl != null) {
			volumeControl.setLevel(newVolume);
		}
		return false;
	}

	public String toString() {
		return name + " v:" + volume;
	}
}
