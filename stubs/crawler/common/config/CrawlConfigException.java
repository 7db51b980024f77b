// Stand-in for the crawler host: a configuration error, one message per offending field.
package crawler.common.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class CrawlConfigException extends Exception {

    private final Map<String,String> errors;

    public CrawlConfigException(String field, String message) {
        super(field + ": " + message);
        this.errors = Collections.singletonMap(field, message);
    }

    public CrawlConfigException(String field, String message, Throwable cause) {
        super(field + ": " + message, cause);
        this.errors = Collections.singletonMap(field, message);
    }

    public CrawlConfigException(Map<String,String> errors) {
        super(errors.entrySet().stream()
                    .map(e -> e.getKey() + ": " + e.getValue())
                    .collect(Collectors.joining("; ")));
        this.errors = Collections.unmodifiableMap(new LinkedHashMap<>(errors));
    }

    /**
     * Field name to message; a single-field exception gives a map of one entry.
     */
    public Map<String,String> getErrors() {
        return errors;
    }
}
