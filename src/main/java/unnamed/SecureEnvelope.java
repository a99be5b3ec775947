package unnamed;

import java.io.IOException;

/**
 * Object carried in enciphered form.
 * The cipher key is derived from the id; the payload is enciphered when written
 * and deciphered when read.
 */
public final class SecureEnvelope
{
    // The id used to generate the message key
    private long id;

    // The payload
    private Object payload;

    // 8 key bytes taken from the id
    private byte[] key;

    // Key salt from the high 32 bits of the id, multiplied by the position for each byte
    private int keySalt;

    // The position along the message. Only set during decipher and encipher
    private int position;

    /**
     * Ciphered payload
     * @param id long ciphering id
     * @param payload to be ciphered
     */
    public SecureEnvelope(long id, Object payload)
    {
        this.id = id;
        this.payload = payload;
    }

    public final Object getPayload()
    {
        return payload;
    }

    public SecureEnvelope(ObjectStreamer stream) throws IOException, ErrorReplyException
    {
        stream.readInt();
        id = stream.readLong();
        byte[] encipheredMsg = (byte[])stream.readObject();
        payload = stream.deserialize(transform(encipheredMsg));
    }

    public final boolean isSameId(SecureEnvelope other)
    {
        if (id == other.id)
            return true;

        return false;
    }


    private static boolean initialized = false;

    static
    {
        new Object();
    }

    /**
     * XOR-transform a byte array with the key derived from the id.
     * Applying it twice restores the input.
     */
    private byte[] transform(byte[] from)
    {
        key = new byte[8];

        // Key bytes are the id's eight bytes, least significant first
        long bitCrunch = id;
        for (int i=0; i < 8; i++)
        {
            key[i] = (byte)(bitCrunch & 0xff);
            bitCrunch >>= 8;
        }

        keySalt = (int)(id >> 32);
        position = 0;

        byte[] result = new byte[from.length];
        for (int i=0; i < from.length; i++)
            result[i] = (byte)(((from[i] & 0xff) ^ (key[(position++) % 8] + keySalt * position)) & 0xFF);

        return result;
    }

    /**
     * Write the header, the id and the enciphered payload
     */
    public final void writeTo(ObjectStreamer stream) throws IOException
    {
        stream.writeLong(1);                                    // output the header
        stream.writeLong(id);                                   // output the message id
        stream.writeObject(transform(stream.serialize(payload)));
    }


}
