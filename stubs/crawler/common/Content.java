// Stand-in for the crawler host: one fetched item (or a placeholder message) with its fields and links.
package crawler.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Content {

    private final String id;
    private final long lastModified;
    private final String signature;
    private final String message;
    private final byte[] rawContent;

    private final Map<String,List<Object>> fields = new LinkedHashMap<>();
    private final Map<String,Set<String>> fieldHints = new LinkedHashMap<>();
    private Set<String> links = new LinkedHashSet<>();
    private List<Content> embeddedContent = new ArrayList<>();

    /**
     * A real item: its bytes, and no message.
     */
    public Content(String id, long lastModified, String signature, byte[] rawContent) {
        this.id = id;
        this.lastModified = lastModified;
        this.signature = signature;
        this.message = null;
        this.rawContent = rawContent;
    }

    /**
     * A placeholder such as "Unmodified" or "Too large": a message and no bytes.
     */
    public Content(String id, long lastModified, String signature, String message) {
        this.id = id;
        this.lastModified = lastModified;
        this.signature = signature;
        this.message = message;
        this.rawContent = null;
    }

    public String getId() {
        return id;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getSignature() {
        return signature;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getRawContent() {
        return rawContent;
    }

    /**
     * Replaces the field's values; a Collection is stored as its elements, null removes the field.
     */
    public void set(String name, Object value) {
        if (null == value) {
            fields.remove(name);
        } else if (value instanceof Collection) {
            fields.put(name, new ArrayList<Object>((Collection<?>) value));
        } else {
            List<Object> values = new ArrayList<>(1);
            values.add(value);
            fields.put(name, values);
        }
    }

    public void setString(String name, String value) {
        set(name, value);
    }

    public void setStrings(String name, List<String> values) {
        set(name, values);
    }

    public void addFieldHints(String name, Collection<String> hints) {
        if (null != hints && !hints.isEmpty()) {
            fieldHints.computeIfAbsent(name, k -> new LinkedHashSet<>()).addAll(hints);
        }
    }

    public Map<String,List<Object>> getFields() {
        return fields;
    }

    public void setLinks(Set<String> links) {
        this.links = new LinkedHashSet<>(links);
    }

    public void addLinks(Set<String> links) {
        this.links.addAll(links);
    }

    public Set<String> getLinks() {
        return links;
    }

    public void setEmbeddedContent(List<Content> embeddedContent) {
        this.embeddedContent = new ArrayList<>(embeddedContent);
    }

    public List<Content> getEmbeddedContent() {
        return embeddedContent;
    }
}
