// Stand-in for the crawler host: the crawl configuration (one JSON document) and the fetcher's view of it.
package crawler.common.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.inject.Injector;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.common.models.Defaults;
import com.ixsadex.connectors.anda.type.WebConfig;

import crawler.common.container.CrawlerContainer;
import crawler.common.splitter.Splitter;
import crawler.common.splitter.ZipSplitter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A crawl configuration in this form:
 * <pre>
 * {
 *   "id" : "my-site",
 *   "startLinks" : ["https://www.somewhere.example/home.html"],
 *   "depth" : 2,
 *   "documents" : [ { "document" : { "fetch" : { "type" : "WebFetcher", "timeoutMS" : 5000 } } } ]
 * }
 * </pre>
 * Top-level keys other than "documents" are global options; the keys of
 * documents[0].document.fetch are the fetcher's options. Options the file leaves out take the
 * defaults declared by {@link WebConfig.WebProperties}.
 */
public class CrawlConfig {

    private static final Logger LOG = LoggerFactory.getLogger(CrawlConfig.class);

    /** Schema names with this prefix are fetcher options; the others are global. */
    private static final String FETCH_OPTION_PREFIX = "f.";

    private final Map<String,Object> globals;
    private final Map<String,Object> fetchOptions;
    private final View view;

    private CrawlConfig(Map<String,Object> globals, Map<String,Object> fetchOptions) {
        this.globals = globals;
        this.fetchOptions = fetchOptions;
        this.view = new View();
    }

    /**
     * Reads a UTF-8 JSON config file; see {@link #fromJson(String)}.
     */
    public static CrawlConfig load(File file) throws IOException {
        return fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Parses a config and fills in the schema defaults for every option it leaves out.
     *
     * @throws JsonParseException when the text is not JSON or not a JSON object
     */
    public static CrawlConfig fromJson(String json) {
        final JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            throw new JsonParseException("The crawl configuration must be a JSON object");
        }
        final JsonObject rootObject = root.getAsJsonObject();
        final JsonObject fetch = getFetchObject(rootObject);

        final Map<String,Object> globals = new LinkedHashMap<>();
        for (Map.Entry<String,JsonElement> entry : rootObject.entrySet()) {
            final Object value = toJava(entry.getValue());
            if (!"documents".equals(entry.getKey()) && null != value) {
                globals.put(entry.getKey(), value);
            }
        }
        final Map<String,Object> fetchOptions = null == fetch ? new LinkedHashMap<>() : toMap(fetch);

        applySchemaDefaults(globals, fetchOptions);
        return new CrawlConfig(globals, fetchOptions);
    }

    /**
     * The global "id": the datasource id.
     */
    public String getID() {
        final Object id = globals.get("id");
        return null == id ? null : id.toString();
    }

    public Injector getInjector() {
        return Defaults.injector;
    }

    /**
     * The fetcher's view of this config; the same instance on every call.
     */
    public View getView() {
        return view;
    }

    private static JsonObject getFetchObject(JsonObject root) {
        final JsonElement documents = root.get("documents");
        if (null == documents || !documents.isJsonArray() || documents.getAsJsonArray().isEmpty()) {
            return null;
        }
        JsonElement e = documents.getAsJsonArray().get(0);
        for (String key : new String[] {"document", "fetch"}) {
            if (!e.isJsonObject() || null == (e = e.getAsJsonObject().get(key))) {
                return null;
            }
        }
        return e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * Puts the defaultValue of each @SchemaProperty (or the JSON array of an @ArrayProperty) on
     * the fields of WebConfig.WebProperties under its name, unless the config already has it.
     */
    private static void applySchemaDefaults(Map<String,Object> globals, Map<String,Object> fetchOptions) {
        for (Field field : WebConfig.WebProperties.class.getDeclaredFields()) {
            final SchemaProperty property = field.getAnnotation(SchemaProperty.class);
            if (null == property || property.name().isEmpty()) {
                continue;
            }
            final ArrayProperty arrayProperty = field.getAnnotation(ArrayProperty.class);
            final String text = (null != arrayProperty && !arrayProperty.defaultValue().isEmpty())
                              ? arrayProperty.defaultValue()
                              : property.defaultValue();
            if (text.isEmpty()) {
                continue;
            }
            final Object value = convertDefault(field.getType(), text);
            if (null == value) {
                LOG.debug("No default conversion for {} of type {}", property.name(), field.getType());
                continue;
            }
            if (property.name().startsWith(FETCH_OPTION_PREFIX)) {
                fetchOptions.putIfAbsent(property.name().substring(FETCH_OPTION_PREFIX.length()), value);
            } else {
                globals.putIfAbsent(property.name(), value);
            }
        }
    }

    private static Object convertDefault(Class<?> type, String text) {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text.trim());
        } else if (type == String.class) {
            return text;
        } else if (List.class.isAssignableFrom(type) || type.isArray()) {
            final JsonElement parsed = JsonParser.parseString(text);
            return parsed.isJsonArray() ? toJava(parsed) : new String[] {text};
        }
        return null;
    }

    /**
     * JSON to Java: string -> String, boolean -> Boolean, whole number -> Integer (Long, or Double
     * when larger), other number -> Double, object -> Map&lt;String,Object&gt; (null members
     * dropped), array of objects -> Map[], any other array -> String[], null -> null.
     */
    static Object toJava(JsonElement e) {
        if (null == e || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            final JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                return toNumber(p.getAsString());
            }
            return p.getAsString();
        }
        if (e.isJsonObject()) {
            return toMap(e.getAsJsonObject());
        }
        final JsonArray array = e.getAsJsonArray();
        boolean allObjects = !array.isEmpty();
        for (JsonElement element : array) {
            allObjects &= element.isJsonObject();
        }
        if (allObjects) {
            final Map<?,?>[] maps = new Map<?,?>[array.size()];
            for (int i = 0; i < maps.length; i++) {
                maps[i] = toMap(array.get(i).getAsJsonObject());
            }
            return maps;
        }
        final String[] strings = new String[array.size()];
        for (int i = 0; i < strings.length; i++) {
            final JsonElement element = array.get(i);
            strings[i] = element.isJsonNull() ? null
                       : element.isJsonPrimitive() ? element.getAsString()
                       : element.toString();
        }
        return strings;
    }

    private static Map<String,Object> toMap(JsonObject object) {
        final Map<String,Object> map = new LinkedHashMap<>();
        for (Map.Entry<String,JsonElement> entry : object.entrySet()) {
            final Object value = toJava(entry.getValue());
            if (null != value) {
                map.put(entry.getKey(), value);
            }
        }
        return map;
    }

    private static Number toNumber(String text) {
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
            final BigInteger n = new BigInteger(text);
            if (n.bitLength() < 32) {
                return n.intValue();
            } else if (n.bitLength() < 64) {
                return n.longValue();
            }
        }
        return Double.valueOf(text);
    }

    /**
     * The fetcher's view: getters without "Global" read documents[0].document.fetch, the others
     * the top level. Getters without a default give null for an absent option.
     */
    public class View {

        private volatile LinkChecker linkChecker;

        /**
         * The fetch option as a Java value (see {@link CrawlConfig#toJava}), or null.
         */
        public Object get(String name) {
            return fetchOptions.get(name);
        }

        public String getString(String name) {
            return getString(name, null);
        }

        public String getString(String name, String defaultValue) {
            return asString(name, fetchOptions.get(name), defaultValue);
        }

        public Integer getInteger(String name) {
            return getInteger(name, null);
        }

        public Integer getInteger(String name, Integer defaultValue) {
            return asInteger(name, fetchOptions.get(name), defaultValue);
        }

        public Boolean getBoolean(String name) {
            return getBoolean(name, null);
        }

        public Boolean getBoolean(String name, Boolean defaultValue) {
            return asBoolean(name, fetchOptions.get(name), defaultValue);
        }

        public String[] getStringArray(String name) {
            return getStringArray(name, null);
        }

        public String[] getStringArray(String name, String[] defaultValue) {
            return asStringArray(name, fetchOptions.get(name), defaultValue);
        }

        public Integer getGlobalInteger(String name, Integer defaultValue) {
            return asInteger(name, globals.get(name), defaultValue);
        }

        public Boolean getGlobalBoolean(String name, Boolean defaultValue) {
            return asBoolean(name, globals.get(name), defaultValue);
        }

        public String[] getGlobalStringArray(String name) {
            return getGlobalStringArray(name, null);
        }

        public String[] getGlobalStringArray(String name, String[] defaultValue) {
            return asStringArray(name, globals.get(name), defaultValue);
        }

        /**
         * Replaces (null removes) a global option; the crawl sees the new value, e.g. the
         * fetcher's normalized startLinks.
         */
        public void setGlobalStringArray(String name, String[] values) {
            if (null == values) {
                globals.remove(name);
            } else {
                globals.put(name, values.clone());
            }
            linkChecker = null;
        }

        /**
         * The global fetchThreads, 1 when absent.
         */
        public int getThreadCount() {
            return getGlobalInteger("fetchThreads", 1);
        }

        public CrawlConfig getFullConfig() {
            return CrawlConfig.this;
        }

        /**
         * The container folder of this datasource (the global id).
         */
        public CrawlerContainer getContainer() {
            return new CrawlerContainer(getID());
        }

        /**
         * True when the global includeRegexes or excludeRegexes is set and not empty.
         */
        public boolean hasLinkChecker() {
            return isSet(getGlobalStringArray("includeRegexes")) || isSet(getGlobalStringArray("excludeRegexes"));
        }

        public LinkChecker getLinkChecker() {
            LinkChecker checker = linkChecker;
            if (null == checker) {
                linkChecker = checker = new LinkChecker(getGlobalStringArray("includeRegexes"),
                                                        getGlobalStringArray("excludeRegexes"));
            }
            return checker;
        }

        /**
         * The fetch option "splitter", String[]: the MIME types to split (ZIP archives) or to run
         * the splitter's parser over (HTML/XML pages); a {@link ZipSplitter} for them, null when
         * the option is absent.
         */
        public Splitter getSplitter() {
            final String[] mimeTypes = getStringArray("splitter");
            return null == mimeTypes ? null : new ZipSplitter(mimeTypes);
        }

        private boolean isSet(String[] values) {
            return null != values && values.length > 0;
        }
    }

    private static String asString(String name, Object value, String defaultValue) {
        if (null == value) {
            return defaultValue;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        throw new IllegalArgumentException("Option '" + name + "' is not a string");
    }

    private static Integer asInteger(String name, Object value, Integer defaultValue) {
        if (null == value) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Option '" + name + "' is not an integer: " + value, e);
            }
        }
        throw new IllegalArgumentException("Option '" + name + "' is not an integer");
    }

    private static Boolean asBoolean(String name, Object value, Boolean defaultValue) {
        if (null == value) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.valueOf(((String) value).trim());
        }
        throw new IllegalArgumentException("Option '" + name + "' is not a boolean");
    }

    /**
     * A single string counts as an array of one.
     */
    private static String[] asStringArray(String name, Object value, String[] defaultValue) {
        if (null == value) {
            return defaultValue;
        }
        if (value instanceof String[]) {
            return ((String[]) value).clone();
        }
        if (value instanceof String) {
            return new String[] {(String) value};
        }
        throw new IllegalArgumentException("Option '" + name + "' is not an array of strings");
    }
}
