/*
 * Extends the Basic-auth schema with the Windows domain and workstation an NTLM login needs.
 * mapNtlm reads both by DOMAIN_PROP and WORKSTATION_PROP, after the inherited host, port, user
 * name and password.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/**
 * One entry of the web connector's ntlmAuth list: credentials for a site that uses HTTP NTLM
 * authentication.
 */
@Schema(
    title = "NTLM Authentication",
    description = "Credentials for a site that uses HTTP NTLM authentication.")
public class NtlmAuthConfig extends BasicAuthConfig {

    public static final String DOMAIN_PROP = "domain";
    public static final String DOMAIN_TITLE = "Domain";
    public static final String DOMAIN_DESC = "Windows domain of the user.";

    public static final String WORKSTATION_PROP = "workstation";
    public static final String WORKSTATION_TITLE = "Workstation";
    public static final String WORKSTATION_DESC = "Name of the workstation to log in from; optional.";

    @SchemaProperty(name = DOMAIN_PROP,
        title = DOMAIN_TITLE,
        description = DOMAIN_DESC)
    private String domain;

    /**
     * Optional: when it is absent, the mapper leaves it null and NTCredentials gets a null
     * workstation.
     */
    @SchemaProperty(name = WORKSTATION_PROP,
        title = WORKSTATION_TITLE,
        description = WORKSTATION_DESC)
    private String workstation;
}
