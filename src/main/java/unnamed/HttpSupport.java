package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 Utility for getting HTTP connections, which may need to have the
 request repeated for a redirect. It also checks on the
 response code before the stream is opened, to catch reasons why a
 request has failed that are indicated by the server (like 404).
 */
public final class HttpSupport {

    /** Locking object for connection open serialising. */
    private static Object connectionLock = new String ("HCHLock");

    /** Static entry point to open a new connection, following redirects.
     * @param pageUrl URL string to access
     * @param callback Callback for connection init, or null.
     * @return Open HttpConnection.
     */
    public static HttpConnection openConnection(String pageUrl,
            ConnectionCallback callback) throws Exception {

        // Each pass opens the current URL, runs the callback, and either follows a redirect or
        // keeps the connection as the result.
        int responseCode = -1;
        HttpConnection connection = null;
        String redirectUrl = pageUrl;

        // A loop to handle redirections.
        while (redirectUrl != null) {

            // Serialise the opening of connections.
            synchronized (connectionLock) {
                // Open the HTTP connection object.
                connection = (HttpConnection) Connector.open(redirectUrl);
            }

            // The callback runs before getResponseCode, because request setup such as a POST body
            // must happen before the request is sent.
            if (callback != null) {
                // Call back so the connection can be initialised.
                callback.onConnected(connection);
            }

            // Get the response code.
            responseCode = connection.getResponseCode();

            switch (responseCode) {
                case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_SEE_OTHER:
                case HttpConnection.HTTP_TEMP_REDIRECT:
                    // Redirections; check to see if we have
                    // a 'Location' redirect location and if so
                    // go around again.
                    redirectUrl = connection.getHeaderField("Location");
                    // A redirect with no Location is polled every 100 ms for up to one second;
                    // without an OK, the connection is closed and ConnectionNotFoundException is
                    // thrown.
                    if (redirectUrl == null) {

                        // Watch for the case where the response comes
                        // back as redirect with an empty location 
                        // followed by the OK later.
                        // Take note of the current time.
                        long startTime = System.currentTimeMillis();
                        // Don't wait for more than a second.
                        while (((System.currentTimeMillis() - startTime) < 1000)
                                && (responseCode != HttpConnection.HTTP_OK)) {
                            // Sleep in smaller increments
                            // to still allow other threads to run.
                            Thread.currentThread().sleep(100);

                            // Relook at the response code.
                            responseCode = connection.getResponseCode();
                        }

                        // Have we broken out of the loop with
                        // a good response code?
                        if (responseCode != HttpConnection.HTTP_OK) {
                            connection.close();
                            throw new ConnectionNotFoundException();
                        }

                        // No further URL, so this connection is the result.
                        break;
                    }

                    if (redirectUrl.startsWith("/")) {
                        // Location relative to the server, so add
                        // the host name and port.
                        StringBuffer fixUrl = new StringBuffer();
                        fixUrl.append("http://");
                        fixUrl.append(connection.getHost());
                        fixUrl.append(':');
                        fixUrl.append(connection.getPort());
                        fixUrl.append(redirectUrl);
                        redirectUrl = fixUrl.toString();
                    }
                    // The redirected connection is closed before the loop opens the next URL.
                    connection.close();
                    break;
                // Any non-redirect code, including errors, ends the loop; openInputStreamChecked
                // reports non-OK codes.
                default:
                    // Not a redirection, so bail out.
                    redirectUrl = null;
            }
        }

        // Return the final connection.
        return connection;
    }

    /** Gets the HttpConnection InputStream, throwing an exception if
     * the server did not reply OK.
     * @param connection Open HttpConnection.
     * @return An open InputStream.
     */
    public static InputStream openInputStreamChecked(HttpConnection connection)
            throws IOException, ErrorReplyException {
        // Check the response code before opening the stream.
        int errorCode = connection.getResponseCode();
        InputStream in = null;
        if (errorCode == HttpConnection.HTTP_OK) {
            in = connection.openInputStream();
        } else {
            // The details vector holds the integer status code followed by the server's response
            // message.
            Vector details = new Vector ();
            details.addElement(new Integer(errorCode));
            details.addElement(connection.getResponseMessage());
            // Throw an error with the response details.
            throw new ErrorReplyException(1051, details);
        }

        // Return the stream.
        return in;
    }
}
