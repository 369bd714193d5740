/*
 * Stand-in for the style server, which can't be had: an HTTP server on this machine that serves the
 * files of a data folder by path, /status and /styles of the API host (Config.API_ADDRESS) and
 * /style/FILE of the file host, 404 for what isn't there. The app reaches it through the JVM's
 * proxy setting (http.proxyHost and http.proxyPort), so the hosts in the code stay as they are.
 */
package styleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StyleServer {

    /**
     * Starts the server for a data folder on a free loopback port and points the JVM's HTTP proxy
     * setting at it.
     */
    public static HttpServer start(File dataFolder) throws IOException {
        return start(files(dataFolder));
    }

    /**
     * Answers a request with the file of the data folder at its path, or 404.
     */
    public static HttpHandler files(final File dataFolder) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(dataFolder, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                // status and styles have no extension: they are the JSON answers of the API host.
                exchange.getResponseHeaders().set("Content-Type", file.getName().contains(".")
                        ? "application/octet-stream" : "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        };
    }

    /**
     * Starts a server that answers every request with the handler, on a free loopback port, and
     * points the JVM's HTTP proxy setting at it.
     */
    public static HttpServer start(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }
}
