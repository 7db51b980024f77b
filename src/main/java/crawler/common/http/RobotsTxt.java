package crawler.common.http;

import crawlercommons.robots.BaseRobotRules;
import crawlercommons.robots.SimpleRobotRules;
import crawlercommons.robots.SimpleRobotRules.RobotRulesMode;
import crawlercommons.robots.SimpleRobotRulesParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * robots.txt rules for the fetcher's user agent. Each host's robots.txt is fetched once, on first
 * use, and its rules kept for the life of this object.
 */
public class RobotsTxt {

    private static final Logger LOG = LoggerFactory.getLogger(RobotsTxt.class);

    private final UserAgent               userAgent;
    private final SimpleRobotRulesParser  parser = new SimpleRobotRulesParser();
    /** Rules by "scheme://host:port". */
    private final Map<String,BaseRobotRules> rules     = new ConcurrentHashMap<>();
    /** One lock per host, so a host's robots.txt is fetched by only one thread. */
    private final Map<String,Object>      fetchLocks = new ConcurrentHashMap<>();
    /** Time (ms) of the last fetch from each host that has a Crawl-Delay. */
    private final Map<String,Long>        lastFetch  = new ConcurrentHashMap<>();

    public RobotsTxt(final UserAgent userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Whether the host's robots.txt lets the user agent fetch url.
     */
    public boolean isAllowed(final String url,
                             final CloseableHttpClient client,
                             final ExecutorService exec,
                             final int timeoutMS) throws MalformedURLException {
        // A url that java.net.URL rejects throws before anything is fetched.
        return getRules(new URL(url), client, exec, timeoutMS).isAllowed(url);
    } // isAllowed

    /**
     * Sleeps until the host's Crawl-Delay has passed since the last fetch from it, then counts
     * this as the host's latest fetch. Hosts without a Crawl-Delay are not delayed.
     */
    public void delay(final String url,
                      final CloseableHttpClient client,
                      final ExecutorService exec,
                      final int timeoutMS) throws InterruptedException, MalformedURLException {
        final URL            u         = new URL(url);
        final BaseRobotRules hostRules = getRules(u, client, exec, timeoutMS);
        // crawler-commons gives the delay in milliseconds.
        final long           crawlDelay = hostRules.getCrawlDelay();
        if (crawlDelay <= 0) {
            return;
        }
        // Each caller reserves the next free slot for the host, so concurrent threads are spaced
        // crawlDelay apart without holding a lock while they sleep.
        final long now = System.currentTimeMillis();
        // The first call for a host stores now and does not wait. Later calls take max(now, last
        // slot + delay): with a delay of 2000, a last slot of 10000 and now at 10500, the slot is
        // 12000 and the wait is 1500.
        final long slot = lastFetch.merge(hostKey(u), now,
                                          (last, current) -> Math.max(current, last + crawlDelay));
        final long wait = slot - now;
        if (wait > 0) {
            Thread.sleep(wait);
        }
    } // delay

    private BaseRobotRules getRules(final URL url,
                                    final CloseableHttpClient client,
                                    final ExecutorService exec,
                                    final int timeoutMS) {
        final String key = hostKey(url);
        // Hosts with cached rules skip the lock. The second lookup under the lock stops two
        // threads from fetching the same host.
        BaseRobotRules hostRules = rules.get(key);
        if (null == hostRules) {
            // Lock objects, like the rules, are kept for the life of this object.
            synchronized (fetchLocks.computeIfAbsent(key, k -> new Object())) {
                hostRules = rules.get(key);
                if (null == hostRules) {
                    hostRules = fetchRules(key + "/robots.txt", client, exec, timeoutMS);
                    rules.put(key, hostRules);
                }
            }
        }
        return hostRules;
    } // getRules

    /**
     * A robots.txt that can't be fetched allows everything; other failed statuses are judged by
     * the parser.
     */
    private BaseRobotRules fetchRules(final String robotsURL,
                                      final CloseableHttpClient client,
                                      final ExecutorService exec,
                                      final int timeoutMS) {
        final HttpGet req = new HttpGet(robotsURL);
        try {
            final HttpResponse resp   = HttpClientUtil.request(client, req, new BasicHttpContext(), exec, timeoutMS);
            final int          status = resp.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK != status) {
                LOG.debug("robots.txt status {}: [ {} ]", status, robotsURL);
                // The parser decides from the status code what a failed fetch allows.
                return parser.failedFetch(status);
            }
            final byte[] content     = HttpClientUtil.readEntity(req, resp, exec, timeoutMS);
            final Header contentType = resp.getFirstHeader(HttpHeaders.CONTENT_TYPE);
            return parser.parseContent(robotsURL, content,
                                       (null == contentType ? null : contentType.getValue()),
                                       Collections.singleton(getRobotName()));
        } catch (Exception e) {
            // These allow-all rules are cached like any others, so the host is not asked again.
            LOG.info("Could not fetch robots.txt, allowing all: [ {} ] {}", robotsURL, e.toString());
            return new SimpleRobotRules(RobotRulesMode.ALLOW_ALL);
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            req.releaseConnection();
        }
    } // fetchRules

    /**
     * The product token robots.txt rules are matched against: the user agent name without its
     * version ("Name/2.0" gives "name"), lower-cased as the parser requires.
     */
    private String getRobotName() {
        String name = userAgent.getName().trim();
        final int end = name.indexOf('/');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        // Names are cut at the first '/' and then at the first space, so "My Bot" gives "my".
        final int space = name.indexOf(' ');
        if (space >= 0) {
            name = name.substring(0, space);
        }
        return name.toLowerCase(Locale.ROOT);
    } // getRobotName

    private static String hostKey(final URL url) {
        final int port = (url.getPort() >= 0 ? url.getPort() : url.getDefaultPort());
        return url.getProtocol().toLowerCase(Locale.ROOT) + "://" + url.getHost().toLowerCase(Locale.ROOT) + ":" + port;
    }

} // RobotsTxt
