package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

public class ObjectStreamerTest {

    private final ObjectStreamer streamer = new ObjectStreamer();

    private Object roundTrip(Object o) throws Exception {
        return streamer.deserialize(streamer.serialize(o));
    }

    @Test
    public void numbersTakeOneTwoFourOrNineBytesAndReadBack() throws Exception {
        long[] values = {-32, 31, 32, -33, -4096, 4095, 4096, -4097,
                -268435456, 268435455, 268435456, Long.MIN_VALUE};
        int[] sizes = {1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 9, 9};
        for (int i = 0; i < values.length; i++) {
            byte[] bytes = streamer.serialize(new Long(values[i]));
            assertEquals("size of " + values[i], sizes[i], bytes.length);
            Object back = streamer.deserialize(bytes);
            Object expected = sizes[i] < 9 ? (Object) new Integer((int) values[i]) : new Long(values[i]);
            assertEquals(expected, back);
        }
        assertEquals(new Integer(-5), roundTrip(new Byte((byte) -5)));
        assertEquals(new Integer(300), roundTrip(new Short((short) 300)));
    }

    @Test
    public void eachWrittenTypeReadsBack() throws Exception {
        assertNull(roundTrip(null));
        assertEquals("héllo", roundTrip("héllo"));
        assertArrayEquals(new byte[] {1, -2, 3}, (byte[]) roundTrip(new byte[] {1, -2, 3}));
        assertArrayEquals(new int[] {0, -70000, Integer.MAX_VALUE},
                (int[]) roundTrip(new int[] {0, -70000, Integer.MAX_VALUE}));
        assertArrayEquals(new Object[] {"a", null, new Integer(7)},
                (Object[]) roundTrip(new Object[] {"a", null, new Integer(7)}));
        assertEquals("sb", roundTrip(new StringBuffer("sb"))); // other objects go as their string
        Vector v = new Vector();
        v.addElement("x");
        v.addElement(new Vector());
        assertEquals(v, roundTrip(v));
        // an unserializable entry reads back as null and keeps the entries after it in place
        v.insertElementAt(new Unserializable() { }, 0);
        Vector back = (Vector) roundTrip(v);
        assertNull(back.elementAt(0));
        assertEquals("x", back.elementAt(1));
        assertEquals(new Vector(), back.elementAt(2));
    }

    @Test
    public void secureEnvelopeHidesItsPayloadAndReadsBackWithItsId() throws Exception {
        Vector payload = new Vector();
        payload.addElement("2123456");
        payload.addElement(new Long(1L << 40));
        SecureEnvelope sent = new SecureEnvelope(0x123456789abcdefL, payload);
        byte[] bytes = streamer.serialize(sent);
        assertEquals(0x88, bytes[0] & 0xff);
        assertFalse(new String(bytes, "ISO-8859-1").contains("2123456"));
        SecureEnvelope got = (SecureEnvelope) streamer.deserialize(bytes);
        assertTrue(got.isSameId(sent));
        assertFalse(got.isSameId(new SecureEnvelope(1L, null)));
        assertEquals(payload, got.getPayload());
    }

    @Test
    public void errorsAndBadStreams() throws Exception {
        Vector v = new Vector();
        v.addElement(new byte[65536]); // too large: written as an error entry
        try {
            roundTrip(v);
            fail();
        } catch (ErrorReplyException e) {
            assertEquals(3003, e.getErrorCode());
            assertEquals("java.io.IOException: Object too large to stream", e.getPayload());
        }
        Vector many = new Vector();
        for (int i = 0; i < 256; i++) many.addElement(null);
        try { streamer.serialize(many); fail(); } catch (Exception e) { assertTrue(e instanceof IOException); }
        v = new Vector();
        v.addElement(many); // too many inside a vector: written as an error entry, nothing before it
        v.addElement("after");
        try {
            roundTrip(v);
            fail();
        } catch (ErrorReplyException e) {
            assertEquals("java.io.IOException: Too many objects to stream", e.getPayload());
        }
        try { streamer.deserialize(new byte[] {(byte) 0x86}); fail(); } catch (IOException e) { }
        try {
            streamer.deserialize(new byte[] {(byte) 0x88, (byte) 0x84, 0, 0});
            fail();
        } catch (IOException e) {
            assertEquals("Stream corrupt", e.getMessage());
        }
    }
}
