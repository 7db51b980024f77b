/*
 * Holds, for one crawl, three flags saying whether HTTP, form and smart form logins are
 * configured, plus the two form login helpers. Flags and helpers are set independently through
 * their setters, and nothing here ties a true flag to a non-null helper, so each getter returns
 * whatever was last set.
 */
package crawler.fetch.impl.http;

import crawler.common.http.FormLogins;
import crawler.common.http.SmartFormLogins;

/**
 * Which kinds of login a crawl has (HTTP, form, smart form), and the form login helpers for them.
 */
public class CredentialsWrapper {

    /**
     * Every field keeps its Java default, false or null, until its setter is called.
     */
    private boolean         hasHttpLogins;
    private boolean         hasFormLogins;
    private boolean         hasSmartFormLogins;
    private FormLogins      formLogins;
    private SmartFormLogins smartFormLogins;

    public boolean hasHttpLogins() {
        return hasHttpLogins;
    }

    public void setHasHttpLogins(boolean hasHttpLogins) {
        this.hasHttpLogins = hasHttpLogins;
    }

    public boolean hasFormLogins() {
        return hasFormLogins;
    }

    public void setHasFormLogins(boolean hasFormLogins) {
        this.hasFormLogins = hasFormLogins;
    }

    public boolean hasSmartFormLogins() {
        return hasSmartFormLogins;
    }

    public void setHasSmartFormLogins(boolean hasSmartFormLogins) {
        this.hasSmartFormLogins = hasSmartFormLogins;
    }

    public FormLogins getFormLogins() {
        return formLogins;
    }

    public void setFormLogins(FormLogins formLogins) {
        this.formLogins = formLogins;
    }

    public SmartFormLogins getSmartFormLogins() {
        return smartFormLogins;
    }

    public void setSmartFormLogins(SmartFormLogins smartFormLogins) {
        this.smartFormLogins = smartFormLogins;
    }
}
