/*
 * Runs crawls with crawlJS on both engines (useFirefox true and false) against a local TestSite.
 * It checks rendered content, timer waits, smart-form login in the browser, proxy validation and
 * the ending of child processes. SCRIPTED writes its content and a link with document.write, then
 * renames the page with history.replaceState, so its rendered item appears under /final.html.
 * fromBrowser tells browser requests from plain HTTP ones by the User-Agent, so handlers can
 * answer the two differently. Several tests look at child processes and poll until a deadline for
 * them to end.
 */
package crawler.fetch.impl.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import crawler.host.TestSite;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** crawlJS through the start on both engines, with the browser stand-in. */
@Timeout(value = 5, unit = TimeUnit.MINUTES)
class JavascriptCrawlTest {

    static final String HTML = "text/html";
    /**
     * The written text is split into 'written ' + 'by script', so "written by script" can only
     * appear once the script has run. The raw source never contains it.
     */
    static final String SCRIPTED = "<html><body><script>document.write('<p>written ' + 'by script</p><a href=\"/next.html\">next</a>');"
        + " history.replaceState({}, '', '/final.html')</script></body></html>";
    /**
     * Served raw, the item's content equals SLOW exactly. That is how the fallback is recognized.
     */
    static final String SLOW = "<html><body>slow<script>document.write('rendered')</script></body></html>";

    @TempDir
    Path dir;

    /**
     * Options follow a comma after "crawlJS":true, so callers must pass a non-empty fragment.
     */
    private TestSite.Crawl crawl(String id, TestSite site, String options, String path) throws IOException {
        return TestSite.crawl(dir, TestSite.config("\"id\":\"" + id + "\",\"depth\":0,\"startLinks\":[\"" + site.url(path) + "\"]",
            "\"crawlJS\":true," + options));
    }

    private static String content(TestSite.Crawl crawl, TestSite site, String path) {
        return crawl.item(site.url(path)).get("content").getAsString();
    }

    private static boolean fromBrowser(HttpExchange exchange) {
        // String.valueOf makes a missing header "null", so contains works without a null check.
        return String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).contains("Chrome");
    }

    @Test
    void firefoxEngineRendersPagesDismissesAlertsAndFallsBackOnSlowOnes() throws Exception {
        try (TestSite site = new TestSite()) {
            // An alert is put before the replaceState, so the page only reaches /final.html if the
            // alert is dismissed.
            site.page("/page.html", 200, HTML, SCRIPTED.replace("history", "alert('hi'); history"))
                .page("/index.html", 200, HTML, "<a href=\"/page.html\">page</a><a href=\"/slow.html\">slow</a>")
                .handle("/slow.html", exchange -> {
                    // Browser requests wait 10 s, longer than the 4000 ms jsPageLoadTimeout, while
                    // plain requests answer at once. The fallback therefore returns the raw SLOW.
                    sleep(fromBrowser(exchange) ? 10000 : 0);
                    TestSite.send(exchange, 200, HTML, SLOW);
                });
            // Depth 1 makes the crawl fetch both pages linked from the index.
            TestSite.Crawl crawl = TestSite.crawl(dir, TestSite.config("\"id\":\"ff\",\"depth\":1,\"startLinks\":[\""
                + site.url("/index.html") + "\"]", "\"crawlJS\":true,\"jsPageLoadTimeout\":4000"));

            assertTrue(content(crawl, site, "/final.html").contains("<p>written by script</p>"), crawl.output);
            // The link written by the script is extracted from the rendered page.
            assertEquals(site.url("/next.html"), crawl.item(site.url("/final.html")).get("links").getAsJsonArray().get(0).getAsString());
            assertEquals(SLOW, content(crawl, site, "/slow.html"));
        }
    }

    @Test
    void extraLoadTimeWaitsForTimersUntilThePageGrewByTheDelta() throws Exception {
        try (TestSite site = new TestSite()) {
            // The first timer fires at 1 s and adds more than 200 characters. The second fires at
            // 15 s and adds "late", built from parts so the source does not contain it.
            site.page("/timer.html", 200, HTML, "<div id=a></div><div id=b></div><script>"
                + "setTimeout(function() { a.textContent = 'added by ' + 'timer ' + 'x'.repeat(200) }, 1000);"
                + "setTimeout(function() { b.textContent = 'la' + 'te' }, 15000)</script>");
            // A 5000 ms extra wait covers the 1 s timer.
            String waited = content(crawl("wait", site, "\"extraLoadTimeMs\":5000", "/timer.html"), site, "/timer.html");
            assertTrue(waited.contains("added by timer"), waited);

            // 60000 ms would reach the 15 s timer. With a delta of 100, the wait ends once the
            // page has grown by 100 characters, which the first timer's text exceeds, so "late"
            // never appears.
            String grown = content(crawl("delta", site, "\"extraLoadTimeMs\":60000,\"extraPageLoadDeltaChars\":100", "/timer.html"), site, "/timer.html");
            assertTrue(grown.contains("added by timer"), grown);
            assertFalse(grown.contains("late"), grown);
        }
    }

    @Test
    void seleniumServerEngineWritesItsPortFileAndShutsDownOneLeftBehind() throws Exception {
        // Binding to port 0 picks a free port, which is closed again so the separate process can
        // take it.
        String stalePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            stalePort = String.valueOf(socket.getLocalPort());
        }
        // Starts a server process from the plugin jar on that port, with its output discarded.
        Process stale = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("plugins.dir", "target/plugins") + "/lucid.web/assets/selenium2-server-standalone.jar",
            "org.openqa.grid.selenium.GridLauncher", "-host", "127.0.0.1", "-port", stalePort)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (TestSite site = new TestSite()) {
            // Polls every 200 ms for up to 60 s, and stops at the first connection that succeeds.
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
                try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(stalePort))) {
                    break;
                } catch (IOException e) {
                    // not listening yet
                }
            }
            // The stale port is written into the port file under dir. The handler reads the file
            // during the crawl to see what the engine left there.
            Path portFile = Files.writeString(dir.resolve("sel-selenium2-standalone-port"), stalePort);
            List<String> ports = new ArrayList<>();
            site.handle("/page.html", exchange -> {
                ports.add(Files.readString(portFile));
                TestSite.send(exchange, 200, HTML, SCRIPTED);
            });
            // useFirefox false selects the server-based engine.
            TestSite.Crawl crawl = crawl("sel", site, "\"useFirefox\":false", "/page.html");

            // The process started above must exit within 60 s.
            assertTrue(stale.waitFor(60, TimeUnit.SECONDS), "old server still running");
            // By the time the page is fetched, the file holds a numeric port different from the
            // stale one.
            assertTrue(ports.get(0).matches("\\d+") && !ports.get(0).equals(stalePort), ports.toString());
            assertTrue(content(crawl, site, "/final.html").contains("<p>written by script</p>"), crawl.output);
        } finally {
            stale.destroy();
        }
    }

    @Test
    void smartFormLoginInTheBrowserLogsInTheFetches() throws Exception {
        Map<String, String> posted = new TreeMap<>();
        List<String> secretFetches = new ArrayList<>();
        AtomicInteger innerPages = new AtomicInteger();
        AtomicInteger logins = new AtomicInteger();
        try (TestSite site = new TestSite()) {
            // The form has one field per locator kind, a question label, unrelated fields, and a
            // named submit button whose value is posted.
            site.page("/login.html", 200, HTML, "<form action=\"/login\" method=\"post\"><label id=\"q\">What city?</label>"
                    + "<input name=\"user\"><input id=\"pw\" name=\"password\"><input name=\"byname\"><input name=\"byxpath\" data-x=\"1\">"
                    + "<input name=\"bycls\" class=\"cls\"><input name=\"bycss\" data-c=\"1\"><input name=\"city\"><input name=\"other\">"
                    + "<button id=\"go\" type=\"submit\" name=\"via\" value=\"button\">Log in</button></form>")
                .page("/code.html", 200, HTML, "<iframe src=\"/inner.html\"></iframe>")
                .handle("/inner.html", exchange -> TestSite.send(exchange, 200, HTML, "<form action=\"/code\" method=\"post\">"
                    // At first the code field can't be typed in, so the step fails and the login starts again.
                    + "<input name=\"code\"" + (innerPages.incrementAndGet() == 1 ? " hidden" : "") + "></form>"))
                .handle("/login", exchange -> {
                    // The 303 leads to /code.html, whose iframe carries the second step's form.
                    exchange.getResponseHeaders().add("Location", "/code.html");
                    loggedIn(exchange, posted, "step1", 303);
                })
                .handle("/code", exchange -> {
                    // Counts completed second steps, which is the number of full logins.
                    logins.incrementAndGet();
                    loggedIn(exchange, posted, "step2", 200);
                })
                .handle("/secret.html", exchange -> {
                    // get returns the header list, and its string form is searched for both step
                    // cookies.
                    String cookies = String.valueOf(exchange.getRequestHeaders().get("Cookie"));
                    boolean in = cookies.contains("step1=ok") && cookies.contains("step2=ok");
                    // Each entry records the client type and whether both cookies were present.
                    secretFetches.add((fromBrowser(exchange) ? "browser:" : "http:") + (in ? "in" : "out"));
                    TestSite.send(exchange, 200, HTML, in ? "secret content" : "please log in");
                });
            // Each key picks a field: by plain name or by a ;;BY_...;; locator prefix. The
            // ::whenXPath:: keys apply only when the label's text matches, so city gets Paris and
            // other is left empty. ::submitButtonXPath:: gives the button to click, and the second
            // map fills the code.
            TestSite.Crawl crawl = crawlWithLogin("login", site, "[{\"user\":\"alice\",\";;BY_ID;;pw\":\"secret\","
                + "\";;BY_NAME;;byname\":\"n\",\";;BY_XPATH;;//input[@data-x]\":\"x\",\";;BY_CLASS_NAME;;cls\":\"c\","
                + "\";;BY_CSS_SELECTOR;;input[data-c]\":\"s\",\"::whenXPath:://label[@id='q']::text::What city?::;;BY_NAME;;city\":\"Paris\","
                + "\"::whenXPath:://label[@id='q']::text::Which pet?::other\":\"cat\",\"::submitButtonXPath::\":\"//button[@id='go']\"},"
                + "{\"code\":\"1234\"}]");

            // Both steps' bodies are merged and sorted by the TreeMap. other was posted empty, and
            // via=button comes from the clicked button.
            assertEquals("{bycls=c, bycss=s, byname=n, byxpath=x, city=Paris, code=1234, other=, password=secret, user=alice, via=button}",
                posted.toString());
            // The secret page is fetched first by plain HTTP and then by the browser, and both
            // requests carry the login cookies.
            assertEquals(List.of("http:in", "browser:in"), secretFetches);
            assertTrue(content(crawl, site, "/secret.html").contains("secret content"), crawl.output);

            // The key has the ::whenXPath:: prefix and the XPath, but lacks the expected text and
            // the field to fill.
            String error = crawlWithLogin("badwhen", site, "[{\"::whenXPath:://label::text\":\"x\"}]")
                .item(site.url("/secret.html")).get("error").getAsString();
            assertTrue(error.contains("A ::whenXPath:: form param was found ::whenXPath:://label::text But it is malformed"), error);

            // A page that is still loading past the fetch's time limit resets the browser. The
            // login's ttl holds after that: a fetch once it has passed logs in again.
            site.page("/busy.html", 200, HTML, "busy")
                .page("/grown.html", 200, HTML, "<p id=a></p><script>setTimeout(function() { a.textContent = 'x'.repeat(200) }, 500)</script>");
            logins.set(0);
            // Logins use a 5000 ms ttl and two steps, and logins counts the completed ones.
            writeCredentials("ttl", site, "[{\"user\":\"bob\"},{\"code\":\"1\"}]");
            TestSite.crawl(dir, TestSite.config("\"id\":\"ttl\",\"depth\":0,\"startLinks\":[\"" + site.url("/busy.html") + "\",\""
                + site.url("/grown.html") + "\",\"" + site.url("/grown.html?again") + "\"]", "\"crawlJS\":true,\"credentialsFile\":\"creds.json\","
                + "\"jsPageLoadTimeout\":1000,\"extraLoadTimeMs\":60000,\"extraPageLoadDeltaChars\":100"));
            assertEquals(3, logins.get());
            // The reset's own executor has ended too.
            assertTrue(Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey().getName().startsWith("pool-")
                && Arrays.toString(thread.getValue()).contains("DelayedWorkQueue")), "a reset left its executor running");
        }
    }

    private static void loggedIn(HttpExchange exchange, Map<String, String> posted, String step, int status) throws IOException {
        // Splits the url-encoded body into name=value pairs.
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            // Appending "=" gives a bare name an empty value. For example, "other=" becomes
            // "other==", which splits to "other" and "".
            String[] field = (pair + "=").split("=", 3);
            // Each value is URL-decoded. A later step overwrites an earlier field of the same
            // name.
            posted.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        // Each step sets its own cookie, so /secret.html can require both.
        exchange.getResponseHeaders().add("Set-Cookie", step + "=ok; Path=/");
        // The 303 answer has an empty body, and the final step answers "done".
        TestSite.send(exchange, status, HTML, status == 200 ? "done" : "");
    }

    private TestSite.Crawl crawlWithLogin(String id, TestSite site, String steps) throws IOException {
        writeCredentials(id, site, steps);
        // The credentials file is named relative to the crawl, and /secret.html is the start page.
        return crawl(id, site, "\"credentialsFile\":\"creds.json\"", "/secret.html");
    }

    private void writeCredentials(String id, TestSite site, String steps) throws IOException {
        // container.dir is pointed at the temp dir, and creds.json is written into the id's own
        // subdirectory.
        System.setProperty("container.dir", dir.toString());
        // Writes a single smartForm entry with a 5000 ms ttl and the given step list.
        Files.writeString(Files.createDirectories(dir.resolve(id)).resolve("creds.json"),
            "[{\"type\":\"smartForm\",\"loginUrl\":\"" + site.url("/login.html") + "\",\"ttl\":5000,\"params\":" + steps + "}]");
    }

    @Test
    void proxyWithoutANumericPortFailsInitOnBothEngines() throws Exception {
        // Each engine is tried with a proxy without a port, one with a non-numeric port, and one
        // with a numeric port.
        for (String useFirefox : new String[] {"true", "false"}) {
            for (String proxy : new String[] {"127.0.0.1", "127.0.0.1:port", "127.0.0.1:3128"}) {
                // maxItems 0 keeps the crawl down to init, so only the proxy check decides the
                // outcome.
                TestSite.Crawl crawl = TestSite.crawl(dir, TestSite.config("\"id\":\"proxy\",\"maxItems\":0,\"startLinks\":[\"http://127.0.0.1:9/\"]",
                    "\"crawlJS\":true,\"useFirefox\":" + useFirefox + ",\"proxy\":\"" + proxy + "\""));
                boolean valid = proxy.endsWith("3128");
                // An invalid proxy exits with 1 and output starting "init: Invalid proxy". The
                // numeric one exits with 0.
                assertEquals(valid ? 0 : 1, crawl.exitCode, crawl.output);
                assertEquals(valid, !crawl.output.startsWith("init: Invalid proxy"), crawl.output);
            }
        }
    }

    @Test
    void aSeleniumServerThatNeverListensIsEndedWhenInitGivesUp() throws Exception {
        // The class has the server's launcher name, but it only sleeps for a minute and never
        // opens a port.
        Path source = Files.writeString(dir.resolve("GridLauncher.java"), "package org.openqa.grid.selenium; public class GridLauncher {"
            + " public static void main(String[] args) throws Exception { Thread.sleep(60000); } }");
        // javac writes the class into a directory named like the jar, and that path is on the
        // classpath the engine uses.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
            dir.resolve("plugins/lucid.web/assets/selenium2-server-standalone.jar").toString(), source.toString());
        String plugins = System.getProperty("plugins.dir", "target/plugins");
        // plugins.dir sends the crawl to this directory. The finally block restores it for later
        // tests.
        System.setProperty("plugins.dir", dir.resolve("plugins").toString());
        try {
            TestSite.Crawl crawl = TestSite.crawl(dir, TestSite.config("\"id\":\"mute\",\"startLinks\":[\"http://127.0.0.1:9/\"]",
                "\"crawlJS\":true,\"useFirefox\":false"));
            assertTrue(crawl.output.startsWith("init: Could not open a port and start selenium server"), crawl.output);
        } finally {
            System.setProperty("plugins.dir", plugins);
        }
        // Every 200 ms for up to 10 s, the test passes as soon as no descendant process's command
        // line mentions dir. Otherwise it fails.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(200)) {
            if (ProcessHandle.current().descendants().noneMatch(p -> p.info().commandLine().orElse("").contains(dir.toString()))) {
                return;
            }
        }
        throw new AssertionError("the server is still running");
    }

    @Test
    void shutdownEndsSessionsDriversAndServerOfBothEngines() throws Exception {
        // At each page request, every descendant process is recorded with its command line.
        Map<ProcessHandle, String> started = new ConcurrentHashMap<>();
        try (TestSite site = new TestSite()) {
            site.handle("/page.html", exchange -> {
                ProcessHandle.current().descendants().forEach(p -> started.put(p, p.info().commandLine().orElse("")));
                TestSite.send(exchange, 200, HTML, SCRIPTED);
            });
            for (String useFirefox : new String[] {"true", "false"}) {
                // Each engine's crawl must exit with 0.
                assertEquals(0, crawl("end" + useFirefox, site, "\"useFirefox\":" + useFirefox, "/page.html").exitCode);
            }
        }
        String commands = String.join("\n", started.values());
        // The command lines must include the driver, server and browser processes, so both crawls'
        // processes are among those recorded.
        for (String expected : new String[] {"-Dgeckodriver=", "GridLauncher -host", "chromedriver", "chromium"}) {
            assertTrue(commands.contains(expected), commands);
        }
        for (ProcessHandle process : started.keySet()) {
            // After both crawls, each recorded process gets up to 60 s to end.
            for (long end = System.currentTimeMillis() + 60000; process.isAlive() && System.currentTimeMillis() < end; ) {
                sleep(200);
            }
            assertFalse(process.isAlive(), "still running: " + started.get(process));
        }
    }

    /**
     * Interruption is caught and the thread's flag is set again, so the helper can be called in
     * handler lambdas and loop updates.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
