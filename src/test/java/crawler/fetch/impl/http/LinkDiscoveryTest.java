/*
 * Crawls a local TestSite and checks which links the fetcher records for a page. The cases cover
 * robots.txt rules and crawl delay, sitemap and sitemap-index expansion, redirect targets that get
 * refused, meta-refresh handling, and link extraction from HTML, frames and feeds under the
 * URL-shaping options. Each test registers pages or handlers on the site, then runs crawl with a
 * config built from a global JSON fragment and a fetcher-option fragment. It then reads the
 * per-URL JSON items from the returned Crawl.
 */
package crawler.fetch.impl.http;

import static crawler.host.TestSite.config;
import static crawler.host.TestSite.crawl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import crawler.host.TestSite;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkDiscoveryTest {

    @TempDir
    Path dir;

    /**
     * Collects the item's "links" array into a TreeSet so comparisons with Set.of ignore order and
     * duplicates. An item without "links" makes getAsJsonArray return null, and the forEach then
     * throws.
     */
    static Set<String> links(JsonObject item) {
        Set<String> links = new TreeSet<>();
        item.getAsJsonArray("links").forEach(link -> links.add(link.getAsString()));
        return links;
    }

    static String start(String id, String... urls) {
        return "\"id\":\"" + id + "\",\"depth\":0,\"startLinks\":[\"" + String.join("\",\"", urls) + "\"]";
    }

    @Test
    void robotsTxtDropsDisallowedLinksAndItsCrawlDelayWaits() throws Exception {
        try (TestSite site = new TestSite()) {
            // Records when each page was served so the gap between the two fetches can be
            // measured. The map is concurrent because the handlers run on the server's threads,
            // not on the test thread.
            Map<String,Long> times = new ConcurrentHashMap<>();
            // The Disallow rule and the one-second Crawl-delay sit in the group for the agent name
            // as written. The assertions below expect the crawler to apply this group.
            site.page("/robots.txt", 200, "text/plain", "User-agent: ixsadex-anda\nDisallow: /private\nCrawl-delay: 1\n");
            for (String path : new String[] {"/", "/open.html"}) {
                // Both pages carry the same two links, so /open.html is found from / and fetched
                // after it.
                site.handle(path, ex -> {
                    times.put(path, System.nanoTime());
                    TestSite.send(ex, 200, "text/html", "<a href='/private/x.html'>p</a><a href='/open.html'>o</a>");
                });
            }
            // This crawl leaves the depth unset and obeys robots.txt by default. /open.html is
            // still fetched, since its arrival time is read below.
            TestSite.Crawl obeyed = crawl(dir, config("\"id\":\"r1\",\"startLinks\":[\"" + site.url("/") + "\"]", ""));
            assertEquals(Set.of(site.url("/open.html")), links(obeyed.item(site.url("/"))), obeyed.output);
            // Crawl-delay 1 requires at least one second between the two fetches. The bound of
            // 900_000_000 ns (0.9 s) leaves a margin for timer granularity.
            assertTrue(times.get("/open.html") - times.get("/") >= 900_000_000L);

            // A new id and obeyRobots false keep the disallowed link too. Depth 0 fetches only the
            // start page.
            JsonObject ignored = crawl(dir, config(start("r2", site.url("/")), "\"obeyRobots\":false")).item(site.url("/"));
            assertEquals(Set.of(site.url("/open.html"), site.url("/private/x.html")), links(ignored));
        }
    }

    @Test
    void sitemapsLinkTheirValidatedURLsAndIndexesAreFollowedOnce() throws Exception {
        try (TestSite site = new TestSite()) {
            Map<String,Integer> hits = new ConcurrentHashMap<>();
            // In the template, %1$s is the root element, %2$s the entry element, and %3$s and %4$s
            // the locations. The third entry repeats %3$s, so every generated file lists its first
            // URL twice.
            String xml = "<?xml version='1.0' encoding='UTF-8'?><%1$s xmlns='http://www.sitemaps.org/schemas/sitemap/0.9'>"
                         + "<%2$s><loc>%3$s</loc></%2$s><%2$s><loc>%4$s</loc></%2$s><%2$s><loc>%3$s</loc></%2$s></%1$s>";
            // The index lists a.xml, b.xml and then a.xml again, so a child sitemap that is
            // followed only once shows as a hit count of 1.
            site.page("/index.xml", 200, "application/xml", String.format(xml, "sitemapindex", "sitemap", site.url("/a.xml"), site.url("/b.xml")));
            // a.xml yields /p1.html#top, /excluded.html, /p1.html#top, and b.xml yields /p2.html,
            // /p1.html, /p2.html. The hits map counts requests per child sitemap.
            for (String[] map : new String[][] {{"/a.xml", "/p1.html#top", "/excluded.html"}, {"/b.xml", "/p2.html", "/p1.html"}}) {
                site.handle(map[0], ex -> {
                    hits.merge(map[0], 1, Integer::sum);
                    TestSite.send(ex, 200, "text/xml", String.format(xml, "urlset", "url", site.url(map[1]), site.url(map[2])));
                });
            }
            // With no start links, the sitemapURLs option is the only source of URLs. The
            // "excluded" regex drops /excluded.html.
            TestSite.Crawl crawl = crawl(dir, config("\"id\":\"s\",\"depth\":0,\"startLinks\":[],\"excludeRegexes\":[\"excluded\"]",
                                                     "\"sitemapURLs\":[\"" + site.url("/index.xml") + "\"]"));
            JsonObject sitemap = crawl.item(site.url("/index.xml"));
            assertEquals("Sitemap", sitemap.get("message").getAsString());
            // The links land on the index's item. #top is stripped, the excluded URL is dropped,
            // and the repeats across both child sitemaps collapse to two URLs.
            assertEquals(Set.of(site.url("/p1.html"), site.url("/p2.html")), links(sitemap));
            assertEquals(Map.of("/a.xml", 1, "/b.xml", 1), hits);
        }
    }

    @Test
    void redirectsAreFollowedUnlessRobotsOrTheLinkCheckerRefuseTheTarget() throws Exception {
        try (TestSite site = new TestSite()) {
            // robots.txt disallows /private for every agent. The three targets are all served
            // normally, so a refusal can only come from validating the redirect.
            site.page("/robots.txt", 200, "text/plain", "User-agent: *\nDisallow: /private\n")
                .page("/new.html", 200, "text/html", "new page")
                .page("/private/x.html", 200, "text/html", "private")
                .page("/excluded.html", 200, "text/html", "excluded");
            // Each handler answers 302 with a relative Location. /old leads to an allowed page,
            // while the other two lead to targets refused by robots.txt and by excludeRegexes.
            for (String[] redirect : new String[][] {{"/old", "/new.html"}, {"/to-private", "/private/x.html"}, {"/to-excluded", "/excluded.html"}}) {
                site.handle(redirect[0], ex -> {
                    ex.getResponseHeaders().set("Location", redirect[1]);
                    TestSite.send(ex, 302, null, "");
                });
            }

            TestSite.Crawl crawl = crawl(dir, config(start("rd", site.url("/old"), site.url("/to-private"), site.url("/to-excluded"))
                                                     + ",\"excludeRegexes\":[\"excluded\"]", ""));
            // The followed redirect is recorded under the target URL with the target's body.
            assertEquals("new page", crawl.item(site.url("/new.html")).get("content").getAsString());
            // A refused redirect leaves an error on the requesting URL, naming the target resolved
            // to an absolute URL.
            assertTrue(crawl.item(site.url("/to-private")).get("error").getAsString()
                           .endsWith("Redirect to invalid URL: " + site.url("/private/x.html")), crawl.output);
            assertTrue(crawl.item(site.url("/to-excluded")).get("error").getAsString().contains("Redirect to invalid URL"));
        }
    }

    @Test
    void metaRefreshIsFollowedWhenRespectedAndALoopIsAnError() throws Exception {
        try (TestSite site = new TestSite()) {
            // The refresh has a 0 delay and a relative URL. /loop.html refreshes to itself.
            site.page("/refresh.html", 200, "text/html",
                      "<html><head><meta http-equiv='refresh' content='0; url=target.html'></head><body>old</body></html>")
                .page("/target.html", 200, "text/html", "target")
                .handle("/loop.html", ex -> { // closed: no Nagle delay on its body
                    ex.getResponseHeaders().set("Connection", "close");
                    TestSite.send(ex, 200, "text/html", "<html><head><meta http-equiv='refresh' content='0; url=loop.html'></head></html>");
                });
            // respectMetaEquivRedirects is what makes the fetcher follow the refresh at all.
            TestSite.Crawl respected = crawl(dir, config(start("m1", site.url("/refresh.html"), site.url("/loop.html")),
                                                         "\"respectMetaEquivRedirects\":true"));
            assertEquals("target", respected.item(site.url("/target.html")).get("content").getAsString());
            assertTrue(respected.item(site.url("/loop.html")).get("error").getAsString()
                           .contains("Infinite '<meta http-equiv=\"refresh\" />' redirect loop"), respected.output);
            // Only the target page and the loop error remain, so /refresh.html yields no item of
            // its own once its refresh is followed.
            assertEquals(2, respected.items.size());

            // Without the option, the refresh page is kept as fetched, with its own body text.
            TestSite.Crawl kept = crawl(dir, config(start("m2", site.url("/refresh.html")), ""));
            assertTrue(kept.item(site.url("/refresh.html")).get("content").getAsString().contains("old"));
        }
    }

    @Test
    void linksFromAnchorsLinkElementsFramesAndFeedsShapedByOptions() throws Exception {
        try (TestSite site = new TestSite()) {
            // The page sits in /dir. It has a relative stylesheet link, an anchor going up with a
            // query and a fragment, an absolute iframe, an excluded link, and an href containing a
            // space.
            site.page("/dir/index.html", 200, "text/html", "<html><head><link rel='stylesheet' href='style.css'></head>"
                      + "<body><a href='../up?q=1#frag'>u</a><iframe src='/if/x'></iframe><a href='/skip.html'>s</a><a href='../a b'>b</a></body></html>")
                .page("/frames.html", 200, "text/html", "<html><frameset><frame src='f.html'></frameset></html>")
                .page("/feed", 200, "application/rss+xml", "<rss><channel><link>" + site.url("/news") + "</link></channel></rss>")
                .page("/atom", 200, "application/atom+xml", "<feed xmlns='http://www.w3.org/2005/Atom'><link href='entry.html'/></feed>");
            // The "skip" regex removes /skip.html from the discovered links.
            String globals = start("l1", site.url("/dir/index.html"), site.url("/frames.html"), site.url("/feed"), site.url("/atom"))
                             + ",\"excludeRegexes\":[\"skip\"]";

            TestSite.Crawl crawl = crawl(dir, config(globals, ""));
            // By default ../up is resolved against /dir/ to /up, the query is kept and the
            // fragment is dropped. The space becomes %20, and the link element and the iframe
            // count as links.
            assertEquals(Set.of(site.url("/up?q=1"), site.url("/dir/style.css"), site.url("/if/x"), site.url("/a%20b")),
                         links(crawl.item(site.url("/dir/index.html"))), crawl.output);
            // A frame src resolves against /frames.html to /f.html.
            assertEquals(Set.of(site.url("/f.html")), links(crawl.item(site.url("/frames.html"))));
            // An RSS link is taken from the element text. An Atom link is taken from its href,
            // resolved against /atom.
            assertEquals(Set.of(site.url("/news")), links(crawl.item(site.url("/feed"))));
            assertEquals(Set.of(site.url("/entry.html")), links(crawl.item(site.url("/atom"))));

            // The same globals are reused under a new id, with options that append a slash, drop
            // queries and keep anchors.
            JsonObject shaped = crawl(dir, config(globals.replace("l1", "l2"), "\"appendTrailingSlashToLinks\":true,"
                                                  + "\"discardLinkURLQueries\":true,\"discardLinkURLAnchors\":false")).item(site.url("/dir/index.html"));
            // For example, ../up?q=1#frag loses its query and gains a slash before the kept
            // fragment, giving /up/#frag. /if/x and /a%20b gain a slash too, while /dir/style.css
            // is expected unchanged.
            assertEquals(Set.of(site.url("/up/#frag"), site.url("/dir/style.css"), site.url("/if/x/"), site.url("/a%20b/")), links(shaped));
        }
    }
}
