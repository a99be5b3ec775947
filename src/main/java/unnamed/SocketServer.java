package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * Listening socket server that echoes received data back to the client,
 * running on its own thread.
 */
public final class SocketServer
	implements Runnable
	{
	private volatile Thread thread;

	private ServerSocketConnection serverConnection;
	private StreamConnection clientConnection;

	private InputStream input;
	private OutputStream output;

	/**
	 * Launch a listener.
	 */
	public SocketServer(int port) throws IOException
		{
		String portStr = ":";
		// -1 leaves the port unspecified
		if (port != -1) portStr = ":" + port;

		open("socket://" + portStr);
		}

	// Opens a server on the given connection URL
	public SocketServer(String url) throws IOException
		{
		open(url);
		}


	private void open(String url) throws IOException
		{
		serverConnection = (ServerSocketConnection)Connector.open(url);

		thread = new Thread(this);
		thread.start();
		}

	public final String getAddress() throws IOException
		{
		String address;

		address = serverConnection.getLocalAddress();

		// Some devices return the address as four raw bytes; convert to dotted form
		if (address.length() == 4)
			{
			StringBuffer ipAddress = new StringBuffer(15);
			for (int i = 0; i < 4; i ++)
				{
				ipAddress.append(Integer.toString((int)address.charAt(i)));
				ipAddress.append(i < 3 ? "." : "");
				}
			address = ipAddress.toString();
			}
		return address;
		}

	public final int getPort() throws IOException
		{
		return serverConnection.getLocalPort();
		}

	public final void run()
		{
		// Allocate a small buffer for transmission
		byte[] buffer = new byte[1000];
		clientConnection = null;
		input = null;
		output = null;

		int available;
		long lastContent = 0;

		try
			{
			while (thread == Thread.currentThread())
				{
				try
					{
					// Wait for a client connection
					if (clientConnection == null)
						{
						clientConnection = serverConnection.acceptAndOpen();
						lastContent = 0; // a new client starts its own idle time
						input = clientConnection.openInputStream();
						output = clientConnection.openOutputStream();
						}

					while ((available = input.available()) > 0)
						{
						lastContent = 0;
						int size = input.read(buffer, 0, Math.min(available, buffer.length));
						output.write(buffer, 0, size);
						}

					// Drop the client after 5 seconds without data
					long now = System.currentTimeMillis();
					if (lastContent == 0)
						lastContent = now;
					else if (now > lastContent + 5000)
						throw new Exception("No data timeout");

					Thread.sleep(1000);
					}
				catch (Exception e)
					{
					// Just close the connection
					closeStreams();
					}
				catch (Throwable e)
					{
					LicenceManager.rethrowUnchecked(e);
					}
				}
			}
		finally
			{
			closeStreams();
			try {serverConnection.close();}  catch (Exception e) {}
			}
		}


	private void closeStreams()
		{
		try
			{
			if (input != null)
				{
				input.close();
				input = null;
				}
			}
		catch (Exception e) {}
		try
			{
			if (output != null)
				{
				output.close();
				output = null;
				}
			}
		catch (Exception e) {}
		try
			{
			if (clientConnection != null)
				{
				clientConnection.close();
				clientConnection = null;
				}
			}
		catch (Exception e) {}
		}


	public final void stop()
		{
		thread = null;
		try
			{
			serverConnection.close();
			}
		catch (Exception e) {}
		}
	}
