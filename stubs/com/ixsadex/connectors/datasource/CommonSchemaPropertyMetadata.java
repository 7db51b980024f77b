// Stand-in for the crawler host's platform: the shared datasource settings that schemas refer to.
package com.ixsadex.connectors.datasource;

public class CommonSchemaPropertyMetadata {
}
