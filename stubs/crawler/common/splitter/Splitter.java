// Stand-in for the crawler host: a component that breaks a container resource (archive, feed, ...) into items.
package crawler.common.splitter;

import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

public interface Splitter {

    boolean shouldSplit(String id, String mimeType);

    /**
     * Opens the resource through streamSource only when it needs the bytes, and closes that
     * stream itself.
     */
    List<Content> split(String id, String mimeType, Callable<InputStream> streamSource, CrawlConfig config) throws Exception;

    /**
     * The parser run over parseable (HTML/XML) items the splitter wants.
     */
    ParsingComponent getParser();
}
