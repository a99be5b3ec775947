/*
 * Runs one POST request on a background ConnectionThread and hands back the outcome through the
 * volatile result field. start clears result and launches the worker. The worker's prepareRequest
 * writes the parameters before the response is read, and its run stores either a Codec or the
 * failure in result. waitForResult polls that field from the calling thread.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

/**
 * NetworkTask sends a request to the server over HTTP on its own
 * worker thread, so that the UI is not blocked.
 */
public final class NetworkTask {
    public volatile Object result;

    public static Vector buildRequestArgs(byte cmd, AppContext g) {
        Vector param = new Vector();
        // The header is the constant 7, then the parsed version as a Long, then the command byte;
        // callers append further parameters after these.
        param.addElement(new Integer(7));
        param.addElement(new Long(VersionParser.parseVersion(g.getVersion())));
        param.addElement(new Byte(cmd));
        return param;
    }

    /**
     * Send a command to the server.
     */
    public final void start(Object c, String url, Vector f) {
        // Cleared first so that a result from an earlier request cannot satisfy waitForResult.
        result = null;
        createWorker().start(this, c, url, f);
    }

    public static Codec newDataStream() {
        return new Codec();
    }

    private static ConnectionThread createWorker() {
        return new ConnectionThread() {
            public void run() {
                Object response;
                try {
                    try {
                        HttpConnection c = HttpHelper.openConnection(url, this);
                        connection = c;
                        input = HttpHelper.openStream(c);
                        // readResponse returns an Exception rather than throwing, so response may
                        // hold one, and waitForResult treats it as a failure.
                        response = readResponse();
                    } catch (Exception ex) {
                        response = ex;
                    } catch (Throwable t) {
                        LicenceManager.rethrow(t);
                        response = t;
                    }
                } finally {
                    // Streams are closed in finally before result is published, which works
                    // because readResponse has already buffered the whole body.
                    close();
                }
                owner.result = response;
            }

            public void prepareRequest(HttpConnection c) throws Exception {
                connection = c;
                try {
                    c.setRequestMethod(HttpConnection.POST);
                    c.setRequestProperty("content-type", "application/octet-stream");
                    output = ((OutputConnection) c).openOutputStream();
                    writeParams();
                } finally { }
            }
        };
    }

    /**
     * Retrieve result from network task. Will block until the network
     * task completes, or timeout is reached.
     */
    public final Codec waitForResult(long timeout) throws Exception, SecurityException {
        long currenttimeout = timeout;
        // Checks every 50 ms. The timeout is decremented before the check, so a timeout of 50 or
        // less does not wait, and returns null if nothing has arrived.
        while ((currenttimeout -= 50) > 0 && result == null) {
            try {
                Thread.currentThread().sleep(50);
            } catch (InterruptedException ex) {
                throw ex;
            }
        }
        // A SecurityException is rethrown unchanged, and any other Exception is wrapped as
        // OtaException code 10.
        if (result != null && result instanceof Exception) {
            if (result instanceof SecurityException)
                throw (Exception)result;
            throw OtaException.wrap(10, (Exception)result);
        } else
            return (Codec)result;
    }
}
