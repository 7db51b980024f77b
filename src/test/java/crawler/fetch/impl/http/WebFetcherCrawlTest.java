/*
 * Runs crawls with the HTTP fetcher end to end. One crawls a small TestSite and checks link
 * normalization, a 404 error item, and a CSV's raw content, type and charset. The other checks
 * that config validation reports bad options and duplicate start links with a nonzero exit code.
 */
package crawler.fetch.impl.http;

import static crawler.host.TestSite.config;
import static crawler.host.TestSite.crawl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import crawler.host.TestSite;

import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebFetcherCrawlTest {

    @TempDir
    Path dir;

    /**
     * Sorts the item's links into a set so comparisons ignore order. An item without a "links"
     * array makes the forEach throw.
     */
    private static Set<String> links(JsonObject item) {
        Set<String> links = new TreeSet<>();
        item.getAsJsonArray("links").forEach(link -> links.add(link.getAsString()));
        return links;
    }

    @Test
    void crawlsASiteWithItsNormalizedLinksErrorsAndRawItems() throws Exception {
        try (TestSite site = new TestSite()) {
            // The links are a fragment to strip, a ../sub/./x.html that resolves to /sub/x.html at
            // the root, a mailto link that is not kept, and a CSV file.
            site.page("/index.html", 200, "text/html",
                      "<html><body><a href='page2.html#top'>2</a> <a href='../sub/./x.html'>x</a>"
                      + " <a href='mailto:me@example.com'>m</a> <a href='data.csv'>csv</a></body></html>")
                .page("/page2.html", 200, "text/html; charset=UTF-8", "<html><body><a href='/index.html'>home</a></body></html>")
                .page("/data.csv", 200, "text/csv; charset=ISO-8859-1", "a;b\n1;2\n");
            TestSite.Crawl crawl = crawl(dir, config(
                "\"id\":\"site\",\"startLinks\":[\"" + site.url("/index.html") + "\"]", ""));

            assertEquals(0, crawl.exitCode, crawl.output);
            // The mailto link is missing from the expected set.
            assertEquals(Set.of(site.url("/page2.html"), site.url("/sub/x.html"), site.url("/data.csv")),
                         links(crawl.item(site.url("/index.html"))));
            JsonObject page2 = crawl.item(site.url("/page2.html"));
            // The charset parameter is cut from mimeType.
            assertEquals("text/html", page2.get("mimeType").getAsString());
            assertEquals(Set.of(site.url("/index.html")), links(page2));
            assertTrue(page2.get("content").getAsString().contains("home"));

            // /sub/x.html is not served, so the site answers 404 and the item carries the error.
            assertTrue(crawl.item(site.url("/sub/x.html")).get("error").getAsString().contains("Non-OK HTTP status: 404"));

            JsonObject csv = crawl.item(site.url("/data.csv"));
            assertEquals("a;b\n1;2\n", csv.get("content").getAsString());
            // mimeType and charSet are both split out of the header "text/csv;
            // charset=ISO-8859-1".
            assertEquals("text/csv", csv.getAsJsonObject("fields").getAsJsonArray("mimeType").get(0).getAsString());
            assertEquals("ISO-8859-1", csv.getAsJsonObject("fields").getAsJsonArray("charSet").get(0).getAsString());
            // There are four items: index, page2, the x.html error and the CSV. page2's link back
            // to /index.html does not add a second item.
            assertEquals(4, crawl.items.size());
        }
    }

    @Test
    void validateConfigReportsBadOptionsAndDuplicatedStartLinks() throws Exception {
        // maxSizeBytes 0 is outside the allowed -1 or > 0, and the error is printed under the
        // option's name.
        TestSite.Crawl tooSmall = crawl(dir, config("\"id\":\"v1\",\"startLinks\":[\"http://127.0.0.1:1/\"]", "\"maxSizeBytes\":0"));
        assertNotEquals(0, tooSmall.exitCode);
        assertTrue(tooSmall.output.contains("maxSizeBytes: maxSizeBytes must be either -1 or > 0"), tooSmall.output);

        // The two start links differ only in scheme case and fragment, so they count as
        // duplicates.
        TestSite.Crawl bad = crawl(dir, config(
            "\"id\":\"v2\",\"startLinks\":[\"http://127.0.0.1:1/a\",\"HTTP://127.0.0.1:1/a#x\"]",
            "\"timeoutMS\":0,\"defaultCharSet\":\"no-such-charset\""));
        assertNotEquals(0, bad.exitCode);
        assertTrue(bad.output.contains("timeoutMS: timeoutMS must be > 0"), bad.output);
        assertTrue(bad.output.contains("defaultCharSet: Unsupported defaultCharSet: 'no-such-charset'"), bad.output);
        assertTrue(bad.output.contains("startLinks: Duplicated startLink:http://127.0.0.1:1/a"), bad.output);
        // The output holds no JSON object, so no item was printed for the invalid config.
        assertFalse(bad.output.contains("{"), bad.output);
    }
}
