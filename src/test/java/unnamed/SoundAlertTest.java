package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Control;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundAlertTest {

    private static DefaultPlatform platform;

    @BeforeClass
    public static void setUp() throws Exception {
        EmulatorTestSupport.init();
        platform = new DefaultPlatform(new app.NetDetect());
    }

    /** Job 1: tone and system alert play through the platform; MIDI drops out of the Setup lists. */
    @Test
    public void alertsPlayThroughThePlatform() throws Exception {
        assertTrue(platform.playSound(new ToneAlert("high tone", 88, 200), 60, 0));
        assertTrue(platform.playSound(new AlertSoundTask("alarm", AlertType.ALARM, platform), 60, 2000));
        assertTrue(platform.playSound(AlertType.WARNING, 60, 2000));
        assertFalse(platform.playSound("no sound", 60, 2000));
        assertFalse(new MidiSequencePlayer("conga", 96, 0x09, 0, 63).isEnabled()); // no audio/midi here

        Field f = NetDetectView.class.getDeclaredField("soundNames");
        f.setAccessible(true);
        assertArrayEquals(new String[] {"alarm", "warning", "high tone", "low tone"}, (String[]) f.get(null));
    }

    private static byte[] sequence(int[][] notes) throws Exception {
        return sequence(new MidiSequencePlayer("t", notes), "buildSequence");
    }

    private static byte[] sequence(Object player, String builder) throws Exception {
        Method build = player.getClass().getDeclaredMethod(builder);
        build.setAccessible(true);
        return ((ByteArrayOutputStream) build.invoke(player)).toByteArray();
    }

    /** Events after the fixed header and track prelude, checking the track length field first. */
    private static String events(byte[] seq) {
        int head = MidiConstants.midiHeaderChunk.length + MidiConstants.trackChunk.length;
        int len = ((seq[18] & 0xff) << 24) | ((seq[19] & 0xff) << 16) | ((seq[20] & 0xff) << 8) | (seq[21] & 0xff);
        assertEquals(seq.length - 22, len);
        StringBuilder sb = new StringBuilder();
        for (int i = head; i < seq.length; i++) sb.append(String.format("%02x", seq[i] & 0xff));
        return sb.toString();
    }

    @Test
    public void singleNoteSequenceIsAFormatZeroMidiFile() throws Exception {
        byte[] seq = sequence(new int[][] {{96, 9, 0, 63}});
        assertEquals("MThd", new String(seq, 0, 4, "ISO-8859-1"));
        assertEquals("MTrk", new String(seq, 14, 4, "ISO-8859-1"));
        // program 0, volume 127, note on 63 after 96 ticks, closing note off, end of track
        assertEquals("60c900" + "00b9077f" + "00993f7f" + "00893f7f" + "00ff2f00", events(seq));
    }

    @Test
    public void leadInIsTakenFromTheLastEventAndLongDeltasUseVariableLength() throws Exception {
        // first delta 10 -> 48; the 38 added comes off the last (238 -> 200 = 81 48)
        assertEquals("30c000" + "00b0077f" + "00903c7f"
                + "814890407f" + "00803c7f" + "0080407f" + "00ff2f00",
                events(sequence(new int[][] {{10, 0, 0, 60}, {238, 0, 0, 64}})));
    }

    @Test
    public void channelMaskPlaysOnEachChannelAndRestrikeStopsTheSoundingNote() throws Exception {
        // mask of channels 0 and 2: only the first event carries the wait; then 0x81 re-strikes key 60
        assertEquals("60c000" + "00b0077f" + "00903c7f" + "00c200" + "00b2077f" + "00923c7f"
                + "60803c00" + "00903c00" + "00803c7f" + "00823c7f" + "00ff2f00",
                events(sequence(new int[][] {{96, 0x10005, 0, 60}, {96, 0, 0x81, 60}})));
    }

    @Test
    public void midiSoundNoteOffTakesTheDelayBuiltUpBeforeIt() throws Exception {
        // the 20 ticks of an entry that writes nothing (0x83) go to the note off after it
        assertEquals("60c000" + "00b0077f" + "00903c7f" + "32803c7f" + "00ff2f00",
                events(sequence(new MidiSound("t", new int[][] {{96, 0, 0, 60}, {20, 0, 0x83, 0},
                        {30, 0, 0x80, 60}}), "buildData")));
    }

    /** A device player that keeps the media time asked of it; it is prefetched and never starts. */
    private static Player player(final long[] mediaTime) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("setMediaTime")) return mediaTime[0] = (Long) args[0];
                    if (m.getName().equals("getState")) return Player.PREFETCHED;
                    return m.getName().equals("getControls") ? new Control[0] : null;
                });
    }

    @Test
    public void playersSeekInMicroseconds() throws Exception {
        final long[] mediaTime = new long[1];
        new AudioPlayer("t") {
            public Player createPlayer() { return player(mediaTime); }
        }.playFor(2, 0);
        assertEquals(2000000L, mediaTime[0]);
        mediaTime[0] = 0;
        new AudioSound("t") {
            public Player createPlayer() { return player(mediaTime); }
        }.play(3, 0);
        assertEquals(3000000L, mediaTime[0]);
    }
}
