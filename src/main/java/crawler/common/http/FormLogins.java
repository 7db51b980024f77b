package crawler.common.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses the form credentials to log in by posting each form's params straight to its action. The
 * session cookies the server sets are kept in the client's cookie store.
 */
public class FormLogins {

    private final Logger logger = LoggerFactory.getLogger(FormLogins.class);
    private final boolean diagnosticMode;
    /**
     * Only credentials of type "form", in any case, are kept; latestLogins uses the same indexes.
     */
    private final List<HttpCredential> credentials = new ArrayList<>();
    /**
     * Time of the last successful login of each credential, by index; -1 until the first one.
     */
    private final long[] latestLogins;

    public FormLogins(HttpCredential[] allCredentials, boolean diagnosticMode) {
        for (HttpCredential credential : allCredentials) {
            if ("form".equalsIgnoreCase(credential.getType())) {
                credentials.add(credential);
            }
        }
        // Sized after filtering so each slot matches its credential in the list.
        this.latestLogins = new long[credentials.size()];
        for (int i = 0; i < latestLogins.length; i++) {
            latestLogins[i] = -1;
        }
        this.diagnosticMode = diagnosticMode;
    }

    /**
     * Posts each form credential whose login has not happened yet or has outlived its TTL. A
     * credential without a TTL logs in once only.
     */
    public synchronized void login(CloseableHttpClient client) throws IOException {
        // Synchronized so concurrent callers do not post the same login twice, and so updates to
        // latestLogins are seen by every thread.
        for (int i = 0; i < credentials.size(); i++) {
            HttpCredential credential = credentials.get(i);
            if (latestLogins[i] != -1) {
                Long ttl = credential.getTTL();
                // With a login at 1000 ms and a ttl of 300000, the credential is skipped until
                // 301000 ms.
                if (ttl == null || latestLogins[i] + ttl > System.currentTimeMillis()) {
                    continue;
                }
                logger.info("TTL of the form login to {} has expired, logging in again", credential.getAction());
            }
            // An IOException ends the loop, so later credentials are not tried on this call.
            doFormLogin(client, credential);
            // Stamped only after success, so a failed login is tried again on the next request.
            latestLogins[i] = System.currentTimeMillis();
        }
    }

    private void doFormLogin(CloseableHttpClient client, HttpCredential credential) throws IOException {
        final String action = credential.getAction();
        List<NameValuePair> params = new ArrayList<>();
        for (Map.Entry<String, String> e : credential.getFormParams().entrySet()) {
            params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        // HttpPost parses the action with URI.create, which throws IllegalArgumentException on an
        // invalid URL.
        HttpPost post = new HttpPost(action);
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        // The client's own cookie store is used, since the context is given none.
        HttpClientContext context = HttpClientContext.create();
        CloseableHttpResponse response = client.execute(post, context);
        try {
            int status = response.getStatusLine().getStatusCode();
            Header[] cookies = response.getHeaders("Set-Cookie");
            logger.info("Executed form login: [ action={} status={} ]. Set {} cookies", action, status, cookies.length);
            // Any status below 400 counts as a successful login.
            if (status >= 400) {
                throw new IOException("Form login to " + action + " failed with HTTP status " + status);
            }
            if (diagnosticMode) {
                logger.info("Raw form response: {}", response.getEntity() == null ? null : EntityUtils.toString(response.getEntity()));
                if (context.getCookieStore() != null) {
                    for (org.apache.http.cookie.Cookie cookie : context.getCookieStore().getCookies()) {
                        logger.info("Cookie: {}", cookie.getValue());
                    }
                }
            }
        } finally {
            // Returns the pooled connection even when the login failed.
            EntityUtils.consume(response.getEntity());
            response.close();
        }
    }
}
