package unnamed;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 Base media player abstraction class. By extending this there is stuff
 for managing loading a player in the correct order.
 */
public abstract class SoundPlayer {

    /** The name of the sound. */
    private String trackName;
    /** The player. */
    private Player player;
    /** The associated volume control object, if any. */
    private VolumeControl volumeControl;
    /** Loop count for the player. */
    private int loopCount;
    /** Volume level, 0 to 100. */
    protected byte volumeLevel = 100;
    /** Master enable flag. */
    private boolean enabled = true;
    /** Flag indicating that this player doesn't support media time. */
    private boolean mediaTimeFailed;
    /** Cleared whenever the player is prepared. */
    private boolean stopped;

    /**
     Creates a sound with the given name, played once.
     */
    protected SoundPlayer(String objectName) {
        trackName = objectName;
        // And set the loop count.
        loopCount = 1;
    }

    /**
     Returns the name
     @return The object name.
     */
    public final String getName() {
        return trackName;
    }

    /**
     Stub for sound target objects to return a useful Player.
     @return The freshly-created player object, or null.
     */
    protected Player createPlayer() throws IOException, MediaException {
        return null;
    }

    /**
     Checks and returns whether the track is enabled for playback.
     @return The enable flag.
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     Sets the enable flag.
     @param enableFlag The new flag value.
     */
    public final void setEnabled(boolean enableFlag) {
        enabled = enableFlag;
    }

    /**
     Prepares an audio object for playing out; this includes creating,
     realizing and prefetching it. The player is closed if this fails.
     @throws Exception containing the describing string from
     any system problem.
     */
    private void preparePlayer() throws Exception {
        // Name of the step in progress, for the error message.
        String stage = "";
        // Check for the need to reload the player.
        if (player == null) {

            // Assume media time support at first.
            mediaTimeFailed = false;
            stage = "createPlayer";
            // Now launch the construction.
            player = createPlayer();
            if (player != null) {
                // Set up the loop count on the instance.
                player.setLoopCount(loopCount);
            }
        }

        // See if it's been created.
        if (player != null) {
            // Cleared whenever the player is prepared, including a player that already existed.
            stopped = false;
            
            try {
                try {
                    // Realizing and searching the controls only happen when the player is not
                    // already realized; a realized player keeps its earlier volume control.
                    if (player.getState() != Player.REALIZED) {
                        stage = "realize";
                        player.realize();
                        // Find the volume control, if any.
                        volumeControl = null;
                        Control[] controls = player.getControls();
                        if (controls != null) {
                            for (int i = 0; i < controls.length; i++) {
                                if (controls[i] instanceof VolumeControl) {
                                    volumeControl = (VolumeControl) controls[i];
                                }
                            }
                        }
                    }

                    stage = "prefetch";
                    player.prefetch();
                    // Set its level.
                    if (volumeControl != null) {
                        volumeControl.setLevel(volumeLevel);
                    }
                } catch (Exception startException) {
                    // The stage named in the message is the step that failed: createPlayer,
                    // realize or prefetch.
                    throw new Exception("AudioSound " + stage + " got " + startException);
                }

            } catch (Throwable failure) {
                // Make sure the player isn't leaked on failure.
                close();
                // Every failure closes the player first, so the next prepare builds a new one.
                throw failure;
            }
        }
    }

    /**
     Plays the sound from the start and waits while it plays, stopping
     it if the given time runs out.
     @param atSeconds Start position; not used.
     @param mSeconds The number of milliseconds for playback, or 0 or less
     to wait until it finishes.
     @exception Exception containing the describing string from
     any failure.
     */
    public void playFor(final int atSeconds,
            final int mSeconds) throws Exception {

        if (player == null) {
            preparePlayer();
        }

        // Throws a NullPointerException when createPlayer returned null, since preparePlayer
        // leaves the player null then.
        player.prefetch();

        // Compute the stopping time.
        long endMillis = Long.MAX_VALUE;

        if (mSeconds > 0) {
            endMillis = System.currentTimeMillis() + mSeconds;
        }
        
        int playerState = player.getState();
        seekMediaTime(0);
        start();

        do {
            if (System.currentTimeMillis() >= endMillis) {
                // Time is up; stop the player.
                if (player != null) {
                    try {
                        player.stop();
                    } catch (Exception e) {
                    }
                }
                return;
            }
            try {
                synchronized (this) {
                    // Polls every 10 ms; for example, 250 ms of playback is about 25 polls before
                    // stop is called.
                    wait(10);
                }
            } catch (Exception e) {
            }
            playerState = player.getState();
        } while ((player != null) && (playerState == Player.STARTED));
    }

    /**
     Seeks to a specified media time, for players which support it.
     @param position Media time to seek to, in milliseconds.
     */
    private void seekMediaTime(int position) {
        try {

            if (player == null) {
                preparePlayer();
            }

            // Once a seek fails, this player never tries to seek again until it is recreated.
            if ((player == null) || (mediaTimeFailed)) {
                // Bail out if nothing loaded or the previous seek failed.
                return;
            }

            try {
                // Try to send the object to the right point in the file for
                // the player to start playing.
                player.setMediaTime(position * 1000);
            } catch (Exception e) {
                // Set the flag indicating that this player cannot support
                // media time.
                mediaTimeFailed = true;
            }
        } catch (Exception mediaTimeException) {
        }
    }

    /**
     Starts the player, preparing it first if needed.
     @exception Exception containing the describing string from
     any system problem.
     */
    public void start() throws Exception {

        if (player == null) {
            preparePlayer();
        }
        // Set the player running.
        player.start();
    }

    /**
     Closes and releases the player, if it's been created.
     */
    public void close() {
        if (player != null) {
            player.close();
        }

        player = null;
    }

    /**
     Sets the volume on the volume control, if there is one.
     @param level The byte-encoded volume[0-100] setting.
     @return Whether the player must be reloaded for the new volume.
     */
    protected boolean applyVolume(byte level) {

        if ((player != null) && (volumeControl != null)) {
            // Set the desired volume.
            volumeControl.setLevel(level);
        }

        // The base version never asks for a reload; subclasses return true to make setVolume
        // recreate the player.
        return false;
    }

    /**
     Creates and returns a String of the object name and volume.
     @return The output string.
     */
    public String toString() {

        StringBuffer out = new StringBuffer();
        out.append(trackName).append(" v:").append(volumeLevel);
        return out.toString();
    }

    /**
     Static method which sets the volume for a sound and plays it.
     @param target Target object to operate on.
     @param newPercent The target percentage.
     @param timeoutMillis Millis to play for, or negative to start it
     and leave it playing.
     @return Status of the request.
     */
    public static boolean setVolume(SoundPlayer target,
            int newPercent, int timeoutMillis) {

        boolean leftPlaying = false;
        try {
            // Compared as a byte, so values above 127 wrap; 200 is stored as -56.
            if ((byte) newPercent != target.volumeLevel) {
                target.volumeLevel = (byte) newPercent;
                if (target.applyVolume(target.volumeLevel)
                        && target.player != null) {

                    boolean inPlayback = (target.player.getState() == Player.STARTED);
                    // Reload the player for the new volume.
                    synchronized (target) {
                        target.close();
                        try {
                            target.preparePlayer();
                            // Now re-start it from the start if it was
                            // playing.
                            if (inPlayback) {
                                target.player.setMediaTime(0);
                                target.start();
                            }
                        } catch (Throwable rePrefetchException) {
                            target.close();
                        }

                    }  // End of synch block to re-start the player.

                }  // End of block to cycle the active player.

            }  // End of block to handle the new volume request.
            // Prepare it.
            target.preparePlayer();
            // A zero or positive timeout plays and then closes in the finally; a negative one
            // leaves the player running.
            if (timeoutMillis >= 0) {
                // Play for a few ms.
                target.playFor(0, timeoutMillis);
            } // End of block to play a fixed playback time.
            else {
                // Set the object rolling and leave it playing.
                leftPlaying = true;
                target.seekMediaTime(0);
                // Launch the playback.
                target.start();
            }

            return true;
        } catch (Throwable iErr) {
            return false;
        } finally {
            // Close the player unless it was left playing.
            if (!leftPlaying) {
                if (target != null) {
                    target.close();
                }
            }
        }
    }
}
