package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiSequencePlayer extends SoundPlayer implements MidiConstants
{
	private int channelCount      = 1;
	private int[] soundingNotes  = null;
	private ByteBufferStream cachedSequence;
	private int[][] notes;
	private int lengthOffset;
	private volatile boolean cancelled;

	/** Construct midi player for a single note */
	public MidiSequencePlayer(String name, int volume, int frequency, int duration, int note) {
		// Each note row is {delta ticks, channel spec, instrument or command, pitch}; the
		// single-note form plays the given note on channel 9 after 96 ticks, and volume, frequency
		// and duration are not used.
		this(name, new int[][] {new int[] {96,9,0,note}});
	}

	/** Construct midi player from sequence data */
	public MidiSequencePlayer(String name, int[][] notes) {
		super(name);
		this.releaseSequence();
		this.notes = notes;
		// The player is enabled only when the platform lists at least one protocol for audio/midi.
		if(Manager.getSupportedProtocols("audio/midi").length > 0)
			this.setEnabled(true);
		else
			this.setEnabled(false);
	}

	// Rebuild sequence when volume changes
	protected final boolean applyVolume(byte volumeLevel) {
		// The cached sequence is dropped only when the base class reports a real change, so an
		// unchanged level keeps the built bytes.
		if(super.applyVolume(volumeLevel)) {
			// Volume level changed, so release to rebuild
			releaseSequence();
			return true;
		}
		return false;
	}

	// (Re)build sequence
	private ByteBufferStream buildSequence()
		throws IOException
	{
		// The sequence is built once and reused until releaseSequence clears the cache.
		if(cachedSequence == null) {
			Runtime rt = Runtime.getRuntime();
			rt.gc();
			// Free memory is sampled after a collection so the size check inside the loop compares
			// against a recent figure.
			long free = rt.freeMemory();

			// Create stream with approx size of output
			ByteBufferStream out = null;
			try {
				out =  new ByteBufferStream(midiHeaderChunk.length + trackChunk.length);
				// Header chunk
				out.write(midiHeaderChunk);
				// Offset of track length
				this.lengthOffset = out.size() + 4;
				// Track chunk
				out.write(trackChunk);

				int delay = 0;
				final int[] channelInstruments = new int[16];
				final int[] channelVolumes = new int[16];
				boolean[] channelsUsed = new boolean[16];
				for(int i = 0; i < 16; i++){
					channelInstruments[i] = -1;
					channelVolumes[i] = -1;
				}

				int velocity = 100;  // Start softish
				int volume = 127;
				final int minLeadIn = 48; // Minimum lead in before the first event
				int addedLeadIn = 0;
				int delta = 0;
				cancelled = false;
				// A step with more than 50 notes checks at the 5% point: if output so far times 20
				// exceeds free memory, the build stops with OutOfMemoryError instead of filling
				// the heap.
				for(int i=0,len = notes.length; i<len; i++) {
					// Check memory periodically
					if(i == len /20 && len > 50) {
						// Stop before midi generation exhausts the heap
						out.flush();
						if((out.size()*20) > free)
							throw new OutOfMemoryError("Available memory likely to be exceeded");
					}
					// Honour cancel request
					if(this.cancelled) throw new IOException("Data changed, or cancelled");
					// Read from source material - make copy so que can be updated if required
					int[] nextNote = new int[4];
					for(int j=0;j<nextNote.length;j++){
						nextNote[j] = notes[i][j];
					}
					delta += nextNote[0];

					// Clip start and end
					if(i == 0) {
						// The first event is pushed to at least 48 ticks; the amount added is
						// remembered in addedLeadIn and taken back from the last event, so total
						// length stays the same.
						if(delta < minLeadIn) {
							addedLeadIn = minLeadIn-delta;
							delta = minLeadIn;
						}
					} else if(i == (len-1)){
						if(delta >=addedLeadIn)
							delta -= addedLeadIn;
						else
							delta = 0;
					}

					int midiChannels = nextNote[1];
					int command = nextNote[2];
					int pitch = nextNote[3];

					// Component information for composite channels
					int[] channelList;
					// Bit 0x10000 marks a channel mask. 0x30000 means every used channel: bits
					// 0..channelCount-1, skipping bit 9, plus bit 0. Example channelCount 10 sets
					// bits 0-8 and 10.
					if((midiChannels & 0x10000) != 0) { // Multiple channels
						if(midiChannels == 0x30000) { // All notes
							midiChannels = 0x0001; int chan;
							for(chan=0; chan<this.channelCount; chan++) {
								midiChannels |= 1<<(chan<9?chan:chan+1);
							}
						}
						channelList = new int[16];
						int chan=midiChannels, bit=1, j;
						for(j=0; j<16; j++, bit<<=1) {
							if((chan & bit) != 0)
								channelList[j] = j;
							else
								channelList[j] = -2;
						}
					} else {
						channelList = new int[] {midiChannels};
					}
					// Unset mask bits hold -2 and are skipped; each written event resets delta to
					// 0, so only the first channel's event carries the wait.
					for(int j2=0; j2<channelList.length; j2++) {
						midiChannels = channelList[j2];
						// Ignore unused channels
						if(midiChannels == -2)continue;
						// Main midi Command
						if((command &0x80) > 0) { // Direct note or controller command
							// Commands 0x80, 0x81 and 0x82 are note off, note on with velocity 0,
							// and modulation (controller 1) using the pitch field as the value;
							// other values with bit 0x80 write nothing.
							if(command == 0x80) { // Off
								this.writeNote(out, delta, false, midiChannels, pitch, 127);
								delta = 0;
							} else if(command == 0x81) {// On
								this.writeNote(out, delta, true, midiChannels, pitch, 0);
								delta = 0;
							} else if(command == 0x82) { // Modulation
								writeVarLength(out, delta);out.write(0xB0|midiChannels);out.write(1);out.write(pitch);
								delta = 0;
							}
						} else { // channel use
							if(!channelsUsed[midiChannels]){
								channelsUsed[midiChannels] = true;
							}
							// Program change and volume controller 7 are written only when they
							// differ from the last value sent on that channel, keeping repeated
							// notes short.
							if(command != channelInstruments[midiChannels]) {
								writeVarLength(out, delta); out.write(0xC0 | midiChannels); out.write(command);
								channelInstruments[midiChannels] = command;
								delta = 0;
							}
							if(volume != channelVolumes[midiChannels]) {
								writeVarLength(out, delta); out.write(0xB0 | midiChannels); out.write(7); out.write(volume);
								delta = 0;
								channelVolumes[midiChannels] = volume;
							}
							this.writeNote(out, delta, true, midiChannels, pitch, 127);
							delta = 0;
						}
					}
				}

				// Turn off any notes still sounding
				if(this.soundingNotes != null) {
					// After the last note, every key still marked on in soundingNotes gets a
					// note-off, so no note keeps sounding past the end of the track.
					for(int i=0; i<soundingNotes.length;i++) {
						int bits = this.soundingNotes[i];
						if(bits == 0)continue;
						for(int ch=0;ch<16;ch++) {
							if((bits & (1<<ch)) != 0)
								this.writeNote(out, delta, false, ch, i, 127);
						}
					}
				}
				out.write(endOfTrackEvent);
				// Flush and cache new sequence
				out.flush();
				cachedSequence = out;
			} finally {
				if(out != null)
					out.close();
			}

			// Update track length
			long trackLength = this.cachedSequence.size() - (this.lengthOffset+4);
			// Insert 32 bit length
			for(int i = 3;i>=0;i--){
				cachedSequence.setByteAt(this.lengthOffset+i, (byte)(trackLength & 0xff));
				trackLength >>= 8;
			}
		}
		return cachedSequence;
	}

	/** Write a variable length integer */
	private static void writeVarLength(ByteArrayOutputStream out, int i) {
		// Writes a MIDI variable-length number, 7 bits per byte, high bit set on all bytes but the
		// last. Example 200 becomes 0x81 0x48; zero is the single byte 0.
		if(i==0) {out.write(0);return;}
		byte[] bytes = new byte[5];
		byte count = 0;
		while(i > 0){
			int code = i & 0x7F;
			if(count > 0) code |= 0x80;
			bytes[count++] = (byte)code;
			i >>= 7;
		}
		while(count > 0)
			out.write(bytes[--count]);
	}

	/**
	 * soundingNotes[key] holds one bit per channel for keys that are sounding; a note-on for a
	 * key already sounding first writes a note-off so the on and off events stay paired.
	 */
	private void writeNote(ByteArrayOutputStream out, int delta, boolean on, int ch, int key, int velocity) {
		if(this.soundingNotes == null)
			this.soundingNotes = new int[256];
		int bits = this.soundingNotes[key];
		int bit = 1<<ch;
		if(on){
			if((bits & bit) != 0) { // Stop Running Tone
				writeVarLength(out, delta); out.write(0x80|ch);out.write(key);out.write(velocity);
				delta = 0;
			} else bits |= bit;
		} else bits &= ~bit;
		this.soundingNotes[key] = bits;
		writeVarLength(out, delta);out.write((on? 0x90 : 0x80)|ch);out.write(key);out.write(velocity);
	}

	/** Create a player for the midi source */
	protected final Player createPlayer()
		throws IOException, MediaException
	{
		// Create Midi player
		this.buildSequence();
		return Manager.createPlayer(this.cachedSequence.asInputStream(), "audio/midi");
	}

	private void releaseSequence()
	{
		if(this.cachedSequence != null) {
			// Free up memory and clean up
			try{this.cachedSequence.close();this.cachedSequence = null;}
			catch(IOException e) {};
		}
	}

	public final void close()
	{
		// Setting cancelled makes a build still running stop with IOException at its next note.
		this.cancelled = true;
		super.close();
	}
}
