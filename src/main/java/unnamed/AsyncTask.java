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
 * Base for tasks that run on their own thread. Subclasses provide run() and use the protected
 * connection and stream fields.
 */
public abstract 
class AsyncTask implements Runnable
{
    protected HttpTask resultHolder;
    protected Object argument;
    private Vector serverRequests;
    protected String server;
    private Thread takeTaskThread;

    // Connection to server
    protected javax.microedition.io.Connection takeTaskConn = null;
    // Stream from server 
    protected InputStream takeTaskIi = null;
    // Stream to server
    protected OutputStream takeTaskOo = null;

    public AsyncTask() {}

    public final void startTask(
        HttpTask resultHolder, Object argument, String server, Vector serverRequests) 
    {
        this.resultHolder = resultHolder;
        this.argument = argument;
        this.serverRequests = serverRequests;
        this.server = server;
        
        // Each call starts a new thread and returns at once; the outcome is reported through
        // resultHolder.
        takeTaskThread = new Thread(this);
        takeTaskThread.start();
    }
    
    /**
    * Write each of the server requests to the server
    */
    protected final void writeRequests() throws Exception 
    {
        ObjectStreamer takeTaskOs;
        Vector takeTaskV = serverRequests;
        takeTaskOs = new ObjectStreamer();
        
        // takeTaskOo must already be open. Requests are written in vector order.
        takeTaskOs.setOutput(new DataOutputStream(takeTaskOo));
        Object cmd = null;
        try 
        {
            for (int idx = 0; idx < takeTaskV.size(); idx++) 
			{
                cmd = takeTaskV.elementAt(idx);
                takeTaskOs.writeObject(cmd);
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
            ObjectStreamer takeTaskR = new ObjectStreamer();
    
            ByteArrayOutputStream takeTaskBaos = new ByteArrayOutputStream();
            
            // Basic buffer of the data stream
            int takeTaskN;
            // The whole response is read into memory, 100 bytes at a time, until end of stream,
            // before any decoding starts.
            byte[] takeTaskBuf = new byte[100]; 
            while ((takeTaskN = takeTaskIi.read(takeTaskBuf)) != -1) 
            {
                takeTaskBaos.write(takeTaskBuf, 0, takeTaskN);
            }
            takeTaskBaos.flush();
            
            // Convert to a byte array
            byte [] byteArray = takeTaskBaos.toByteArray();
            
            ByteArrayInputStream takeTaskBais = new ByteArrayInputStream(byteArray);
            
            // The streamer reads from the in-memory copy, so it stays usable after close().
            takeTaskR.setInput(new DataInputStream(takeTaskBais));
            ret = takeTaskR;
            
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
        // Closes input, output, then the connection. Failures are ignored, and a field is nulled
        // only when its close succeeded.
        if (takeTaskIi != null) 
        {
            try 
            {
                takeTaskIi.close();
                takeTaskIi = null;
            }
            catch (Exception ex) 
            {
            }
        }
        if (takeTaskOo != null) 
        {
            try 
            {
                takeTaskOo.close();
                takeTaskOo = null;
            }
            catch (Exception ex) 
            {
            }
        }
        if (takeTaskConn != null) 
        {
            try 
            {
                takeTaskConn.close();
                takeTaskConn = null;
            }
            catch (Exception ex) 
            {
            }
        }
    }
}
