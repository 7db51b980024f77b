package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.List;
import java.util.Map;

/**
 * One entry of the web connector's samlAuth list: a login that starts at a login page and fills
 * in and submits one form per step.
 * An entry reads: {"loginUrl": "https://example.com/login", "ttl": 300000, "params": [{"user": "me"}, {"pass": "secret"}]}
 */
@Schema(
    title = "SAML/Smart Form Authentication",
    description = "A login that starts at a login page and submits one form per step.")
public class SAMLAuthConfig {

    /**
     * The mapper sets this as the credential's login link; the entry is given type "smartForm".
     */
    public static final String LOGIN_URL_PROP = "loginUrl";
    public static final String LOGIN_URL_TITLE = "Login URL";
    public static final String LOGIN_URL_DESC = "URL of the page the login starts at.";

    /**
     * Same key and meaning as FormAuthConfig's ttl: milliseconds, with a null value meaning the
     * login is done once only.
     */
    public static final String TTL_PROP = "ttl";
    public static final String TTL_TITLE = "TTL (ms)";
    public static final String TTL_DESC = "Time in milliseconds after which the login is repeated. If empty, the login is done once only.";

    public static final String PARAMS_PROP = "params";
    public static final String PARAMS_TITLE = "Login steps";
    public static final String PARAMS_DESC = "The forms to fill in, in order; each step is an object of field name -> value.";

    @SchemaProperty(name = LOGIN_URL_PROP,
        title = LOGIN_URL_TITLE,
        description = LOGIN_URL_DESC)
    private String loginUrl;

    @SchemaProperty(name = TTL_PROP,
        title = TTL_TITLE,
        description = TTL_DESC)
    @NumberProperty(minimum = 0)
    private Long ttl;

    /**
     * Order is significant: the mapper keeps the list order and turns each step into its own name
     * -> value map.
     */
    @SchemaProperty(name = PARAMS_PROP,
        title = PARAMS_TITLE,
        description = PARAMS_DESC)
    @ArrayProperty
    private List<Map<String, String>> params;
}
