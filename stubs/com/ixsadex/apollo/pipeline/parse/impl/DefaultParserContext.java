// Stand-in for the crawler host's platform: the state a parser run shares with its caller.
package com.ixsadex.apollo.pipeline.parse.impl;

import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultParserContext {

    private String initialResourceName;
    private String initialContentType;
    private final Map<String,Object> metadata = new LinkedHashMap<>();

    public String getInitialResourceName() {
        return initialResourceName;
    }

    public void setInitialResourceName(String initialResourceName) {
        this.initialResourceName = initialResourceName;
    }

    public String getInitialContentType() {
        return initialContentType;
    }

    public void setInitialContentType(String initialContentType) {
        this.initialContentType = initialContentType;
    }

    /**
     * Metadata a parser found about the resource (title, author, ...); live, the parser fills it.
     */
    public Map<String,Object> getMetadata() {
        return metadata;
    }
}
