// Stand-in for the crawler host's platform: where installed connector plug-ins (and their assets) live.
package com.ixsadex.connectors;

public class ConnectorRegistry {

    public static final String PLUGINS_DIR_PROPERTY = "plugins.dir";
    public static final String DEFAULT_PLUGINS_DIR  = "target/plugins";

    /**
     * The system property plugins.dir, or "target/plugins" when unset.
     */
    public String getPluginsDir() {
        return System.getProperty(PLUGINS_DIR_PROPERTY, DEFAULT_PLUGINS_DIR);
    }
}
