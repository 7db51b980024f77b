// Stand-in for the crawler host: runs one crawl of a config file with its fetcher and prints each item as a JSON line.
package crawler.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.fetch.Fetcher;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: {@code java ... crawler.host.CrawlerMain config.json}
 * <p>
 * Creates the fetcher named by documents[0].document.fetch.type (a bare name is a class in
 * crawler.fetch.impl.http), validates the config, inits the fetcher, then fetches the start links
 * and the links of each item breadth-first, each URL once, within the global depth and maxItems
 * (absent or -1: no limit). Every item is one JSON line on the output; a failed fetch is a line
 * with "error" and the crawl goes on. lastModified, signature and links of each item are kept in
 * {@code <var.dir>/<id>-crawldb.json} and passed to the next run's fetches.
 */
public class CrawlerMain {

    private static final Logger LOG = LoggerFactory.getLogger(CrawlerMain.class);

    private static final String DEFAULT_FETCHER_PACKAGE = "crawler.fetch.impl.http.";
    private static final String UNMODIFIED = "Unmodified";
    private static final Gson   GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** What the crawl database keeps of one item. */
    static class CrawlDBEntry {
        long         lastModified;
        String       signature;
        List<String> links;
    }

    /** A URL waiting to be fetched, with its distance from the start links. */
    private static class Pending {
        final String url;
        final int    depth;

        Pending(String url, int depth) {
            this.url = url;
            this.depth = depth;
        }
    }

    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /**
     * Runs the crawl; returns 0 when it ran (even if some fetches failed), 1 when the config, the
     * fetcher or the crawl database failed, 2 on a usage error.
     */
    public static int run(String[] args, PrintStream out) {
        if (args.length != 1) {
            out.println("usage: java crawler.host.CrawlerMain config.json");
            return 2;
        }

        final CrawlConfig crawlConfig;
        try {
            crawlConfig = CrawlConfig.load(new File(args[0]));
        } catch (IOException | JsonParseException e) {
            out.println("config: cannot read " + args[0] + ": " + e.getMessage());
            return 1;
        }
        final String id = crawlConfig.getID();
        if (null == id || id.isEmpty()) {
            out.println("id: missing");
            return 1;
        }
        final CrawlConfig.View config = crawlConfig.getView();

        final Fetcher fetcher;
        try {
            fetcher = newFetcher(config.getString("type"));
        } catch (ReflectiveOperationException | RuntimeException e) {
            out.println("type: cannot create fetcher '" + config.getString("type") + "': " + e);
            return 1;
        }

        try {
            fetcher.validateConfig(config);
        } catch (CrawlConfigException e) {
            for (Map.Entry<String,String> error : new TreeMap<>(e.getErrors()).entrySet()) {
                out.println(error.getKey() + ": " + error.getValue());
            }
            return 1;
        } catch (RuntimeException e) {
            out.println("config: " + e.getMessage());
            return 1;
        }

        final File crawlDBFile = new File(getVarDir(), id + "-crawldb.json");
        try {
            final Map<String,CrawlDBEntry> crawlDB = readCrawlDB(crawlDBFile);
            fetcher.init(config);
            crawl(fetcher, config, crawlDB, out);
            writeCrawlDB(crawlDBFile, crawlDB);
        } catch (ComponentInitException e) {
            out.println("init: " + e.getMessage() + (null == e.getCause() ? "" : " (" + e.getCause() + ")"));
            return 1;
        } catch (IOException | JsonParseException e) {
            out.println("crawldb: " + crawlDBFile + ": " + e.getMessage());
            return 1;
        } finally {
            fetcher.shutdown();
        }
        return 0;
    }

    /**
     * A name without a dot is a class in crawler.fetch.impl.http; the class needs a public
     * no-argument constructor.
     */
    private static Fetcher newFetcher(String type) throws ReflectiveOperationException {
        if (null == type || type.isEmpty()) {
            throw new IllegalArgumentException("documents[0].document.fetch.type is missing");
        }
        final String className = type.contains(".") ? type : DEFAULT_FETCHER_PACKAGE + type;
        return Class.forName(className).asSubclass(Fetcher.class).getDeclaredConstructor().newInstance();
    }

    /**
     * The var.dir system property, set to "var" under the working directory when the JVM has
     * none; the folder is created.
     */
    private static File getVarDir() {
        String varDir = System.getProperty("var.dir");
        if (null == varDir) {
            varDir = new File("var").getAbsolutePath();
            System.setProperty("var.dir", varDir);
        }
        final File dir = new File(varDir);
        dir.mkdirs();
        return dir;
    }

    private static void crawl(Fetcher fetcher, CrawlConfig.View config, Map<String,CrawlDBEntry> crawlDB, PrintStream out) {
        final int maxDepth = config.getGlobalInteger("depth", -1);
        final int maxItems = config.getGlobalInteger("maxItems", -1);

        final Set<String>    seen  = new HashSet<>();
        final Queue<Pending> queue = new ArrayDeque<>();
        // Read after init: the fetcher normalizes the start links and adds its sitemaps to them.
        final Set<String> startLinks = Arrays.stream(config.getGlobalStringArray("startLinks", new String[0]))
                                             .filter(Objects::nonNull)
                                             .collect(Collectors.toCollection(TreeSet::new));
        for (String startLink : startLinks) {
            if (seen.add(startLink)) {
                queue.add(new Pending(startLink, 0));
            }
        }

        int items = 0;
        while (!queue.isEmpty() && (maxItems < 0 || items < maxItems)) {
            final Pending     pending = queue.poll();
            final CrawlDBEntry stored = crawlDB.get(pending.url);
            items++;

            final Collection<String> links;
            try {
                final Content content = fetcher.fetch(pending.url,
                                                      null == stored ? 0 : stored.lastModified,
                                                      null == stored ? null : stored.signature);
                seen.add(content.getId());
                out.println(GSON.toJson(describe(content)));

                if (UNMODIFIED.equals(content.getMessage()) && null != stored) {
                    // Nothing was downloaded, so the stored values and links stay valid.
                    crawlDB.put(content.getId(), stored);
                    links = null == stored.links ? List.of() : stored.links;
                } else {
                    final CrawlDBEntry entry = new CrawlDBEntry();
                    entry.lastModified = content.getLastModified();
                    entry.signature    = content.getSignature();
                    entry.links        = new ArrayList<>(new TreeSet<>(content.getLinks()));
                    crawlDB.put(content.getId(), entry);
                    links = entry.links;
                }
            } catch (Exception e) {
                LOG.debug("Fetch failed: {}", pending.url, e);
                final Map<String,Object> line = new LinkedHashMap<>();
                line.put("id", pending.url);
                line.put("error", e.getClass().getName() + ": " + e.getMessage());
                out.println(GSON.toJson(line));
                continue;
            }

            if (maxDepth < 0 || pending.depth < maxDepth) {
                for (String link : new TreeSet<>(links)) {
                    if (seen.add(link)) {
                        queue.add(new Pending(link, pending.depth + 1));
                    }
                }
            }
        }
    }

    /**
     * id, message, mimeType, fields, links, embedded ids, and the bytes as text ("content") for
     * text/*, *html* and *xml* types, else their count ("size"); absent values are left out.
     */
    private static Map<String,Object> describe(Content content) {
        final Map<String,Object> line = new LinkedHashMap<>();
        line.put("id", content.getId());
        line.put("message", content.getMessage());
        final String mimeType = getFirstString(content, "mimeType");
        line.put("mimeType", mimeType);
        line.put("fields", content.getFields());
        line.put("links", new TreeSet<>(content.getLinks()));
        line.put("embedded", content.getEmbeddedContent().stream().map(Content::getId).collect(Collectors.toList()));

        final byte[] raw = content.getRawContent();
        if (null != raw) {
            if (null != mimeType && (mimeType.startsWith("text/") || mimeType.contains("html") || mimeType.contains("xml"))) {
                line.put("content", new String(raw, getCharset(content)));
            } else {
                line.put("size", raw.length);
            }
        }
        return line;
    }

    private static String getFirstString(Content content, String field) {
        final List<Object> values = content.getFields().get(field);
        return null == values || values.isEmpty() || null == values.get(0) ? null : values.get(0).toString();
    }

    /**
     * The item's charSet field when the JVM supports it, else UTF-8.
     */
    private static Charset getCharset(Content content) {
        final String charSet = getFirstString(content, "charSet");
        try {
            if (null != charSet && Charset.isSupported(charSet)) {
                return Charset.forName(charSet);
            }
        } catch (IllegalArgumentException e) {
            LOG.debug("Bad charset name: {}", charSet);
        }
        return StandardCharsets.UTF_8;
    }

    private static Map<String,CrawlDBEntry> readCrawlDB(File file) throws IOException {
        if (!file.exists()) {
            return new LinkedHashMap<>();
        }
        final Map<String,CrawlDBEntry> crawlDB = GSON.fromJson(
            new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
            new TypeToken<LinkedHashMap<String,CrawlDBEntry>>() {}.getType());
        return null == crawlDB ? new LinkedHashMap<>() : crawlDB;
    }

    private static void writeCrawlDB(File file, Map<String,CrawlDBEntry> crawlDB) throws IOException {
        Files.write(file.toPath(), GSON.toJson(crawlDB).getBytes(StandardCharsets.UTF_8));
    }
}
