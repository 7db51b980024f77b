// Stand-in for the crawler host's platform: the shared crawler settings that schemas refer to.
package com.ixsadex.connectors.anda.config;

public class AndaCommonProps {
}
