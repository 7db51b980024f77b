// Stand-in for the crawler host's platform: moves parser output onto crawled content.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;

import crawler.common.Content;

import java.util.Map;

public class AndaParsingHelper {

    private AndaParsingHelper() {
    }

    /**
     * Copies each metadata entry of the parser context into the content field of the same name,
     * replacing that field's values.
     */
    public static void assignParserMetadataFields(DefaultParserContext context, Content content) {
        for (Map.Entry<String,Object> entry : context.getMetadata().entrySet()) {
            content.set(entry.getKey(), entry.getValue());
        }
    }
}
