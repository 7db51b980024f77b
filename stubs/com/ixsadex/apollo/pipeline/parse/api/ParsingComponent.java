// Stand-in for the crawler host's platform: a parser that turns a byte stream into documents.
package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public interface ParsingComponent {

    /**
     * Parses the stream, calling onDocument for each document found and onError for each failure
     * it recovers from; metadata about the resource goes into the context.
     */
    void parse(InputStream in,
               DefaultParserContext context,
               BiConsumer<ParsedDoc,DefaultParserContext> onDocument,
               BiConsumer<Exception,DefaultParserContext> onError) throws IOException;

    /**
     * One parsed document: named multi-valued fields, each with optional hints.
     */
    class ParsedDoc {

        private final Map<String,List<Object>> fields = new LinkedHashMap<>();
        private final Map<String,Set<String>>  hints  = new LinkedHashMap<>();

        public void addFieldValue(String name, Object value) {
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        public void addHint(String name, String hint) {
            hints.computeIfAbsent(name, k -> new LinkedHashSet<>()).add(hint);
        }

        public Set<String> getFieldNames() {
            return Collections.unmodifiableSet(fields.keySet());
        }

        /**
         * The field's values in the order added; empty when the field is absent.
         */
        public List<Object> getFieldValues(String name) {
            return Collections.unmodifiableList(fields.getOrDefault(name, Collections.emptyList()));
        }

        /**
         * The field's hints; empty when it has none.
         */
        public Collection<String> getHints(String name) {
            return Collections.unmodifiableSet(hints.getOrDefault(name, Collections.emptySet()));
        }
    }
}
