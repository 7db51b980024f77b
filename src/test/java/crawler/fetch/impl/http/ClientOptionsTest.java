/*
 * Checks that HTTP client options in the crawl config change what goes over the wire. Each test
 * starts a local server (a TestSite, a bare ServerSocket or a JDK HttpsServer), runs crawls built
 * with config and start, and checks either the item JSON the crawl reports or what the server
 * itself recorded.
 */
package crawler.fetch.impl.http;

import static crawler.fetch.impl.http.LinkDiscoveryTest.start;
import static crawler.host.TestSite.config;
import static crawler.host.TestSite.crawl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import crawler.host.TestSite;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientOptionsTest {

    @TempDir
    Path dir;

    @Test
    void headersUserAgentAndDefaultTypes() throws Exception {
        try (TestSite site = new TestSite()) {
            // Copy-on-write because the handler may run on a server thread while the test thread
            // reads the list.
            List<String> agents = new CopyOnWriteArrayList<>();
            site.handle("/", ex -> {
                agents.add(ex.getRequestHeaders().getFirst("User-Agent"));
                // The body is ISO-8859-1 bytes and no Content-Type header is sent, so the crawler
                // must fall back to defaultMIMEType and defaultCharSet; decoded as UTF-8, the
                // single byte for é would not give é back and the title check would fail.
                byte[] body = "<title>caf\u00e9</title>".getBytes(StandardCharsets.ISO_8859_1);
                ex.getResponseHeaders().set("X-Test", "yes");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            JsonObject item = crawl(dir, config(start("h", site.url("/")), "\"userAgentName\":\"Bot/1.0\",\"userAgentEmail\":\"bot@example.com\","
                + "\"userAgentWebAddr\":\"http://bot.example\",\"defaultMIMEType\":\"text/html\",\"defaultCharSet\":\"ISO-8859-1\","
                + "\"tagFields\":[\"title\"]")).item(site.url("/"));
            JsonObject fields = item.getAsJsonObject("fields");
            // Same shape as UserAgent builds it: name, then web address and email in parentheses
            // joined by "; ". The one-element list also requires that exactly one request reached
            // this handler.
            assertEquals(List.of("Bot/1.0 (http://bot.example; bot@example.com)"), agents);
            assertEquals("text/html", item.get("mimeType").getAsString());
            assertEquals("[\"caf\u00e9\"]", fields.get("title").toString());
            // The JDK server stores header names with only the first letter upper-cased, so X-Test
            // goes out as X-test.
            assertTrue(fields.get(WebFetcher.RESP_HEADERS_FIELD).toString().contains("X-test: yes"), item.toString());
        }
    }

    @Test
    void cookiesAreKeptWithinAFetchUnlessIgnored() throws Exception {
        try (TestSite site = new TestSite()) {
            site.handle("/set", ex -> {
                // The 302 sets a cookie and points to /check, which echoes the Cookie header;
                // getFirst gives null when it is absent, so an ignored cookie shows as "cookie
                // null".
                ex.getResponseHeaders().set("Set-Cookie", "s=1; Path=/");
                ex.getResponseHeaders().set("Location", "/check");
                TestSite.send(ex, 302, null, "");
            }).handle("/check", ex -> TestSite.send(ex, 200, "text/plain", "cookie " + ex.getRequestHeaders().getFirst("Cookie")));
            assertEquals("cookie s=1", crawl(dir, config(start("c1", site.url("/set")), "")).item(site.url("/check")).get("content").getAsString());
            assertEquals("cookie null", crawl(dir, config(start("c2", site.url("/set")), "\"cookieSpec\":\"ignore-all\""))
                .item(site.url("/check")).get("content").getAsString());
        }
    }

    @Test
    void requestRetryCountRetriesADroppedConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Connections are counted from 1. The first two are closed unread and unanswered,
            // which the client sees as a dropped connection; from the third on, one read takes the
            // request and a fixed 200 "ok" is written. Any exception, such as accept failing once
            // the socket closes, ends the loop.
            Thread thread = new Thread(() -> { // drops the first two connections unanswered
                for (int n = 1; ; n++) {
                    try (Socket socket = server.accept()) {
                        if (n > 2) {
                            socket.getInputStream().read(new byte[8192]);
                            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nok"
                                                           .getBytes(StandardCharsets.US_ASCII));
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            // A daemon thread cannot keep the JVM alive while accept is still blocked.
            thread.setDaemon(true);
            thread.start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/";
            // With robots.txt off, no extra request takes a counted connection. The first crawl's
            // only try gets connection 1 and fails. The second crawl's try gets connection 2 and
            // is dropped, and its one retry gets connection 3 and the "ok" body.
            assertTrue(crawl(dir, config(start("r0", url), "\"obeyRobots\":false")).item(url).get("error").getAsString()
                           .contains("failed to respond"));
            assertEquals("ok", crawl(dir, config(start("r1", url), "\"obeyRobots\":false,\"requestRetryCount\":1"))
                .item(url).get("content").getAsString());
        }
    }

    @Test
    void allowAllCertificatesAcceptsASelfSignedServer() throws Exception {
        Path keystore = dir.resolve("k.p12");
        // keytool makes a self-signed RSA key in a PKCS12 store whose subject and SAN both name
        // 127.0.0.1. Host name checking therefore passes, and only the untrusted issuer can fail
        // the handshake.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", keystore.toString(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance(keystore.toFile(), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> TestSite.send(ex, 200, "text/plain", "secure"));
        server.start();
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertEquals("secure", crawl(dir, config(start("t1", url), "\"allowAllCertificates\":true")).item(url).get("content").getAsString());
            assertTrue(crawl(dir, config(start("t2", url), "")).item(url).get("error").getAsString().contains("SSL"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void proxyForwardsTheRequests() throws Exception {
        try (TestSite site = new TestSite(); TestSite proxy = new TestSite()) {
            List<String> proxied = new CopyOnWriteArrayList<>();
            site.page("/page", 200, "text/plain", "target");
            // A client sending through a proxy puts the full target URL in the request line, so
            // this handler records that URL and fetches it itself with NO_PROXY, passing the body
            // back.
            proxy.handle("/page", ex -> {
                proxied.add(ex.getRequestURI().toString());
                try (InputStream in = new URL(ex.getRequestURI().toString()).openConnection(Proxy.NO_PROXY).getInputStream()) {
                    TestSite.send(ex, 200, "text/plain", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            });
            assertEquals("target", crawl(dir, config(start("p", site.url("/page")), "\"proxy\":\"127.0.0.1:" + proxy.url("").split(":")[2] + "\""))
                .item(site.url("/page")).get("content").getAsString());
            assertEquals(List.of(site.url("/page")), proxied);
        }
    }
}
