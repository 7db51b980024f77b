/*
 * Fetches a URL over HTTP and turns the response into a Content record, or into links, a container
 * for the splitter, or a marker for unmodified or oversized pages. init reads the configuration
 * once and builds the connection manager, link normalizer, robots handler, content filter, field
 * selectors and, when crawlJS is set, a Selenium engine. fetch prepares the request through
 * setupRequest (logins, conditional headers), waits on robots delay, sends it on a per-thread
 * helper executor and picks one outcome from the response metadata; parsed pages go through
 * parseContent, which can follow a meta refresh by calling fetch again. Every discovered link
 * passes through validateLink (normalizer, link checker, robots). Without crawlJS one cookie
 * store, credentials wrapper and HTTP client are shared by all threads; with it each thread builds
 * its own from thread-locals, and shutdown closes whichever set exists.
 */
package crawler.fetch.impl.http;

import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.connectors.anda.AndaParsingHelper;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.CoverageIgnore;
import crawler.common.http.FormLogins;
import crawler.common.http.HttpClientUtil;
import crawler.common.http.HttpCredential;
import crawler.common.http.HttpLinkNormalizer;
import crawler.common.http.JsoupFilter;
import crawler.common.http.JsoupUtil;
import crawler.common.http.RobotsTxt;
import crawler.common.http.Sitemaps;
import crawler.common.http.SmartFormLogins;
import crawler.common.http.UserAgent;
import crawler.common.splitter.Splitter;
import crawler.common.stream.InputStreamWrapper;
import crawler.common.util.DateUtil;
import crawler.common.util.Utils;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.script.SeleniumEngine;
import crawler.fetch.impl.script.factory.FirefoxFactory;
import crawler.fetch.impl.script.factory.JBrowserDriverFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A general purpose HTTP/HTTPS fetcher for initial out of the box crawlConfig needing a default fetch component.<br/>
 * Supports robots.txt, sitemaps, metadata storage, content filtering, link normalization, and splitters.
 *
 * @see crawler.common.config.CrawlConfig
 <h3>Config options</h3><dl>
 <dt>timeoutMS</dt><dd>int: Timeout (in milliseconds) for all network operations (default: 10000)</dd>
 <dt>requestRetryCount</dt><dd>int: Number of times to retry failed HTTP requests (default: 0)</dd>
 <dt>maxSizeBytes</dt><dd>int: Maximum size of pull into memory for processing (default: 4194304)</dd>
 <dt>defaultCharSet</dt><dd>String: Default page encoding (default: "UTF-8")</dd>
 <dt>defaultMIMEType</dt><dd>String: Page content type used when none is reported by the server (default: "application/octet-stream")</dd>
 <dt>cookieSpec</dt><dd>String: Cookie management strategy (default: "browser-compatibility")</dd>
 <dt>respectMetaEquivRedirects</dt><dd>boolean: Follow HTTP meta equivalent redirect links (default: false)</dd>
 <dt>userAgentName</dt><dd>String: User Agent name (default: "Ixsadex-Anda/2.0")</dd>
 <dt>userAgentEmail</dt><dd>String: User Agent email (default: "")</dd>
 <dt>userAgentWebAddr</dt><dd>String: User Agent web address (default: "")</dd>
 <dt>allowAllCertificates</dt><dd>boolean: Disable SSL certificate validation (default: false)</dd>
 <dt>discardLinkURLQueries</dt><dd>boolean: Discard URL query components from links (default: false)</dd>
 <dt>discardLinkURLAnchors</dt><dd>boolean: Discard URL anchor components from links (default: true)</dd>
 <dt>appendTrailingSlashToLinks</dt><dd>boolean: Ensure all links have a trailing slash (default: false)</dd>
 <dt>obeyRobots</dt><dd>boolean: Honor robots.txt (default: true)</dd>
 <dt>obeyRobotsDelay</dt><dd>boolean: Honor robots.txt "Crawl-Delay:" (default: true)</dd>
 <dt>sitemapURLs</dt><dd>String[]: URLs to sitemaps (default: none)</dd>
 <dt>splitter</dt><dd>See {@link crawler.common.config.CrawlConfig.View#getSplitter()}</dd>
 <dt>crawlJS</dt><dd>boolean: Whether to crawl JavaScript (default: false)</dd>
 <dt>jsPageLoadTimeout</dt><dd>int: If crawlJS=t, how long to wait for a page to load in milliseconds</dd>
 <dt>jsAjaxTimeout</dt><dd>int: If crawlJS=t, how long to wait for ajax scripts to complete in milliseconds</dd>
 <dt>jsScriptTimeout</dt><dd>int: If crawlJs=t, how long to wait for normal scripts to complete in milliseconds</dd>
 <dt>extraLoadTimeMs</dt><dd>int: If crawlJs=t, how long to wait after all scrips and ajax have completed</dd>
 <dt>extraPageLoadDeltaChars</dt><dd>int: If crawlJS=t, how much page source data has to change between checks to consider a page still loading</dd>
 <dt>firefoxHeadlessBrowser</dt><dd>boolean: If crawlJS=t, whether to use headless rendering mode</dd>
 <dt>useFirefox</dt><dd>boolean: If crawlJS=t, whether to use Firefox for crawling (default: true)</dd>
 <dt>proxy</dt><dd>String: What proxy to use (default: none)</dd>
 <dt>includeSelectors</dt><dd>String[]: CSS3-like selector strings of areas to include in scraping (default: none | none)</dd>
 <dt>includeTagIDs</dt><dd>String[]: HTML tag IDs to include in scraping (default: none | none)</dd>
 <dt>includeTagClasses</dt><dd>String[]: HTML tag classes to include in scraping (default: none | none)</dd>
 <dt>includeTags</dt><dd>String[]: HTML tags (or "body,p") to include in scraping (default: none | none)</dd>
 <dt>excludeSelectors</dt><dd>String[]: CSS3-like selector strings of areas to exclude from scraping (default: none | none)</dd>
 <dt>excludeTagIDs</dt><dd>String[]: HTML tag IDs to exclude from scraping (default: none | none)</dd>
 <dt>excludeTagClasses</dt><dd>String[]: HTML tag classes to exclude from scraping (default: none | none)</dd>
 <dt>excludeTags</dt><dd>String[]: HTML tags (or "body,p") to exclude from scraping (default: none | none)</dd>
 <dt>scrapeLinksBeforeFiltering</dt><dd>boolean: scrape links before applying include/exclude filters</dd>
 <dt>filteringRootTags</dt><dd>String[]: HTML tags (or "body,p") to begin applying include/exclude filters (default: none)</dd>
 </dl>
 * Usage example:<br/>
 * <pre>
 {@code
 {
 "documents" : [
   {
      "document" : {
         "fetch" : {
            "type" : "WebFetcher"
          },
      }
   }
 }],
 "startLinks" : ["www.somewhere.example/home.html"]
 }
 * </pre>
 *
 * The above configuration uses the above named WebFetcher.<br/>
 * Automatically follows any non-fetchable discovered links to splitter targets (e.g. ZIP, BZ2, and archives) to their source.
 */
public class WebFetcher implements Fetcher {

    /**
     * Name of the content field that receives the response headers, one string per header built
     * with the header's toString.
     */
    public static final String RESP_HEADERS_FIELD = "responseHeaders_ss";

    private static final Logger            LOG                   = LoggerFactory.getLogger(WebFetcher.class);

    /**
     * Translates the cookieSpec option into the name passed to the client builder; an option value
     * outside these four keys makes get return null, and that null is passed to the builder as it
     * is.
     */
    private static final Map<String,String> COOKIE_SPECS         =
        Collections.unmodifiableMap(new ConcurrentHashMap<String,String>() {{
            put("browser-compatibility","compatibility");
            put("rfc-2965","standard");
            put("best-match","best-match");
            put("ignore-all","ignoreCookies");
    }});
    /**
     * XML and feeds (whose link elements carry text) are parsed with Jsoup's XML parser; the other
     * parseable types use the HTML parser.
     */
    private static final Set<String>       XML_MIMETYPES         = new HashSet<String>() {{
                                                                     add("text/xml");
                                                                     add("application/xml");
                                                                     add("application/atom+xml");
                                                                     add("application/rss+xml");
                                                                     add("application/rdf+xml");
                                                                 }};
    /**
     * Types that are read as pages and parsed with Jsoup in parseContent. A type the splitter
     * accepts but that is missing from this set is handled only by the splitter (the "Container"
     * branch of fetch); the repeated XML entries collapse because this is a set.
     */
    private static final Set<String>       PARSEABLE_MIME_TYPES  = new HashSet<String>() {{
                                                                     add("text/html");
                                                                     add("application/xhtml+xml");
                                                                     add("application/atom+xml");
                                                                     add("application/rss+xml");
                                                                     add("application/rdf+xml");
                                                                     addAll(XML_MIMETYPES);
                                                                 }};

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each crawler thread gets its
     * own formatter for the If-Modified-Since header.
     */
    private static final ThreadLocal<SimpleDateFormat> HTTP_DATE_FORMATTER =
                                                                 new ThreadLocal<SimpleDateFormat>() {
                                                                     @Override
                                                                     protected SimpleDateFormat initialValue() {
                                                                         return DateUtil.getRFC2822DateFormatter();
                                                                     }
                                                                 };

    private static final String            META_EQUIV_REFRESH_SELECTOR = "head meta[http-equiv=refresh]";
    /**
     * A Matcher holds state between calls, so each thread keeps one and resets it on every use.
     * The first alternative captures the URL after "N; url=", the second matches a bare delay with
     * group 1 left null; for example "5; URL=/next" gives group 1 "/next" (case does not matter),
     * while "5" gives null and is not treated as a redirect.
     */
    private static final ThreadLocal<Matcher>   META_EQUIV_REFRESH_REGEX = new ThreadLocal<Matcher>() {
                                                                     @Override
                                                                     protected Matcher initialValue() {
                                                                         return Pattern
                                                                                 .compile("(?si)\\d+;\\s*url=(.+)|\\d+", Pattern.CASE_INSENSITIVE)
                                                                                 .matcher("");
                                                                     }
                                                                 };

    // Configurables
    private       CrawlConfig.View       config;
    /**
     * Passed to the client builder and also used as the wait limit whenever a request, a body
     * read, robots.txt or a sitemap is run on the helper executor.
     */
    private       int                    timeoutMS;
    private       int                    requestRetryCount;
    /**
     * Compared only against the Content-Length the response reports; a value of zero or less
     * disables the check, and a response with no reported length counts as 0 and so is never
     * rejected.
     */
    private       int                    maxSizeBytes;
    private       String                 defaultCharSet;
    private       String                 defaultMimeType;
    private       UserAgent              userAgent;
    private       boolean                respectMetaEquivRedirects;
    /**
     * Exact-match set of configured sitemap URLs; a fetched ID found here is read as a sitemap
     * instead of a page.
     */
    private       Set<String>            sitemapURLs;
    /**
     * Selects between the shared client, cookie store and credentials (false) and per-thread ones
     * plus browser rendering (true).
     */
    private       boolean                crawlJS;

    // Robots
    private       boolean                obeyRobots;
    /**
     * Read only when obeyRobots is true, so it stays false otherwise; robotsTXT is likewise
     * created only when obeyRobots is true, and it is used only behind those two flags.
     */
    private       boolean                obeyRobotsDelay;
    private       RobotsTxt              robotsTXT;

    // HTTP client
    private       HttpClientConnectionManager manager;
    /**
     * Time of the last sweep for expired pooled connections, read and reset by
     * checkExpiredConnections.
     */
    private       AtomicLong             connExpirationTimer;

    // Content filtering
    private       HttpLinkNormalizer     linkNormalizer;
    /**
     * Set to true only when at least one include or exclude option created the filter.
     */
    private       boolean                doContentFiltering;
    private       boolean                scrapeLinksBeforeFiltering;
    private       JsoupFilter            filter;

    // Content selection
    private       boolean                doContentSelection;
    /**
     * Jsoup selector strings; the text of each element a selector matches is stored in a field
     * named by the selector string itself.
     */
    private       List<String>           fieldSelectors;

    // Splitting
    private       Splitter               splitter;

    // Misc.
    private       boolean                diagnosticMode;
    private       String                 proxyUrl;

    // JavaScript
    private       SeleniumEngine         seleniumEngine;

    /**
     * Every helper executor created by exec, keyed by the id of the thread that created it, so
     * shutdown can reach executors that are otherwise only visible from their own threads.
     */
    private final Map<Long,ExecutorService> requestExecutors = new ConcurrentHashMap<>();
    /**
     * Each calling thread gets one single-thread executor, created on first use; the request
     * helpers run calls on it so that they can stop waiting after timeoutMS.
     */
    private final ThreadLocal<ExecutorService> exec = new ThreadLocal<ExecutorService>() {
        @Override
        protected ExecutorService initialValue() {
            final ExecutorService e = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    return new Thread(r,"webfetcher-helper-" + Thread.currentThread().getId());
                }
            });
            // Registering here is the only way shutdown learns about this executor.
            requestExecutors.put(Thread.currentThread().getId(),e);
            return e;
        }
    };

    /**
     * Loaded in init before any wrapper or client is built, since setupCredentials and the client
     * builders read it.
     */
    private       HttpCredential[] credentials;
    /**
     * Used only in crawlJS mode, where each thread keeps its own cookies next to its own client.
     */
    private ThreadLocal<BasicCookieStore> basicCookieStoreThreadLocal = ThreadLocal.withInitial(() -> new BasicCookieStore());

    /**
     * Thread-local initializers cannot throw checked exceptions, so a failure while building this
     * thread's credentials is rethrown unchecked.
     */
    private ThreadLocal<CredentialsWrapper> credentialsWrapperThreadLocal = ThreadLocal.withInitial(() -> {
        try {
            return setupCredentials();
        } catch (ComponentInitException e) {
            throw new RuntimeException("Could not initialize an HTTP client",e);
        }
    });

    /**
     * Keeps every per-thread client so that shutdown can close them all; thread-locals alone give
     * no way to enumerate them.
     */
    private List<CloseableHttpClient> httpClientList = Collections.synchronizedList(new ArrayList<>());
    /**
     * The builder's cookie store comes from getCookieStore, which in crawlJS mode returns the
     * calling thread's store, so each thread's client is paired with that thread's cookies.
     */
    private ThreadLocal<CloseableHttpClient> httpClientThreadLocal = ThreadLocal.withInitial(() -> {
        try {
            HttpClientBuilder builder = getHttpClientBuilder();
            CredentialsWrapper cw = credentialsWrapperThreadLocal.get();
            // A credentials provider is attached only when some credential is neither "form" nor
            // "smartForm"; it is built from the whole credential array.
            if (cw.hasHttpLogins()) builder.setDefaultCredentialsProvider(HttpClientUtil.makeCredentialsProvider(credentials));
            CloseableHttpClient newClient = builder.build();
            // This list is synchronized, as several crawler threads add to it.
            httpClientList.add(newClient);
            return newClient;
        } catch (ComponentInitException e) {
            throw new RuntimeException("Could not initialize an HTTP client",e);
        }
    });

    /**
     * These three are set only in init's non-crawlJS branch and stay null in crawlJS mode.
     */
    private BasicCookieStore sharedCookieStore;
    private CloseableHttpClient sharedHttpClient;
    private CredentialsWrapper sharedCredentialWrapper;
    /**
     * Returns the cookie store matching the current mode: this thread's store in crawlJS mode, the
     * single shared store otherwise.
     */
    private BasicCookieStore getCookieStore() {
        if (crawlJS) {
            return basicCookieStoreThreadLocal.get();
        } else {
            return sharedCookieStore;
        }
    }

    /**
     * Depends on manager, timeoutMS, requestRetryCount, proxyUrl, userAgent and config, so it must
     * only run after init has set them; the cookie store is chosen for the calling thread as
     * getCookieStore describes.
     */
    private HttpClientBuilder getHttpClientBuilder() throws ComponentInitException {

        return HttpClientUtil.makeClientBuilder(
            manager,
            timeoutMS,
            requestRetryCount,
            proxyUrl,
            userAgent.getUserAgentString(),
            COOKIE_SPECS.get(config.getString("cookieSpec", "browser-compatibility")),
            getCookieStore()
        );

    }

    /**
     * Order matters here: userAgent must exist before the connection manager, client and robots
     * handler; credentials before setupCredentials; the link normalizer before
     * normalizeStartLinks; and start links are normalized before setupSitemaps appends sitemap
     * URLs, so those URLs are added as configured.
     */
    @Override
    public void init(final CrawlConfig.View viewConfig) throws ComponentInitException {

        config = viewConfig;
        timeoutMS                 = config.getInteger("timeoutMS",      10000);
        requestRetryCount         = config.getInteger("requestRetryCount", 0);
        maxSizeBytes              = config.getInteger("maxSizeBytes",   4194304);
        defaultCharSet            = config.getString("defaultCharSet",  "UTF-8");
        defaultMimeType           = config.getString("defaultMIMEType", "application/octet-stream");
        respectMetaEquivRedirects = config.getBoolean(
                                        "respectMetaEquivRedirects",
                                        false);
        
        // Read from the global configuration, not from this component's view; when true, rejected
        // links and meta redirects are logged.
        diagnosticMode = config.getGlobalBoolean("diagnosticMode", false);

        userAgent              = new UserAgent(
                                             config.getString("userAgentName",     "Ixsadex-Anda/2.0"),
                                             config.getString("userAgentEmail",    ""),
                                             config.getString("userAgentWebAddr",  ""));

        // The pool is sized from the crawl's thread count; allowAllCertificates is handed to the
        // connection manager.
        manager = HttpClientUtil.makeConnectionManager(
                                     config.getThreadCount(),
                                     config.getBoolean("allowAllCertificates",
                                                       false));

        // Starting the timer at init time means the first expired-connection sweep happens at
        // least CONN_CHECK_DELAY_MS after startup.
        connExpirationTimer   = new AtomicLong(System.currentTimeMillis());

        proxyUrl = config.getString("proxy");

        crawlJS = config.getBoolean("crawlJS", false);
        try {
            credentials = HttpCredentialsHelper.getCredentials(config);
        } catch (final Exception e) {
            throw new ComponentInitException("problem getting credentials",e);
        }

        // In crawlJS mode no client is built here; each thread's client and credentials are
        // created lazily by the thread-locals on first use.
        if (crawlJS) {
            if (config.getBoolean("useFirefox",true)) {
                // With useFirefox true (the default) the engine also receives the headless flag
                // and a binary path; the other branch uses the other driver factory and passes
                // neither.
                seleniumEngine = new SeleniumEngine(
                    config.getFullConfig().getID(),
                    proxyUrl,
                    config.getInteger("jsPageLoadTimeout"),
                    config.getInteger("jsAjaxTimeout"),
                    config.getInteger("jsScriptTimeout"),
                    config.getBoolean("firefoxHeadlessBrowser"),
                    config.getString("firefoxBinaryPath"),
                    config.getInteger("extraLoadTimeMs"),
                    config.getInteger("extraPageLoadDeltaChars"),
                    config.getFullConfig().getInjector().getInstance(FirefoxFactory.class)
                );
            } else {
                seleniumEngine = new SeleniumEngine(
                    config.getFullConfig().getID(),
                    proxyUrl,
                    config.getInteger("jsPageLoadTimeout"),
                    config.getInteger("jsAjaxTimeout"),
                    config.getInteger("jsScriptTimeout"),
                    config.getInteger("extraLoadTimeMs"),
                    config.getInteger("extraPageLoadDeltaChars"),
                    config.getFullConfig().getInjector().getInstance(JBrowserDriverFactory.class)
                );
            }
        } else {
            // Non-JavaScript mode builds one cookie store, one credentials wrapper and one client,
            // all shared by every crawler thread.
            sharedCookieStore = new BasicCookieStore();
            sharedCredentialWrapper = setupCredentials();
            HttpClientBuilder builder = getHttpClientBuilder();
            if (sharedCredentialWrapper.hasHttpLogins()) builder.setDefaultCredentialsProvider(HttpClientUtil.makeCredentialsProvider(credentials));
            sharedHttpClient = builder.build();
        }
        // setupContentFiltering and setupContentSelection only read options, while
        // normalizeStartLinks and setupSitemaps rewrite the global startLinks array.
        setupLinkNormalization();
        setupRobots();
        normalizeStartLinks();
        setupSitemaps();
        setupContentFiltering();
        setupContentSelection();
        splitter = config.getSplitter();
    } // init

    /**
     * Needs init to have run. lastModified and signature come from the previous fetch of origID
     * and are used both for conditional headers and for the unmodified check below.
     */
    @Override
    public Content fetch(final String origID, final long lastModified, final String signature) throws Exception {

        Content   content = null;
        final HttpGet   req = new HttpGet();

        try {
            // setupRequest also runs any configured form or smart-form logins before the URL is
            // set.
            final HttpContext context = setupRequest(origID,lastModified,signature,req);
            if (obeyRobotsDelay) {
                robotsDelay(origID);
            }

            final CloseableHttpClient client = getHttpClient();
            // This method call actually fires off the request and gets the response
            final HttpResponse resp = HttpClientUtil.request(client, req, context, exec.get(), timeoutMS);
            final int status = resp.getStatusLine().getStatusCode();
            // 304 is let through so that the unmodified branch below can report it; any other
            // status outside the accepted range ends the fetch with an IOException.
            if ((status < 200 || status > 300) && status != HttpStatus.SC_NOT_MODIFIED) {
                throw new IOException("Non-OK HTTP status: " + status);
            }

            Map<String,Object> respMetadata = HttpClientUtil.parseResponseMetadata(req, resp, context);
            String   fetchedID        = (String) respMetadata.get("fetchedID");
            String   mimeType         = (respMetadata.containsKey("mimeType") ? (String)respMetadata.get("mimeType") : defaultMimeType);
            String   charSet          = (String) respMetadata.get("charSet");
            String   parseCharSet     = getParseCharSet(charSet);
            // A missing Last-Modified becomes 0, and the unmodified test requires a nonzero value,
            // so a server that never sends this header is never judged unmodified by date.
            Long     newLastModified  = (respMetadata.containsKey("lastModified") ? (Long)respMetadata.get("lastModified") : 0);
            String newSignature = (String) respMetadata.get("etag");
            Long contentLength = (respMetadata.containsKey("contentLength") ? (Long)respMetadata.get("contentLength") : 0);
            List<Header> responseHeaders = (List<Header>)respMetadata.get("headers");

            // When redirects changed the URL, the final URL must itself pass normalization, the
            // link checker and robots; a rejected redirect fails the whole fetch rather than
            // storing the page.
            if (!fetchedID.equals(origID)) {
                final String nFetchedID = validateLink(fetchedID,parseCharSet);
                if (null == nFetchedID) {
                    throw new IllegalArgumentException("Redirect to invalid URL: " + fetchedID);
                } else {
                    fetchedID = nFetchedID;
                }
            }

            // isParseable means the splitter wants this resource; splitOnly narrows that to types
            // Jsoup does not parse. For example an archive type the splitter accepts becomes a
            // "Container", while text/html the splitter accepts is parsed as a page and then given
            // the secondary parse.
            final boolean isParseable     = null != splitter && splitter.shouldSplit(fetchedID, mimeType);
            final boolean splitOnly       = isParseable && !PARSEABLE_MIME_TYPES.contains(mimeType);

            // The branches are tried in order: sitemap first, so a sitemap is always re-read; then
            // unmodified (a 304 or an equal nonzero date for an unredirected URL, or an equal
            // ETag); then too large; then container; then a normal page or raw body.
            if (sitemapURLs.contains(fetchedID)) {
                // Parse sitemap links
                content = new WebContent(fetchedID, newLastModified, newSignature, "Sitemap");
                content.setLinks(getSitemapLinks(fetchedID));

            } else if ((fetchedID.equals(origID) &&
                       (status == HttpStatus.SC_NOT_MODIFIED ||
                        (0 != newLastModified && newLastModified == lastModified))) ||
                       (null != newSignature && null != signature && newSignature.equals(signature))) {
                // Not modified
                content = new WebContent(fetchedID, newLastModified, newSignature, "Unmodified");

            } else if (maxSizeBytes > 0 && contentLength > maxSizeBytes) {
                // Stored with lastModified 0 and no signature, so the next fetch of this URL sends
                // no conditional headers. Example: with the default 4194304 limit, a reported
                // length of 5000000 lands here.
                content = new WebContent(fetchedID, 0, null,  "Too large");

            } else if (splitOnly) {
                // Split and short circuit everything
                content = new WebContent(fetchedID, newLastModified, newSignature, "Container");
                // The splitter gets a callable that sends its own fresh GET; the body of the
                // current response is never read here and its connection is released in the
                // finally block.
                content.setEmbeddedContent(splitter.split(fetchedID,
                                                          mimeType,
                                                          getSplitterInputStreamCallable(fetchedID),
                                                          config.getFullConfig()));

            } else {
                byte[] rawContent = null;

                if (PARSEABLE_MIME_TYPES.contains(mimeType)) {
                    // Parse web page
                    if (crawlJS) {
                        // The browser loads origID, not the redirected fetchedID, and the URL the
                        // browser ends on replaces fetchedID.
                        SeleniumEngine.WebPage fetchedPage = seleniumEngine.getWebPageContentsWithJavaScriptEvaluated(origID);
                        if (fetchedPage != null) {
                            fetchedID = fetchedPage.getPageUrl();

                            rawContent = fetchedPage.getPageSource();
                        }
                    }
                    if (!crawlJS || rawContent == null) {
                        // No JavaScript-rendered page available, so read the plain HTTP response body
                        rawContent = HttpClientUtil.readEntity(req, resp, exec.get(), timeoutMS);
                    }
                    // The connection is returned before parsing because parseContent can call
                    // fetch again for a meta refresh, which would otherwise run while this
                    // response still held its connection.
                    EntityUtils.consume(resp.getEntity());
                    req.releaseConnection();

                    // parseCharSet is always a supported charset for decoding, while charSet is
                    // the raw server value stored on the content and may be null.
                    content = parseContent(fetchedID, newLastModified, newSignature, rawContent, parseCharSet, mimeType, charSet);

                    // The content ID differs from fetchedID only when parseContent followed a meta
                    // refresh and returned the content of the nested fetch, which already went
                    // through its own handling; the secondary parse is skipped then.
                    if (isParseable && content.getId().equals(fetchedID)) {
                        applySecondaryParseTransform(fetchedID, mimeType, splitter.getParser(), content);
                    }

                } else {
                    // Non-parseable types keep the response bytes unchanged, tagged with the MIME
                    // type and, when the server gave one, the charset.
                    rawContent = HttpClientUtil.readEntity(req, resp, exec.get(), timeoutMS);
                    EntityUtils.consume(resp.getEntity());
                    content = new WebContent(fetchedID, newLastModified, newSignature, rawContent);
                    content.setString("mimeType", mimeType);
                    if (null != charSet) {
                        content.setString("charSet", charSet);
                    }
                }
            }

            // Headers are copied for every outcome that produced content, including unmodified,
            // too large, sitemap and container.
            if (null != responseHeaders && !responseHeaders.isEmpty()) {
                content.setStrings(RESP_HEADERS_FIELD,
                                   responseHeaders.stream()
                                                  .map(Object::toString)
                                                  .collect(Collectors.toList()));
            }

        } finally {
            // Runs on every exit, including exceptions, so the pooled connection is always handed
            // back.
            req.releaseConnection();
            // Sweeps expired pooled connections at most once per CONN_CHECK_DELAY_MS across all
            // threads.
            checkExpiredConnections();
        }

        return content;

    } // fetch

    /**
     * Returns the client matching the mode, the same choice as getCookieStore: this thread's
     * client in crawlJS mode, the shared one otherwise.
     */
    private CloseableHttpClient getHttpClient() {
        CloseableHttpClient client;
        if (crawlJS) {
            client = httpClientThreadLocal.get();
        } else {
            client = sharedHttpClient;
        }
        return client;

    }

    /**
     * Runs the splitter's parser over the content's raw bytes, which are the filtered document
     * when content filtering is on, and merges what it produces into the content. Parse errors are
     * logged through the error callback and do not fail the fetch.
     */
    private static void applySecondaryParseTransform(final String resourceName,
                                              final String mimeType,
                                              final ParsingComponent parser,
                                              final Content content) throws IOException {
        final DefaultParserContext parserContext = new DefaultParserContext();
        parserContext.setInitialResourceName(resourceName);
        parserContext.setInitialContentType(mimeType);

        InputStream is = null;
        try {
            is = new ByteArrayInputStream(content.getRawContent());

            // The first callback receives each parsed document and copies its fields and hints
            // under the parser's own names, replacing any field of the same name.
            parser.parse(is, parserContext,
                (doc, ctx) -> {
                    // Copy all parser-generated doc fields into the content
                    LOG.debug("Applying Parser 'content' fields to document");
                    for (final String name : doc.getFieldNames()) {
                        // Since we can't know the internal field name vs final name, we just shove their fields into ours as-is
                        content.set(name, doc.getFieldValues(name));
                        content.addFieldHints(name, doc.getHints(name));
                    }

                    // Add the parser-generated metadata fields from our parserContext
                    LOG.debug("Applying Parser 'metadata' fields to document");
                    // Metadata collected in parserContext during parsing is added after the
                    // document fields.
                    AndaParsingHelper.assignParserMetadataFields(parserContext, content);
                },
                (e, ctx) -> LOG.error("Error while parsing", e)
            );
        } finally {
            if (is != null) {
                // Closing the byte-array stream releases nothing external, but keeps the
                // try/finally pattern.
                is.close();
            }
        }
    }


    /**
     * Parses the content and returns it, or may follow a redirect with a recursive call instead.
     */
    Content parseContent(String fetchedID,
                         long newLastModified,
                         String newSignature,
                         byte[] rawContent,
                         String parseCharSet,
                         String mimeType,
                         String charSet) throws Exception {
        // parseCharSet comes from getParseCharSet and names a supported charset, so decoding the
        // bytes as a String succeeds; fetchedID is the base URI against which relative links are
        // resolved.
        Set<String> links;
        WebContent content;
        // The XML parser keeps the text inside link elements that feeds use as the URL, which
        // getLinks reads when no href is present.
        Parser parser = XML_MIMETYPES.contains(mimeType) ? Parser.xmlParser() : Parser.htmlParser();
        Document document = Jsoup.parse(new String(rawContent, parseCharSet), fetchedID, parser);

        // Follow HTTP-Equiv refresh "redirects" via a recursive fetch
        if (respectMetaEquivRedirects) {
            // Only the first refresh tag that carries a URL counts; a bare delay yields null and
            // parsing goes on.
            String redirect = getMetaEquivRedirect(document);
            if (null != redirect) {
                // The refresh target must pass the same normalization, link checker and robots
                // test as any other link, or the fetch fails.
                final String nRedirect = validateLink(redirect,parseCharSet);
                if (null == nRedirect) {
                    throw new IllegalArgumentException("Redirect to invalid URL: " + redirect);
                } else {
                    redirect = nRedirect;
                }
                try {
                    // The nested fetch has no conditional headers, and its result replaces this
                    // page entirely. Each hop adds stack frames, so pages that refresh into each
                    // other recurse until the stack overflows, which is rethrown as a checked
                    // exception naming the option to turn off.
                    return fetch(redirect, 0, null);
                } catch (StackOverflowError e) {
                    throw new Exception("Infinite '<meta http-equiv=\"refresh\" />' redirect loop, disable 'respectMetaEquivRedirects'");
                }
            }
        }

        // With scrapeLinksBeforeFiltering true, links come from the whole page; otherwise only
        // links in the parts the filter keeps are collected.
        if (doContentFiltering) {
            if (scrapeLinksBeforeFiltering) {
                links = getLinks(document, parseCharSet);
                filter.filter(document);
            } else {
                filter.filter(document);
                links = getLinks(document, parseCharSet);
            }
            // When filtering is on, the stored bytes are the filtered document serialized again in
            // parseCharSet, not the original response bytes.
            content = new WebContent(fetchedID, newLastModified, newSignature, document.toString().getBytes(parseCharSet));

        } else {
            links = getLinks(document, parseCharSet);
            // Without filtering the original bytes are stored unchanged.
            content = new WebContent(fetchedID, newLastModified, newSignature, rawContent);
        }

        // Field selection reads the document after filtering, so areas the filter removed cannot
        // produce fields.
        if (doContentSelection) {
            doContentSelection(document, content);
        }

        content.addLinks(links);
        // The parsed Jsoup document is attached as well, so later stages can use it without
        // parsing again.
        content.setDocument(document);
        content.setString("mimeType", mimeType);
        if (null != charSet) {
            content.setString("charSet", charSet);
        }
        return content;
    }

    /**
     * Each helper executor is shut down and then polled every 100 ms until its queued work
     * finishes; the wait has no upper limit.
     */
    @Override
    public void shutdown() {
        for (ExecutorService requestExecutor : requestExecutors.values()) {
            requestExecutor.shutdown();
            while (!requestExecutor.isTerminated()) {
                Utils.sleep(100);
            }
        }
        // In crawlJS mode the browser is stopped first and every per-thread client recorded in
        // httpClientList is closed; a close failure is logged and the remaining clients are still
        // closed.
        if (crawlJS && null != seleniumEngine) {
            try {
                // The per-thread clients are closed whether or not stopping the browser fails.
                seleniumEngine.stop();
            } catch (final IOException e) {
                LOG.error("Could not kill the selenium driver",e);
            }
            httpClientList.forEach(client -> {
                try {
                    client.close();
                } catch (IOException e) {
                    LOG.warn("Failed to close an HttpClient",e);
                }
            });
        } else {
            // In the other mode only the shared client exists, and it is null if init did not get
            // far enough to build it.
            if (null != sharedHttpClient) {
                try {
                    sharedHttpClient.close();
                } catch (IOException e) {
                    LOG.warn("Failed to close the http client", e);
                }
            }
        }
    } // shutdown

    /**
     * Collects problems into a map keyed by option name and throws them together at the end; only
     * an invalid maxSizeBytes throws at once, before the remaining checks run.
     */
    @Override
    @CoverageIgnore
    public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {

        // Check credentials
        final HttpCredential[] creds = HttpCredentialsHelper.getCredentials(testConfig);
        final Map<String,String> errors = new HashMap<>();
        if (null != creds && creds.length > 0) {
            for (int i = 0; i < creds.length; i++) {
                final HttpCredential credential = creds[i];
                StringBuilder           problemMsg = new StringBuilder();

                // A null type is mapped to "" so that it reaches the default case; a switch on a
                // null String would throw a NullPointerException.
                switch (null == credential.getType() ? "" : credential.getType()) {
                    case "basic":
                    case "digest":
                    case "ntlm":
                        if (null == credential.getHost()) {
                            problemMsg.append("missing '").append("host").append("'; ");
                        }
                        // A negative port is read as missing.
                        if (0 > credential.getPort()) {
                            problemMsg.append("missing '").append("port").append("'; ");
                        }
                        if (null == credential.getUserName()) {
                            problemMsg.append("missing '").append("userName").append("'; ");
                        }
                        if (null == credential.getPassword()) {
                            problemMsg.append("missing '").append("password").append("'; ");
                        }
                        break;

                    case "form":
                        if (null == credential.getAction()) {
                            problemMsg.append("missing '").append("action").append("'; ");
                        }
                        if (null == credential.getFormParams()) {
                            problemMsg.append("missing '").append("params").append("'; ");
                        }
                        break;
                    case "smartForm":
                        if (null == credential.getLoginLink()) {
                            problemMsg.append("missing '").append("loginUrl").append("'; ");
                        }
                        if (null == credential.getFormParams()) {
                            problemMsg.append("missing '").append("params").append("'; ");
                        }
                        break;
                    default:
                        problemMsg.append("missing or invalid 'type'; ");
                        break;
                }
                if (problemMsg.length() > 0) {
                    // merge with String::concat joins the messages for several bad credentials
                    // under the one "credentialsFile" key; for example credentials #1 and #3 of 3
                    // both failing yield one combined message.
                    errors.merge("credentialsFile",
                               "Credential #" + (i+1) + " of " + creds.length
                               + " is mal-formatted or incomplete: " + problemMsg.toString(), String::concat);
                }
            }
        }

        final int maxSizeBytes = testConfig.getInteger("maxSizeBytes", 4194304);
        // -1 is accepted explicitly; any other value of zero or less is rejected, and fetch treats
        // a non-positive limit as no limit.
        if (maxSizeBytes <= 0 && maxSizeBytes != -1) {
            throw new CrawlConfigException("maxSizeBytes", "maxSizeBytes must be either -1 or > 0");
        }

        if (0 >= testConfig.getInteger("timeoutMS", 10000)) {
            errors.put("timeoutMS", "timeoutMS must be > 0");
        }

        // Only negative retry counts are reported.
        if (0 > testConfig.getInteger("requestRetryCount", 0)) {
            errors.put("requestRetryCount", "requestRetryCount must be > 0");
        }

        final String defaultCharSet = testConfig.getString("defaultCharSet", "UTF-8");
        if (!Charset.isSupported(defaultCharSet)) {
            errors.put("defaultCharSet", "Unsupported defaultCharSet: '" + defaultCharSet + "'");
        }

        try {
            // Built with the same options and defaults as setupLinkNormalization, so duplicates
            // are detected exactly as init would normalize the links.
            final HttpLinkNormalizer linkNormalizer = new HttpLinkNormalizer(
                                             testConfig.getBoolean("appendTrailingSlashToLinks", false),
                                             testConfig.getBoolean("discardLinkURLQueries",      false),
                                             testConfig.getBoolean("discardLinkURLAnchors",      true));
            final Set<String> startLinks = new HashSet<>();
            for (String startLink : testConfig.getGlobalStringArray("startLinks")) {
                startLink = linkNormalizer.normalize(startLink, "UTF-8");
                if (startLinks.contains(startLink)) {
                    errors.put("startLinks", "Duplicated startLink:" + startLink);
                }
                startLinks.add(startLink);
            }
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            errors.put("startLinks", e.getMessage());
        }

        if (!errors.isEmpty()) {
            throw new CrawlConfigException(errors);
        }

    } // validateConfig

    /**
     * The defaults here must stay in step with those in validateConfig so that validation and
     * crawling normalize links the same way.
     */
    private void setupLinkNormalization() {
        linkNormalizer = new HttpLinkNormalizer(
                                 config.getBoolean("appendTrailingSlashToLinks", false),
                                 config.getBoolean("discardLinkURLQueries",      false),
                                 config.getBoolean("discardLinkURLAnchors",      true));
    }

    /**
     * Gathers candidate URLs from anchors, link elements, frames and iframes; each goes through
     * addLinkIfValid, and the set removes duplicates that normalize to the same string.
     */
    private Set<String> getLinks(final Document doc, final String charSet) throws URISyntaxException {
        final Set<String> links = new HashSet<>();
        Elements          aLinks   = doc.select("a");

        for (final Element aLink : aLinks) {
            addLinkIfValid(absUrl(aLink,"href"),links,charSet);
        }

        final Elements rssLinks = doc.select("link");
        for (final Element rssLink : rssLinks) {
            // A link element without href uses its text, as RSS and Atom feeds carry the URL as
            // element text; an href is resolved against the base URI.
            String link = (rssLink.hasAttr("href") ? absUrl(rssLink,"href") : rssLink.text());
            addLinkIfValid(link,links,charSet);
        }

        final Elements frameLinks = doc.select("frame");
        for (final Element frameLink : frameLinks) {
            addLinkIfValid(absUrl(frameLink,"src"),links,charSet);
        }

        final Elements iframeLinks = doc.select("iframe");
        for (final Element iframeLink : iframeLinks) {
            addLinkIfValid(absUrl(iframeLink,"src"),links,charSet);
        }
        return links;
    } // getLinks


    /**
     * Skips null and blank values (absUrl returns "" when it cannot resolve a URL) and adds only
     * links that validateLink accepts, in their normalized form.
     */
    public void addLinkIfValid(final String link, final Set<String> links, final String charSet)
        throws URISyntaxException {

        if (null != link && link.trim().length() > 0) {
            final String validLink = validateLink(link, charSet);
            if (validLink != null) {
                links.add(validLink);
            }
        }
    }

    /**
     * Values starting with ".." are resolved with URIUtils when they parse as a URI; all other
     * values use Jsoup's absUrl, which yields "" when the attribute is absent or cannot be resolved.
     */
    private String absUrl(Element element, String attributeKey) throws URISyntaxException {
        Attributes attributes = element.attributes();
        if (attributes.hasKey(attributeKey)) {
            String attribute = attributes.get(attributeKey);
            String baseUri = element.baseUri();
            LOG.trace("Checking the attribute " + attribute + ", with base Url " + baseUri);
            if (attribute.startsWith("..")) {
                URI base = new URI(baseUri);
                try {
                    URI resolved = URIUtils.resolve(base, attribute);
                    LOG.debug("Using the Resolved Url " + resolved);
                    return resolved.toString();
                } catch (IllegalArgumentException e) {
                    // Not a URI reference (a space, '|', ...): Jsoup's absUrl below resolves it
                }
            }
        }
        // Also reached when the attribute is missing, in which case Jsoup returns "" and the
        // caller discards it.
        String absoluteUrl = element.absUrl(attributeKey);
        LOG.debug("Using the Absolute Url" + absoluteUrl);
        return absoluteUrl;
    }

    /**
     * Three gates in order: the normalizer, the optional link checker, then robots.txt when
     * obeyRobots is set. Returns the normalized link, or null when any gate rejects it, including
     * malformed or badly encoded input, which is logged only in diagnostic mode.
     */
    private String validateLink(final String link, final String charSet) throws URISyntaxException {

        String linkText = link;
        try {
            // A null result from the normalizer means the link is not acceptable at all and is
            // logged as invalid.
            if (null != (linkText = linkNormalizer.normalize(linkText, charSet))) {
                if (config.hasLinkChecker()) {
                    if (!config.getLinkChecker().isLegalLink(linkText)) {
                        return null;
                    }
                }
                // When robots are obeyed this may fetch robots.txt for the link's host through the
                // current client and helper executor.
                if (!obeyRobots || robotsIsAllowed(linkText)) {
                    return linkText;
                } else if (diagnosticMode) {
                    LOG.info("Link is disallowed by robots.txt: {}", linkText);
                }
            } else {
                if (diagnosticMode) {
                    LOG.info("Link is invalid: {}", link);
                }
            }
        } catch (final MalformedURLException | UnsupportedEncodingException e) {
            if (diagnosticMode) {
                LOG.info("Link is mal-formatted: {}",link,e);
            }
        }
        return null;
    } // validateLink

    /**
     * Every include or exclude option that is present adds its values to one shared filter,
     * created by whichever option comes first; absent options (null arrays) add nothing.
     */
    private void setupContentFiltering() {

        String[] includeSelectors = config.getStringArray("includeSelectors");
        if (null != includeSelectors) {
            JsoupFilter filter;
            if (null == this.filter) {
                this.filter = filter = new JsoupFilter();
            } else {
                filter = this.filter;
            }
            filter.addIncludedFilters(includeSelectors);
        }

        String[] includedIDs = config.getStringArray("includeTagIDs");
        if (null != includedIDs) {
            JsoupFilter filter;
            if (null == this.filter) {
                this.filter = filter = new JsoupFilter();
            } else {
                filter = this.filter;
            }
            filter.addIncludedTagIDs(includedIDs);
        }

        String[] includedClasses = config.getStringArray("includeTagClasses");
        if (null != includedClasses) {
            JsoupFilter filter;
            if (null == this.filter) {
                this.filter = filter = new JsoupFilter();
            } else {
                filter = this.filter;
            }
            filter.addIncludedTagClasses(includedClasses);
        }

        String[] includedTags = config.getStringArray("includeTags");
        if (null != includedTags) {
            JsoupFilter filter;
            if (null == this.filter) {
                this.filter = filter = new JsoupFilter();
            } else {
                filter = this.filter;
            }
            filter.addIncludedTags(includedTags);
        }

        String[] excludeSelectors = config.getStringArray("excludeSelectors");
        if (null != excludeSelectors) {
            JsoupFilter filter;
            if (null == this.filter) {
                this.filter = filter = new JsoupFilter();
            } else {
                filter = this.filter;
            }
            filter.addExcludedFilters(excludeSelectors);
        }

        String[] excludedIDs = config.getStringArray("excludeTagIDs");
        if (null != excludedIDs) {
            JsoupFilter filter;
            if (null == this.filter) {
                this.filter = filter = new JsoupFilter();
            } else {
                filter = this.filter;
            }
            filter.addExcludedTagIDs(excludedIDs);
        }

        String[] excludedClasses = config.getStringArray("excludeTagClasses");
        if (null != excludedClasses) {
            JsoupFilter filter;
            if (null == this.filter) {
                this.filter = filter = new JsoupFilter();
            } else {
                filter = this.filter;
            }
            filter.addExcludedTagClasses(excludedClasses);
        }

        String[] excludedTags = config.getStringArray("excludeTags");
        if (null != excludedTags) {
            JsoupFilter filter;
            if (null == this.filter) {
                this.filter = filter = new JsoupFilter();
            } else {
                filter = this.filter;
            }
            filter.addExcludedTags(excludedTags);
        }

        // Filtering is enabled only if some option created the filter; filteringRootTags is passed
        // as read and may be null.
        if (null != this.filter) {
            this.doContentFiltering = true;
            this.scrapeLinksBeforeFiltering = config.getBoolean("scrapeLinksBeforeFiltering");
            this.filter.setFilteringRootTags(config.getStringArray("filteringRootTags"));
        }
    } // setupContentFiltering

    /**
     * Builds one selector per configured tag, tag ID and tag class using JsoupUtil, then appends
     * raw selectors unchanged; selection is on only when at least one selector results.
     */
    private void setupContentSelection() {

        fieldSelectors = new ArrayList<>();
        String[] a;
        if (null != (a = config.getStringArray("tagFields"))) {
            for (String tagField : a) {
                fieldSelectors.add(JsoupUtil.makeTag(tagField));
            }
        }
        if (null != (a = config.getStringArray("tagIDFields"))) {
            for (String tagIDField : a) {
                fieldSelectors.add(JsoupUtil.makeIDAttr(tagIDField));
            }
        }
        if (null != (a = config.getStringArray("tagClassFields"))) {
            for (String tagClassField : a) {
                fieldSelectors.add(JsoupUtil.makeClassAttr(tagClassField));
            }
        }

        if (null != (a = config.getStringArray("selectorFields"))) {
            fieldSelectors.addAll(Arrays.asList(a));
        }
        doContentSelection = !fieldSelectors.isEmpty();

    }

    /**
     * For each selector, stores the text of every matching element in a field named by that
     * selector. For example a selector "div.price" matching two elements yields field "div.price"
     * with both texts; a selector with no matches sets nothing.
     */
    private void doContentSelection(Document doc, Content c) {
        for (String fieldSelector : fieldSelectors) {
            Elements fieldSelectionElements = doc.select(fieldSelector);
            if (!fieldSelectionElements.isEmpty()) {
                List<String> fieldSelectionStrs = new ArrayList<>(fieldSelectionElements.size());
                for (Element fieldSelectionElement : fieldSelectionElements) {
                    fieldSelectionStrs.add(fieldSelectionElement.text());
                }
                c.setStrings(fieldSelector,fieldSelectionStrs);
            }
        }
    }


    /**
     * Supplies the splitter with a way to open the body on demand: a fresh GET with no conditional
     * headers, using the current thread's client and executor.
     */
    private Callable<InputStream> getSplitterInputStreamCallable(final String id) {

        return new Callable<InputStream>() {

            @Override
            public InputStream call() throws Exception {

                final HttpGet              req  = new HttpGet();
                final HttpContext       context = setupRequest(id,0,null,req);
                CloseableHttpClient client = getHttpClient();
                final HttpResponse      resp    = HttpClientUtil.request(client, req, context, exec.get(), timeoutMS);
                final int               status  = resp.getStatusLine().getStatusCode();

                switch (status) {
                    case HttpStatus.SC_OK:
                        // On 200 the request goes into InputStreamWrapper together with the body
                        // stream, so the connection stays with the stream instead of being
                        // released here.
                        return new InputStreamWrapper(req, resp.getEntity().getContent());

                    default:
                        // Any other status releases the connection here before failing, since no
                        // stream is handed out.
                        req.releaseConnection();
                        throw new IOException("Non-OK HTTP status: " + status);
                }
            }
        };
    } // getSplitterInputStreamCallable

    /**
     * Example: a missing or unsupported server charset such as "x-unknown" falls back to
     * defaultCharSet, while "ISO-8859-1" is used as given.
     */
    private String getParseCharSet(final String charSet) {
        return (null == charSet || !Charset.isSupported(charSet) ? defaultCharSet : charSet);
    } // getParseCharSet

    /**
     * Returns the absolute target of the first meta refresh tag, or null when there is none or it
     * carries only a delay.
     */
    String getMetaEquivRedirect(final Document doc) {
        String     redirect = null;
        final Elements metaRefreshes = doc.select(META_EQUIV_REFRESH_SELECTOR);

        if (!metaRefreshes.isEmpty()) {
            final Element     e = metaRefreshes.first();
            // Uses this thread's matcher, reset onto the content attribute; find locates the first
            // match anywhere in the value.
            final Matcher     m = META_EQUIV_REFRESH_REGEX.get().reset(e.attr("content"));
            // A plain refresh without a URL is not a redirect
            if (m.find() && null != m.group(1)) {
                // The captured URL is written into a temporary "__url__" attribute so that Jsoup's
                // absUrl resolves it against the document's base URI; the attribute stays on the
                // element in the document.
                redirect = e.attr("__url__", m.group(1)).absUrl("__url__");
                if (diagnosticMode) {
                    LOG.info("Meta http-equiv redirect: [ {} -> {} ]",
                             doc.baseUri(),redirect);
                }
            }
        }

        return redirect;
    }

    /**
     * With obeyRobots false, neither robotsTXT nor obeyRobotsDelay is set, so both robots helpers
     * stay unused.
     */
    private void setupRobots() {
        obeyRobots = config.getBoolean("obeyRobots", true);
        if (obeyRobots) {
            obeyRobotsDelay = config.getBoolean("obeyRobotsDelay", true);
            robotsTXT       = new RobotsTxt(userAgent);
        }
    } // setupRobots

    /**
     * Uses the current mode's client and this thread's helper executor, bounded by timeoutMS.
     */
    private boolean robotsIsAllowed(final String url) throws MalformedURLException {
        CloseableHttpClient client = getHttpClient();
        return robotsTXT.isAllowed(url,client,exec.get(),timeoutMS);
    } // robotsIsAllowed

    /**
     * Can block the calling thread before the request is sent, and throws InterruptedException if
     * interrupted while waiting.
     */
    private void robotsDelay(final String url) throws InterruptedException, MalformedURLException {
        CloseableHttpClient client = getHttpClient();
        robotsTXT.delay(url,client,exec.get(),timeoutMS);
    } // robotsDelay

    /**
     * Replaces the global startLinks with their normalized forms; because they pass through a set,
     * links that normalize to the same string collapse into one and the original order is lost. A
     * link that fails to normalize aborts init.
     */
    private void normalizeStartLinks() throws ComponentInitException {

        final Set<String> startLinksNormalized = new HashSet<>();
        for (String startLink : config.getGlobalStringArray("startLinks", new String[0])) {
            try {
                startLink = linkNormalizer.normalize(startLink, "UTF-8");
            } catch (MalformedURLException | UnsupportedEncodingException e) {
                throw new ComponentInitException(e.getMessage(), e);
            }
            startLinksNormalized.add(startLink);
        }
        config.setGlobalStringArray("startLinks", startLinksNormalized.toArray(new String[startLinksNormalized.size()]));
    } // normalizeStartLinks

    /**
     * Configured sitemap URLs are appended to startLinks as given, without normalization, and only
     * if not already present, so each sitemap is fetched and recognized by exact match in fetch.
     */
    private void setupSitemaps() {

        sitemapURLs = new HashSet<>();
        final String[] s = config.getStringArray("sitemapURLs");
        if (null != s) {
            sitemapURLs.addAll(Arrays.asList(s));
            final List<String> startLinks = new ArrayList<>(Arrays.asList(config.getGlobalStringArray("startLinks")));
            for (String sitemapURL : sitemapURLs) {
                if (!startLinks.contains(sitemapURL)) {
                    startLinks.add(sitemapURL);
                }
            }
            config.setGlobalStringArray("startLinks", startLinks.toArray(new String[startLinks.size()]));
        }
    } // setupSitemaps

    /**
     * Reads every URL listed by the sitemap, then keeps only those that pass validateLink, decoded
     * as UTF-8.
     */
    private Set<String> getSitemapLinks(String url) throws Exception {
        CloseableHttpClient client = getHttpClient();

        Set<String> sitemapLinks = Sitemaps.getLinks(url, client, exec.get(),timeoutMS);
        // Normalize discovered links
        final Set<String> validLinks = new HashSet<>(sitemapLinks.size());
        for (String sitemapLink : sitemapLinks) {
            final String validLink = validateLink(sitemapLink, "UTF-8");
            if (null != validLink) {
                validLinks.add(validLink);
            }
        }
        return validLinks;
    } // getSitemapLinks

    /**
     * Types are compared ignoring case; any credential that is neither "form" nor "smartForm"
     * counts as an HTTP login. The form-login helpers are built only when such credentials exist
     * and each receives the whole array.
     */
    private CredentialsWrapper setupCredentials() throws ComponentInitException {
        CredentialsWrapper credentialsWrapper = new CredentialsWrapper();
        for (HttpCredential credential: credentials) {
            if (credential.getType().equalsIgnoreCase("form")) {
                credentialsWrapper.setHasFormLogins(true);
            } else if (credential.getType().equalsIgnoreCase("smartForm")) {
                credentialsWrapper.setHasSmartFormLogins(true);
            } else {
                credentialsWrapper.setHasHttpLogins(true);
            }
        }

        if (credentialsWrapper.hasFormLogins()) {
            credentialsWrapper.setFormLogins(new FormLogins(credentials, diagnosticMode));
        }
        if (credentialsWrapper.hasSmartFormLogins()) {
            credentialsWrapper.setSmartFormLogins(new SmartFormLogins(credentials, diagnosticMode));
        }
        return credentialsWrapper;
    }

    /**
     * Runs before every request, both in fetch and in the splitter callable, so configured form
     * and smart-form logins are invoked each time.
     */
    private HttpContext setupRequest(final String id,
                              final long   lastModified,
                              final String signature,
                              final HttpGet  req) throws URISyntaxException, IOException {

        BasicHttpContext context = new BasicHttpContext();
        CredentialsWrapper credentialsWrapper;

        if (crawlJS) {
            credentialsWrapper = credentialsWrapperThreadLocal.get();
        } else {
            credentialsWrapper = sharedCredentialWrapper;
        }

        if (credentialsWrapper.hasFormLogins()) {
            credentialsWrapper.getFormLogins().login(getHttpClient());
        }

        if (credentialsWrapper.hasSmartFormLogins()) {
            if (crawlJS) {
                // In crawlJS mode the smart-form login is done through the browser and the
                // resulting cookies go into this thread's store.
                seleniumEngine.doSmartFormLogin(credentialsWrapper.getSmartFormLogins(), getCookieStore());
            } else {
                credentialsWrapper.getSmartFormLogins().login(getHttpClient(), getCookieStore());
            }
        }

        // When no credential of any kind is configured, the current cookie store is emptied, so no
        // cookies carry over from one request to the next.
        if (!credentialsWrapper.hasFormLogins() && !credentialsWrapper.hasHttpLogins() && !credentialsWrapper.hasSmartFormLogins()) {
            // No logins configured, so drop any stored cookies
            if (crawlJS) {
                basicCookieStoreThreadLocal.get().clear();
            } else {
                sharedCookieStore.clear();
            }
        }

        // new URI throws URISyntaxException for an ID that is not a valid URI, which fails the
        // fetch.
        req.setURI(new URI(id));
        if (lastModified > 0) {
            // A lastModified of 0 or less, as for the first fetch or a meta-refresh follow, sends
            // no If-Modified-Since header.
            req.addHeader("If-Modified-Since",HTTP_DATE_FORMATTER.get().format(new Date(lastModified)));
        }
        if (null != signature) {
            req.addHeader("If-None-Match", signature);
        }
        return context;

    } // setupRequest

    /**
     * Minimum time between sweeps, 10000 ms.
     */
    private static final long    CONN_CHECK_DELAY_MS = 10000;
    /**
     * The first test avoids taking the lock on every fetch; the second, inside the lock, ensures
     * that only one of several threads arriving together runs the sweep and resets the timer.
     */
    private void checkExpiredConnections() {

        // Double check pattern
        if (System.currentTimeMillis() - connExpirationTimer.get() > CONN_CHECK_DELAY_MS) {
            synchronized (this) {
                if (System.currentTimeMillis() - connExpirationTimer.get() > CONN_CHECK_DELAY_MS) {
                    manager.closeExpiredConnections();
                    connExpirationTimer.set(System.currentTimeMillis());
                }
            }
        }
    }


} // WebFetcher
