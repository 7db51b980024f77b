// Stand-in for the crawler host: the contract every fetch component implements.
package crawler.fetch;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

public interface Fetcher {

    /**
     * Prepares the fetcher for a crawl; it may rewrite global options such as startLinks.
     */
    void init(CrawlConfig.View config) throws ComponentInitException;

    /**
     * Fetches one item; lastModified (0 when unknown) and signature (null when unknown) come from
     * the previous crawl of the same id.
     */
    Content fetch(String id, long lastModified, String signature) throws Exception;

    void shutdown();

    void validateConfig(CrawlConfig.View config) throws CrawlConfigException;
}
