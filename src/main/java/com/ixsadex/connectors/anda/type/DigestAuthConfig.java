package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/**
 * One entry of the web connector's digestAuth list: credentials for a site that uses HTTP Digest
 * authentication.
 */
@Schema(
    title = "Digest Authentication",
    description = "Credentials for a site that uses HTTP Digest authentication.")
public class DigestAuthConfig {

    public static final String HOST_PROP = "host";
    public static final String HOST_TITLE = "Host";
    public static final String HOST_DESC = "Host name of the site that requires authentication.";

    public static final String PORT_PROP = "port";
    public static final String PORT_TITLE = "Port";
    public static final String PORT_DESC = "Port of the site, e.g. 80 or 443.";

    public static final String USER_NAME_PROP = "userName";
    public static final String USER_NAME_TITLE = "User name";
    public static final String USER_NAME_DESC = "User name to log in with.";

    public static final String PASSWORD_PROP = "password";
    public static final String PASSWORD_TITLE = "Password";
    public static final String PASSWORD_DESC = "Password to log in with.";

    @SchemaProperty(name = HOST_PROP,
        title = HOST_TITLE,
        description = HOST_DESC)
    private String host;

    @SchemaProperty(name = PORT_PROP,
        title = PORT_TITLE,
        description = PORT_DESC)
    @IntegerProperty(minimum = 0, maximum = 65535)
    private Integer port;

    @SchemaProperty(name = USER_NAME_PROP,
        title = USER_NAME_TITLE,
        description = USER_NAME_DESC)
    private String userName;

    @SchemaProperty(name = PASSWORD_PROP,
        title = PASSWORD_TITLE,
        description = PASSWORD_DESC)
    private String password;
}
