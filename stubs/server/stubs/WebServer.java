/*
 * Stand-in for the web that the feeds and their media come from (not part of the app): a static
 * file server on loopback over stubs/data/web (or the folder that the system property web.data
 * names). Each answer carries an entity tag, and a request whose If-None-Match matches it gets
 * 304 Not Modified.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class WebServer {
    /** The port that the shipped metadata.json names. */
    public static final int PORT = 18632;
    private static WebServer shared;

    public final Path root;
    private final HttpServer server;

    public WebServer(int port, String root) throws IOException {
        this.root = Paths.get(root).toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The server on PORT over the default folder, started once per process. */
    public static synchronized WebServer startShared() throws IOException {
        if (shared == null) shared = new WebServer(PORT, System.getProperty("web.data", "stubs/data/web"));
        return shared;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String tag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        exchange.getResponseHeaders().set("ETag", tag);
        if (tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".rss")) return "application/rss+xml";
        if (name.endsWith(".atom")) return "application/atom+xml";
        if (name.endsWith(".rdf")) return "application/rdf+xml";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".png")) return "image/png";
        return "text/html";
    }
}
