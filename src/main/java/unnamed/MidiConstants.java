package unnamed;

/** Fixed byte blocks for building a MIDI file. */
public interface MidiConstants {

    /** The 14 bytes of the MIDI header chunk. */
    byte[] midiHeaderChunk = {
        //  Header chunk.
        0x4d, 0x54, 0x68, 0x64, 0x00, 0x00, 0x00, 0x06, 0x00, 0x00, 0x00, 0x01,
        // The last two are the ticks per quarter note.
        0x00, 0x60
    };
    
    /** Start of a midi track chunk. */
    byte[] trackChunk = {
            // Track chunk.
            0x4d, 0x54, 0x72, 0x6b,
            // 4 bytes for length.
            0x00, 0x00, 0x00, 0x00,
            // Time signature.
            0x00, (byte) 0xff, 0x58, 0x04, 0x04, 0x02, 0x18, 0x08,
            // Tempo, 200000 microseconds per quarter note.
            0x00, (byte) 0xff, 0x51, 0x03,
            0x03, 0x0d, 0x40
    };
    
    /** End of track event. */
    byte[] endOfTrackEvent = {
            0x00, (byte)0xff, 0x2f, 0x00
    };
}
