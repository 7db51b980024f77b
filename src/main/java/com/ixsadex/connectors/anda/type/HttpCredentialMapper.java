/*
 * Converts one parsed auth entry, a map keyed by the config classes' *_PROP constants, into an
 * HttpCredential with its type set. Basic, digest and ntlm share mapHttp; form and saml fill the
 * action or login link, the TTL and the form params instead. The type strings set here are what
 * makeCredentialsProvider and FormLogins match on.
 */
package com.ixsadex.connectors.anda.type;

import crawler.common.http.HttpCredential;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns one entry of the web connector's auth lists, as parsed from the config, into an
 * HttpCredential. A property that is absent stays null (the port -1).
 */
public class HttpCredentialMapper {

    public static HttpCredential mapBasic(Map<String, Object> entry) {
        return mapHttp("basic", entry);
    }

    public static HttpCredential mapDigest(Map<String, Object> entry) {
        return mapHttp("digest", entry);
    }

    /**
     * NTLM adds domain and workstation to the shared properties. Either may be null, and
     * makeCredentialsProvider passes both to NTCredentials.
     */
    public static HttpCredential mapNtlm(Map<String, Object> entry) {
        HttpCredential credential = mapHttp("ntlm", entry);
        credential.setDomain(getString(entry, NtlmAuthConfig.DOMAIN_PROP));
        credential.setWorkstation(getString(entry, NtlmAuthConfig.WORKSTATION_PROP));
        return credential;
    }

    /**
     * Basic, Digest and NTLM entries share the properties of BasicAuthConfig.
     */
    private static HttpCredential mapHttp(String type, Map<String, Object> entry) {
        HttpCredential credential = new HttpCredential();
        credential.setType(type);
        credential.setHost(getString(entry, BasicAuthConfig.HOST_PROP));
        credential.setPort(getPort(entry, BasicAuthConfig.PORT_PROP));
        credential.setUserName(getString(entry, BasicAuthConfig.USER_NAME_PROP));
        credential.setPassword(getString(entry, BasicAuthConfig.PASSWORD_PROP));
        return credential;
    }

    public static HttpCredential mapForm(Map<String, Object> entry) {
        HttpCredential credential = new HttpCredential();
        credential.setType("form");
        credential.setAction(getString(entry, FormAuthConfig.ACTION_PROP));
        credential.setTTL(getLong(entry, FormAuthConfig.TTL_PROP));
        // params is optional; when it is absent, setFormParams is never called.
        Object params = entry.get(FormAuthConfig.PARAMS_PROP);
        if (params != null) {
            credential.setFormParams(toParamMap(params));
        }
        return credential;
    }

    public static HttpCredential mapSaml(Map<String, Object> entry) {
        HttpCredential credential = new HttpCredential();
        // The type is smartForm, not saml. makeCredentialsProvider compares it lower-cased and
        // skips it.
        credential.setType("smartForm");
        credential.setLoginLink(getString(entry, SAMLAuthConfig.LOGIN_URL_PROP));
        credential.setTTL(getLong(entry, SAMLAuthConfig.TTL_PROP));
        Object params = entry.get(SAMLAuthConfig.PARAMS_PROP);
        if (params != null) {
            List<Map<String, String>> steps = new ArrayList<>();
            // Each step must be a map, and the steps keep their config order:
            // [{"user":"me"},{"pass":"secret"}] gives two maps.
            for (Object step : toList(params)) {
                steps.add(toParamMap(step));
            }
            credential.setMultiFormParams(steps);
        }
        return credential;
    }

    private static String getString(Map<String, Object> entry, String name) {
        Object value = entry.get(name);
        return value == null ? null : value.toString();
    }

    /**
     * Numbers may come as Integer, Long or Double (8080.0), or as a string.
     */
    private static int getPort(Map<String, Object> entry, String name) {
        Object value = entry.get(name);
        if (value == null) {
            return -1;
        }
        // Trace: 8080.0 as a Double gives intValue 8080; the string " 443 " is trimmed, parsed to
        // 443.0, then 443. Text that is not a number throws NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue() : Double.valueOf(value.toString().trim()).intValue();
    }

    /**
     * Parses like getPort, but an absent value gives null rather than -1, and any fraction is cut
     * off, so 300000.9 becomes 300000.
     */
    private static Long getLong(Map<String, Object> entry, String name) {
        Object value = entry.get(name);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Double.valueOf(value.toString().trim()).longValue();
    }

    private static List<?> toList(Object value) {
        // Accepts an Object[] or a List; any other value throws ClassCastException.
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : (List<?>) value;
    }

    private static Map<String, String> toParamMap(Object value) {
        Map<String, String> params = new LinkedHashMap<>();
        // LinkedHashMap keeps the config's field order, so FormLogins posts the fields in that
        // order.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            params.put(String.valueOf(e.getKey()), toParamValue(e.getValue()));
        }
        return params;
    }

    /**
     * A number parsed as a Double is written plainly, so 1234 in the config is sent as "1234",
     * not "1234.0".
     */
    private static String toParamValue(Object value) {
        if (value == null) {
            return null;
        }
        // Trace: 1234.0 becomes BigDecimal 1234.0, then 1.234E+3 after stripTrailingZeros, then
        // "1234" from toPlainString. NaN and infinity would make BigDecimal.valueOf throw, so they
        // fall through to toString.
        if (value instanceof Double && !((Double) value).isNaN() && !((Double) value).isInfinite()) {
            return BigDecimal.valueOf((Double) value).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }
}
