/*
 * Encodes objects into a compact tagged binary stream and decodes them back. Integers fit in one,
 * two or four bytes whose top bits mark the size, and other types start with a tag byte from 0x80
 * up. Vectors, arrays and envelopes recurse through writeObject and readObject. The input and
 * output fields are shared state set by setInput and setOutput. serialize and deserialize swap in
 * a byte-array stream and then restore the previous one, so SecureEnvelope can encode its payload
 * in the middle of an outer stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * ISL object (de)serializer
 */
public final class ObjectStreamer
{
	private DataInputStream input = null;
	private DataOutputStream output = null;
	/**
	 * Only set when setOutput is given null; serialize copies its bytes.
	 */
	private ByteArrayOutputStream byteBuffer = null;

	public final void setOutput(DataOutputStream newOutput)
	{
		// Closes the previous stream before replacing it, so callers that must keep a stream open
		// clear the field first.
		if (output != null)
		{
			try {output.close();} catch (Exception e) {}
			output = null;
		}

		if (newOutput == null)
		{
			// Stream to byte buffer for serialization
			byteBuffer = new ByteArrayOutputStream();
			output = new DataOutputStream(byteBuffer);
		}
		else
			output = newOutput;
	}

	public final void setInput(DataInputStream newInput)
	{
		if (input != null)
		{
			try {input.close();} catch (Exception e) {}
			input = null;
		}

		input = newInput;
	}

	/**
	 * Serialize an object to a byte array
	 */
	public final byte[] serialize(Object object)
	{
		try
		{
			byte[] bytes;
			// Saved so that a nested call, such as SecureEnvelope.writeTo, can go on writing to
			// the outer stream afterwards.
			DataOutputStream outputBkUp = output;
			ByteArrayOutputStream byteBufferBkUp = byteBuffer;
			try
			{
				// Cleared so that setOutput does not close the saved outer stream.
				output = null;
				setOutput(null);

				writeObject(object);
				output.flush();
				bytes = byteBuffer.toByteArray();
			}
			finally
			{
				output = outputBkUp;
				byteBuffer = byteBufferBkUp;
			}
			return bytes;
		}
		catch (Throwable e)
		{
			// rethrow itself throws e unchanged, checked or not; the throw keyword only tells the
			// compiler that this path ends.
			throw rethrow(e);
		}
	}

	/**
	 * De-serialize a byte array back to a graph of embedded objects
	 */
	public final Object deserialize(byte[] from) throws IOException, ErrorReplyException
	{
		DataInputStream inputBkUp = input;

		try
		{
			// Cleared so that setInput leaves the outer stream open.
			input = null;
			setInput(new DataInputStream(new ByteArrayInputStream(from)));
			return readObject();
		}
		finally
		{
			input = inputBkUp;
		}
	}

	public final Object readObject() throws IOException, ErrorReplyException
	{
		Object result;
		int value = input.readUnsignedByte();
		// Top bit clear means a compact integer. One byte covers -32 to 31, so 0x1F reads as -1.
		// Two bytes starting 0x40 to 0x5F cover -4096 to 4095, so 0x50 0x64 gives 0x1064 - 0x1000
		// = 100. Four bytes starting 0x60 to 0x7F carry 29 bits offset by 0x10000000.
		if ((value & 0x80) == 0)
		{
			value &= 0x7f;
			if ((value & 0x40) == 0)
			{
				result = new Integer(value - 0x20);
			}
			else if ((value & 0x60) == 0x40)
			{
				value = ((value & 0x1f) << 8) + input.readUnsignedByte();
				result = new Integer(value - 0x1000);
			}
			else
			{
				value = ((value & 0x1f) << 24) + (input.readUnsignedByte() << 16) +
						(input.readUnsignedByte() << 8) + input.readUnsignedByte();
				result = new Integer(value - 0x10000000);
			}
		}
		else
			result = readTyped(value);

		return result;
	}

	private Object readTyped(int type) throws IOException, ErrorReplyException
	{
		Object result = null;

		// Tags 0x80 to 0x89 are handled except 0x86; any other tag ends the read with an
		// IOException.
		switch (type)
		{
			case 0x80:  // STR_NULL
				break;
			case 0x81:  // STR_BINARY
				byte[] bytes = new byte[input.readUnsignedShort()];
				input.readFully(bytes);
				result = bytes;
				break;
			case 0x82:  // STR_VECTOR
				int vectorLen = input.readUnsignedByte();
				Vector vector = new Vector(vectorLen);
				for (int i=0; i < vectorLen; i++)
					vector.addElement(readObject());
				result = vector;
				break;
			case 0x83:  // STR_ERROR
				// An error record on the stream is thrown to the reader instead of being returned.
				int errorCode = (int)readLong();
				Object payload = readObject();
				throw new ErrorReplyException(errorCode, payload);
			case 0x84:	// STR_STRING
				result = input.readUTF();
				break;
			case 0x85:	// STR_LONG
				result = new Long(input.readLong());
				break;
			case 0x87:  // STR_INTARRAY
				int[] ints = new int[(int)readLong()];
				for (int i=0; i < ints.length; i++)
					ints[i] = (int)readLong();
				result = ints;
				break;
			case 0x88:	// STR_SECUREENVELOPE
				// The envelope constructor reads its own fields through this streamer.
				result = new SecureEnvelope(this);
				break;
			case 0x89:	// STR_GENERICARRAY
				Object[] objects = new Object[(int)readLong()];
				for (int i=0; i<objects.length; i++)
					objects[i] = readObject();
				result = objects;
				break;
			default:
				throw new IOException("Streamer unsupported object type: " + type);
		}
		return result;
	}

	public final int readInt() throws IOException, ErrorReplyException
	{
		return (int)(readLong());
	}

	public final long readLong() throws IOException, ErrorReplyException
	{
		// Accepts a compact Integer or a tag-0x85 Long; any other object means the reader is out
		// of step with the stream.
		Object result = readObject();

		if (result instanceof Integer)
			return ((Integer)result).intValue();

		if (result instanceof Long)//	Reading in long values
			return ((Long)result).longValue();

		throw new IOException("Stream corrupt");
	}

	private void writeError(Throwable e) throws IOException
	{
		writeByte(0x83);
		// A throwable that is not already an ErrorReplyException gets code 3003, with itself as
		// the payload.
		ErrorReplyException e2 = ErrorReplyException.wrap(3003, e);
		writeLong(e2.getErrorCode());
		Object payload = e2.getPayload();
		if (payload == null)
			payload = "";
		writeObject(payload);
	}

	public final void writeObject(Object object)
	{
		try
		{
			if (object == null)
			{
				writeByte(0x80);
				return;
			}

			// Byte, Short, Integer and Long all go through writeLong, so they read back as an
			// Integer or a Long depending on their size, not as their original type.
			if (object instanceof Byte)
				writeLong(((Byte)object).byteValue());
			else if (object instanceof Short)
				writeLong(((Short)object).shortValue());
			else if (object instanceof Integer)
				writeLong(((Integer)object).longValue());
			else if (object instanceof Long)
				writeLong(((Long)object).longValue());
			else if (object instanceof Unserializable)
			{
				// Sent as null, so a container still holds as many entries as it counts
				writeByte(0x80);
			}
			else if (object instanceof byte[])
			{
				// The length is written as an unsigned 16-bit short, which limits binary data to
				// 65535 bytes.
				if (((byte[])object).length > 65535)
					throw new IOException("Object too large to stream");

				writeByte(0x81);
				output.writeShort(((byte[])object).length);
				output.write(((byte[])object));
			}
			else if (object instanceof int[])
			{
				writeIntArray((int[])object);
			}
			else if (object instanceof Object[])
			{
				Object[] array = (Object[])object;
				writeByte(0x89);
				writeLong(array.length);
				for (int i=0; i<array.length; i++)
				{
					try
					{
						// A failing element is replaced by an error record, or by its text if that
						// fails too, so the array keeps its announced length.
						writeObject(array[i]);
					}
					catch (Exception e)
					{
						try
						{
							writeError(e);
						}
						catch (Exception e2)
						{
							writeString(e2.toString());
						}
					}
				}
			}
			else if (object instanceof Vector)
			{
				Vector vector = (Vector)object;
				int len;
				// The count is written as one unsigned byte, so a vector can hold at most 255
				// elements.
				if ((len = vector.size()) > 255)
					throw new IOException("Too many objects to stream");

				writeByte(0x82);
				writeByte(len);

				for (int i = 0; i < len; i ++)
				{
					try
					{
						writeObject(vector.elementAt(i));
					}
					catch (Exception e)
					{
						try
						{
							writeError(e);
						}
						catch (Exception e2)
						{
							writeString(e2.toString());
						}
					}
				}
			}
			else if (object instanceof SecureEnvelope)
			{
				writeByte(0x88);
				((SecureEnvelope)object).writeTo(this);
			}
			else
			{
				// Any other type is sent as its toString text and reads back as a String.
				writeString(object.toString());
				if (!(object instanceof String))
					System.out.println("ObjectStreamer using String for class " + object.getClass().getName());
			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	public final void writeLong(long value) throws IOException
	{
		// Chooses the shortest form: -1 becomes 0x1F, 100 becomes 0x50 0x64, and values outside
		// plus or minus 2^28 become tag 0x85 plus eight bytes.
		if (value >= -32 && value < 32)
		{
			writeByte((int)value + 0x20);
		}
		else if (value >= -4096 && value < 4096)
		{
			// The offset makes the value 0 to 8191, and its upper 5 bits share the first byte with
			// the 0x40 marker.
			value += 4096;
			writeByte((byte)(((value  >> 8) | 0x40)));
			writeByte((byte)(value & 0xff));
		}
		else if (value >= -268435456 && value < 268435456)
		{
			// The offset makes the value non-negative within 29 bits, and its top 5 bits share the
			// first byte with the 0x60 marker.
			value += 268435456;
			writeByte((byte)(((value >> 24) | 0x60)));
			writeByte((byte)((value >> 16) & 0xff));
			writeByte((byte)((value >> 8) & 0xff));
			writeByte((byte)(value & 0xff));
		}
		else
		{
			writeByte(0x85);
			output.writeLong(value);
		}
	}

	private void writeString(String string) throws IOException
	{
		writeByte(0x84);
		output.writeUTF(string);
	}

	private void writeIntArray(int[] array) throws IOException
	{
		writeByte(0x87);
		// The length and every element use the compact integer form, which readTyped reverses with
		// readLong.
		writeLong(array.length);
		for (int i=0; i < array.length; i++)
			writeLong(array[i]);
	}

	private void writeByte(int b) throws IOException
	{
		output.writeByte(b);
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast lets a checked exception escape without a throws clause, and the
		// RuntimeException return type lets callers write throw rethrow(e).
		throw (T)thrown;
	}

}
