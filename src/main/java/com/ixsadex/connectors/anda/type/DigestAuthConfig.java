package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;

/**
 * One entry of the web connector's digestAuth list: credentials for a site that uses HTTP Digest
 * authentication.
 */
@Schema(
    title = "Digest Authentication",
    description = "Credentials for a site that uses HTTP Digest authentication.")
public class DigestAuthConfig extends BasicAuthConfig {
}
