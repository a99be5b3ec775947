package unnamed;

import javax.microedition.io.HttpConnection;

/**
 Callback from HttpSupport.openConnection, allowing a new connection to be
 initialised before its request is sent.
 */
public interface ConnectionCallback {
    /** Called with the opened connection, before its response code is read. */
    public void onConnected(HttpConnection connection) throws Exception;
}
