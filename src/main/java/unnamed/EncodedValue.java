/*
 * Wraps a value with a key and stores it XOR-masked. write emits the version, the key and the
 * masked bytes of value through a Codec, and the Codec constructor reads them back and unmasks
 * them. transform rebuilds the key bytes and resets counter on every call, so masking and
 * unmasking start the keystream at the same point and the same operation reverses itself.
 */
package unnamed;

import java.io.IOException;

public final class EncodedValue {
    private static final int version = 1;
    private long key;
    private byte[] keyBytes;
    private int multiplier;
    private int counter;
    public Object value;

    public EncodedValue(long key, Object v) {
        this.key = key;
        this.value = v;
    }

    private void initialize() {
        keyBytes = new byte[8];
        long keyLong = key;
        for (int i = 0; i < 8; ++i) {
            keyBytes[i] = (byte)(keyLong & 0xff);
            keyLong >>= 8;
        }

        // The high 32 bits of the key drive the per-position term, and the eight key bytes, low
        // byte first, repeat every eight positions.
        multiplier = (int)(key >> 32);
        counter = 0;
    }

    public EncodedValue(Codec d) throws Exception {
        // The version number is read and discarded.
        d.readInt();
        key = d.readLong();
        value = d.fromBytes(decrypt((byte[])(byte[])d.readObject()));
    }

    /**
     * Is this object key the same as that in other encoded, i.e.
     * could they both be using the same keystream.
     */
    public final boolean sameKey(EncodedValue other) {
        return key == other.key;
    }

    /**
     * XOR the bytes with a keystream derived from the key.
     */
    private byte[] transform(byte[] in) {
        initialize();
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; ++i)
            out[i] = xorByte(in[i]);
        return out;
    }

    private byte[] decrypt(byte[] in) {
        return transform(in);
    }

    private byte xorByte(byte val) {
        // counter is incremented before the multiplication, so byte i uses keyBytes[i % 8] plus
        // multiplier times (i + 1).
        byte part = (byte)(keyBytes[counter++ % 8] + multiplier * counter);
        return (byte)((val & 0xff) ^ (part & 0xff));
    }

    public final void write(Codec stream) throws IOException {
        stream.write(version);
        stream.write(key);
        stream.write(transform(stream.toBytes(value)));
    }
}
