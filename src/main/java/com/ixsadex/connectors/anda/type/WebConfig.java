/*
 * Declares the configuration schema for a connector that crawls websites, using only annotations
 * and string constants plus one getter. The outer class carries the schema header and a properties
 * object. The nested properties class declares each crawler setting as an annotated field whose
 * schema name is a constant with an "f." prefix, and it also declares references to shared
 * definitions held in common metadata classes. A group annotation on the nested class sorts
 * settings into labelled sections by schema name, so a property's name, its field annotation and
 * its group entry must all spell the same string. Titles, descriptions and defaults are static
 * final strings because annotation attributes accept only compile-time constants.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.BooleanProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.connectors.anda.config.AndaBaseProps;
import com.ixsadex.connectors.anda.config.AndaCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.datasource.CommonSchemaPropertyMetadata;

import java.util.List;

/**
 * The type, title and description are written here as literals with the same text as TYPE, TITLE
 * and DESCRIPTION below. The header does not read those constants, so editing one side without the
 * other makes them disagree. The overrides give defaults to the fields category, type_description
 * and parserId, and the first two draw on constants of this class.
 */
@Schema(
    type="Web-connector",
    title="Web",
    description="Connector for websites and web-based content resources.")
@SchemaPropertyOverrides(
  values = {
      @SchemaPropertyOverride(field = "category", defaultValue = WebConfig.CATEGORY),
      @SchemaPropertyOverride(field = "type_description", defaultValue = WebConfig.TYPE_DESCRIPTION),
      @SchemaPropertyOverride(field = "parserId", defaultValue = "default")
  }
)
public class WebConfig extends BaseConfig {

  // Public copy of the connector type string; it matches the type literal in the schema header.
  public static final String TYPE = "Web-connector";
  // Becomes the default of the category field through the class-level override, so it must remain
  // a compile-time constant.
  public static final String CATEGORY = "Web";

  // Title and description repeat the schema header literals; change both places together.
  public static final String TITLE = "Web";
  public static final String DESCRIPTION = "Connector for websites and web-based content resources.";

  // Default for type_description through the class-level override. Its text equals DESCRIPTION,
  // but it is a separate constant, so either can change without affecting the other.
  public static final String TYPE_DESCRIPTION = "Connector for websites and web-based content resources.";


  // Labels for property groups on the nested class; being protected, they are visible to
  // subclasses and to this package.
  protected static final String CRAWL_AUTHORIZATION = "Crawl Authorization";
  protected static final String JS_EVALUATION = "Javascript Evaluation";
  protected static final String CREDENTIAL_PROPERTY = "Credential properties";

  // CRAWLER_ID labels the user-agent group and DOCUMENT_PARSING labels the content-extraction
  // group.
  protected static final String CRAWLER_ID = "Crawler ID";
  protected static final String DOCUMENT_PARSING = "Document Parsing";

  // Most settings follow one pattern: a _PROP name that becomes the schema property name once
  // prefixed with "f.", plus _TITLE, _DESC and, where a default exists, _DEFAULT. For this one the
  // schema name is "f.maxSizeBytes", and the Limit Documents group must list exactly that string.
  public static final String MAX_SIZE_BYTES_PROP = "maxSizeBytes";
  public static final String MAX_SIZE_BYTES_TITLE = "Max file size (bytes)";
  public static final String MAX_SIZE_BYTES_DESC = "Maximum size, in bytes, of a document to fetch.";
  // Defaults are strings even for numbers; 4194304 is 4 × 1024 × 1024 bytes, i.e. 4 MiB.
  public static final String MAX_SIZE_BYTES_DEFAULT = "4194304";

  public static final String TIMEOUT_MS_PROP = "timeoutMS";
  public static final String TIMEOUT_MS_TITLE = "Connection timeout (ms)";
  public static final String TIMEOUT_MS_DESC = "Time in milliseconds to wait for server response.";
  // 10000 ms, ten seconds, before a server response is given up on.
  public static final String TIMEOUT_MS_DEFAULT = "10000";


  // According to its description, a value of 2 lets a failed request be tried at most three times
  // in all (the first try plus two retries). The default of 0 disables retries, and the field's
  // schema minimum of 0 rejects negative counts.
  public static final String REQUEST_RETRY_COUNT_PROP = "requestRetryCount";
  public static final String REQUEST_RETRY_COUNT_TITLE = "Request Retry Count";
  public static final String REQUEST_RETRY_COUNT_DESC = "If an http request fails, retry up to this many times before giving up. " +
      "If set to 0, requests will not be retried. This is useful in situations where your " +
      "crawls are failing with errors like \"The target server failed to respond\".";
  public static final String REQUEST_RETRY_COUNT_DEFAULT = "0";

  public static final String DEFAULT_CHAR_SET_PROP = "defaultCharSet";
  public static final String DEFAULT_CHAR_SET_TITLE = "Default character set";
  public static final String DEFAULT_CHAR_SET_DESC = "Default character set to use when one is not declared in the HTTP headers.";
  // Fallback used only when the HTTP headers declare no character set.
  public static final String DEFAULT_CHAR_SET_DEFAULT = "UTF-8";

  public static final String DEFAULT_MIME_TYPE_PROP = "defaultMIMEType";
  public static final String DEFAULT_MIME_TYPE_TITLE = "Default MIME type";
  public static final String DEFAULT_MIME_TYPE_DESC = "Default MIME type to use when one is not declared in the HTTP headers.";
  // Fallback used only when the HTTP headers declare no MIME type.
  public static final String DEFAULT_MIME_TYPE_DEFAULT = "application/octet-stream";

  // Declares no _DEFAULT; the sitemap property lists URLs with no preset value.
  public static final String SITEMAP_URLS_PROP = "sitemapURLs";
  public static final String SITEMAP_URLS_TITLE = "Sitemap URLs";
  public static final String SITEMAP_URLS_DESC = "URLs for sitemaps, to be used a basis for link discovery. Rules found in sitemaps will not be processed.";

  // A plain string naming a file, with no default; the description fixes the directory it must sit
  // in, keyed by datasource ID.
  public static final String CREDENTIALS_FILE_PROP = "credentialsFile";
  public static final String CREDENTIALS_FILE_TITLE = "Authentication credentials filename";
  public static final String CREDENTIALS_FILE_DESC = "Name of the file that contains the credentials for sites that require " +
      "authentication to access. This file must be located in " +
      "'$FUSION_HOME/data/connectors/container/lucid.web/<datasourceID>'.";

  // According to its description, a link whose URL ends in a dot is left unchanged even when this
  // is on; the default is off.
  public static final String APPEND_TRAILING_SLASH_TO_LINKS_PROP = "appendTrailingSlashToLinks";
  public static final String APPEND_TRAILING_SLASH_TO_LINKS_TITLE = "Add trailing slash to link URLs";
  public static final String APPEND_TRAILING_SLASH_TO_LINKS_DESC = "If true, a trailing '/' will be added to link URLs when the " +
      "URL does not end in a dot ('.').";
  public static final String APPEND_TRAILING_SLASH_TO_LINKS_DEFAULT = "false";


  // Queries are kept by default (false), while anchors below are dropped by default (true).
  // According to the two descriptions, a discovered link like /page?x=1#top is queued as /page?x=1
  // unless either flag is changed.
  public static final String DISCARD_LINK_URL_QUERIES_PROP = "discardLinkURLQueries";
  public static final String DISCARD_LINK_URL_QUERIES_TITLE = "Discard queries in link URLs";
  public static final String DISCARD_LINK_URL_QUERIES_DESC = "If true, query parameters found in URLs will be removed before " +
      "being added to the discovery queue.";
  public static final String DISCARD_LINK_URL_QUERIES_DEFAULT = "false";

  // Defaults to true, the opposite of the query flag above, so fragment-only variants of a page do
  // not reach the discovery queue as separate links.
  public static final String DISCARD_LINK_URL_ANCHORS_PROP = "discardLinkURLAnchors";
  public static final String DISCARD_LINK_URL_ANCHORS_TITLE = "Discard anchors in link URLs";
  public static final String DISCARD_LINK_URL_ANCHORS_DESC = "If true, anchors found in URLs will be removed before " +
      "being added to the discovery queue.";
  public static final String DISCARD_LINK_URL_ANCHORS_DEFAULT = "true";

  // Moves link extraction from after all other document processing (default false) to before it.
  // Going by its description, links inside elements that later filtering removes would still be
  // discovered.
  public static final String SCRAPE_LINKS_BEFORE_FILTERING_PROP = "scrapeLinksBeforeFiltering";
  public static final String SCRAPE_LINKS_BEFORE_FILTERING_TITLE = "Scrape links before filtering";
  public static final String SCRAPE_LINKS_BEFORE_FILTERING_DESC = "If true, links will be extracted from documents before any other " +
      "document processing has ocurred. By default, links are extracted after all other document processing.";
  public static final String SCRAPE_LINKS_BEFORE_FILTERING_DEFAULT = "false";


  // Switch for the JavaScript Evaluation group: the browser choice, headless mode and binary path
  // are described as applying only when this is true.
  public static final String CRAWL_JS_PROP = "crawlJS";
  public static final String CRAWL_JS_TITLE = "Evaluate Javascript";
  public static final String CRAWL_JS_DESC = "Evaluate JavaScript on web pages when crawling. This makes it possible for the" +
      " Web fetcher to extract content from pages that is only available after JavaScript has prepared the document, but it may" +
      " make the crawl slower because JavaScript loading can be time consuming.";
  public static final String CRAWL_JS_DEFAULT = "false";

  // Page-load timeout. Its field bounds it to -1 through 180*1000 = 180000 ms, and according to
  // the description -1 means no limit.
  public static final String JS_TIMEOUT_PROP = "jsPageLoadTimeout";
  public static final String JS_TIMEOUT_TITLE = "Timeout";
  public static final String JS_TIMEOUT_DESC = "The time to wait in milliseconds for a page load to complete. If the timeout is " +
      "-1, page loads can be indefinite. Maximum: 180,000ms i.e. 3 minutes";

  public static final String JS_TIMEOUT_DEFAULT = "10000";

  // AJAX timeout with the same -1 to 180000 bounds on its field and the same 10000 ms default.
  public static final String JS_AJAX_TIMEOUT_PROP = "jsAjaxTimeout";
  public static final String JS_AJAX_TIMEOUT_TITLE = "AJAX Timeout";
  public static final String JS_AJAX_TIMEOUT_DESC = "The time in milliseconds after which an AJAX request will be ignored when considering whether all AJAX requests have completed. Maximum: 180,000ms i.e. 3 minutes";
  public static final String JS_AJAX_TIMEOUT_DEFAULT = "10000";

  // According to its description, -1 lets an asynchronous script run without a limit; the default
  // is 10000 ms.
  public static final String JS_SCRIPT_TIMEOUT_PROP = "jsScriptTimeout";
  public static final String JS_SCRIPT_TIMEOUT_TITLE = "Script Timeout";
  public static final String JS_SCRIPT_TIMEOUT_DESC = "The time to wait in milliseconds wait for an asynchronous script to finish execution. If the timeout is -1, then the script will be allowed to run indefinitely. Maximum: 30,000ms";
  public static final String JS_SCRIPT_TIMEOUT_DEFAULT = "10000";

  // Defaults to true. When false, the description names an embedded Java browser driver as the
  // engine used instead.
  public static final String USE_FIREFOX_PROP = "useFirefox";
  public static final String USE_FIREFOX_TITLE = "Use Firefox";
  public static final String USE_FIREFOX_DESC = "If you select this, JavaScript will be evaluated using Firefox browser. If not selected, a Java-embedded browser called JBrowserDriver will be used instead. Using Firefox is recommended.";

  public static final String USE_FIREFOX_DEFAULT = "true";

  // Headless mode defaults to on. The description requires it to stay on where the host has no
  // desktop display.
  public static final String FIREFOX_HEADLESS_BROWSER_PROP = "firefoxHeadlessBrowser";
  public static final String FIREFOX_HEADLESS_BROWSER_TITLE = "Run Firefox in Headless Mode";
  public static final String FIREFOX_HEADLESS_BROWSER_DESC = "Applicable only when \"Evaluate JavaScript\" and \"Use Firefox\" are both selected, deselect this checkbox if you want to actually see Firefox browser windows display while they fetch web pages. Otherwise, if selected, Firefox will run in \"headless\" mode which means it will run in the background. If running on a server with no desktop interface, this must stay selected.";

  public static final String FIREFOX_HEADLESS_BROWSER_DEFAULT = "true";

  // Has no default; according to its description, the bundled Firefox executable is used unless a
  // path is given here.
  public static final String FIREFOX_BINARY_PATH_PROP = "firefoxBinaryPath";
  public static final String FIREFOX_BINARY_PATH_TITLE = "Custom Firefox Binary Path";
  public static final String FIREFOX_BINARY_PATH_DESC = "Applicable only when \"Evaluate JavaScript\" and \"Use Firefox\" are " +
            "both selected, specify a custom Firefox executable path to use instead of the version embedded with Fusion. For " +
            "example: \"/home/myuser/Downloads/firefox/firefox\"";

  // Extra wait after document.readyState reaches 'complete', before the page source is emitted.
  // The default of 0 adds no wait; the delta setting below can end a longer wait early.
  public static final String JS_EXTRA_LOAD_TIME_MS_PROP = "extraLoadTimeMs";
  public static final String JS_EXTRA_LOAD_TIME_MS_TITLE = "Maximum wait time for content after page load (ms)";
  public static final String JS_EXTRA_LOAD_TIME_MS_DESC = "The JavaScript evaluation process will first wait for the DOM " +
      "'document.readyState' to be set to 'complete' before emitting the page's source. Use this property to add an " +
      "additional number of milliseconds before emitting the source. This is used to give background javascript routines a " +
      "chance to finish rendering the page before the contents is emitted.";
  public static final String JS_EXTRA_LOAD_TIME_MS_DEFAULT = "0";

  // Only consulted when the extra load time is above 0. Following its description, a value of 500
  // ends the wait once page content grows by 500 or more characters, while the default of 0 ends
  // it on any growth at all.
  public static final String JS_EXTRA_PAGE_LOAD_DELTA_CHARS_PROP = "extraPageLoadDeltaChars";
  public static final String JS_EXTRA_PAGE_LOAD_DELTA_CHARS_TITLE = "Stop waiting for content if page size increases by (bytes)";
  public static final String JS_EXTRA_PAGE_LOAD_DELTA_CHARS_DESC = "This parameter is used when the \"Maximum wait time for " +
      "content after page load (ms)\" parameter is > 0. It will stop the additional wait time if it sees the web page's " +
      "content grows by at least this many characters. If set to 0 (the default) any increase in character count indicates " +
      "the page load is finished.";
  public static final String JS_EXTRA_PAGE_LOAD_DELTA_CHARS_DEFAULT = "0";

  // Defaults to true, so robots.txt Allow and Disallow rules apply unless turned off.
  public static final String OBEY_ROBOTS_PROP = "obeyRobots";
  public static final String OBEY_ROBOTS_TITLE = "Obey robots.txt";
  public static final String OBEY_ROBOTS_DESC = "If true, Allow, Disallow and other rules found in a robots.txt " +
      "file will be obeyed.";
  public static final String OBEY_ROBOTS_DEFAULT = "true";

  // Separate from the flag above: robots rules can still be obeyed while the Crawl-Delay is
  // ignored. Both default to true.
  public static final String OBEY_ROBOTS_DELAY_PROP = "obeyRobotsDelay";
  public static final String OBEY_ROBOTS_DELAY_TITLE = "Obey robots.txt Crawl-Delay";
  public static final String OBEY_ROBOTS_DELAY_DESC = "If true, Crawl-Delay rules in robots.txt will be obeyed. " +
      "Disabling this option will speed up crawling, but is considered negative behavior for sites you do not control.";
  public static final String OBEY_ROBOTS_DELAY_DEFAULT = "true";

  // The tag, tag-ID, tag-class and selector field lists each copy matching elements into an index
  // field named after the tag, ID, class or element; none declares a default.
  public static final String TAG_FIELDS_PROP = "tagFields";
  public static final String TAG_FIELDS_TITLE = "Tag fields";
  public static final String TAG_FIELDS_DESC = "HTML tags of elements to put into their own field in the index. The field will have the same name as the tag.";

  public static final String TAG_ID_FIELDS_PROP = "tagIDFields";
  public static final String TAG_ID_FIELDS_TITLE = "Tag-ID fields";
  public static final String TAG_ID_FIELDS_DESC = "HTML tag IDs of elements to put into their own field in the index. The field will have the same name as the tag ID.";

  public static final String TAG_CLASS_FIELDS_PROP = "tagClassFields";
  public static final String TAG_CLASS_FIELDS_TITLE = "Tag-class fields";
  public static final String TAG_CLASS_FIELDS_DESC = "HTML tag classes of elements to put into their own field in the index. The field will have the same name as the tag class.";

  // The selector syntax is jsoup's, as stated in the description.
  public static final String SELECTOR_FIELDS_PROP = "selectorFields";
  public static final String SELECTOR_FIELDS_TITLE = "Jsoup selector fields";
  public static final String SELECTOR_FIELDS_DESC = "List of Jsoup selectors for elements to put into their separate field in the index. The field will have the same name as the element. Syntax for jsoup selectors is available at http://jsoup.org/apidocs/org/jsoup/select/Selector.html.";

  // The default is a JSON array literal rather than a single name. It is supplied through the
  // array annotation's defaultValue on its field, so it must remain valid array syntax.
  public static final String FILTERING_ROOT_TAGS_PROP = "filteringRootTags";
  public static final String FILTERING_ROOT_TAGS_TITLE = "Root elements to filter";
  public static final String FILTERING_ROOT_TAGS_DESC = "Root HTML elements whose child elements will be used to extract content. By default 'body' and 'head' elements are already included.";
  public static final String FILTERING_ROOT_TAGS_DEFAULT = "[\"body\", \"head\"]";

  // Include and exclude rules each come in four kinds (selectors, tag names, classes, IDs); all
  // eight lists lack defaults and are tagged advanced on their fields.
  public static final String INCLUDE_SELECTORS_PROP = "includeSelectors";
  public static final String INCLUDE_SELECTORS_TITLE = "Jsoup inclusive selectors";
  public static final String INCLUDE_SELECTORS_DESC = "Jsoup-formatted selectors for elements to include in the crawled content.";

  public static final String INCLUDE_TAGS_PROP = "includeTags";
  public static final String INCLUDE_TAGS_TITLE = "Included tags";
  public static final String INCLUDE_TAGS_DESC = "HTML tag names of elements to include in the crawled content.";

  public static final String INCLUDE_TAG_CLASSES_PROP = "includeTagClasses";
  public static final String INCLUDE_TAG_CLASSES_TITLE = "Included tag classes";
  public static final String INCLUDE_TAG_CLASSES_DESC = "HTML tag classes of elements to include in the crawled content.";

  public static final String INCLUDE_TAG_IDS_PROP = "includeTagIDs";
  public static final String INCLUDE_TAG_IDS_TITLE = "Included tag IDs";
  public static final String INCLUDE_TAG_IDS_DESC = "HTML tag IDs of elements to include in the crawled content.";

  public static final String EXCLUDE_SELECTORS_PROP = "excludeSelectors";
  public static final String EXCLUDE_SELECTORS_TITLE = "Jsoup exclusive selectors";
  public static final String EXCLUDE_SELECTORS_DESC = "Jsoup-formatted selectors for elements to exclude from the crawled content. Syntax for jsoup selectors is available at http://jsoup.org/apidocs/org/jsoup/select/Selector.html.";

  public static final String EXCLUDE_TAGS_PROP = "excludeTags";
  public static final String EXCLUDE_TAGS_TITLE = "Excluded tags";
  public static final String EXCLUDE_TAGS_DESC = "HTML tag names of elements to exclude from the crawled content.";

  public static final String EXCLUDE_TAG_CLASSES_PROP = "excludeTagClasses";
  public static final String EXCLUDE_TAG_CLASSES_TITLE = "Excluded tag classes";
  public static final String EXCLUDE_TAG_CLASSES_DESC = "HTML tag classes of elements to exclude from the crawled content.";

  public static final String EXCLUDE_TAG_IDS_PROP = "excludeTagIDs";
  public static final String EXCLUDE_TAG_IDS_TITLE = "Excluded tag IDs";
  public static final String EXCLUDE_TAG_IDS_DESC = "HTML tag IDs of elements to exclude from the crawled content.";

  // A free-form string expected in host:port form; the schema declares no format check for it.
  public static final String PROXY_PROP = "proxy";
  public static final String PROXY_TITLE = "HTTP proxy address";
  public static final String PROXY_DESC = "Address of the HTTP proxy, if required. This should be entered in the format host:port.";

  // Defaults to false, so meta refresh redirects are not followed unless enabled.
  public static final String RESPECT_META_EQUIV_REDIRECTS_PROP = "respectMetaEquivRedirects";
  public static final String RESPECT_META_EQUIV_REDIRECTS_TITLE = "Respect refresh redirects";
  public static final String RESPECT_META_EQUIV_REDIRECTS_DESC = "If true, the connector will follow metatags with refresh redirects such as <meta http-equiv=\"refresh\" />.";
  public static final String RESPECT_META_EQUIV_REDIRECTS_DEFAULT = "false";

  // Defaults to false, which keeps certificate checks on; per the description, true is what lets
  // self-signed certificates through.
  public static final String ALLOW_ALL_CERTIFICATES_PROP = "allowAllCertificates";
  public static final String ALLOW_ALL_CERTIFICATES_TITLE = "Allow all HTTPS certificates";
  public static final String ALLOW_ALL_CERTIFICATES_DESC = "If false, security checks will be performed on all SSL/TLS certificate signers and origins. This means self-signed certificates would not be supported.";
  public static final String ALLOW_ALL_CERTIFICATES_DEFAULT = "false";

  // User-agent name sent to websites; the email and web address that follow are optional parts of
  // the same identification.
  public static final String USER_AGENT_NAME_PROP = "userAgentName";
  public static final String USER_AGENT_NAME_TITLE = "HTTP user-agent name";
  public static final String USER_AGENT_NAME_DESC = "Name the connector should use when identifying itself to a website in order to crawl it.";
  public static final String USER_AGENT_NAME_DEFAULT = "Ixsadex-Anda/2.0";

  public static final String USER_AGENT_EMAIL_PROP = "userAgentEmail";
  public static final String USER_AGENT_EMAIL_TITLE = "HTTP user-agent email address";
  public static final String USER_AGENT_EMAIL_DESC = "Email address to use as part of connector identification.";
  public static final String USER_AGENT_EMAIL_DEFAULT = "";

  public static final String USER_AGENT_WEB_ADDR_PROP = "userAgentWebAddr";
  public static final String USER_AGENT_WEB_ADDR_TITLE = "HTTP user-agent web address";
  public static final String USER_AGENT_WEB_ADDR_DESC = "Web address to use as part of connector identification.";
  public static final String USER_AGENT_WEB_ADDR_DEFAULT = "";

  // The four COOKIES_ constants are the only values the cookieSpec property allows, and
  // browser-compatibility is its default. Unlike the other settings, the cookie spec has no
  // description constant.
  public static final String COOKIE_SPEC_PROP = "cookieSpec";
  public static final String COOKIE_SPEC_TITLE = "Cookie spec";
  public static final String COOKIES_BROWSER_COMPAT = "browser-compatibility";
  public static final String COOKIES_STANDARD = "rfc-2965";
  public static final String COOKIES_BEST_MATCH = "best-match";
  public static final String COOKIES_IGNORE = "ignore-all";


  // Takes its definition from the common metadata class rather than declaring one here; the
  // class-level override sets its default to "default".
  @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private String parserId;

  // Holds every crawler setting; its schema comes from the annotations on the nested class.
  @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private WebProperties properties;

  // Narrows the base method's return type to WebProperties so callers reach web-specific settings
  // without a cast. This class never assigns the field, so the result is null until the object is
  // populated from outside.
  @Override
  public WebProperties getProperties() {
    return properties;
  }

  @SchemaPropertyGroups({
          // The authorization group uses the five credential constants of WebProperties. Because
          // they are static members of the nested class, the outer annotation must qualify them by
          // class name.
          @SchemaPropertyGroup(
              label = CRAWL_AUTHORIZATION,
              properties = {
                "f."+PROXY_PROP,
                "f."+ALLOW_ALL_CERTIFICATES_PROP,
                "f."+OBEY_ROBOTS_PROP,
                "f."+WebProperties.BASIC_AUTH_PROP,
                "f."+WebProperties.DIGEST_AUTH_PROP,
                "f."+WebProperties.NTLM_AUTH_PROP,
                "f."+WebProperties.FORM_AUTH_PROP,
                "f."+WebProperties.SAML_AUTH_PROP,
                "f."+CREDENTIALS_FILE_PROP

              }
          ),
          @SchemaPropertyGroup(
              label = "Link Discovery",
              properties = {
                  "f."+SITEMAP_URLS_PROP,
                  "restrictToTreeAllowSubdomains",
                  "restrictToTreeUseHostAndPath",
                  "restrictToTreeIgnoredHostPrefixes",
                  "f."+RESPECT_META_EQUIV_REDIRECTS_PROP,
              }
          ),
          @SchemaPropertyGroup(
              label = "Limit Documents",
              properties = {
                  "restrictToTree",
                  "depth",
                  "maxItems",
                  "includeExtensions",
                  "includeRegexes",
                  "excludeExtensions",
                  "excludeRegexes",
                  "f."+MAX_SIZE_BYTES_PROP,
              }
          ),
          // contains the properties for ID
          @SchemaPropertyGroup(
              label = CRAWLER_ID,
              properties = {
                  "f." + USER_AGENT_NAME_PROP,
                  "f." + USER_AGENT_EMAIL_PROP,
                  "f." + USER_AGENT_WEB_ADDR_PROP,
              }
          ),
          @SchemaPropertyGroup(
              label = DOCUMENT_PARSING,
              properties = {
                  "f."+APPEND_TRAILING_SLASH_TO_LINKS_PROP,
                  "f."+DEFAULT_CHAR_SET_PROP,
                  "f."+DEFAULT_MIME_TYPE_PROP,
                  "f."+FILTERING_ROOT_TAGS_PROP,
                  "f."+SCRAPE_LINKS_BEFORE_FILTERING_PROP,
                  "f."+INCLUDE_TAGS_PROP,
                  "f."+INCLUDE_TAG_CLASSES_PROP,
                  "f."+INCLUDE_TAG_IDS_PROP,
                  "f."+INCLUDE_SELECTORS_PROP,
                  "f."+EXCLUDE_TAGS_PROP,
                  "f."+EXCLUDE_TAG_CLASSES_PROP,
                  "f."+EXCLUDE_TAG_IDS_PROP,
                  "f."+EXCLUDE_SELECTORS_PROP,
                  "f."+TAG_FIELDS_PROP,
                  "f."+TAG_ID_FIELDS_PROP,
                  "f."+TAG_CLASS_FIELDS_PROP,
                  "f."+SELECTOR_FIELDS_PROP,
              }
          ),
          @SchemaPropertyGroup(
              label = "Crawl Performance",
              properties = {
                  "chunkSize",
                  "fetchThreads",
                  "fetchDelayMS",
                  "fetchDelayMSPerHost",
                  "emitThreads",
                  "failFastOnStartLinkFailure",
                  "retryEmit",
                  "parserRetryCount",
                  "f."+TIMEOUT_MS_PROP,
                  "f."+REQUEST_RETRY_COUNT_PROP,
                  "f."+OBEY_ROBOTS_DELAY_PROP,

              }
          ),
          @SchemaPropertyGroup(
              label = "Dedupe",
              properties = {
                  "dedupe",
                  "dedupeSaveSignature",
                  "dedupeField",
                  "dedupeScript"
              }
          ),
          @SchemaPropertyGroup(
              label = JS_EVALUATION,
              properties = {
                  "f." + CRAWL_JS_PROP,
                  "f." + JS_TIMEOUT_PROP,
                  "f." + JS_SCRIPT_TIMEOUT_PROP,
                  "f." + JS_AJAX_TIMEOUT_PROP,
                  "f." + USE_FIREFOX_PROP,
                  "f." + FIREFOX_HEADLESS_BROWSER_PROP,
                  "f." + FIREFOX_BINARY_PATH_PROP,
                  "f." + JS_EXTRA_LOAD_TIME_MS_PROP,
                  "f." + JS_EXTRA_PAGE_LOAD_DELTA_CHARS_PROP,
              }
          ),
          @SchemaPropertyGroup(
              label = "Recrawl Rules",
              properties = {
                  "refreshAll",
                  "refreshStartLinks",
                  "refreshErrors",
                  "refreshOlderThan",
                  "refreshIDPrefixes",
                  "refreshIDRegexes",
                  "refreshScript",
                  "forceRefresh",
                  "delete",
                  "deleteErrorsAfter"

              }
          ),
          @SchemaPropertyGroup(
              label = "Crawl History",
              properties = {
                                  "f."+DISCARD_LINK_URL_QUERIES_PROP,
                                  "f."+DISCARD_LINK_URL_ANCHORS_PROP,
                                  "retainOutlinks",
                                  "aliasExpiration",
                                  "crawlDBType",
                                  "indexCrawlDBToSolr"
              }
          ),
          @SchemaPropertyGroup(
              label = "Field Mapping",
              properties = {
                  "initial_mapping"
              }
          )
  }
  )
  @SchemaPropertyOverrides(values = {
      @SchemaPropertyOverride(field="fetchDelayMSPerHost", defaultValue = "true"),
      @SchemaPropertyOverride(field="delete", hints = "advanced"),
      @SchemaPropertyOverride(field="deleteErrorsAfter", hints = "advanced"),
      @SchemaPropertyOverride(field="restrictToTreeIgnoredHostPrefixes", defaultValueArray = "www."),
      @SchemaPropertyOverride(field="restrictToTree", description = "If true, only URLs that match the startLinks URL domain will be followed")

  })
  public static class WebProperties extends AndaBaseProps {


    // Referenced fields take their definitions from the common props class. Their wrapper types
    // (List, Boolean, Integer) are null when unset, whereas the primitive fields below read false
    // or 0.
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> excludeExtensions;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> excludeRegexes;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> includeExtensions;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> includeRegexes;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean retainOutlinks;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Integer aliasExpiration;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean restrictToTree;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean restrictToTreeAllowSubdomains;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean restrictToTreeUseHostAndPath;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String>  restrictToTreeIgnoredHostPrefixes;



    // Primitive int: it reads 0 until populated, so the 4194304 default takes effect only if
    // whatever fills this object applies the schema default.
    @SchemaProperty(name = "f." + MAX_SIZE_BYTES_PROP,
        title = MAX_SIZE_BYTES_TITLE,
        description = MAX_SIZE_BYTES_DESC,
        defaultValue = MAX_SIZE_BYTES_DEFAULT)
    @NumberProperty
    private int maxSizeBytes;

    // Tagged advanced; its default comes from TIMEOUT_MS_DEFAULT, 10000 ms.
    @SchemaProperty(name = "f." + TIMEOUT_MS_PROP,
        title = TIMEOUT_MS_TITLE,
        description = TIMEOUT_MS_DESC,
        defaultValue = TIMEOUT_MS_DEFAULT,
        hints = "advanced")
    @NumberProperty
    private int timeoutMS;

    // Of the connection settings, this is the one with an explicit schema minimum, 0.
    @SchemaProperty(name = "f." + REQUEST_RETRY_COUNT_PROP,
        title = REQUEST_RETRY_COUNT_TITLE,
        description = REQUEST_RETRY_COUNT_DESC,
        defaultValue = REQUEST_RETRY_COUNT_DEFAULT)
    @NumberProperty (minimum = 0)
    private int requestRetryCount;

    // Tagged advanced and defaulting to UTF-8.
    @SchemaProperty(name = "f." + DEFAULT_CHAR_SET_PROP,
        title = DEFAULT_CHAR_SET_TITLE,
        description = DEFAULT_CHAR_SET_DESC,
        defaultValue = DEFAULT_CHAR_SET_DEFAULT,
        hints = "advanced")
    private String defaultCharSet;

    @SchemaProperty(name = "f." + DEFAULT_MIME_TYPE_PROP,
        title = DEFAULT_MIME_TYPE_TITLE,
        description = DEFAULT_MIME_TYPE_DESC,
        defaultValue = DEFAULT_MIME_TYPE_DEFAULT,
        hints = "advanced")
    private String defaultMIMEType;

    // A list with no default; per its description, rules found in the sitemaps are not processed.
    @SchemaProperty(name = "f." + SITEMAP_URLS_PROP,
        title = SITEMAP_URLS_TITLE,
        description = SITEMAP_URLS_DESC)
    @ArrayProperty
    private List<String> sitemapURLs;


    // Credential constants live inside the properties class rather than the outer one, which is
    // why the outer group annotation writes them as WebProperties.X.
    public static final String BASIC_AUTH_PROP = "basicAuth";
    public static final String BASIC_AUTH_TITLE = "Basic Authentication";
    public static final String BASIC_AUTH_DESC = "Settings for Basic authentiation";

    // The field name differs from the schema name: basicCredentials is published as f.basicAuth.
    // Like the other four credential lists, it has no access modifier and so is package-private.
    @SchemaProperty(name = "f." + BASIC_AUTH_PROP,
        title = BASIC_AUTH_TITLE,
        description = BASIC_AUTH_DESC)
    @ArrayProperty()
    List<BasicAuthConfig> basicCredentials;


    // Published as f.digestAuth; holds a list of digest credential entries.
    public static final String DIGEST_AUTH_PROP = "digestAuth";
    public static final String DIGEST_AUTH_TITLE = "Digest Authentication";
    public static final String DIGEST_AUTH_DESC = "Settings for Digest authentication";

    @SchemaProperty(name = "f." + DIGEST_AUTH_PROP,
        title = DIGEST_AUTH_TITLE,
        description = DIGEST_AUTH_DESC)
    @ArrayProperty()
    List<DigestAuthConfig> digestCredentials;


    // Published as f.ntlmAuth; holds a list of NTLM credential entries.
    public static final String NTLM_AUTH_PROP = "ntlmAuth";
    public static final String NTLM_AUTH_TITLE = "NTLM Authentication";
    public static final String NTLM_AUTH_DESC = "Settings for NTLM authentication";

    @SchemaProperty(name = "f." + NTLM_AUTH_PROP,
        title = NTLM_AUTH_TITLE,
        description = NTLM_AUTH_DESC)
    @ArrayProperty()
    List<NtlmAuthConfig> ntlmCredentials;


    // Published as f.formAuth; holds a list of form-login entries.
    public static final String FORM_AUTH_PROP = "formAuth";
    public static final String FORM_AUTH_TITLE = "Form Authentication";
    public static final String FORM_AUTH_DESC = "Settings for Form based authentication";

    @SchemaProperty(name = "f." + FORM_AUTH_PROP,
        title = FORM_AUTH_TITLE,
        description = FORM_AUTH_DESC)
    @ArrayProperty()
    List<FormAuthConfig> formCredentials;

    // According to its description, each entry drives a sequence of form pages that are submitted
    // in turn until the crawler is authenticated.
    public static final String SAML_AUTH_PROP = "samlAuth";
    public static final String SAML_AUTH_TITLE = "SAML/Smart Form Authentication";
    public static final String SAML_AUTH_DESC = "Settings for SAML/Smart Form based authentication allows you to visit one or more web pages that contain form inputs such as username, password, security questions, etc., submitting each one in turn in order to become authenticated.";

    @SchemaProperty(name = "f." + SAML_AUTH_PROP,
        title = SAML_AUTH_TITLE,
        description = SAML_AUTH_DESC)
    @ArrayProperty()
    List<SAMLAuthConfig> samlAuthCredentials;


    // No default; the file name is resolved inside the datasource directory named in the
    // description.
    @SchemaProperty(name = "f." + CREDENTIALS_FILE_PROP,
        title = CREDENTIALS_FILE_TITLE,
        description = CREDENTIALS_FILE_DESC)
    private String credentialsFile;

    // Tagged advanced and defaulting to false.
    @SchemaProperty(name = "f." + APPEND_TRAILING_SLASH_TO_LINKS_PROP,
        title = APPEND_TRAILING_SLASH_TO_LINKS_TITLE,
        description = APPEND_TRAILING_SLASH_TO_LINKS_DESC,
        hints = "advanced",
    defaultValue = APPEND_TRAILING_SLASH_TO_LINKS_DEFAULT)
    @BooleanProperty
    private boolean appendTrailingSlashToLinks;

    // Tagged advanced and defaulting to false, so query strings stay on queued links.
    @SchemaProperty(name = "f." + DISCARD_LINK_URL_QUERIES_PROP,
        title = DISCARD_LINK_URL_QUERIES_TITLE,
        description = DISCARD_LINK_URL_QUERIES_DESC,
        hints = "advanced",
    defaultValue = DISCARD_LINK_URL_QUERIES_DEFAULT)
    @BooleanProperty
    private boolean discardLinkURLQueries;

    // Tagged advanced and defaulting to true, so anchors are stripped from queued links.
    @SchemaProperty(name = "f." + DISCARD_LINK_URL_ANCHORS_PROP,
        title = DISCARD_LINK_URL_ANCHORS_TITLE,
        description = DISCARD_LINK_URL_ANCHORS_DESC,
        hints = "advanced",
    defaultValue = DISCARD_LINK_URL_ANCHORS_DEFAULT)
    @BooleanProperty
    private boolean discardLinkURLAnchors;

    // Tagged advanced and defaulting to false, so links are extracted after other processing.
    @SchemaProperty(name = "f." + SCRAPE_LINKS_BEFORE_FILTERING_PROP,
        title = SCRAPE_LINKS_BEFORE_FILTERING_TITLE,
        description = SCRAPE_LINKS_BEFORE_FILTERING_DESC,
        hints = "advanced",
        defaultValue = SCRAPE_LINKS_BEFORE_FILTERING_DEFAULT)
    @BooleanProperty
    private boolean scrapeLinksBeforeFiltering;

    // Defaults to false, so no JavaScript runs unless this is enabled.
    @SchemaProperty(name = "f." + CRAWL_JS_PROP,
        title = CRAWL_JS_TITLE,
        description = CRAWL_JS_DESC,
      defaultValue=CRAWL_JS_DEFAULT)
    @BooleanProperty
    private boolean crawlJS;

    // Accepts -1 through 180000 inclusive; the 10000 ms default sits inside that range.
    @SchemaProperty(name = "f." + JS_TIMEOUT_PROP,
        title = JS_TIMEOUT_TITLE,
        description = JS_TIMEOUT_DESC,
        defaultValue = JS_TIMEOUT_DEFAULT)
    @IntegerProperty(minimum=-1, maximum=180*1000)
    private int jsPageLoadTimeout;

    // Uses the same -1 to 180000 bounds as the other JavaScript timeouts.
    @SchemaProperty(name = "f." + JS_SCRIPT_TIMEOUT_PROP,
        title = JS_SCRIPT_TIMEOUT_TITLE,
        description = JS_SCRIPT_TIMEOUT_DESC,
        defaultValue = JS_SCRIPT_TIMEOUT_DEFAULT)
    @IntegerProperty(minimum=-1, maximum=180*1000)
    private int jsScriptTimeout;

    // Uses the same -1 to 180000 bounds; the default is 10000 ms.
    @SchemaProperty(name = "f." + JS_AJAX_TIMEOUT_PROP,
        title = JS_AJAX_TIMEOUT_TITLE,
        description = JS_AJAX_TIMEOUT_DESC,
        defaultValue = JS_AJAX_TIMEOUT_DEFAULT)
    @IntegerProperty(minimum=-1, maximum = 180*1000)
    private int jsAjaxTimeout;


  // Defaults to true, selecting Firefox as the JavaScript engine.
  @SchemaProperty(name = "f." + USE_FIREFOX_PROP,
      title = USE_FIREFOX_TITLE,
      description = USE_FIREFOX_DESC,
      defaultValue = USE_FIREFOX_DEFAULT)
  @BooleanProperty
  private boolean useFirefox;

  // Defaults to true; it only matters when both the JavaScript and Firefox switches are on.
  @SchemaProperty(name = "f." + FIREFOX_HEADLESS_BROWSER_PROP,
      title = FIREFOX_HEADLESS_BROWSER_TITLE,
      description = FIREFOX_HEADLESS_BROWSER_DESC,
      defaultValue = FIREFOX_HEADLESS_BROWSER_DEFAULT)
  @BooleanProperty
  private boolean firefoxHeadlessBrowser;

    // A free-text string with no default; when unset, the description says the bundled binary is
    // used.
    @SchemaProperty(name = "f." + FIREFOX_BINARY_PATH_PROP,
        title = FIREFOX_BINARY_PATH_TITLE,
        description = FIREFOX_BINARY_PATH_DESC)
    @StringProperty
    private String firefoxBinaryPath;

    // Bounded from -1 to Integer.MAX_VALUE, which is 2147483647 ms, about 24.8 days.
    @SchemaProperty(name = "f." + JS_EXTRA_LOAD_TIME_MS_PROP,
        title = JS_EXTRA_LOAD_TIME_MS_TITLE,
        description = JS_EXTRA_LOAD_TIME_MS_DESC,
        defaultValue = JS_EXTRA_LOAD_TIME_MS_DEFAULT)
    @IntegerProperty(minimum = -1, maximum = Integer.MAX_VALUE)
    private int extraLoadTimeMs;

    // The minimum is 0 rather than -1, since 0 already has a meaning: any growth in content ends
    // the wait.
    @SchemaProperty(name = "f." + JS_EXTRA_PAGE_LOAD_DELTA_CHARS_PROP,
        title = JS_EXTRA_PAGE_LOAD_DELTA_CHARS_TITLE,
        description = JS_EXTRA_PAGE_LOAD_DELTA_CHARS_DESC,
        defaultValue = JS_EXTRA_PAGE_LOAD_DELTA_CHARS_DEFAULT)
    @IntegerProperty(minimum = 0, maximum = Integer.MAX_VALUE)
    private int extraPageLoadDeltaChars;

    // Defaults to true; it is grouped with authorization settings rather than performance
    // settings.
    @SchemaProperty(name = "f." + OBEY_ROBOTS_PROP,
        title = OBEY_ROBOTS_TITLE,
        description = OBEY_ROBOTS_DESC,
      defaultValue = OBEY_ROBOTS_DEFAULT)
    @BooleanProperty
    private boolean obeyRobots;

  // Tagged advanced and placed in the Crawl Performance group, since it governs pacing.
  @SchemaProperty(name = "f." + OBEY_ROBOTS_DELAY_PROP,
      title = OBEY_ROBOTS_DELAY_TITLE,
      description = OBEY_ROBOTS_DELAY_DESC,
      defaultValue=OBEY_ROBOTS_DELAY_DEFAULT,
      hints="advanced")
  @BooleanProperty
  private boolean obeyRobotsDelay;


  // Lists tag names; each matching element's content goes into a field named after the tag.
  @SchemaProperty(name = "f." + TAG_FIELDS_PROP,
      title = TAG_FIELDS_TITLE,
      description = TAG_FIELDS_DESC,
      hints = "advanced")
  @ArrayProperty
  private List<String> tagFields;

  // Lists tag IDs; each matching element goes into a field named after the ID.
  @SchemaProperty(name = "f." + TAG_ID_FIELDS_PROP,
      title = TAG_ID_FIELDS_TITLE,
      description = TAG_ID_FIELDS_DESC,
      hints = "advanced")
  @ArrayProperty
  private List<String> tagIDFields;

  // Lists tag classes; each matching element goes into a field named after the class.
  @SchemaProperty(name = "f." + TAG_CLASS_FIELDS_PROP,
      title = TAG_CLASS_FIELDS_TITLE,
      description = TAG_CLASS_FIELDS_DESC,
      hints = "advanced")
  @ArrayProperty
  private List<String> tagClassFields;

  // Lists jsoup selectors; each matching element goes into a field named after the element.
  @SchemaProperty(name = "f." + SELECTOR_FIELDS_PROP,
      title = SELECTOR_FIELDS_TITLE,
      description = SELECTOR_FIELDS_DESC,
      hints = "advanced")
  @ArrayProperty
  private List<String> selectorFields;

  // Its default comes from the array annotation rather than the schema property; per the
  // description, body and head are already included.
  @SchemaProperty(name = "f." + FILTERING_ROOT_TAGS_PROP,
      title = FILTERING_ROOT_TAGS_TITLE,
      description = FILTERING_ROOT_TAGS_DESC,
      hints = "advanced")
  @ArrayProperty(defaultValue =FILTERING_ROOT_TAGS_DEFAULT)
  private List<String> filteringRootTags;

  // Tagged advanced; holds jsoup selectors for content to keep.
  @SchemaProperty(name = "f." + INCLUDE_SELECTORS_PROP,
      title = INCLUDE_SELECTORS_TITLE,
      description = INCLUDE_SELECTORS_DESC,
  hints="advanced")
  @ArrayProperty
  private List<String> includeSelectors;


  // Tagged advanced; holds HTML tag names for content to keep.
  @SchemaProperty(name = "f." + INCLUDE_TAGS_PROP,
      title = INCLUDE_TAGS_TITLE,
      description = INCLUDE_TAGS_DESC,
      hints="advanced")
  @ArrayProperty
  private List<String> includeTags;

  // Tagged advanced; holds tag classes for content to keep.
  @SchemaProperty(name = "f." + INCLUDE_TAG_CLASSES_PROP,
      title = INCLUDE_TAG_CLASSES_TITLE,
      description = INCLUDE_TAG_CLASSES_DESC,
      hints="advanced")
  @ArrayProperty
  private List<String> includeTagClasses;

  // Tagged advanced; holds tag IDs for content to keep.
  @SchemaProperty(name = "f." + INCLUDE_TAG_IDS_PROP,
      title = INCLUDE_TAG_IDS_TITLE,
      description = INCLUDE_TAG_IDS_DESC,
      hints="advanced")
  @ArrayProperty
  private List<String> includeTagIDs;

  // Tagged advanced; holds jsoup selectors for content to drop.
  @SchemaProperty(name = "f." + EXCLUDE_SELECTORS_PROP,
      title = EXCLUDE_SELECTORS_TITLE,
      description = EXCLUDE_SELECTORS_DESC,
      hints="advanced")
  @ArrayProperty
  private List<String> excludeSelectors;

  // Tagged advanced; holds tag names for content to drop.
  @SchemaProperty(name = "f." + EXCLUDE_TAGS_PROP,
      title = EXCLUDE_TAGS_TITLE,
      description = EXCLUDE_TAGS_DESC,
      hints="advanced")
  @ArrayProperty
  private List<String> excludeTags;

  // Tagged advanced; holds tag classes for content to drop.
  @SchemaProperty(name = "f." + EXCLUDE_TAG_CLASSES_PROP,
      title = EXCLUDE_TAG_CLASSES_TITLE,
      description = EXCLUDE_TAG_CLASSES_DESC,
      hints="advanced")
  @ArrayProperty
  private List<String> excludeTagClasses;

  // Tagged advanced; holds tag IDs for content to drop.
  @SchemaProperty(name = "f." + EXCLUDE_TAG_IDS_PROP,
      title = EXCLUDE_TAG_IDS_TITLE,
      description = EXCLUDE_TAG_IDS_DESC,
      hints = "advanced")
  @ArrayProperty
  private List<String> excludeTagIDs;

  // No default and no format check; the expected form is host:port.
  @SchemaProperty(name = "f." + PROXY_PROP,
      title = PROXY_TITLE,
      description = PROXY_DESC)
  private String proxy;

  // Defaults to false and is grouped under Link Discovery.
  @SchemaProperty(name = "f." + RESPECT_META_EQUIV_REDIRECTS_PROP,
      title = RESPECT_META_EQUIV_REDIRECTS_TITLE,
      description = RESPECT_META_EQUIV_REDIRECTS_DESC,
    defaultValue=RESPECT_META_EQUIV_REDIRECTS_DEFAULT)
  @BooleanProperty
  private boolean respectMetaEquivRedirects;

  // Defaults to false and is grouped under Crawl Authorization.
  @SchemaProperty(name = "f." + ALLOW_ALL_CERTIFICATES_PROP,
      title = ALLOW_ALL_CERTIFICATES_TITLE,
      description = ALLOW_ALL_CERTIFICATES_DESC,
    defaultValue=ALLOW_ALL_CERTIFICATES_DEFAULT)
  @BooleanProperty
  private boolean allowAllCertificates;

  // Tagged advanced; the default identity string comes from USER_AGENT_NAME_DEFAULT.
  @SchemaProperty(name = "f." + USER_AGENT_NAME_PROP,
      title = USER_AGENT_NAME_TITLE,
      description = USER_AGENT_NAME_DESC,
      defaultValue = USER_AGENT_NAME_DEFAULT,
      hints="advanced")
  private String userAgentName;

  // Tagged advanced and joined to the name as part of the crawler's identification.
  @SchemaProperty(name = "f." + USER_AGENT_EMAIL_PROP,
      title = USER_AGENT_EMAIL_TITLE,
      description = USER_AGENT_EMAIL_DESC,
      defaultValue = USER_AGENT_EMAIL_DEFAULT,
      hints="advanced")
  private String userAgentEmail;

  // Tagged advanced and joined to the name as part of the crawler's identification.
  @SchemaProperty(name = "f." + USER_AGENT_WEB_ADDR_PROP,
      title = USER_AGENT_WEB_ADDR_TITLE,
      description = USER_AGENT_WEB_ADDR_DESC,
      defaultValue = USER_AGENT_WEB_ADDR_DEFAULT,
      hints="advanced")
  private String userAgentWebAddr;


  // The string annotation restricts this property to the four COOKIES_ values, with
  // browser-compatibility as the default.
  @SchemaProperty(name = "f." + COOKIE_SPEC_PROP, title = COOKIE_SPEC_TITLE,
    defaultValue = COOKIES_BROWSER_COMPAT)
  @StringProperty(allowedValues = {COOKIES_BROWSER_COMPAT, COOKIES_STANDARD, COOKIES_BEST_MATCH, COOKIES_IGNORE})
  private String cookieSpec;


  // Declared with a bare name and no f. prefix, matching its Crawl Performance group entry. With a
  // minimum of 0 and an exclusive maximum of 5, the accepted values are 0 through 4. As an
  // Integer, it is null when unset.
  @SchemaProperty(name = "parserRetryCount",
      description = "The maximum number of times the configured parser will try getting content before giving up",
      title = "Max Parser Retries",
      defaultValue = "0")
  @IntegerProperty(minimum=0, maximum = 5, exclusiveMaximum = true)
  private Integer parserRetryCount;


    // Takes its definition from the common props, but the class-level override raises its default
    // to true.
    @SchemaPropertyRef(clazz = AndaCommonProps.class )
    private Boolean fetchDelayMSPerHost;

    // Takes its definition from the common props; it appears in none of the property groups above.
    @SchemaPropertyRef(clazz = AndaCommonProps.class )
    private String rewriteLinkScript;

    // Takes its definition from the common props; it appears in none of the property groups.
    @SchemaPropertyRef(clazz = AndaCommonProps.class )
    private Boolean diagnosticMode;

    // Takes its definition from the common props; it appears in none of the property groups.
    @SchemaPropertyRef(clazz = AndaCommonProps.class )
    private Boolean trackEmbeddedIDs;

  }
  
}
