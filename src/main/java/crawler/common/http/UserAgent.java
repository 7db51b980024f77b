package crawler.common.http;

import org.apache.commons.lang.StringUtils;

/**
 * The identity the fetcher announces in the User-Agent header, e.g.
 * "Name/1.0 (http://www.example.com; crawler@example.com)".
 */
public class UserAgent {

    private final String name;
    private final String email;
    private final String webAddr;

    public UserAgent(final String name, final String email, final String webAddr) {
        this.name    = name;
        this.email   = email;
        this.webAddr = webAddr;
    }

    public String getName() {
        return name;
    }

    /**
     * The name, followed by the web address and email in parentheses when either is given; blank
     * parts are left out.
     */
    public String getUserAgentString() {
        // A null name becomes empty; the name is appended untrimmed, while the web address and
        // email are trimmed.
        final StringBuilder sb = new StringBuilder(StringUtils.defaultString(name));
        final boolean hasWebAddr = StringUtils.isNotBlank(webAddr);
        final boolean hasEmail   = StringUtils.isNotBlank(email);
        if (hasWebAddr || hasEmail) {
            sb.append(" (");
            if (hasWebAddr) {
                sb.append(webAddr.trim());
            }
            if (hasWebAddr && hasEmail) {
                sb.append("; ");
            }
            if (hasEmail) {
                sb.append(email.trim());
            }
            sb.append(")");
        }
        return sb.toString();
    }

} // UserAgent
