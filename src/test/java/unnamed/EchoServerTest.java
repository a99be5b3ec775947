package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class EchoServerTest {

    @BeforeClass
    public static void setUp() {
        EmulatorTestSupport.init();
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Job 2: the echo server on a given port echoes, drops a silent client after 5 s, and stops. */
    @Test(timeout = 20000)
    public void echoesDropsTheSilentClientAndStops() throws Exception {
        int port = freePort();
        SocketServer server = new SocketServer(port);
        assertEquals(port, server.getPort());
        try (Socket client = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(10000);
            OutputStream out = client.getOutputStream();
            InputStream in = client.getInputStream();
            out.write("ping".getBytes());
            out.flush();
            byte[] echo = new byte[4];
            for (int n = 0; n < 4; ) n += in.read(echo, n, 4 - n);
            assertEquals("ping", new String(echo));
            long silentFrom = System.currentTimeMillis();
            assertEquals(-1, in.read()); // dropped after silence
            long silent = System.currentTimeMillis() - silentFrom;
            assertTrue("dropped after " + silent + " ms", silent >= 4000 && silent < 8000);
        }
        // the next client gets its own 5 s, although it sends nothing at first
        try (Socket client = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(10000);
            Thread.sleep(1500);
            client.getOutputStream().write('p');
            assertEquals('p', client.getInputStream().read());
        }
        server.stop();
        Thread.sleep(200);
        try (Socket again = new Socket("127.0.0.1", port)) {
            fail("still listening after stop");
        } catch (java.io.IOException expected) {
        }
    }

    @Test(timeout = 5000)
    public void theLoopbackRelayStopsListeningWhileNoClientCame() throws Exception {
        int port = freePort();
        LoopbackRelay relay = new LoopbackRelay(port);
        Thread.sleep(200); // waiting in accept
        relay.stop();
        Thread.sleep(200);
        try (Socket again = new Socket("127.0.0.1", port)) {
            fail("still listening after stop");
        } catch (java.io.IOException expected) {
        }
    }
}
