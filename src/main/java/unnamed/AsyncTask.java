/*
 * Runs a batch of request objects against a server on a background thread and turns the reply into
 * something readable. startTask stores the result holder, argument, server and request list in
 * fields, then starts a thread whose run method is left to subclasses. Those subclasses open the
 * connection and streams, call writeRequests and then readResponse, and finally call close.
 * readResponse hands back either a reader over the whole reply or the exception it caught.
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

public abstract 
class AsyncTask implements Runnable
{
    protected HttpTask resultHolder;
    protected Object argument;
    private Vector serverRequests;
    protected String server;
    private Thread thread;

    // Connection to server
    protected javax.microedition.io.Connection connection = null;
    // Stream from server 
    protected InputStream inputStream = null;
    // Stream to server
    protected OutputStream outputStream = null;

    public AsyncTask() {}

    public final void startTask(
        HttpTask resultHolder, Object argument, String server, Vector serverRequests) 
    {
        // All four fields are assigned before the thread starts, so the new thread's run method
        // sees these values.
        this.resultHolder = resultHolder;
        this.argument = argument;
        this.serverRequests = serverRequests;
        this.server = server;
        
        thread = new Thread(this);
        thread.start();
    }
    
    /**
    * Write each of the server requests to the server
    */
    protected final void writeRequests() throws Exception 
    {
        ObjectStreamer streamer;
        streamer = new ObjectStreamer();
        
        // outputStream must already be open. Requests are written in vector order.
        streamer.setOutput(new DataOutputStream(outputStream));
        Object cmd = null;
        try 
        {
            // If writing any request throws, the loop stops and the exception is rethrown
            // unchanged; requests before it have already been written.
            for (int idx = 0; idx < serverRequests.size(); idx++) 
			{
                cmd = serverRequests.elementAt(idx);
                streamer.writeObject(cmd);
            }
        } 
        catch (Exception ex) 
        {
            throw ex;
        }
    } 

    /**
    * Reads the server response
    */
    protected final Object readResponse() 
    {
        Object ret;
        try
        {
            ObjectStreamer streamer = new ObjectStreamer();
    
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            
            // Basic buffer of the data stream
            int count;
            byte[] buffer = new byte[100]; 
            // Reads in 100-byte chunks until end of stream, so this blocks until the server closes
            // its side. The whole reply is held in memory before any object is parsed.
            while ((count = inputStream.read(buffer)) != -1) 
            {
                bytesOut.write(buffer, 0, count);
            }
            bytesOut.flush();
            
            // Convert to a byte array
            byte [] byteArray = bytesOut.toByteArray();
            
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(byteArray);
            
            streamer.setInput(new DataInputStream(bytesIn));
            // The streamer itself is the result, already set to read from the in-memory copy, so
            // the caller can read objects without touching the network.
            ret = streamer;
            
        }
        catch (Exception ex) 
        {
            // A failure is returned as a value rather than thrown, because HttpTask.await
            // checks for Exception instances.
            ret = ex;
        }

        return ret;
    }

    /**
    * Close the connection down.
    */
    protected final void close() 
    {
        // Each resource is closed on its own, and a failure is swallowed so the rest still get
        // closed. A field is set to null only when its close succeeds.
        if (inputStream != null) 
        {
            try 
            {
                inputStream.close();
                inputStream = null;
            }
            catch (Exception ex) 
            {
            }
        }
        if (outputStream != null) 
        {
            try 
            {
                outputStream.close();
                outputStream = null;
            }
            catch (Exception ex) 
            {
            }
        }
        if (connection != null) 
        {
            try 
            {
                connection.close();
                connection = null;
            }
            catch (Exception ex) 
            {
            }
        }
    }
}
