package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays notes as a generated MIDI sequence.
 */
public final class MidiSound
        extends AudioPlayer
        implements MidiConstants {
    /**
     * Position of the 4-byte track length field, which is patched once the whole track is written.
     */
    private int lengthOffset;
    private boolean autoVolume = false;
    private WritableBuffer cachedData;
    private volatile boolean cancelled;
    public int notes[][];
    private int voiceCount = 1;
    private Hashtable activeNotes;

    public MidiSound(String id,
            int duration,
            int channel,
            int program,
            int note) {
        this(id, new int[][]{{duration, channel, program, note}});
    }

    public MidiSound(String id, int[][] notes) {
        super(id);
        setNotes(notes);
        // Playback is enabled only when the platform reports a protocol for MIDI content.
        enabled = Manager.getSupportedProtocols("audio/midi").length > 0;
    }

    /**
     * Dropping the cached stream forces the next build to use the new notes.
     */
    private void setNotes(int[][] notes) {
        // Release any memory-intensive data.
        releaseData();
        this.notes = notes;
    }

    /**
     * Allows the maximum number of simultaneous channel voices (0-15) to be
     * overriden, or uses -1 to scale the volume to this.
     */
    private void setVoices(int voices) {
        if (voices == -1) {
            autoVolume = true;
            // Follows the volume from now on, e.g. volume 60 gives 9 voices.
            voiceCount = scaleVolume(volume);
        } else {
            voiceCount = voices;
        }
    }

    /**
     * Unconditionally scales to 15 voices per 100 volume.
     */
    private static int scaleVolume(int volume) {
        return (volume * 15) / 100;
    }

    // When the voice count follows the volume, it is rescaled as well.
    public final boolean applyVolume(byte volume) {
        boolean reload = super.applyVolume(volume);
        if (autoVolume) {
            // Passes the scaled count, not -1, so voiceCount is set directly. The true result
            // reports a change even when the base volume was unchanged.
            setVoices(scaleVolume(volume));
            reload = true;
        }
        return reload;
    }

    /**
     * Returns the MIDI stream bytes, building and caching them on first use.
     */
    private WritableBuffer buildData()
            throws IOException {
        if (cachedData == null) {
            Runtime runtime = Runtime.getRuntime();
            // Collecting garbage first makes the free-memory figure used by the size check below
            // closer to what is really available.
            runtime.gc();
            long freeMemory = runtime.freeMemory();
            WritableBuffer bufferOut = null;
            try {
                // Write MIDI header to stream.
                bufferOut = new WritableBuffer(
                        midiHeaderChunk.length + trackChunk.length);
                bufferOut.write(midiHeaderChunk);
                // The length field sits four bytes into trackHeader, after the chunk ID.
                lengthOffset = bufferOut.size() + 4;
                bufferOut.write(trackChunk);
                int sequenceBytes = 0;
                int lastProgramChange[] = new int[16];
                int lastVolumeChange[] = new int[16];
                boolean initialised[] = new boolean[16];
                // Initialise the channel program/volume trackers to -1.
                for (int i = 0; i < 16; i++) {
                    lastProgramChange[i] = -1;
                    lastVolumeChange[i] = -1;
                }
                // Channel volume for the full (100%) level.
                byte maxVolume = AudioPlayer.percentToVolume(100);
                int deltaTime = 0;
                cancelled = false;
                for (int i = 0, len = notes.length; i < len; i++) {
                    // Only for more than 50 entries: the output so far, times 20, estimates the
                    // final size. For example, 1000 entries are checked at entry 50, and 3 KB
                    // written by then predicts 60 KB.
                    if (len > 50 && i == len / 20) {
                        // Estimate the final size from the first 5% of
                        // entries.
                        bufferOut.flush();
                        int increaseFactor = 20;
                        if (bufferOut.size() * increaseFactor > freeMemory) {
                            throw new IOException(
                                    "Available memory likely to be exceeded");
                        }
                    }
                    // close() sets this flag, so a build is abandoned between entries. The flag is
                    // cleared when each build starts.
                    if (cancelled) {
                        // Release memory if the tones are being replaced with
                        // different data.
                        throw new IOException("Data changed, or cancelled");
                    }
                    // Every entry must hold at least four values: delay, channel, command, note or
                    // program.
                    int entry[] = new int[4];
                    for (int j = 0; j < 4; j++) {
                        entry[j] = notes[i][j];
                    }
                    // Delays build up across entries and channels that write nothing, and reset to
                    // 0 after each written event.
                    deltaTime += entry[0];
                    if (i == 0) {
                        // Delay the first event by at least 48 ticks.
                        deltaTime = Math.max(deltaTime, 48);
                    }
                    int channel = entry[1];
                    int command = entry[2];
                    int noteOrProgram = entry[3];
                    int channels[];
                    // With bit 0x10000 set, the low 16 bits are a channel mask. The value 0x30000
                    // builds the mask from voiceCount instead, e.g. 11 voices use channels 0-8, 10
                    // and 11. Channel 0 is always included.
                    if ((channel & 0x10000) != 0) {
                        if (channel == 0x30000) {
                            channel = 1;
                            // Use one channel per voice, counting up from 0.
                            for (int j = 0; j < voiceCount; j++) {
                                int k = j;
                                if (j >= 9) {
                                    // Skip the percussion channel.
                                    k++;
                                }
                                channel |= 1 << k;
                            }
                        }
                        int count = 16;
                        channels = new int[count];
                        for (int j = 0, k = 1; j < count; j++, k <<= 1) {
                            if ((channel & k) != 0) {
                                channels[j] = j;
                            } else {
                                // -2 marks channels outside the mask, which the loop below skips.
                                channels[j] = -2;
                            }
                        }
                    } else {
                        channels = new int[1];
                        channels[0] = channel;
                    }
                    for (int j = 0; j < channels.length; j++) {
                        channel = channels[j];
                        if (channel == -2) {
                            continue;
                        }
                        // Commands with the top bit set are 0x80 for note off and 0x81 for note on
                        // at velocity 0. Any other such value writes nothing.
                        if ((command & 0x80) > 0) {
                            if (command == 0x80) {
                                writeNote(bufferOut, deltaTime,
                                        false, channel, noteOrProgram, 127);
                                deltaTime = 0;
                            } else if (command == 0x81) {
                                writeNote(bufferOut, deltaTime,
                                        true, channel, noteOrProgram, 0);
                                deltaTime = 0;
                            }
                        } else {
                            // Any other command is a program number. Program change and channel
                            // volume are written only when they differ from the last values sent
                            // on that channel; the -1 start values force both on first use.
                            int program = command;
                            if (initialised[channel] == false) {
                                initialised[channel] = true;
                            }
                            if (program != lastProgramChange[channel]) {
                                writeVarLength(bufferOut, deltaTime);
                                bufferOut.write(0xC0 | channel);
                                bufferOut.write(program);
                                lastProgramChange[channel] = program;
                                deltaTime = 0;
                            }
                            if (maxVolume != lastVolumeChange[channel]) {
                                writeVarLength(bufferOut, deltaTime);
                                bufferOut.write(0xB0 | channel);
                                // Set volume on channel.
                                bufferOut.write(7);
                                bufferOut.write(maxVolume);
                                deltaTime = 0;
                                lastVolumeChange[channel] = maxVolume;
                            }
                            writeNote(bufferOut, deltaTime, true,
                                    channel, noteOrProgram, 127);
                            deltaTime = 0;
                        }
                    }
                }
                // Adds note-offs for notes still sounding so nothing is held past the end of the
                // track.
                if (activeNotes != null) {
                    // Turn off any sounding notes.
                    Enumeration e = activeNotes.keys();
                    while (e.hasMoreElements()) {
                        Integer n = (Integer) e.nextElement();
                        writeNote(bufferOut, deltaTime, false, n.intValue()
                                >> 8, n.intValue() & 255, 127);
                    }
                    activeNotes.clear();
                }
                bufferOut.write(endOfTrackEvent);
                bufferOut.flush();
                cachedData = bufferOut;
            } catch (Throwable t) {
                if (bufferOut != null) {
                    bufferOut.close();
                }
                throw t;
            }
            bufferOut.close();
            // Store updated data length in header.
            int len = cachedData.size() - (lengthOffset + 4);
            for (int i = 3; i >= 0; i--) {
                cachedData.setByte(lengthOffset + i, (byte) (len & 0xff));
                len >>= 8;
            }
        }
        return cachedData;
    }

    /**
     * Writes a MIDI variable-length number, 7 bits per byte with the top bit set on all but the
     * last byte, e.g. 200 becomes 0x81 0x48. Five bytes cover any positive int.
     */
    private static void writeVarLength(ByteArrayOutputStream out, int i)
            throws IOException {
        if (i == 0) {
            // Zero would otherwise produce no bytes.
            out.write(0);
            return;
        }
        byte lengthBytes[] = new byte[5];
        int idx = 0;
        while (i > 0) {
            // Only the lowest 7 bits of the length is written at a time.
            int code = i & 0x7F;
            if (idx > 0) {
                // Top bit must be set on all but the last byte written.
                code |= 0x80;
            }
            lengthBytes[idx++] = (byte) code;
            i >>= 7;
        }
        // Bytes are written in reverse order.
        while (idx > 0) {
            idx--;
            out.write(lengthBytes[idx]);
        }
    }

    private void writeNote(ByteArrayOutputStream out,
            int offset,
            boolean on,
            int channel,
            int note,
            int velocity)
            throws IOException {
        if (activeNotes == null) {
            activeNotes = new Hashtable();
        }
        // Turn off a note that is already on before turning it on again.
        Integer n = new Integer((channel << 8) + note);
        if (on) {
            // Track this turned-on note.
            Object o = activeNotes.put(n, new Object());
            if (o != null) {
                // Turn note off and reset delta time if note is already on.
                writeVarLength(out, offset);
                out.write(0x80 | channel);
                out.write(note);
                // Explicit note release velocity.
                out.write(velocity);
                offset = 0;
            }
        } else {
            // Forget this turned-on note.
            activeNotes.remove(n);
        }
        // Write on/off event as part of track data.
        writeVarLength(out, offset);
        out.write((on ? 0x90 : 0x80) | channel);
        out.write(note);
        out.write(velocity);
    }

    public final Player createPlayer()
            throws IOException, MediaException {
        WritableBuffer data = buildData();
        return Manager.createPlayer(data.toInputStream(), "audio/midi");
    }

    private void releaseData() {
        if (cachedData != null) {
            try {
                cachedData.close();
                cachedData = null;
            } catch (IOException e) {
            }
        }
    }

    /**
     * Only affects a build already running, since buildData clears the flag when it starts.
     */
    public final void close() {
        // Aborts a data build in progress.
        cancelled = true;
        super.close();
    }

}
