package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that gives access to its internal buffer.
 */
final class ByteBufferStream extends ByteArrayOutputStream {
    /**
     Creates the buffer.
     @param size Initial buffer size.
     */
    ByteBufferStream(int size) {
        super(size);
    }

    /** Sets a buffer byte at a specified offset. */
    public final void setByteAt(int ofs, byte value) {
        // Offsets must be below the buffer capacity; writing past count does not grow the stream's
        // length.
        buf[ofs] = value;
    }

    /** Extracts the content as an InputStream. */
    public final ByteArrayInputStream asInputStream() {
        // The input stream shares the live buffer rather than a copy, so later setByteAt calls
        // show through it.
        return new ByteArrayInputStream(buf, 0, count);
    }
}
