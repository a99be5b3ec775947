package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Expose protected variables in ByteArrayOutputStream.
 * Saves bytes copying buffer up to count.
 */
public final class WritableBuffer extends ByteArrayOutputStream {
    public WritableBuffer(int size) {
        super(size);
    }

    public final void setByte(int pos, byte val) {
        buf[pos] = val;
    }

    public final ByteArrayInputStream toInputStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }
}
