package crawler.common.http;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Brings http and https links into one canonical form, so the same page is always named by the
 * same string: scheme and host lower-cased, default port dropped, an empty path made "/", dot
 * segments removed and characters not allowed in a URL percent-encoded.
 */
public class HttpLinkNormalizer {

    /** RFC 3986, appendix B: scheme, authority, path, query, fragment. */
    private static final Pattern URL_PARTS   = Pattern.compile("^([^:/?#]+):(?://([^/?#]*))?([^?#]*)(?:\\?([^#]*))?(?:#(.*))?$", Pattern.DOTALL);
    private static final Pattern SCHEME      = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.\\-]*):");
    /** A link without a scheme that starts with a host name, e.g. "www.somewhere.example/home.html". */
    private static final Pattern HOST_START  = Pattern.compile("^(?:localhost|[a-zA-Z0-9\\-]+(?:\\.[a-zA-Z0-9\\-]+)+)(?::\\d*)?(?:[/?#].*)?$", Pattern.DOTALL);
    /**
     * Checked after lower-casing and IDN conversion, so only ASCII host characters reach this
     * point.
     */
    private static final Pattern HOST        = Pattern.compile("^[a-z0-9\\-._~%!$&'()*+,;=]+$");
    private static final Pattern IPV6_HOST   = Pattern.compile("^\\[[0-9a-f:.]+\\]$");

    private static final String  HEX         = "0123456789ABCDEF";
    /** Characters allowed as they are in a path segment, besides unreserved ones. */
    private static final String  PATH_CHARS  = "!$&'()*+,;=:@/";
    /** Characters allowed as they are in a query or fragment, besides unreserved ones. */
    private static final String  QUERY_CHARS = PATH_CHARS + "?";
    private static final String  USER_CHARS  = "!$&'()*+,;=:";

    private final boolean appendTrailingSlash;
    private final boolean discardQueries;
    private final boolean discardAnchors;

    public HttpLinkNormalizer(final boolean appendTrailingSlash,
                              final boolean discardQueries,
                              final boolean discardAnchors) {
        this.appendTrailingSlash = appendTrailingSlash;
        this.discardQueries      = discardQueries;
        this.discardAnchors      = discardAnchors;
    }

    /**
     * The canonical form of link, or null when it is not an http(s) link that can be crawled
     * (mailto:, javascript:, a bare "#anchor", ...). A link without a scheme that starts with a
     * host name is taken as http. Characters are percent-encoded as bytes of charSet.
     *
     * @throws MalformedURLException when the link is not a usable URL (no host, bad port, relative)
     * @throws UnsupportedEncodingException when charSet is unknown
     */
    public String normalize(final String link, final String charSet) throws MalformedURLException,
                                                                            UnsupportedEncodingException {
        // The charset is checked before the link, so an unknown charSet throws even when link is
        // null.
        final Charset charset = toCharset(charSet);
        if (null == link) {
            return null;
        }
        String url = link.trim();
        if (url.isEmpty() || url.startsWith("#")) {
            return null;
        }

        final Matcher scheme = SCHEME.matcher(url);
        // A scheme-relative link such as "//host/x" is taken as http.
        if (url.startsWith("//")) {
            url = "http:" + url;
        } else if (scheme.find() && !HOST_START.matcher(url).matches()) {
            final String s = scheme.group(1).toLowerCase(Locale.ROOT);
            if (!"http".equals(s) && !"https".equals(s)) {
                return null;
            }
        } else if (HOST_START.matcher(url).matches()) {
            url = "http://" + url;
        } else {
            // A path such as "/a/b" or "../x" has no host to go on.
            throw new MalformedURLException("no protocol: " + link);
        }

        final Matcher parts = URL_PARTS.matcher(url);
        // Group 2 is null when no "//" follows the scheme, e.g. "http:foo".
        if (!parts.matches() || null == parts.group(2)) {
            throw new MalformedURLException("no host: " + link);
        }
        final String protocol = parts.group(1).toLowerCase(Locale.ROOT);
        final String path     = parts.group(3);
        final String query    = parts.group(4);
        final String fragment = parts.group(5);

        final StringBuilder sb = new StringBuilder(url.length() + 16);
        sb.append(protocol).append("://");
        appendAuthority(sb, parts.group(2), protocol, charset, link);
        sb.append(normalizePath(path, charset));
        if (!discardQueries && null != query && !query.isEmpty()) {
            sb.append('?').append(encode(query, QUERY_CHARS, charset));
        }
        if (!discardAnchors && null != fragment && !fragment.isEmpty()) {
            sb.append('#').append(encode(fragment, QUERY_CHARS, charset));
        }

        final String normalized = sb.toString();
        try {
            // This only checks that java.net.URI accepts the result, so callers can parse it with
            // URI.
            new URI(normalized);
        } catch (URISyntaxException e) {
            throw new MalformedURLException(e.getMessage() + ": " + link);
        }
        return normalized;
    } // normalize

    private static Charset toCharset(final String charSet) throws UnsupportedEncodingException {
        if (null == charSet) {
            // A null charSet means UTF-8.
            return Charset.forName("UTF-8");
        }
        try {
            if (Charset.isSupported(charSet)) {
                return Charset.forName(charSet);
            }
        } catch (IllegalCharsetNameException e) {
            // reported below
        }
        throw new UnsupportedEncodingException(charSet);
    }

    /**
     * Appends "[userinfo@]host[:port]", with the host lower-cased and the protocol's default port
     * left out.
     */
    private static void appendAuthority(final StringBuilder sb,
                                        final String authority,
                                        final String protocol,
                                        final Charset charset,
                                        final String link) throws MalformedURLException {
        String hostPort = authority;
        // The last '@' splits, so an unencoded '@' in the user info stays there and is encoded:
        // "a@b@host" gives "a%40b@host".
        final int at = authority.lastIndexOf('@');
        if (at >= 0) {
            sb.append(encode(authority.substring(0, at), USER_CHARS, charset)).append('@');
            hostPort = authority.substring(at + 1);
        }

        String host = hostPort;
        String port = null;
        final int colon = hostPort.lastIndexOf(':');
        // Only a colon after the last ']' starts a port, so the colons inside "[::1]" are kept.
        // "[::1]:8080" gives port 8080.
        if (colon >= 0 && colon > hostPort.lastIndexOf(']')) {
            host = hostPort.substring(0, colon);
            port = hostPort.substring(colon + 1);
        }

        host = host.toLowerCase(Locale.ROOT);
        if (host.isEmpty()) {
            throw new MalformedURLException("no host: " + link);
        }
        if (!host.startsWith("[")) {
            try {
                // Non-ASCII labels become their "xn--" form. The result is lower-cased again.
                host = IDN.toASCII(host).toLowerCase(Locale.ROOT);
            } catch (IllegalArgumentException e) {
                throw new MalformedURLException("bad host: " + link);
            }
            if (!HOST.matcher(host).matches()) {
                throw new MalformedURLException("bad host: " + link);
            }
        } else if (!IPV6_HOST.matcher(host).matches()) {
            throw new MalformedURLException("bad host: " + link);
        }
        sb.append(host);

        // An empty port, as in "host:/", is dropped.
        if (null != port && !port.isEmpty()) {
            final int portNum;
            try {
                portNum = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                throw new MalformedURLException("bad port: " + link);
            }
            // The digit check rejects signs that parseInt accepts, e.g. "+80".
            if (portNum < 0 || portNum > 65535 || !port.chars().allMatch(Character::isDigit)) {
                throw new MalformedURLException("bad port: " + link);
            }
            final int defaultPort = ("https".equals(protocol) ? 443 : 80);
            if (portNum != defaultPort) {
                sb.append(':').append(portNum);
            }
        }
    } // appendAuthority

    /**
     * Encodes the path, removes "." and ".." segments, makes an empty path "/" and, when asked,
     * ends a path whose last segment has no '.' with '/'.
     */
    private String normalizePath(final String rawPath, final Charset charset) {
        // Encoding comes first because it decodes "%2E" to ".". That way "/%2E%2E/x" is also
        // reduced by removeDotSegments.
        String path = encode(rawPath, PATH_CHARS, charset);
        if (path.isEmpty()) {
            return "/";
        }
        // After an authority the path is empty or starts with '/', which is what removeDotSegments
        // expects.
        path = removeDotSegments(path);
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (appendTrailingSlash && !path.endsWith("/")) {
            // "/docs" gives "/docs/", while "/a/index.html" and "/v1.2" stay as they are.
            final String lastSegment = path.substring(path.lastIndexOf('/') + 1);
            if (lastSegment.indexOf('.') < 0) {
                path = path + "/";
            }
        }
        return path;
    } // normalizePath

    /**
     * RFC 3986, section 5.2.4, on an absolute path.
     */
    private static String removeDotSegments(final String path) {
        final Deque<String> out = new ArrayDeque<>();
        // The limit -1 keeps trailing empty strings, so "/a/b/" gives ["", "a", "b", ""] and its
        // final '/' survives.
        final String[] segments = path.split("/", -1);
        // segments[0] is the empty string before the leading '/'
        for (int i = 1; i < segments.length; i++) {
            final String segment = segments[i];
            final boolean last = (i == segments.length - 1);
            if (".".equals(segment)) {
                if (last) {
                    // A trailing "." or ".." leaves the path ending in '/': "/a/b/.." gives "/a/".
                    out.addLast("");
                }
            } else if ("..".equals(segment)) {
                // A ".." above the root is dropped: "/../a" gives "/a".
                if (!out.isEmpty()) {
                    out.removeLast();
                }
                if (last) {
                    out.addLast("");
                }
            } else {
                out.addLast(segment);
            }
        }
        final StringBuilder sb = new StringBuilder(path.length());
        final Iterator<String> it = out.iterator();
        while (it.hasNext()) {
            sb.append('/').append(it.next());
        }
        return (sb.length() == 0 ? "/" : sb.toString());
    } // removeDotSegments

    /**
     * Percent-encodes every character that is neither unreserved nor in allowed, as bytes of
     * charset. Existing escapes are kept with upper-case hex digits, and escapes of unreserved
     * characters are decoded; a '%' that starts no escape is encoded.
     */
    private static String encode(final String s, final String allowed, final Charset charset) {
        final StringBuilder sb = new StringBuilder(s.length() + 16);
        int i = 0;
        while (i < s.length()) {
            final char c = s.charAt(i);
            if ('%' == c) {
                // Both hex digits must be present, so "%4" at the end counts as a lone '%'.
                if (i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                    // "%7E" gives '~', while "%2f" gives "%2F".
                    final char decoded = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                    if (isUnreserved(decoded)) {
                        sb.append(decoded);
                    } else {
                        sb.append('%')
                          .append(Character.toUpperCase(s.charAt(i + 1)))
                          .append(Character.toUpperCase(s.charAt(i + 2)));
                    }
                    i += 3;
                } else {
                    // "100%" gives "100%25".
                    sb.append("%25");
                    i++;
                }
            } else if (isUnreserved(c) || allowed.indexOf(c) >= 0) {
                sb.append(c);
                i++;
            } else {
                // A surrogate pair is encoded as one character, so a character outside the BMP
                // gives its full byte sequence.
                final int end = (Character.isHighSurrogate(c) && i + 1 < s.length()
                                 && Character.isLowSurrogate(s.charAt(i + 1)) ? i + 2 : i + 1);
                for (byte b : s.substring(i, end).getBytes(charset)) {
                    // Bytes are signed, so each half is masked: byte 0xC3 gives "%C3".
                    sb.append('%').append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
                }
                i = end;
            }
        }
        return sb.toString();
    } // encode

    private static boolean isHex(final char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private static boolean isUnreserved(final char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
               || '-' == c || '.' == c || '_' == c || '~' == c;
    }

} // HttpLinkNormalizer
