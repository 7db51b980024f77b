/*
 * Checks the HTTP fetcher's login handling against a local TestSite whose /a and /b pages answer
 * 403 without a sid cookie and echo the cookie otherwise. Login handlers issue numbered sid
 * cookies through newSession, which counts logins in the shared sessions field, and expect checks
 * the exact POSTed form body. The login tests run twice. With a pause of 0 on /a and a ttl of
 * 60000 ms, one login covers both fetches. With a pause of 400 and a ttl of 300, the ttl runs out
 * during /a, so /b logs in again. Further cases cover a form login that fails, a multi-step
 * smart-form login with retries, and clearing cookies when no credential is configured.
 */
package crawler.fetch.impl.http;

import static crawler.host.TestSite.config;
import static crawler.host.TestSite.crawl;
import static crawler.host.TestSite.send;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;

import crawler.host.TestSite;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginTest {

    @TempDir
    Path dir;

    /**
     * Shared by the handlers and the test thread, hence atomic. It is reset before each site so
     * cookie numbering restarts at s1.
     */
    private final AtomicInteger sessions = new AtomicInteger();

    /** Answers the form body it expects with 200 and the page, else 403. */
    private static void expect(HttpExchange ex, String form, String page) throws IOException {
        // The body must match exactly as UTF-8, field order included, for example
        // "user=me&pass=secret". A GET or any other body gets 403.
        boolean ok = "POST".equals(ex.getRequestMethod()) && form.equals(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        send(ex, ok ? 200 : 403, "text/html", ok ? page : "denied");
    }

    private void newSession(HttpExchange ex) {
        // Each call issues the next value, sid=s1, sid=s2 and so on, so a page's echoed cookie
        // shows which login session served it.
        ex.getResponseHeaders().add("Set-Cookie", "sid=s" + sessions.incrementAndGet() + "; Path=/");
    }

    /** /a and /b show the session cookie, or answer 403 without it; /a takes pause ms, then links to /b. */
    private static TestSite site(long pause) throws IOException {
        TestSite site = new TestSite();
        for (String path : new String[] {"/a", "/b"}) {
            site.handle(path, ex -> {
                // String.valueOf turns a missing header into "null", so the contains test and the
                // echo need no null check.
                String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
                try {
                    // Only /a sleeps, so the pause falls between fetching /a and fetching the /b
                    // it links to.
                    Thread.sleep(path.equals("/a") ? pause : 0);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The cookie is echoed at the end of the body, which the tests read with endsWith.
                send(ex, cookie.contains("sid=") ? 200 : 403, "text/html", "<a href='/b'>b</a> " + cookie);
            });
        }
        return site;
    }

    private static String content(TestSite.Crawl crawl, String id) {
        // For a failed fetch this falls back to the whole item JSON, so the assertion message
        // shows the error instead of throwing.
        return crawl.item(id).has("content") ? crawl.item(id).get("content").getAsString() : crawl.item(id).toString();
    }

    @Test
    void formLoginPostsBeforeTheFetchesRepeatsOnlyAfterTheTtlAndFailsOnAnErrorStatus() throws Exception {
        // pause 0 pairs with ttl 60000, and pause 400 pairs with ttl 300.
        for (long pause : new long[] {0, 400}) {
            sessions.set(0);
            try (TestSite site = site(pause)) {
                site.handle("/login", ex -> {
                    newSession(ex);
                    // The cookie is set before the body is checked, so even a rejected post
                    // creates a session.
                    expect(ex, "user=me&pass=secret", "");
                });
                String formAuth = "{\"action\":\"" + site.url("/login") + "\",\"ttl\":" + (pause == 0 ? 60000 : 300)
                                  + ",\"params\":{\"user\":\"me\",\"pass\":\"secret\"}}";
                String start = "\"startLinks\":[\"" + site.url("/a") + "\"]";
                TestSite.Crawl crawl = crawl(dir, config("\"id\":\"f" + pause + "\"," + start, "\"formAuth\":[" + formAuth + "]"));
                // For example, with pause 400 two logins happen and /b must end with "sid=s2",
                // showing the newer cookie replaced the first.
                assertEquals(pause == 0 ? 1 : 2, sessions.get(), crawl.output);
                assertTrue(content(crawl, site.url("/b")).endsWith("sid=s" + sessions.get()), crawl.output);
            }
        }
        sessions.set(0);
        // Here the login always answers 401 but still counts each attempt in sessions.
        try (TestSite site = site(0)) {
            site.handle("/login", ex -> {
                sessions.incrementAndGet();
                send(ex, 401, "text/plain", "no");
            });
            TestSite.Crawl crawl = crawl(dir, config("\"id\":\"fw\",\"startLinks\":[\"" + site.url("/a") + "\",\""
                + site.url("/b") + "\"]", "\"formAuth\":[{\"action\":\"" + site.url("/login") + "\",\"params\":{\"user\":\"me\"}}]"));
            for (String page : new String[] {"/a", "/b"}) {
                // Each start link fails with the same wrapped IOException naming the login URL and
                // status.
                assertEquals("java.io.IOException: Form login to " + site.url("/login") + " failed with HTTP status 401",
                             crawl.item(site.url(page)).get("error").getAsString());
            }
            // A failed login is not stamped, so the next fetch tries it again.
            assertEquals(2, sessions.get());
        }
    }

    @Test
    void smartFormLoginRunsItsStepsKeepsTheSessionForTheTtlAndGivesUpAfterThreeTries() throws Exception {
        for (long pause : new long[] {0, 400}) {
            sessions.set(0);
            // Holds the Cookie header seen on each visit to the login page, or "null" when none
            // was sent.
            List<String> loginPageCookies = new CopyOnWriteArrayList<>();
            // Counts password posts so that only the first one fails.
            AtomicInteger step2Posts = new AtomicInteger();
            try (TestSite site = site(pause)) {
                site.handle("/sso/login", ex -> {
                    loginPageCookies.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
                    // The page has a GET search form first and then the post form. The body that
                    // step1 expects shows the post form is submitted with its hidden csrf field
                    // and without the submit input's name.
                    send(ex, 200, "text/html", "<form action='/search'><input name='q'></form>"
                         + "<form method='post' action='step1'><input type='hidden' name='csrf' value='t'>"
                         + "<input name='username'><input type='submit' name='go' value='Go'></form>");
                }).handle("/sso/step1", ex -> {
                    // The step is answered by 302, so its next form is read from the page it leads to.
                    boolean ok = "csrf=t&username=me".equals(new String(ex.getRequestBody().readAllBytes(), UTF_8));
                    // The Location is set even on 403, but only a 302 makes it a redirect.
                    ex.getResponseHeaders().add("Location", "/sso/pass");
                    send(ex, ok ? 302 : 403, "text/html", "");
                }).page("/sso/pass", 200, "text/html", "<form method='post' action='step2'><input type='password' name='password'></form>")
                  .handle("/sso/step2", ex -> {
                      // The first password post fails with 500; the retry from the login link succeeds.
                      if (step2Posts.incrementAndGet() == 1) {
                          send(ex, 500, "text/plain", "busy");
                      } else {
                          // This answer is a form that submits itself by script. The empty third
                          // param map posts it as is, and /acs expects only the hidden
                          // SAMLResponse.
                          expect(ex, "password=secret", "<form method='post' action='/acs'><input type='hidden' "
                                 + "name='SAMLResponse' value='xyz'></form><script>document.forms[0].submit()</script>");
                      }
                  })
                  .handle("/acs", ex -> {
                      newSession(ex);
                      expect(ex, "SAMLResponse=xyz", "welcome");
                  });
                // There is one param map per form step: username, password, and an empty map for
                // the self-submitting form.
                String samlAuth = "{\"loginUrl\":\"" + site.url("/sso/login") + "\",\"ttl\":" + (pause == 0 ? 60000 : 300)
                                  + ",\"params\":[{\"username\":\"me\"},{\"password\":\"secret\"},{}]}";
                String start = "\"startLinks\":[\"" + site.url("/a") + "\"]";
                TestSite.Crawl crawl = crawl(dir, config("\"id\":\"s" + pause + "\"," + start, "\"samlAuth\":[" + samlAuth + "]"));
                // As with the plain form login, one session is expected without the pause and two
                // with it.
                assertEquals(pause == 0 ? 1 : 2, sessions.get(), crawl.output);
                assertTrue(content(crawl, site.url("/b")).endsWith("sid=s" + sessions.get()), crawl.output);
                // The retry opens the login page once more. After the TTL the cookie store is
                // cleared before the login runs again.
                assertEquals(Collections.nCopies(sessions.get() + 1, "null"), loginPageCookies);

                if (pause == 0) {
                    // The failed login is stamped too: /b is fetched without trying it again.
                    loginPageCookies.clear();
                    // The "oops" password makes every later step2 post answer 403. step2Posts is
                    // already past 1, so each of the three attempts fails.
                    crawl = crawl(dir, config("\"id\":\"sw\",\"startLinks\":[\"" + site.url("/a") + "\",\"" + site.url("/b")
                                  + "\"]", "\"samlAuth\":[" + samlAuth.replace("secret", "oops") + "]"));
                    assertEquals("java.io.IOException: Attempted form login to " + site.url("/sso/step2")
                                 + " 3 times and failed, giving up", crawl.item(site.url("/a")).get("error").getAsString());
                    // Each of the three attempts opens the login page once.
                    assertEquals(3, loginPageCookies.size());
                    // /b is fetched with no session, so the site's 403 ends its error text.
                    assertTrue(crawl.item(site.url("/b")).get("error").getAsString().endsWith("status: 403"), crawl.output);
                }
            }
        }
    }

    @Test
    void withoutCredentialsCookiesAreClearedBeforeEachRequest() throws Exception {
        try (TestSite site = new TestSite()) {
            site.handle("/set", ex -> {
                // /set hands out a cookie and links to /echo, which echoes the Cookie header it
                // receives.
                newSession(ex);
                send(ex, 200, "text/html", "<a href='/echo'>echo</a>");
            }).handle("/echo", ex -> send(ex, 200, "text/plain", "cookie " + ex.getRequestHeaders().getFirst("Cookie")));
            String start = "\"startLinks\":[\"" + site.url("/set") + "\"]";
            // A header missing on /echo concatenates as "null", so "cookie null" shows the cookie
            // from /set was not sent.
            assertEquals("cookie null", content(crawl(dir, config("\"id\":\"n1\"," + start, "")), site.url("/echo")));
            // With any credential, here Basic for another port, the session carries on.
            assertEquals("cookie sid=s2", content(crawl(dir, config("\"id\":\"n2\"," + start,
                "\"basicAuth\":[{\"host\":\"127.0.0.1\",\"port\":1,\"userName\":\"u\",\"password\":\"p\"}]")),
                site.url("/echo")));
        }
    }
}
