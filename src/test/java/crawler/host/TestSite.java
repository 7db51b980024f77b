package crawler.host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small site served from 127.0.0.1 with the JDK's HTTP server, and a crawl of it through the
 * start (CrawlerMain) with a config file; unknown paths answer 404.
 */
public class TestSite implements AutoCloseable {

    private final HttpServer server;
    /**
     * Concurrent because the server's own threads read this map while the test thread may still
     * register paths after start.
     */
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();

    public TestSite() throws IOException {
        // Port 0 lets the OS choose a free port, which url reads back; backlog 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is matched, and exactly: the query string is ignored, and "/a" differs
            // from "/a/".
            HttpHandler handler = handlers.get(exchange.getRequestURI().getPath());
            if (handler == null) {
                send(exchange, 404, "text/plain", "not found");
            } else {
                handler.handle(exchange);
            }
        });
        server.start();
    }

    public TestSite page(String path, int status, String contentType, String body) {
        return handle(path, exchange -> send(exchange, status, contentType, body));
    }

    public TestSite handle(String path, HttpHandler handler) {
        handlers.put(path, handler);
        return this;
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // A length of -1 sends no body for an empty string, whereas 0 would announce a chunked
        // body of unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Writes the config to a file in dir, runs the start on it, and returns its exit code and lines. */
    public static Crawl crawl(Path dir, String configJson) throws IOException {
        // The property stays set after the call and is seen by the whole JVM.
        System.setProperty("var.dir", dir.toString());
        Path config = Files.writeString(dir.resolve("config.json"), configJson);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush with UTF-8, so every line written during run is already in out when it
        // returns.
        int code = CrawlerMain.run(new String[] {config.toString()}, new PrintStream(out, true, "UTF-8"));
        List<JsonObject> items = new ArrayList<>();
        String text = out.toString(StandardCharsets.UTF_8);
        for (String line : text.split("\n")) {
            if (line.startsWith("{")) {
                items.add(new Gson().fromJson(line, JsonObject.class));
            }
        }
        return new Crawl(code, text, items);
    }

    /** The fetch options go into documents[0].document.fetch; globals is the rest of the top level. */
    public static String config(String globals, String fetchOptions) {
        // Both arguments are raw JSON member text, not escaped; config("", "") gives
        // {"documents":[{"document":{"fetch":{"type":"WebFetcher"}}}]}.
        return "{" + globals + (globals.isEmpty() ? "" : ",")
            + "\"documents\":[{\"document\":{\"fetch\":{\"type\":\"WebFetcher\""
            + (fetchOptions.isEmpty() ? "" : "," + fetchOptions) + "}}}]}";
    }

    public static class Crawl {
        public final int exitCode;
        public final String output;
        public final List<JsonObject> items;

        Crawl(int exitCode, String output, List<JsonObject> items) {
            this.exitCode = exitCode;
            this.output = output;
            this.items = items;
        }

        /**
         * Returns the first item whose id matches; if none matches, the AssertionError carries the
         * whole output.
         */
        public JsonObject item(String id) {
            for (JsonObject item : items) {
                if (item.get("id").getAsString().equals(id)) {
                    return item;
                }
            }
            throw new AssertionError("no item " + id + " in:\n" + output);
        }
    }
}
