/*
 * Builds the HTTP credentials a crawl uses, either from a JSON credentials file read through the
 * crawler container or, when no file is configured, from per-type auth entries in the config view.
 * getCredentials chooses the source. The file route hands the raw bytes to
 * HttpCredential.getCredentials and turns read or parse failures into a CrawlConfigException. The
 * config route gathers the map arrays stored under each name in AUTH_TYPE_FIELD_NAMES and converts
 * every map through HttpCredentialMapper.
 */
package crawler.fetch.impl.http;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonParseException;
import com.ixsadex.connectors.anda.type.HttpCredentialMapper;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.container.CrawlerContainer;
import crawler.common.http.HttpCredential;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpCredentialsHelper {
    private static final Logger LOG = LoggerFactory.getLogger(HttpCredentialsHelper.class);

    /**
     * A missing or blank credentialsFile (the default is null, and whitespace counts as blank)
     * selects the inline config route instead of a file.
     */
    public static HttpCredential[] getCredentials(CrawlConfig.View conf) throws CrawlConfigException {
        String credentialsFile = conf.getString("credentialsFile", null);

        LOG.info("credentialsFile: {}", credentialsFile);

        if (StringUtils.isNotBlank(credentialsFile)) {
            try {
                // Reading and parsing both sit inside the try, so either failure surfaces as a
                // CrawlConfigException tagged with the credentialsFile key.
                return HttpCredential.getCredentials(readCredentialsFile(conf.getContainer(), credentialsFile));
            } catch (IOException | JsonParseException e) {
                throw new CrawlConfigException("credentialsFile", "Failed to initialize credentials from file", e);
            }
        } else {
            return buildCredentialsFromConfig(conf);
        }
    }

    /**
     * Returns the resource bytes as read; the parsing announced by the second log happens in the
     * caller.
     */
    private static byte[] readCredentialsFile(CrawlerContainer container, String credentialsFile) throws IOException {
        LOG.info("Reading credentials file from container: {}...", credentialsFile);
        byte[] credentialsJSON = container.readResource(credentialsFile);
        LOG.info("Parsing credentials file...");
        return credentialsJSON;
    }

    /**
     * Dispatches on the config key to the matching mapper; any name outside these five cases
     * yields null.
     */
    private static HttpCredential mapToHttpCredential(String authFieldName, ImmutableMap<String, Object> data) {
        switch (authFieldName) {
            case "basicAuth":
                return HttpCredentialMapper.mapBasic(data);
            case "digestAuth":
                return HttpCredentialMapper.mapDigest(data);
            case "ntlmAuth":
                return HttpCredentialMapper.mapNtlm(data);
            case "formAuth":
                return HttpCredentialMapper.mapForm(data);
            case "samlAuth":
                return HttpCredentialMapper.mapSaml(data);
        }
        return null;
    }

    /**
     * Keys looked up in the config view, and the same names mapToHttpCredential recognises; as a
     * HashSet its iteration order, and so the order of credential types in the result, is
     * unspecified.
     */
    public final static Set<String> AUTH_TYPE_FIELD_NAMES = Sets.newHashSet(
            "basicAuth",
            "digestAuth",
            "ntlmAuth",
            "formAuth",
            "samlAuth"
    );

    private static HttpCredential[] buildCredentialsFromConfig(CrawlConfig.View localConfig) {
        Map<String, Map[]> configs = Maps.newHashMap();
        for (String authFieldName : AUTH_TYPE_FIELD_NAMES) {
            Object authEntries = localConfig.get(authFieldName);
            // A String[] under a key is skipped, while any other value is cast to an array of
            // maps.
            if (authEntries instanceof String[]) {
                continue;
            }
            @SuppressWarnings({"unchecked", "rawtypes"})
            Map<String, Object>[] entries = (Map[]) authEntries;
            // Absent keys (null) and empty arrays are left out, so they contribute no credentials.
            if (entries != null && entries.length > 0) {
                configs.put(authFieldName, entries);
            }
        }
        // Each map is copied into an ImmutableMap and mapped under its key, then the per-key lists
        // are flattened; two basicAuth entries and one formAuth entry give three credentials, with
        // entries under one key keeping their array order.
        List<HttpCredential> results = configs.entrySet().stream()
                .map(entry -> Arrays.stream(entry.getValue()).map(m -> mapToHttpCredential(entry.getKey(), ImmutableMap.copyOf(m)))
                        .collect(Collectors.toList()))
                .flatMap(Collection::stream).collect(Collectors.toList());
        return results.toArray(new HttpCredential[0]);
    }

}
