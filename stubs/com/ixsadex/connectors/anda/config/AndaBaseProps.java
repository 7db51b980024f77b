// Stand-in for the crawler host's platform: the base of a crawler connector's settings class.
package com.ixsadex.connectors.anda.config;

public class AndaBaseProps {
}
