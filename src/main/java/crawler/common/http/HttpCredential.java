package crawler.common.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One set of login details for a site: an HTTP login (basic, digest, ntlm), a form posted once to
 * its action (form), or a multi-step login started from a login page (smartForm).
 */
public class HttpCredential {

    private String type;
    private String host;
    private int port = -1;
    private String userName;
    private String password;
    private String domain;
    private String workstation;
    private String action;
    /**
     * The form parameters, one map per login step. A plain form has a single step.
     */
    private List<Map<String, String>> multiFormParams;
    private String loginLink;
    private Long ttl;

    /**
     * Parses a credentials file: a JSON array of credential objects. Fields that are missing stay
     * null (port stays -1).
     */
    public static HttpCredential[] getCredentials(byte[] json) throws IOException, JsonParseException {
        JsonElement root;
        // Empty input parses to JSON null, which the array check below rejects, so an empty file
        // is an error rather than no credentials.
        try (Reader reader = new InputStreamReader(new ByteArrayInputStream(json), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader);
        }
        if (!root.isJsonArray()) {
            throw new JsonParseException("Credentials must be a JSON array of objects, found: " + root);
        }
        JsonArray array = root.getAsJsonArray();
        // One credential per array element, in file order; an empty array gives an empty result.
        HttpCredential[] credentials = new HttpCredential[array.size()];
        for (int i = 0; i < array.size(); i++) {
            JsonElement element = array.get(i);
            if (!element.isJsonObject()) {
                // The position in the message counts from 1.
                throw new JsonParseException("Credential #" + (i + 1) + " is not a JSON object: " + element);
            }
            credentials[i] = fromJson(element.getAsJsonObject());
        }
        return credentials;
    }

    private static HttpCredential fromJson(JsonObject obj) {
        HttpCredential credential = new HttpCredential();
        credential.setType(getString(obj, "type"));
        credential.setHost(getString(obj, "host"));
        JsonElement port = obj.get("port");
        if (port != null && !port.isJsonNull()) {
            // The value is read as a decimal and its fraction dropped, e.g. 8080.9 gives 8080.
            credential.setPort(toNumber(port, "port").intValue());
        }
        credential.setUserName(getString(obj, "userName"));
        credential.setPassword(getString(obj, "password"));
        credential.setDomain(getString(obj, "domain"));
        credential.setWorkstation(getString(obj, "workstation"));
        credential.setAction(getString(obj, "action"));
        // The JSON key is "loginUrl", not "loginLink".
        credential.setLoginLink(getString(obj, "loginUrl"));
        JsonElement ttl = obj.get("ttl");
        if (ttl != null && !ttl.isJsonNull()) {
            // Milliseconds, per getTTL; any fraction is dropped as for port.
            credential.setTTL(toNumber(ttl, "ttl").longValue());
        }
        JsonElement params = obj.get("params");
        if (params != null && !params.isJsonNull()) {
            // A single object is one step; an array holds one object per step.
            List<Map<String, String>> steps = new ArrayList<>();
            if (params.isJsonArray()) {
                for (JsonElement step : params.getAsJsonArray()) {
                    // Each element must be an object. An empty array leaves an empty step list,
                    // which getFormParams reports as null.
                    steps.add(toParamMap(step));
                }
            } else {
                steps.add(toParamMap(params));
            }
            credential.setMultiFormParams(steps);
        }
        return credential;
    }

    private static String getString(JsonObject obj, String name) {
        JsonElement value = obj.get(name);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // Numbers and booleans are accepted and kept as their text, e.g. 8080 gives "8080".
        // Objects and arrays are rejected.
        if (!value.isJsonPrimitive()) {
            throw new JsonParseException("'" + name + "' must be a string, found: " + value);
        }
        return value.getAsString();
    }

    private static Number toNumber(JsonElement value, String name) {
        try {
            // A quoted number such as "8080" is accepted too. Every failure becomes a
            // JsonParseException that names the field.
            return value.getAsBigDecimal();
        } catch (UnsupportedOperationException | IllegalStateException | NumberFormatException e) {
            throw new JsonParseException("'" + name + "' must be a number, found: " + value, e);
        }
    }

    private static Map<String, String> toParamMap(JsonElement step) {
        if (!step.isJsonObject()) {
            throw new JsonParseException("'params' must be an object of name -> value, found: " + step);
        }
        // LinkedHashMap keeps the parameters in the order the file lists them.
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : step.getAsJsonObject().entrySet()) {
            JsonElement value = e.getValue();
            if (value.isJsonNull()) {
                // A JSON null keeps its key, with a null value.
                map.put(e.getKey(), null);
            } else if (value.isJsonPrimitive()) {
                map.put(e.getKey(), value.getAsString());
            } else {
                throw new JsonParseException("The value of param '" + e.getKey() + "' must be a string, found: " + value);
            }
        }
        return map;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * @return the port, or -1 when none was given
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getWorkstation() {
        return workstation;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * @return the parameters of the first (for a form, the only) step, or null when there are none
     */
    public Map<String, String> getFormParams() {
        // An empty step list is treated the same as no parameters.
        return multiFormParams == null || multiFormParams.isEmpty() ? null : multiFormParams.get(0);
    }

    /**
     * Replaces all steps with this single one; null clears them.
     */
    public void setFormParams(Map<String, String> formParams) {
        if (formParams == null) {
            this.multiFormParams = null;
        } else {
            // The list is new and can grow, but the map itself is stored as given.
            this.multiFormParams = new ArrayList<>();
            this.multiFormParams.add(formParams);
        }
    }

    /**
     * @return the parameters of each login step in order, or null when none were given
     */
    public List<Map<String, String>> getMultiFormParams() {
        // This is the stored list itself, so changes to it change this credential.
        return multiFormParams;
    }

    public void setMultiFormParams(List<Map<String, String>> multiFormParams) {
        this.multiFormParams = multiFormParams;
    }

    public String getLoginLink() {
        return loginLink;
    }

    public void setLoginLink(String loginLink) {
        this.loginLink = loginLink;
    }

    /**
     * @return how long a login stays valid, in milliseconds, or null when it does not expire
     */
    public Long getTTL() {
        return ttl;
    }

    public void setTTL(Long ttl) {
        this.ttl = ttl;
    }
}
