// Stand-in for the vendor's servers (JDK only): the two vendor URLs the program calls.
//   POST /servlet/registration?AC=D  licence registration: always refused (403), never a key.
//   GET  /servlet/nd                 remote detection: answers "Y" (network reachable).
// Binds 127.0.0.1 on the port given (default 8089); the emulator's JVM reaches it as its HTTP
// proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. Run: java -cp target/classes vendor.VendorServer [PORT]
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class VendorServer implements HttpHandler {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new VendorServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("vendor stand-in on 127.0.0.1:" + port);
    }

    public void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        while (in.read() != -1) { } // drain the request body
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath(); // absolute when asked as a proxy
        int status;
        String body;
        if (path.equals("/servlet/registration")) {
            status = 403;
            body = "Registration refused";
        } else if (path.equals("/servlet/nd") && method.equals("GET")) {
            status = 200;
            body = "Y";
        } else {
            status = 404;
            body = "Not found";
        }
        System.out.println(method + " " + ex.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
