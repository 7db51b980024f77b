package crawler.fetch.impl.script;

import com.machinepublishers.jbrowserdriver.JBrowserDriver;
import com.machinepublishers.jbrowserdriver.ProxyConfig;
import com.machinepublishers.jbrowserdriver.Settings;

import crawler.common.ComponentInitException;
import crawler.fetch.impl.script.factory.BrowserDriver;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.BasicCookieStore;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.TimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The javascript enabled fetch impl method worker.
 * <p>
 * Prepares the web driver instance
 * with a given set of settings and facilitates browser interactions such as adding / getting cookies,
 * killing browser instance and downloading / fetching web pages post javascript rendering.
 */
public class JavascriptEngine {

    private static final Logger LOG = LoggerFactory.getLogger(JavascriptEngine.class);

    private JBrowserDriver driver;
    private BrowserDriver browserDriver;

    /**
     * Constructor to the class. Gets the driver from the browser driver factory
     * instance and initialize with default settings. Set the timeouts to the driver
     * instance based on the given values.
     *
     * @param proxy              proxy to be set on the driver
     * @param timeout            page load timeout
     * @param ajaxTimeout        ajax load timeout
     * @param scriptTimeout      timeout after which script execution will be stopped
     * @param browserDriver      factory that creates the driver instance
     * @throws ComponentInitException throws if there's impromper value on the HOST:PORT
     *                                proxy format
     */
    public JavascriptEngine(String proxy, int timeout, int ajaxTimeout, int scriptTimeout, BrowserDriver browserDriver) throws ComponentInitException {
        this.browserDriver = browserDriver;

        Settings.Builder builder = Settings.builder();

        if (proxy != null) {
            // Splitting on ':' keeps only parts 0 and 1, so "host:8080:x" still parses and
            // anything after the port is ignored; a missing port fails here instead of inside the
            // driver.
            String[] proxyParts = proxy.split(":");
            if (proxyParts.length < 2) {
                throw new ComponentInitException("Invalid proxy: '" + proxy + "'; specify proxy in <host>:<port> format");
            }
            int proxyPort;
            try {
                // A non-numeric port such as "host:abc" is wrapped in ComponentInitException so
                // callers handle one init failure type.
                proxyPort = Integer.parseInt(proxyParts[1]);
            } catch (NumberFormatException e) {
                throw new ComponentInitException("Invalid proxy port: '" + proxyParts[1] + "'", e);
            }
            ProxyConfig proxyConfig = new ProxyConfig(ProxyConfig.Type.HTTP, proxyParts[0], proxyPort);
            builder = builder.proxy(proxyConfig);
        }

        // The builder is mutated in place here; only proxy and ajaxResourceTimeout reassign it,
        // and both forms refer to the same builder.
        builder.blockAds(true);
        builder.quickRender(true);
        // A negative value leaves the library default in place, so -1 can be used to mean "not
        // configured"; zero is passed through unchanged.
        if (ajaxTimeout >= 0) {
            builder = builder.ajaxResourceTimeout(ajaxTimeout);
        }

        // Settings are fixed once the driver is built, so proxy and ajax options must be set
        // before this call; page load and script timeouts can only be applied afterwards.
        this.driver = browserDriver.getDriver(builder.build());

        if (timeout >= 0) {
            this.driver.manage().timeouts().pageLoadTimeout(timeout, TimeUnit.MILLISECONDS);
        }
        if (scriptTimeout >= 0) {
            this.driver.manage().timeouts().setScriptTimeout(scriptTimeout, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Adds the cookies from cookie store to the driver instance before fetching
     * data to render javascript first.
     *
     * @param cookieStore cookie store filled with cookie instances to be added to
     *                    driver instance
     */
    public void addCookies(BasicCookieStore cookieStore) {
        // The size is read once, so the loop assumes the store is not changed while cookies are
        // copied; an index past the end is logged and skipped rather than aborting the rest.
        int cookiesStoreSize = cookieStore.getCookies().size();
        for (int i = 0; i < cookiesStoreSize; i++) {
            try {
                Cookie cookie = new Cookie(cookieStore.getCookies().get(i).getName(), cookieStore.getCookies().get(i).getValue(),
                        cookieStore.getCookies().get(i).getDomain(), cookieStore.getCookies().get(i).getPath(),
                        cookieStore.getCookies().get(i).getExpiryDate());
                driver.manage().addCookie(cookie);
            } catch (IndexOutOfBoundsException ioobE) {
                LOG.info("Cookie not found/added.");
            }
        }
    }

    /**
     * Gets all the cookies associated with the current driver instance. Used to
     * fetching the cookies produced during the fetch request to javascript rendering
     * instance.
     *
     * @return all the cookies associated with the driver instance
     */
    public Set<Cookie> getCookies() {
        return driver.manage().getCookies();
    }

    /**
     * Fetches the web page for the given URL and renders after javascript execution.
     *
     * @param fetchedID URL for which the fetch request has to be made
     * @return javascript rendered page source
     */
    public String getJs(String fetchedID) {
        try {
            // A timeout or other failure is only logged, so the caller still gets whatever source
            // has rendered so far, possibly partial.
            driver.get(fetchedID);
        } catch (TimeoutException t){
            LOG.info("Timeout reached while trying to fetch the page");
        } catch (Exception e) {
            LOG.debug("Exception while fetching id: {}", e);
        }
        return driver.getPageSource();
    }

    public void killDriver() {
        // Cookies are cleared before kill because the driver cannot be used once it has been
        // killed.
        driver.manage().deleteAllCookies();
        driver.kill();
    }
}
