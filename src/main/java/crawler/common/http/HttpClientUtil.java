package crawler.common.http;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the HTTP client pieces used by the fetcher and runs requests and body reads with a time
 * limit.
 */
public class HttpClientUtil {

    private static final Logger LOG = LoggerFactory.getLogger(HttpClientUtil.class);

    private HttpClientUtil() {
    }

    /**
     * A connection pool for the given number of crawler threads. Each thread may hold a second
     * connection while a page's is still open (robots.txt, sitemaps), so the pool allows two per
     * thread. With allowAllCertificates, any certificate and any host name are accepted.
     */
    public static HttpClientConnectionManager makeConnectionManager(final int threads,
                                                                    final boolean allowAllCertificates) {
        final PoolingHttpClientConnectionManager manager;
        if (allowAllCertificates) {
            final SSLContext sslContext;
            try {
                sslContext = SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Could not set up a trust-all SSL context", e);
            }
            // A custom registry replaces the default one, so plain http has to be registered here
            // too.
            final Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http",  PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
                .build();
            manager = new PoolingHttpClientConnectionManager(registry);
        } else {
            manager = new PoolingHttpClientConnectionManager();
        }
        // Eight threads give a pool of 16. Zero or a negative count is treated as one, giving 2.
        // The per-route limit equals the total, so a single site may use the whole pool.
        final int size = 2 * Math.max(1, threads);
        manager.setMaxTotal(size);
        manager.setDefaultMaxPerRoute(size);
        return manager;
    } // makeConnectionManager

    /**
     * A client builder on the shared connection manager. timeoutMS bounds connecting, waiting for
     * a pooled connection and each socket read; failed connections are retried retryCount times;
     * proxy is "host:port", or null/blank for none; cookieSpec is an HttpClient cookie spec name
     * (null for the client's default). A form post answered by 301 or 302 is followed with a GET,
     * as a browser does, so a login step's next form is read from the page it lands on.
     */
    public static HttpClientBuilder makeClientBuilder(final HttpClientConnectionManager manager,
                                                      final int timeoutMS,
                                                      final int retryCount,
                                                      final String proxy,
                                                      final String userAgent,
                                                      final String cookieSpec,
                                                      final CookieStore cookieStore) {
        // The socket timeout bounds each read, not a whole body, so request and readEntity add an
        // overall limit of their own.
        final RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(timeoutMS)
            .setConnectionRequestTimeout(timeoutMS)
            .setSocketTimeout(timeoutMS)
            .setCookieSpec(cookieSpec)
            .setRedirectsEnabled(true)
            .build();

        // With requestSentRetryEnabled false, a request that was already sent is not retried, so a
        // login POST is not posted twice.
        final HttpClientBuilder builder = HttpClientBuilder.create()
            .setConnectionManager(manager)
            .setDefaultRequestConfig(requestConfig)
            .setRetryHandler(new DefaultHttpRequestRetryHandler(retryCount, false))
            .setRedirectStrategy(LaxRedirectStrategy.INSTANCE)
            .setUserAgent(userAgent)
            .setDefaultCookieStore(cookieStore);

        if (StringUtils.isNotBlank(proxy)) {
            // Trimmed so spaces around the value do not reach HttpHost.create.
            builder.setProxy(HttpHost.create(proxy.trim()));
        }
        return builder;
    } // makeClientBuilder

    /**
     * Basic, digest and NTLM credentials, each scoped to its host, port and auth scheme; form and
     * smartForm credentials are handled elsewhere and skipped here.
     */
    public static CredentialsProvider makeCredentialsProvider(final HttpCredential[] credentials) {
        final BasicCredentialsProvider provider = new BasicCredentialsProvider();
        if (null == credentials) {
            return provider;
        }
        for (HttpCredential credential : credentials) {
            // A null type becomes "" and reaches the default case with a warning.
            final String type = StringUtils.defaultString(credential.getType());
            switch (type.toLowerCase(Locale.ROOT)) {
                case "basic":
                case "digest":
                    // A null host is AuthScope.ANY_HOST and a port of -1 is ANY_PORT, so an entry
                    // without them matches every site. Tying each credential to its scheme keeps
                    // basic credentials from answering a digest challenge. A later entry with the
                    // same scope replaces an earlier one.
                    provider.setCredentials(
                        new AuthScope(credential.getHost(), credential.getPort(), AuthScope.ANY_REALM,
                                      type.equalsIgnoreCase("basic") ? AuthSchemes.BASIC : AuthSchemes.DIGEST),
                        new UsernamePasswordCredentials(credential.getUserName(), credential.getPassword()));
                    break;
                case "ntlm":
                    provider.setCredentials(
                        new AuthScope(credential.getHost(), credential.getPort(), AuthScope.ANY_REALM, AuthSchemes.NTLM),
                        new NTCredentials(credential.getUserName(), credential.getPassword(),
                                          credential.getWorkstation(), credential.getDomain()));
                    break;
                case "form":
                case "smartform":
                    break;
                default:
                    LOG.warn("Ignoring credential of unknown type: [ {} ]", type);
                    break;
            }
        }
        return provider;
    } // makeCredentialsProvider

    /**
     * Executes the request on exec and waits at most timeoutMS for the response; on timeout the
     * request is aborted and a TimeoutException thrown. A failure of the request itself is thrown
     * as is.
     */
    public static HttpResponse request(final HttpClient client,
                                       final HttpUriRequest req,
                                       final HttpContext context,
                                       final ExecutorService exec,
                                       final int timeoutMS) throws Exception {
        // The wait includes any time the task spends queued on exec, so exec needs a free thread
        // for the limit to mean time on the wire.
        final Future<HttpResponse> future = exec.submit(() -> client.execute(req, context));
        return await(future, req, timeoutMS, "Request");
    } // request

    /**
     * Reads the whole response body on exec within timeoutMS; no body gives an empty array. On
     * timeout the request is aborted and a TimeoutException thrown.
     */
    public static byte[] readEntity(final HttpRequestBase req,
                                    final HttpResponse resp,
                                    final ExecutorService exec,
                                    final int timeoutMS) throws Exception {
        final HttpEntity entity = resp.getEntity();
        if (null == entity) {
            return new byte[0];
        }
        // Read on exec because a server trickling data resets the socket timeout on every read;
        // only this overall wait ends such a read.
        final Future<byte[]> future = exec.submit(() -> EntityUtils.toByteArray(entity));
        final byte[] bytes = await(future, req, timeoutMS, "Reading response");
        return (null == bytes ? new byte[0] : bytes);
    } // readEntity

    private static <T> T await(final Future<T> future,
                               final HttpUriRequest req,
                               final int timeoutMS,
                               final String what) throws Exception {
        try {
            return future.get(timeoutMS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // abort closes the connection so that the blocked worker returns. cancel(true) also
            // interrupts the worker.
            req.abort();
            future.cancel(true);
            throw new TimeoutException(what + " timed out after " + timeoutMS + "ms: " + req.getURI());
        } catch (InterruptedException e) {
            req.abort();
            future.cancel(true);
            // Restores the interrupt flag so callers up the stack still see it.
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            // Unwrapped so callers catch the original IOException and not an ExecutionException.
            final Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
    } // await

    /**
     * Response facts the fetcher needs: fetchedID (final URL after redirects), mimeType
     * (lower-cased), charSet, lastModified (Long, ms), contentLength (Long), etag, and headers
     * (List of all response headers). A key is left out when its value is unknown.
     */
    public static Map<String,Object> parseResponseMetadata(final HttpUriRequest req,
                                                           final HttpResponse resp,
                                                           final HttpContext context) {
        final Map<String,Object> metadata = new HashMap<>();

        String fetchedID = req.getURI().toString();
        // Redirect locations exist only when a context was passed and redirects were followed; the
        // last one is the URL that answered.
        final Object redirects = (null == context ? null : context.getAttribute(HttpClientContext.REDIRECT_LOCATIONS));
        if (redirects instanceof RedirectLocations) {
            final List<java.net.URI> locations = ((RedirectLocations) redirects).getAll();
            if (!locations.isEmpty()) {
                fetchedID = locations.get(locations.size() - 1).toString();
            }
        }
        metadata.put("fetchedID", fetchedID);

        final Header contentType = resp.getFirstHeader(HttpHeaders.CONTENT_TYPE);
        if (null != contentType) {
            try {
                // "text/HTML; charset=UTF-8" gives mimeType "text/html" and charSet "UTF-8".
                final HeaderElement[] elements = contentType.getElements();
                if (elements.length > 0) {
                    final String mimeType = elements[0].getName();
                    if (StringUtils.isNotBlank(mimeType)) {
                        metadata.put("mimeType", mimeType.trim().toLowerCase(Locale.ROOT));
                    }
                    final NameValuePair charSet = elements[0].getParameterByName("charset");
                    if (null != charSet && StringUtils.isNotBlank(charSet.getValue())) {
                        metadata.put("charSet", charSet.getValue().trim());
                    }
                }
            } catch (ParseException e) {
                LOG.debug("Unparseable Content-Type: [ {} ]", contentType.getValue(), e);
            }
        }

        final Header lastModifiedHeader = resp.getFirstHeader(HttpHeaders.LAST_MODIFIED);
        if (null != lastModifiedHeader) {
            // parseDate returns null for a date it cannot read, so the key is left out.
            final Date lastModified = DateUtils.parseDate(lastModifiedHeader.getValue());
            if (null != lastModified) {
                metadata.put("lastModified", lastModified.getTime());
            }
        }

        final Long contentLength = getContentLength(resp);
        if (null != contentLength) {
            metadata.put("contentLength", contentLength);
        }

        final Header etag = resp.getFirstHeader(HttpHeaders.ETAG);
        if (null != etag) {
            metadata.put("etag", etag.getValue());
        }

        // Copied into an ArrayList so callers get a list they can change.
        metadata.put("headers", new ArrayList<>(Arrays.asList(resp.getAllHeaders())));
        return metadata;
    } // parseResponseMetadata

    /**
     * The entity's length when known, else the Content-Length header; null when neither gives a
     * non-negative number.
     */
    private static Long getContentLength(final HttpResponse resp) {
        final HttpEntity entity = resp.getEntity();
        // An entity length of -1 means the length is unknown, as with a chunked body.
        if (null != entity && entity.getContentLength() >= 0) {
            return entity.getContentLength();
        }
        final Header header = resp.getFirstHeader(HttpHeaders.CONTENT_LENGTH);
        if (null != header) {
            try {
                // " 1024 " gives 1024; "-1" and "abc" give null.
                final long length = Long.parseLong(header.getValue().trim());
                if (length >= 0) {
                    return length;
                }
            } catch (NumberFormatException e) {
                LOG.debug("Unparseable Content-Length: [ {} ]", header.getValue());
            }
        }
        return null;
    } // getContentLength

} // HttpClientUtil
