/*
 * Wraps a MIDP Player whose creation is left to subclasses through createPlayer. open creates the
 * player only when none exists, then realizes it, prefetches it and applies the stored volume.
 * seekTo, start and playFor call open on demand, and close drops the player so the next call
 * builds a new one. The fields player, volumeControl, volume and seekFailed carry state between
 * these calls, and playOnce chains setVolume, open, play and close.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public abstract class AudioPlayer {

	public String name;
	private Player player;
	public VolumeControl volumeControl;
	private PlayerListener playerListener;
	private boolean hasError;
	public byte volume;
	public boolean enabled;
	/**
	 * Set once setMediaTime throws, so later seeks on the same player are skipped; it is reset
	 * only when open creates a new player.
	 */
	private boolean seekFailed;

	{
		// Starting level; setVolume compares against it and acts only when the level changes.
		volume = 100;
		enabled = true;

	}

	public AudioPlayer(final String name) {
		this.name = name;
	}

	/**
	 * The base version returns null, which makes open return without a player; subclasses override
	 * it to build the real Player.
	 */
	public Player createPlayer() throws IOException, MediaException {
		return null;
	}

	public final void open() throws Exception {
		String action;

		action = "";
		// A player is created only when none exists, so a repeated open reuses the current one and
		// only prefetches it again.
		if (player == null) {
			seekFailed = false;
			action = "createPlayer";
			player = createPlayer();
			if (player != null && playerListener != null) {
				player.addPlayerListener(playerListener);
			}
		}
		if (player == null) {
			return;

		}
		hasError = false;
		try {
			// Realizing is skipped when the player is already REALIZED; realize also finds the
			// VolumeControl, so the level below can be applied.
			if (player.getState() != Player.REALIZED) {
				action = "realize";
				realize();
			}
			action = "prefetch";
			player.prefetch();
			if (volumeControl != null) {
				volumeControl.setLevel(volume);

			}
		} catch (Exception e) {
			// Any failure closes the player so the next open starts fresh; the message names the
			// failing step held in action, e.g. "AudioSound prefetch got ...".
			close();
			throw new Exception("AudioSound " + action + " got " + e);
		} catch (Error e) {
			close();
			throw e;
		}
	} // end open

	// ***********************************************************************
	public final void realize() throws MediaException {
		Control[] ctrl;
		int i;
		StringBuffer s;

		if (player != null) {
			player.realize();
			// Cleared before the scan so a control from an earlier player is never kept; if
			// several VolumeControls appear, the last one wins.
			volumeControl = null;
			if ((ctrl = player.getControls()) != null) {
				for (i = 0; i < ctrl.length; i++) {
					s = new StringBuffer();
					if (ctrl[i] instanceof VolumeControl) {
						volumeControl = (VolumeControl) ctrl[i];

						s.append("Volume: " + volumeControl.getLevel() + ", Muted: " + volumeControl.isMuted());

					}
				}
			}
		}
	} // end realize

	// ***********************************************************************
	public void playFor(final int fsecs, final int ms) throws Exception {
		int state;
		long stopTime;

		if (player == null) {
			open();
		}

		player.prefetch();

		// With ms <= 0 the stop time stays at Long.MAX_VALUE, so play runs until the player leaves
		// STARTED; ms = 500 stops about half a second after this point.
		stopTime = Long.MAX_VALUE;
		if (ms > 0 && hasTimeLimit()) {
			stopTime = System.currentTimeMillis() + ms;
		}
		state = player.getState();

		seekTo(fsecs);
		start();

		// Polls in 10 ms ticks until the player stops by itself, the time limit passes, or an
		// error is flagged.
		do {
			if (System.currentTimeMillis() >= stopTime) {
				if (player == null) {
					return;
				}
				// A failing stop ends playback quietly instead of throwing.
				try {
					stop();

				} catch (Exception e) {
					return;
				}
				break;
			}
			waitTick();
			if (hasError) {
				hasError = false;
				throw new Exception("Audio Player Error");
			}
			state = player.getState();
		} while (player != null && state == Player.STARTED);

	} // end playFor

	// ***********************************************************************
	public static boolean hasTimeLimit() {
		return true;
	}

	// ***********************************************************************
	public final void waitTick() {
		// Waits on this object's monitor, so a notify on it can end the tick early; interruptions
		// are swallowed.
		final int delay = 10;

		try {
			synchronized (this) {
				wait(delay);
			}

		} catch (Exception e) {
		}

	} // end waitTick

	// ***********************************************************************
	public final void seekTo(final int secs) {
		long tPos;

		try {
			if (player == null) {
				open();
			}
			if (player == null) {
				return;

			}
			if (seekFailed == false) {
				// The cast to long happens before the multiply, so secs = 3000 gives 3,000,000,000
				// without int overflow.
				try {
					// Media time is in microseconds
					tPos = (long) secs * 1000000;
					player.setMediaTime(tPos);

				} catch (Exception e) {
					// Marks a player that cannot seek, so later calls play from the current
					// position until a new player is created.
					seekFailed = true;
					return;
				}
			}
		} catch (Exception e) {
		}

	} // end seekTo

	// ***********************************************************************
	public void start() throws Exception {

		if (player == null) {
			open();
		}
		player.start();

	} // end start

	// ***********************************************************************
	public final void stop() throws Exception {

		if (player != null) {
			player.stop();
		}
	} // end stop

	// ***********************************************************************
	public void close() {

		if (player != null) {
			player.close();
		}
		// Dropping the reference makes the next open, start or playFor create a new player.
		player = null;

	} // end close

	// ***********************************************************************
	public final void setVolume(final byte amt) {
		// Only a changed level is stored and applied; the player is rebuilt only when applyVolume
		// returns true.
		if (amt != volume) {
			volume = amt;
			if (applyVolume(amt) && player != null) {
				// need to restart
				close();
				try {
					open();

				} catch (Exception e) {
					return;
				}
			}
		}
	} // end setVolume

	// ***********************************************************************
	public boolean applyVolume(final byte amt) {
		boolean result;

		// The result says whether the player must be reopened for the level to take effect; this
		// version sets the level directly and returns false.
		result = false;
		if (player != null) {
			if (volumeControl != null) {
				volumeControl.setLevel(amt);
			}
		}
		return result;
	}

	public static byte percentToVolume(int p) {
		// Scales a percentage into the signed byte range: 100 gives 127 and 50 gives 63 (6350 /
		// 100 with integer division).
		p = (p * 127) / 100;
		return ((byte) p);
	}

	public String toString() {

		return name + " v:" + volume;
	}

	public static boolean playOnce(AudioPlayer a, final int vol, final int ms) {
		boolean played;

		played = false;
		try {
			// vol is cast straight to a byte, so it is used as a level without going through
			// percentToVolume.
			a.setVolume((byte) vol);
			a.open();

			// A non-negative ms plays from the start and waits, with 0 meaning no limit; a
			// negative ms starts playback and returns at once.
			if (ms >= 0) {
				a.playFor(0, ms);

			} else {
				a.seekTo(0);
				a.start();
				// keep playing, do not close below
				a = null;
			}
			played = true;

		} catch (Throwable e) {
		}
		finally {
			// Closes after a timed play or any failure; in the open-ended case a was set to null,
			// so the sound keeps playing.
			if (a != null) {
				a.close();

			}
		}
		return played;
	}

} // end AudioPlayer
