/*
 * Checks the splitter option. A ZIP response becomes a Container item listing its entries, and an
 * HTML response listed as a splitter type gains parser fields. The zip helper builds archives in
 * memory, and archive serves one with a limit on successful requests, so a second request to the
 * same URL can be made to fail. The first test also calls WebFetcher directly to read the bytes of
 * each split file.
 */
package crawler.fetch.impl.http;

import static crawler.host.TestSite.config;
import static crawler.host.TestSite.crawl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpHandler;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.host.TestSite;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SplitterTest {

    @TempDir
    Path dir;

    /** A ZIP of the files name1, text1, name2, text2, ... */
    private static byte[] zip(String... files) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the archive's end records, so the bytes are read only after
        // the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry(files[i]));
                zip.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** Serves the archive with 200 to the first `ok` requests (-1: all), then 500. */
    private static HttpHandler archive(byte[] body, int ok) {
        // The counter belongs to each handler, so every URL keeps its own limit.
        AtomicInteger requests = new AtomicInteger();
        return exchange -> {
            // With ok = 1, the first request gets the archive and every later one gets 500. With
            // ok = -1, the count is skipped and every request succeeds.
            if (ok >= 0 && requests.incrementAndGet() > ok) {
                TestSite.send(exchange, 500, "text/plain", "gone");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            // The length is given explicitly because the body is raw bytes rather than text.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    @Test
    void archivesBecomeContainersOfTheirFilesAndAFailedSecondRequestIsAnError() throws Exception {
        try (TestSite site = new TestSite()) {
            // Two entries, one of them in a subdirectory, so the embedded paths keep the
            // directory.
            byte[] good = zip("a.txt", "alpha", "sub/b.html", "<p>beta</p>");
            site.page("/index.html", 200, "text/html",
                      "<a href='b.zip'>b</a><a href='z.zip'>z</a>")
                .handle("/b.zip", archive(good, 1)).handle("/z.zip", archive(good, -1));
            String json = config("\"id\":\"zip\",\"startLinks\":[\"" + site.url("/index.html") + "\"]",
                                 "\"timeoutMS\":3000,\"splitter\":[\"application/zip\"]");
            TestSite.Crawl crawl = crawl(dir, json);

            assertEquals(0, crawl.exitCode, crawl.output);
            String z = site.url("/z.zip");
            JsonObject container = crawl.item(z);
            assertEquals("Container", container.get("message").getAsString());
            // Each embedded URL is the archive URL, then "!/", then the entry path, in archive
            // order.
            assertEquals("[\"" + z + "!/a.txt\",\"" + z + "!/sub/b.html\"]", container.get("embedded").toString());
            // b.zip ends in an error once its second request gets 500.
            assertTrue(crawl.item(site.url("/b.zip")).get("error").getAsString().endsWith("Non-OK HTTP status: 500"), crawl.output);

            // The fetcher is built from the same config. shutdown sits in finally so it runs even
            // when an assertion fails.
            WebFetcher fetcher = new WebFetcher();
            fetcher.init(CrawlConfig.fromJson(json).getView());
            try {
                // The entries come back in the order the zip call wrote them, so index 0 is a.txt
                // and index 1 is sub/b.html.
                List<Content> files = fetcher.fetch(z, 0, null).getEmbeddedContent();
                assertEquals("alpha", new String(files.get(0).getRawContent(), StandardCharsets.UTF_8));
                assertEquals("<p>beta</p>", new String(files.get(1).getRawContent(), StandardCharsets.UTF_8));
            } finally {
                fetcher.shutdown();
            }
        }
    }

    @Test
    void theSplittersParserAddsItsFieldsAndMetadataToAPage() throws Exception {
        try (TestSite site = new TestSite()) {
            site.page("/p.html", 200, "text/html; charset=UTF-8",
                      "<html><head><title>Tea</title></head><body><a href='q.html'>Green tea</a></body></html>")
                .page("/r.html", 200, "text/html", "<meta http-equiv='refresh' content='0;url=z.zip'>")
                .handle("/z.zip", archive(zip("a.txt", "alpha"), -1));
            // Depth 0 means q.html is only recorded as a link. The refresh to the archive is
            // followed because respectMetaEquivRedirects is set.
            TestSite.Crawl crawl = crawl(dir, config(
                "\"id\":\"parse\",\"depth\":0,\"startLinks\":[\"" + site.url("/p.html") + "\",\"" + site.url("/r.html") + "\"]",
                "\"respectMetaEquivRedirects\":true,\"splitter\":[\"text/html\",\"application/zip\"]"));

            JsonObject page = crawl.item(site.url("/p.html"));
            assertEquals("[\"" + site.url("/q.html") + "\"]", page.get("links").toString());
            assertTrue(page.get("content").getAsString().contains("Green tea"), crawl.output);
            JsonObject fields = page.getAsJsonObject("fields");
            // Field values are JSON arrays. body_t holds the title and the anchor text joined by a
            // space.
            assertEquals("[\"Tea\"]", fields.get("title_t").toString());
            assertEquals("[\"Tea Green tea\"]", fields.get("body_t").toString());
            // Both Content-Type and mimeType hold the type without the charset parameter sent in
            // the header.
            assertEquals("[\"text/html\"]", fields.get("Content-Type").toString());
            assertEquals("[\"text/html\"]", fields.get("mimeType").toString());
            // A page refreshing to an archive gives the archive's container, not a parse of it.
            assertEquals("Container", crawl.item(site.url("/z.zip")).get("message").getAsString(), crawl.output);
        }
    }
}
