package crawler.common.http;

import org.jsoup.parser.TokenQueue;

/**
 * Builds Jsoup selectors from plain tag names, element ids and class names.
 */
public class JsoupUtil {

    private JsoupUtil() {
    }

    /**
     * A tag name is already a selector; a list such as "body,p" is passed through as is, since
     * Jsoup reads it as a group of selectors.
     */
    public static String makeTag(final String tag) {
        // Only trimmed. A null tag throws.
        return tag.trim();
    }

    /**
     * "#id", with characters that mean something in a selector escaped.
     */
    public static String makeIDAttr(final String id) {
        // The escaping keeps an id such as "a.b" from being read as id "a" plus class "b".
        return "#" + TokenQueue.escapeCssIdentifier(id.trim());
    }

    /**
     * ".class", with characters that mean something in a selector escaped.
     */
    public static String makeClassAttr(final String clazz) {
        return "." + TokenQueue.escapeCssIdentifier(clazz.trim());
    }

} // JsoupUtil
