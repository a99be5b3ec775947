package unnamed;

import javax.microedition.io.HttpConnection;

/**
 Background thread HTTP POST transmission task.
 */
public final class HttpPostTask extends AsyncTask
        implements ConnectionCallback {

    /** Thread main method. Opens the connection, reads the reply
     * and passes the result on. */
    public final void run() {

        // The result is the reply on success, otherwise the caught exception or throwable, and is
        // delivered after cleanup either way.
        Object result = null;
        try {
            // Transmit the request stream out.
            connection = HttpSupport.openConnection(server, this);
            // Set up the input stream.
            inputStream = HttpSupport.openInputStreamChecked((HttpConnection) connection);
            result = readResponse();

        } catch (Exception exception) {
            // Catch all and record errors and exceptions.
            result = exception;
        } catch (Throwable throwable) {
            // Throwables other than Exceptions are rethrown by LicenceManager.rethrowUnchecked, so
            // they are not delivered as the result.
            LicenceManager.rethrowUnchecked(throwable);
            result = throwable;
        } finally {
            // Clean up, closing the streams associated with the connection.
            close();
        }

        // Let the poster handle the task's completion.
        resultHolder.setResult(result);
    }

    /** Callback from opening a HttpConnection object allowing intialisation.
     * @param connection the opened connection */
    public final void onConnected(HttpConnection connection) throws Exception {

        // Stored here because openConnection calls this before returning the connection.
        this.connection = connection;

        // Set up the HTTP properties.
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("content-type",
                "application/octet-stream");
        // The output stream must be opened and written after setting the method and headers, which
        // cannot change once output has started.
        outputStream = connection.openOutputStream();
        // Start writing the output.
        writeRequests();
    }
}
