// Stand-in for the crawler host: the crawl-wide include/exclude regex check on discovered links.
package crawler.common.config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class LinkChecker {

    private final List<Pattern> includes;
    private final List<Pattern> excludes;

    /**
     * Either array may be null or empty, meaning no rule of that kind.
     */
    public LinkChecker(String[] includeRegexes, String[] excludeRegexes) {
        this.includes = compile(includeRegexes);
        this.excludes = compile(excludeRegexes);
    }

    /**
     * With include rules the url must match (find) at least one; it must match no exclude rule.
     */
    public boolean isLegalLink(String url) {
        if (!includes.isEmpty() && includes.stream().noneMatch(p -> p.matcher(url).find())) {
            return false;
        }
        return excludes.stream().noneMatch(p -> p.matcher(url).find());
    }

    private static List<Pattern> compile(String[] regexes) {
        List<Pattern> patterns = new ArrayList<>();
        if (null != regexes) {
            for (String regex : regexes) {
                patterns.add(Pattern.compile(regex));
            }
        }
        return patterns;
    }
}
