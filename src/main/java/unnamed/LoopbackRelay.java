package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * Local echo server. It serves one client at a time and writes back whatever it reads.
 */
public final class LoopbackRelay implements Runnable {

	private volatile Thread thread;
	private ServerSocketConnection serverSocket;
	private StreamConnection clientConnection;
	private InputStream inputStream;
	private OutputStream outputStream;

	public LoopbackRelay(final int port) throws Exception {
		String target = ":";
		if ( port != -1 ) {
			target += port;
		}
		serverSocket = (ServerSocketConnection)Connector.open("socket://" + target);
		thread = new Thread(this);
		thread.start();
	}

	public final String getAddress() throws IOException {
		return serverSocket.getLocalAddress();
	}

	public final int getPort() throws IOException {
		return serverSocket.getLocalPort();
	}

	public final void run() {
		clientConnection = null;
		inputStream = null;
		outputStream = null;
		final byte[] buffer = new byte[1000];
		long lastProcessTime = 0;
		// Loops until stop() clears thread. The sleep delays the exit.
		while ( thread == Thread.currentThread() ) {
			try {
				if ( clientConnection == null ) {
					clientConnection = serverSocket.acceptAndOpen();
					// A new client starts its own idle time.
					lastProcessTime = 0;
					inputStream = clientConnection.openInputStream();
					outputStream = clientConnection.openOutputStream();
				}
				int bytesReady;
				while ( (bytesReady = inputStream.available()) > 0 ) {
					// Zero means data just arrived, so the idle timer restarts on the next pass.
					lastProcessTime = 0;
					final int n = inputStream.read(buffer,0,Math.min(bytesReady,buffer.length));
					outputStream.write(buffer,0,n);
				}
				final long currentTime = System.currentTimeMillis();
				if ( lastProcessTime == 0 ) {
					lastProcessTime = currentTime;
				} else {
					// A client idle for more than about 5 s is dropped, and the next pass accepts
					// a new one.
					if ( currentTime > lastProcessTime + 5000 )
						throw new Exception("No data timeout");
				}
				Thread.currentThread().sleep(1000);
			} catch ( Exception e ) {
				closeStreams();
			}
		}
		// The server socket is closed here when the loop ends, and by stop() so that a blocking
		// accept ends.
		closeStreams();
		try {
			serverSocket.close();
		} catch ( Exception e ) { }
	}

	private void closeStreams() {
		try {
			if ( inputStream != null ) {
				inputStream.close();
				inputStream = null;
			}
		} catch ( Exception e ) { }
		try {
			if ( outputStream != null ) {
				outputStream.close();
				outputStream = null;
			}
		} catch ( Exception e ) { }
		try {
			if ( clientConnection != null ) {
				clientConnection.close();
				clientConnection = null;
			}
		} catch ( Exception e ) { }
	}

	public final void stop() {
		// Signals the loop and closes the listener, so a waiting accept ends; returns without
		// waiting for the thread.
		thread = null;
		try {
			serverSocket.close();
		} catch ( Exception e ) { }
	}
}
