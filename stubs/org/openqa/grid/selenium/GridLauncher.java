// Stand-in for geckodriver and for the Selenium 2 standalone server with JBrowserDriver: forwards WebDriver HTTP to a chromedriver driving headless Chromium.
package org.openqa.grid.selenium;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One WebDriver server in front of Debian's chromedriver. As geckodriver it is started with
 * {@code --port=N} and serves from the root; as the Selenium 2 server it is started with
 * {@code -host H -port N ...} and serves under {@code /wd/hub}. A new session gets Chromium's
 * capabilities in place of the requested ones; every other request passes through as it is. It
 * ends its chromedriver, and the sessions still open, on a shutdown request or when it is ended.
 */
public class GridLauncher {

    static final String CHROMIUM = "/usr/bin/chromium";
    static final String CHROMEDRIVER = "/usr/bin/chromedriver";
    static final String CAPABILITIES = "{\"browserName\":\"chrome\",\"unhandledPromptBehavior\":\"ignore\","
        + "\"goog:chromeOptions\":{\"binary\":\"" + CHROMIUM + "\",\"args\":[\"--headless\",\"--no-sandbox\","
        + "\"--disable-gpu\",\"--disable-dev-shm-usage\",\"--disable-background-networking\","
        + "\"--disable-component-update\",\"--disable-sync\",\"--no-first-run\"]}}";
    static final String NEW_SESSION = "{\"capabilities\":{\"alwaysMatch\":" + CAPABILITIES + "},"
        + "\"desiredCapabilities\":" + CAPABILITIES + "}";
    static final Pattern SESSION_ID = Pattern.compile("\"sessionId\"\\s*:\\s*\"([^\"]+)\"");

    private final HttpClient client = HttpClient.newHttpClient();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final String prefix;
    private Process chromedriver;
    private String driverUrl;

    GridLauncher(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Every argument other than --port=N, -port N and -host H is ignored here, so -role or
     * -browser settings change nothing, unlike the Selenium 2 launcher, which starts a hub or node
     * for -role and registers the browsers it is given.
     */
    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int port = -1;
        String prefix = "";
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--port=")) {
                port = Integer.parseInt(args[i].substring("--port=".length()));
            } else if (args[i].equals("-port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
                prefix = "/wd/hub";
            } else if (args[i].equals("-host") && i + 1 < args.length) {
                host = args[++i];
            }
        }
        if (port < 0) {
            System.err.println("usage: GridLauncher --port=N | -host H -port N [-browser ...]");
            System.exit(2);
        }
        new GridLauncher(prefix).start(host, port);
    }

    void start(String host, int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 50);
        int driverPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            driverPort = socket.getLocalPort();
        }
        driverUrl = "http://127.0.0.1:" + driverPort;
        // chromedriver runs in a process group of its own under a shell that ends the whole group,
        // browsers included, once its input closes: when this program ends, even if it is killed.
        chromedriver = new ProcessBuilder("setsid", "/bin/sh", "-c",
                CHROMEDRIVER + " --port=" + driverPort + " </dev/null & read line; kill -KILL 0")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start();
        Runtime.getRuntime().addShutdownHook(new Thread(this::endChromedriver));
        waitForDriver();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void waitForDriver() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && chromedriver.isAlive()) {
            try {
                HttpRequest status = HttpRequest.newBuilder(URI.create(driverUrl + "/status"))
                    .timeout(Duration.ofSeconds(2)).build();
                if (client.send(status, HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
                    return;
                }
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("chromedriver did not start");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (path.equals("/shutdown")
            || (path.startsWith("/selenium-server/driver") && "cmd=shutDownSeleniumServer".equals(query))
            || (path.equals("/extra/LifecycleServlet") && "action=shutdown".equals(query))) {
            send(exchange, 200, "text/plain", "OKOK".getBytes(StandardCharsets.UTF_8));
            new Thread(() -> System.exit(0)).start();
            return;
        }
        if (!path.startsWith(prefix)) {
            send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String rest = path.substring(prefix.length());
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        boolean newSession = method.equals("POST") && rest.equals("/session");
        if (newSession) {
            // The requested capabilities are dropped and headless Chromium's fixed ones are sent
            // instead, so a request for Firefox or any other browser still gets Chromium, whereas
            // the real Selenium server and geckodriver choose the browser from what the client
            // asks for.
            body = NEW_SESSION.getBytes(StandardCharsets.UTF_8);
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(driverUrl + rest + (query == null ? "" : "?" + query)))
            .method(method, body.length == 0 && !method.equals("POST")
                ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
            .header("Content-Type", "application/json; charset=utf-8");
        HttpResponse<byte[]> response;
        try {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            send(exchange, 500, "text/plain", "interrupted".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (newSession) {
            Matcher id = SESSION_ID.matcher(new String(response.body(), StandardCharsets.UTF_8));
            if (id.find()) {
                sessions.add(id.group(1));
            }
        } else if (method.equals("DELETE") && rest.matches("/session/[^/]+")) {
            sessions.remove(rest.substring("/session/".length()));
        }
        send(exchange, response.statusCode(),
            response.headers().firstValue("Content-Type").orElse("application/json; charset=utf-8"), response.body());
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Quits the sessions still open, then ends chromedriver and whatever it started. */
    private void endChromedriver() {
        for (String session : sessions) {
            try {
                client.send(HttpRequest.newBuilder(URI.create(driverUrl + "/session/" + session)).DELETE()
                    .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.discarding());
            } catch (IOException | InterruptedException e) {
                // chromedriver is ended below anyway
            }
        }
        try {
            chromedriver.getOutputStream().close();
        } catch (IOException e) {
            // the group is ended below anyway
        }
        chromedriver.descendants().forEach(ProcessHandle::destroyForcibly);
        chromedriver.destroyForcibly();
    }
}
