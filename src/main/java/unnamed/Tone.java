/*
 * Plays one fixed tone through Manager.playTone at the inherited volume. playFor temporarily caps
 * the duration at toMs and restores it in a finally block, even if start throws.
 */
package unnamed;

import javax.microedition.media.Manager;

/**
 * Provides tone sound playback.
 */
public final class Tone extends AudioPlayer {
    private int tone;
    private int duration;

    public Tone(String id, int tone, int duration) {
        super(id);
        this.tone = tone;
        this.duration = duration;
    }

    public final void playFor(int fromMs, int toMs)
            throws Exception {
        int actualDuration = duration;
        // For example, with duration 500 and toMs 200, the tone plays for 200 ms and duration
        // returns to 500.
        duration = Math.min(duration, toMs);
        try {
            start();
        } finally {
            duration = actualDuration;
        }
    }

    public final void start() throws Exception {
        long startTime = System.currentTimeMillis();
        Manager.playTone(tone, duration, volume);
    }

    public final String toString() {
        return super.toString() + " " + duration + "ms";
    }

}
