// Stand-in for the crawler host's platform: the base class of a connector's configuration schema.
package com.ixsadex.connectors.config;

public abstract class BaseConfig {

    /**
     * The connector-specific settings; subclasses narrow the return type.
     */
    public abstract Object getProperties();
}
