/*
 * Opens an HTTP connection and follows redirects by reopening at the Location URL. The caller can
 * prepare each request through a ConnectionListener before the response code is read. openStream
 * returns the body only for a 200 response and otherwise raises an OtaException with the code and
 * message.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Simple class to create a connection to url.
 */
public final class HttpHelper {
    private static Object sync = new Object();

    /**
     * This method creates a new connection for supplied url, following redirects.
     */
    public static HttpConnection openConnection(String url, ConnectionListener listener) throws Exception, IOException {
        HttpConnection c = null;

        while (url != null) {
            // Calls to Connector.open are serialised across threads through the shared lock; the
            // rest of the request is not.
            synchronized (sync) {
                c = (HttpConnection) Connector.open(url);
            }

            if (listener != null)
                listener.prepareRequest(c);

            int responseCode = c.getResponseCode();
            switch (responseCode) {
                case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_SEE_OTHER:
                case HttpConnection.HTTP_TEMP_REDIRECT: {
                    url = c.getHeaderField("Location");
                    if (url != null) {
                        // A Location starting with a slash is made absolute by prefixing http, the
                        // current host and the current port.
                        if (url.startsWith("/")) {
                            StringBuffer full = new StringBuffer();
                            full.append("http://");
                            full.append(c.getHost());
                            full.append(':');
                            full.append(c.getPort());
                            full.append(url);
                            url = full.toString();
                        }
                        ((Connection)c).close();
                    } else {
                        // no redirect target: wait up to a second for the response to become OK
                        long started = System.currentTimeMillis();
                        // Polls every 100 ms for up to a second. If the code turns to 200 the
                        // connection is returned; otherwise it is closed and
                        // ConnectionNotFoundException is thrown.
                        int code = responseCode;
                        while (System.currentTimeMillis() - started < 1000) {
                            if (code == HttpConnection.HTTP_OK)
                                break;
                            Thread.currentThread().sleep(100);
                            code = c.getResponseCode();
                        }
                        if (code == HttpConnection.HTTP_OK)
                            break;
                        ((Connection)c).close();
                        throw new ConnectionNotFoundException();
                    }
                }
                break;

                case HttpConnection.HTTP_OK:
                default:
                    // Any other code, including error codes, ends the loop and returns the
                    // connection for openStream to judge.
                    url = null;
            }
        }

        return c;
    }

    public static InputStream openStream(HttpConnection c) throws IOException, OtaException {
        int code = c.getResponseCode();
        if (code == HttpConnection.HTTP_OK)
            return c.openInputStream();
        Vector args = new Vector();
        // The OtaException carries the response code and the message, in that order.
        args.addElement(new Integer(code));
        args.addElement(c.getResponseMessage());
        throw new OtaException(1051, args);
    }
}
