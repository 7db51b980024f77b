// Stand-in for the crawler host: the splitter of the fetch option "splitter", which breaks ZIP archives into their files.
package crawler.common.splitter;

import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Wants the listed MIME types; splits ZIP archives into one item per file entry, with the id
 * {@code <archive id>!/<entry name>}, and runs {@link HtmlParser} over the HTML/XML pages it wants.
 */
public class ZipSplitter implements Splitter {

    private static final Set<String> ZIP_TYPES = Set.of("application/zip", "application/x-zip-compressed");

    private final Set<String> mimeTypes;

    public ZipSplitter(String... mimeTypes) {
        this.mimeTypes = new HashSet<>(Arrays.asList(mimeTypes));
    }

    @Override
    public boolean shouldSplit(String id, String mimeType) {
        return mimeTypes.contains(mimeType);
    }

    @Override
    public List<Content> split(String id, String mimeType, Callable<InputStream> streamSource, CrawlConfig config) throws Exception {
        if (!ZIP_TYPES.contains(mimeType)) {
            throw new IOException("Cannot split " + mimeType + ": " + id);
        }
        final List<Content> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(streamSource.call())) {
            for (ZipEntry entry; null != (entry = zip.getNextEntry()); ) {
                if (!entry.isDirectory()) {
                    entries.add(new Content(id + "!/" + entry.getName(), Math.max(0, entry.getTime()), null, zip.readAllBytes()));
                }
            }
        }
        return entries;
    }

    @Override
    public ParsingComponent getParser() {
        return new HtmlParser();
    }
}
