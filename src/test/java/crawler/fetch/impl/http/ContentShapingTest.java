/*
 * Checks how a crawl reshapes what it fetched: recrawls that spot unchanged pages, the size cap,
 * include and exclude filters with their effect on link extraction, and fields filled from
 * selectors. Each test serves fixed responses from a TestSite and asserts on the item JSON. PAGE
 * is the HTML the filter and field tests share.
 */
package crawler.fetch.impl.http;

import static crawler.fetch.impl.http.LinkDiscoveryTest.links;
import static crawler.fetch.impl.http.LinkDiscoveryTest.start;
import static crawler.host.TestSite.config;
import static crawler.host.TestSite.crawl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import crawler.host.TestSite;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentShapingTest {

    /**
     * Head with title; h1; div#main with p.note (link /in.html) and p.ad (link /ad.html); div#nav
     * (link /nav.html); footer with class note and id f; a two-item ul.
     */
    private static final String PAGE = "<html><head><title>T</title></head><body><h1>Head</h1>"
        + "<div id='main'><p class='note'>kept <a href='/in.html'>in</a></p><p class='ad'>ad <a href='/ad.html'>x</a></p></div>"
        + "<div id='nav'><a href='/nav.html'>nav</a></div><footer class='note' id='f'>foot</footer><ul><li>a</li><li>b</li></ul></body></html>";

    @TempDir
    Path dir;

    @Test
    void recrawlGivesUnmodifiedOn304SameETagOrLastModifiedElseNewContent() throws Exception {
        try (TestSite site = new TestSite()) {
            AtomicInteger version = new AtomicInteger();
            String[] paths = {"/304", "/etag", "/lm", "/changed"};
            for (String path : paths) {
                // Each path sends a fixed validator, as an ETag for /etag and as Last-Modified for
                // the rest. /changed then overwrites Last-Modified with seconds ending in its
                // request count, 31 on the first crawl and 32 on the second, and its body reports
                // that count.
                site.handle(path, ex -> {
                    boolean conditional = null != ex.getRequestHeaders().getFirst("If-Modified-Since");
                    ex.getResponseHeaders().set(path.equals("/etag") ? "ETag" : "Last-Modified", "Tue, 15 Nov 1994 08:12:31 GMT");
                    if (path.equals("/changed")) {
                        ex.getResponseHeaders().set("Last-Modified", "Tue, 15 Nov 1994 08:12:3" + version.incrementAndGet() + " GMT");
                    }
                    // Only /304 answers 304, and only to a request carrying If-Modified-Since.
                    // /etag and /lm always answer 200 with an unchanged validator, so the crawler
                    // has to notice the match itself.
                    boolean unmodified = conditional && path.equals("/304");
                    TestSite.send(ex, unmodified ? 304 : 200, "text/plain", unmodified ? "" : "version " + version.get());
                });
            }
            // Both crawls use this config, id and directory, so the second is a recrawl of the
            // first.
            String config = config(start("re", site.url(paths[0]), site.url(paths[1]), site.url(paths[2]), site.url(paths[3])), "");

            assertFalse(crawl(dir, config).output.contains("Unmodified"));
            TestSite.Crawl second = crawl(dir, config);
            for (int i = 0; i < 3; i++) {
                assertEquals("Unmodified", second.item(site.url(paths[i])).get("message").getAsString(), second.output);
            }
            assertEquals("version 2", second.item(site.url("/changed")).get("content").getAsString());
        }
    }

    @Test
    void maxSizeBytesMakesLargerResponsesTooLargeUnlessMinusOne() throws Exception {
        try (TestSite site = new TestSite()) {
            // 4194305 is one byte more than 4 MiB (4194304), enough to go over the limit the first
            // crawl runs with.
            site.page("/big", 200, "application/octet-stream", "x".repeat(4194305));

            assertEquals("Too large", crawl(dir, config(start("z1", site.url("/big")), "")).item(site.url("/big")).get("message").getAsString());
            JsonObject unlimited = crawl(dir, config(start("z2", site.url("/big")), "\"maxSizeBytes\":-1")).item(site.url("/big"));
            assertEquals(4194305, unlimited.get("size").getAsInt());
            assertFalse(unlimited.has("message"));
        }
    }

    @Test
    void filtersKeepIncludedDropExcludedAndItsLinksUnlessScrapedBefore() throws Exception {
        try (TestSite site = new TestSite()) {
            site.page("/", 200, "text/html", PAGE);

            // With no root tags, filtering covers the whole page. The title goes, leaving an empty
            // head; p.ad survives inside the included div#main; the footer stays through its note
            // class; every a is removed. Links were scraped first, so all three still count.
            JsonObject a = crawl(dir, config(start("f1", site.url("/")), "\"includeTagIDs\":[\"main\"],\"includeTagClasses\":[\"note\"],"
                                             + "\"excludeTags\":[\"a\"],\"scrapeLinksBeforeFiltering\":true")).item(site.url("/"));
            String content = a.get("content").getAsString();
            assertTrue(content.contains("<head></head>") && content.contains("kept") && content.contains("class=\"ad\"")
                       && content.contains("foot") && !content.contains("nav") && !content.contains("<a "), content);
            assertEquals(Set.of(site.url("/in.html"), site.url("/ad.html"), site.url("/nav.html")), links(a));

            // Rooted at body, so the title is untouched while the uncovered h1 goes. The footer is
            // included by tag but excluded by id, and exclusion wins; "li + li" drops only the
            // second item. Links come from the filtered page, leaving /in.html.
            JsonObject b = crawl(dir, config(start("f2", site.url("/")), "\"includeSelectors\":[\"div#main p\"],\"includeTags\":[\"ul\",\"footer\"],"
                                             + "\"excludeSelectors\":[\"li + li\"],\"excludeTagClasses\":[\"ad\"],\"excludeTagIDs\":[\"f\"],"
                                             + "\"filteringRootTags\":[\"body\"]")).item(site.url("/"));
            content = b.get("content").getAsString();
            assertTrue(content.contains("<title>T</title>") && content.contains("kept") && content.contains("<li>a</li>")
                       && !content.contains("<li>b</li>") && !content.contains("class=\"ad\"") && !content.contains("Head")
                       && !content.contains("foot"), content);
            assertEquals(Set.of(site.url("/in.html")), links(b));
        }
    }

    @Test
    void fieldSelectorsPutTheTextOfMatchesInFieldsNamedBySelector() throws Exception {
        try (TestSite site = new TestSite()) {
            site.page("/", 200, "text/html", PAGE);
            // Field keys are the tag, "#" plus the id, "." plus the class, or the selector as
            // given. Each value holds the text of every match in page order, including the link
            // text inside p.note. A selector with no match adds no key.
            JsonObject fields = crawl(dir, config(start("s", site.url("/")), "\"tagFields\":[\"h1\"],\"tagIDFields\":[\"nav\"],"
                                                  + "\"tagClassFields\":[\"note\"],\"selectorFields\":[\"ul > li\",\"span.none\"]"))
                .item(site.url("/")).getAsJsonObject("fields");
            assertEquals("[\"Head\"]", fields.get("h1").toString());
            assertEquals("[\"nav\"]", fields.get("#nav").toString());
            assertEquals("[\"kept in\",\"foot\"]", fields.get(".note").toString());
            assertEquals("[\"a\",\"b\"]", fields.get("ul > li").toString());
            assertNull(fields.get("span.none"));
        }
    }
}
