/*
 * Declares the schema of one form-login entry: the URL to post to, an optional re-login interval
 * and the fields to post. HttpCredentialMapper.mapForm reads an entry by these *_PROP keys.
 * FormLogins then posts the params to the action, and logs in again once ttl milliseconds have
 * passed, or only once when ttl is absent.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Map;

/**
 * One entry of the web connector's formAuth list: a login form whose fields are posted straight
 * to its action.
 * An entry reads: {"action": "https://example.com/login", "ttl": 300000, "params": {"user": "me", "pass": "secret"}}
 */
@Schema(
    title = "Form Authentication",
    description = "A login form whose fields are posted to its action URL.")
public class FormAuthConfig {

    public static final String ACTION_PROP = "action";
    public static final String ACTION_TITLE = "Action";
    public static final String ACTION_DESC = "URL the login form is posted to.";

    public static final String TTL_PROP = "ttl";
    public static final String TTL_TITLE = "TTL (ms)";
    public static final String TTL_DESC = "Time in milliseconds after which the login is repeated. If empty, the login is done once only.";

    public static final String PARAMS_PROP = "params";
    public static final String PARAMS_TITLE = "Parameters";
    public static final String PARAMS_DESC = "Form fields to post, as field name -> value.";

    @SchemaProperty(name = ACTION_PROP,
        title = ACTION_TITLE,
        description = ACTION_DESC)
    private String action;

    /**
     * A Long rather than a long, so a missing ttl stays null, which FormLogins treats as a single
     * login. For example, 300000 makes the next login call after five minutes post the form again.
     */
    @SchemaProperty(name = TTL_PROP,
        title = TTL_TITLE,
        description = TTL_DESC)
    @NumberProperty(minimum = 0)
    private Long ttl;

    /**
     * Declared as strings, but mapForm also accepts numbers here and writes them as plain text.
     */
    @SchemaProperty(name = PARAMS_PROP,
        title = PARAMS_TITLE,
        description = PARAMS_DESC)
    private Map<String, String> params;
}
