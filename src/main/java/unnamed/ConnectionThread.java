/*
 * Base for a worker that runs one request on its own thread. start records the owning NetworkTask,
 * a payload, the URL and the parameter list, then launches run. Subclasses set connection, output
 * and input. writeParams serialises the parameters through a Codec onto output, readResponse
 * buffers all of input into a Codec for reading, and close releases whatever is still open.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;

/**
 * A ConnectionThread is the part of the network task which runs
 * in the background.
 */
public abstract class ConnectionThread implements Runnable {
    /**
     * Public so the subclass can set them; close nulls each one it closes without error.
     */
    public Connection connection = null;
    public InputStream input = null;
    public OutputStream output = null;
    public NetworkTask owner;
    public Object data;
    private Vector params;
    public String url;
    private Thread thread;

    /**
     * The fields are set before the thread starts, so run sees them. Each call creates a new
     * thread.
     */
    public final void start(NetworkTask owner, Object c, String url, Vector params) {
        this.owner = owner;
        this.data = c;
        this.params = params;
        this.url = url;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Run in background, and should contain code to connect
     * to the server.
     */
    public abstract void run();

    /**
     * Write the parameters out to the connection output stream.
     */
    public final void writeParams() throws Exception {
        // output must already be open. Parameters are written in vector order, and the first
        // failure propagates to the caller.
        Vector params = this.params;
        Codec data = NetworkTask.newDataStream();
        data.setOutput(new DataOutputStream(output));
        int pos = 0;
        Object obj = null;
        try {
            for (; pos < params.size(); ++pos)
                data.write(obj = params.elementAt(pos));
        } catch (Exception ex) {
            throw ex;
        } finally { }
    }

    /**
     * Read the response from server into a DataStream.
     */
    public final Object readResponse() {
        Object result;
        try {
            Codec data = NetworkTask.newDataStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            byte[] temp = new byte[100];
            // Reads 100 bytes at a time until end of stream, so the whole body is held in memory
            // before decoding.
            while ((read = input.read(temp)) != -1)
                out.write(temp, 0, read);
            out.flush();
            byte[] array = out.toByteArray();

            ByteArrayInputStream bais = new ByteArrayInputStream(array);
            data.setInput(new DataInputStream(bais));
            // Returns the Codec on success, or the caught Exception itself, so callers must check
            // the type.
            result = data;
        } catch (Exception ex) {
            result = ex;
        } finally { }
        return result;
    }

    /**
     * Close any streams and connection objects that are open.
     */
    public final void close() {
        // Each close failure is ignored so that later resources are still closed; a close that
        // fails leaves that field non-null.
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (Exception ignored) { }
        }
        if (output != null) {
            try {
                output.close();
                output = null;
            } catch (Exception ignored) { }
        }
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (Exception ignored) { }
        }
    }
}
