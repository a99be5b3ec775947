package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class RegistrationPostTest {

    private static HttpServer standIn;

    @BeforeClass
    public static void setUp() throws Exception {
        EmulatorTestSupport.init();
        standIn = vendor.VendorServer.start(EchoServerTest.freePort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + standIn.getAddress().getPort());
    }

    @AfterClass
    public static void tearDown() {
        standIn.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The request as LicenceManager.sendRegistration builds it. */
    private static Vector request(SecureEnvelope signed) {
        Vector r = new Vector();
        r.addElement(new Integer(8));
        r.addElement(new Long(VersionParser.parseVersion("1.0.0")));
        r.addElement(new Byte((byte) 1));
        r.addElement(signed);
        return r;
    }

    /** Job 3: the registration POST to the vendor, who refuses: the 403 becomes ErrorReplyException. */
    @Test(timeout = 20000)
    public void refusedRegistrationBecomesErrorReply() throws Exception {
        Vector rave = new Vector();
        rave.addElement("2123456");
        rave.addElement(null);
        HttpTask task = new HttpTask();
        task.start(new Long(1), "http://" + LicenceManager.getServerHost() + "/servlet/registration?AC=D",
                request(new SecureEnvelope(42L, rave)));
        try {
            task.await(10000);
            fail("no error reply");
        } catch (ErrorReplyException e) {
            assertEquals(1051, e.getErrorCode());
            Vector details = (Vector) e.getPayload();
            assertEquals(new Integer(403), details.elementAt(0));
        }
    }

    /** A 200 reply: the body posted is the encoded request, and the reply is read as a streamer. */
    @Test(timeout = 20000)
    public void acceptedPostSendsTheEncodedRequestAndReadsTheReply() throws Exception {
        final ByteArrayOutputStream posted = new ByteArrayOutputStream();
        final String[] method = new String[1];
        final SecureEnvelope answer = new SecureEnvelope(-7L, "key");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            method[0] = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("content-type");
            InputStream in = ex.getRequestBody();
            for (int b; (b = in.read()) != -1; ) posted.write(b);
            byte[] reply = new ObjectStreamer().serialize(answer);
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(reply); }
        });
        server.start();
        try {
            HttpTask task = new HttpTask();
            task.start(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/r",
                    request(new SecureEnvelope(99L, "sent")));
            ObjectStreamer reply = task.await(10000);
            SecureEnvelope got = (SecureEnvelope) reply.readObject();
            assertTrue(got.isSameId(answer));
            assertEquals("key", got.getPayload());
            assertEquals("POST application/octet-stream", method[0]);

            ObjectStreamer sent = new ObjectStreamer();
            sent.setInput(new DataInputStream(new ByteArrayInputStream(posted.toByteArray())));
            assertEquals(new Integer(8), sent.readObject());
            assertEquals(new Long(1L << 48), sent.readObject());
            assertEquals(new Integer(1), sent.readObject());
            assertEquals("sent", ((SecureEnvelope) sent.readObject()).getPayload());
        } finally {
            server.stop(0);
        }
    }

    @Test(timeout = 20000)
    public void aRedirectToAPathOnTheSameServerIsFollowed() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean moved = ex.getRequestURI().getPath().equals("/old");
            if (moved) ex.getResponseHeaders().set("Location", "/servlet/nd");
            ex.sendResponseHeaders(moved ? 302 : 200, moved ? -1 : 1);
            try (OutputStream out = ex.getResponseBody()) { if (!moved) out.write('Y'); }
        });
        server.start();
        boolean follow = HttpURLConnection.getFollowRedirects();
        HttpURLConnection.setFollowRedirects(false); // as a phone: the redirect reaches the app
        try {
            HttpConnection c = HttpSupport.openConnection(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/old", null);
            assertEquals('Y', HttpSupport.openInputStreamChecked(c).read());
            assertEquals("/servlet/nd", c.getFile());
        } finally {
            HttpURLConnection.setFollowRedirects(follow);
            server.stop(0);
        }
    }

    @Test
    public void awaitPassesSecurityExceptionsWrapsOthersAndTimesOutToNull() throws Exception {
        HttpTask task = new HttpTask();
        assertNull(task.await(100));
        SecurityException denied = new SecurityException("denied");
        task.setResult(denied);
        try { task.await(0); fail(); } catch (SecurityException e) { assertSame(denied, e); }
        IOException io = new IOException("io");
        task.setResult(io);
        try { task.await(0); fail(); } catch (ErrorReplyException e) {
            assertEquals(10, e.getErrorCode());
            assertSame(io, e.getPayload());
        }
    }
}
