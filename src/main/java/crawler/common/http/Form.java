package crawler.common.http;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.FormElement;
import org.jsoup.select.Elements;

/**
 * An HTML form read from a page: its action, its method and the name/value pairs it would
 * submit, which can then be changed and posted.
 */
public class Form {

    /**
     * Input types that are buttons; they are only sent when clicked, so they are left out.
     */
    private static final List<String> BUTTON_TYPES = Arrays.asList("submit", "image", "button", "reset");

    /**
     * Kept as written in the page, so it may be relative or empty.
     */
    private final String action;
    private final String method;
    private final List<NameValuePair> fields;
    /**
     * Set by the caller; until then getActionURI parses action, and URI.create throws
     * IllegalArgumentException on an invalid string.
     */
    private URI actionURI;

    private Form(String action, String method, List<NameValuePair> fields) {
        this.action = action;
        this.method = method;
        this.fields = fields;
    }

    /**
     * Returns every form in the HTML, in document order, each with the values it currently
     * holds.
     */
    public static List<Form> parse(String html) {
        List<Form> forms = new ArrayList<>();
        for (Element formElement : Jsoup.parse(html).select("form")) {
            // The root locale keeps the upper-casing independent of the default locale.
            String method = formElement.attr("method").trim().toUpperCase(Locale.ROOT);
            forms.add(new Form(formElement.attr("action").trim(),
                    method.isEmpty() ? "GET" : method,
                    readFields(formElement)));
        }
        return forms;
    }

    private static List<NameValuePair> readFields(Element formElement) {
        // The parser links misnested controls (e.g. a form inside a table) to their form, so its
        // list is used rather than the form's descendants.
        Elements controls = formElement instanceof FormElement
                ? ((FormElement) formElement).elements()
                : formElement.select("input, select, textarea");
        List<NameValuePair> fields = new ArrayList<>();
        for (Element control : controls) {
            String name = control.attr("name");
            // A control without a name is not submitted.
            if (name.isEmpty()) {
                continue;
            }
            // An absent type attribute gives "", so such an input is sent as a text field.
            String type = control.attr("type").toLowerCase(Locale.ROOT);
            switch (control.normalName()) {
                case "input":
                    if (BUTTON_TYPES.contains(type)) {
                        break;
                    }
                    if (type.equals("checkbox") || type.equals("radio")) {
                        if (control.hasAttr("checked")) {
                            // A checked box without a value is sent as "on", as browsers do.
                            fields.add(new BasicNameValuePair(name, control.hasAttr("value") ? control.attr("value") : "on"));
                        }
                    } else {
                        fields.add(new BasicNameValuePair(name, control.attr("value")));
                    }
                    break;
                case "textarea":
                    // wholeText keeps the textarea's whitespace and line breaks as they are.
                    fields.add(new BasicNameValuePair(name, control.wholeText()));
                    break;
                case "select":
                    // A multiple select sends one pair per selected option, all with the same
                    // name, in document order.
                    Elements selected = control.select("option[selected]");
                    if (selected.isEmpty() && !control.hasAttr("multiple")) {
                        // A single select with nothing marked shows, and sends, its first option.
                        Element first = control.selectFirst("option");
                        if (first != null) {
                            selected.add(first);
                        }
                    }
                    for (Element option : selected) {
                        fields.add(new BasicNameValuePair(name, option.hasAttr("value") ? option.attr("value") : option.text()));
                    }
                    break;
                default:
                    break;
            }
        }
        return fields;
    }

    /**
     * Sets the value sent for the named field, replacing any values it had, or adds the field.
     */
    public void setField(String name, String value) {
        // The new pair takes the place of the first existing one, so field order stays as in the
        // page. All other pairs with that name are dropped: [a, b, a] set on a gives [a', b]. No
        // pair before the first match is removed, so the position is still within the list.
        int position = -1;
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(name)) {
                position = i;
                break;
            }
        }
        fields.removeIf(field -> field.getName().equals(name));
        BasicNameValuePair field = new BasicNameValuePair(name, value);
        if (position == -1) {
            fields.add(field);
        } else {
            fields.add(position, field);
        }
    }

    /**
     * @return true if the form has a field for every one of the names
     */
    public boolean hasInputs(String... names) {
        // Without any names, the result is true.
        for (String name : names) {
            boolean found = false;
            for (NameValuePair field : fields) {
                if (field.getName().equals(name)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the action attribute as written in the page; empty when there is none
     */
    public String getAction() {
        return action;
    }

    /**
     * @return the method, upper-cased; GET when the form gives none
     */
    public String getMethod() {
        return method;
    }

    /**
     * @return the URI set with setActionURI, or else the action attribute as a (possibly
     *         relative) URI
     */
    public URI getActionURI() {
        if (actionURI == null) {
            return URI.create(action);
        }
        return actionURI;
    }

    public void setActionURI(URI actionURI) {
        this.actionURI = actionURI;
    }

    /**
     * @return the fields, URL-encoded as UTF-8
     */
    public UrlEncodedFormEntity toFormEntity() {
        // The body is always UTF-8, whatever charset the page used.
        return new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8);
    }
}
