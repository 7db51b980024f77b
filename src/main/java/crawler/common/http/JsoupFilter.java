package crawler.common.http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Cuts a parsed page down to the parts worth indexing. Inside each root element (body and head
 * unless set otherwise), include rules keep only the elements they match, and exclude rules then
 * remove the elements they match.
 */
public class JsoupFilter {

    private static final String[] DEFAULT_ROOT_TAGS = {"body", "head"};

    private final List<String> includes = new ArrayList<>();
    private final List<String> excludes = new ArrayList<>();
    /**
     * A set of roots is stored as given, not copied.
     */
    private       String[]     rootTags = DEFAULT_ROOT_TAGS;

    public void addIncludedFilters(final String[] selectors) {
        includes.addAll(Arrays.asList(selectors));
    }

    public void addIncludedTagIDs(final String[] ids) {
        for (String id : ids) {
            includes.add(JsoupUtil.makeIDAttr(id));
        }
    }

    public void addIncludedTagClasses(final String[] classes) {
        for (String clazz : classes) {
            includes.add(JsoupUtil.makeClassAttr(clazz));
        }
    }

    public void addIncludedTags(final String[] tags) {
        for (String tag : tags) {
            includes.add(JsoupUtil.makeTag(tag));
        }
    }

    public void addExcludedFilters(final String[] selectors) {
        excludes.addAll(Arrays.asList(selectors));
    }

    public void addExcludedTagIDs(final String[] ids) {
        for (String id : ids) {
            excludes.add(JsoupUtil.makeIDAttr(id));
        }
    }

    public void addExcludedTagClasses(final String[] classes) {
        for (String clazz : classes) {
            excludes.add(JsoupUtil.makeClassAttr(clazz));
        }
    }

    public void addExcludedTags(final String[] tags) {
        for (String tag : tags) {
            excludes.add(JsoupUtil.makeTag(tag));
        }
    }

    /**
     * Null keeps the default roots, body and head.
     */
    public void setFilteringRootTags(final String[] rootTags) {
        if (null != rootTags) {
            this.rootTags = rootTags;
        }
    }

    /**
     * Filters the document in place.
     */
    public void filter(final Document doc) {
        for (String rootTag : rootTags) {
            // makeTag passes groups through, so a root tag of "body,p" selects both. A root nested
            // inside another root is filtered twice.
            for (Element root : doc.select(JsoupUtil.makeTag(rootTag))) {
                if (!includes.isEmpty()) {
                    keepIncluded(root);
                }
                if (!excludes.isEmpty()) {
                    // A match may be the root itself, which is then removed as well.
                    root.select(String.join(", ", excludes)).remove();
                }
            }
        }
    } // filter

    /**
     * Replaces the root's children with the outermost elements matching an include rule, in
     * document order; a root that matches itself is kept whole.
     */
    private void keepIncluded(final Element root) {
        // One group selector gives each matching element once, in document order.
        final Elements matches = root.select(String.join(", ", includes));
        if (matches.contains(root)) {
            return;
        }
        final Set<Element> matched = Collections.newSetFromMap(new IdentityHashMap<>());
        matched.addAll(matches);

        final List<Element> kept = new ArrayList<>();
        for (Element match : matches) {
            // A match inside another match goes along with that ancestor. Appending it as well
            // would pull it out of the ancestor.
            if (!hasMatchedAncestor(match, root, matched)) {
                kept.add(match);
            }
        }
        // Text and other nodes directly under the root are dropped. Only the kept elements are
        // appended back, in order.
        root.empty();
        for (Element element : kept) {
            root.appendChild(element);
        }
    } // keepIncluded

    private static boolean hasMatchedAncestor(final Element element, final Element root, final Set<Element> matched) {
        // The walk stops at the root, so the root never counts as a matched ancestor.
        for (Element parent = element.parent(); null != parent && parent != root; parent = parent.parent()) {
            if (matched.contains(parent)) {
                return true;
            }
        }
        return false;
    }

} // JsoupFilter
