// Stand-in for the mobile hotspot router (a device is not rebuilt): a small HTTP server that
// serves the status pages from a folder, the way the router's web interface does. The app reaches
// it through the JVM's http.proxyHost/http.proxyPort, so its URLs stay as written.
// Usage: java router.RouterStub <port> <pages folder>
package router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class RouterStub {

    /**
     * Starts serving folder on port (0 picks a free one) of this machine; getAddress().getPort()
     * tells which.
     */
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = null;
                if (path.equals("/")) {
                    body = String.join("\n", folder.list()).getBytes("UTF-8");
                } else {
                    File page = new File(folder, new File(path).getName());
                    if (page.isFile())
                        body = Files.readAllBytes(page.toPath());
                }
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "text/xml");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Router stand-in on port " + server.getAddress().getPort());
    }
}
