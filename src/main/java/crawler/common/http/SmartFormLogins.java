/*
 * Logs a crawler into sites whose credentials have type smartForm, either through a Selenium
 * WebDriver or by posting forms with an Apache HttpClient, and leaves the session cookies in a
 * shared BasicCookieStore. Each login entry point returns early while the last login is younger
 * than the lowest TTL among those credentials. Otherwise it clears stale cookies and replays every
 * credential's form steps in order. In the WebDriver path, parameter keys may carry prefixes that
 * choose a locator, a submit button XPath or a conditional ::whenXPath:: rule. A failed attempt
 * restarts from the login link, up to three tries.
 */
package crawler.common.http;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.joda.time.Instant;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Uses the smart form credentials to perform xpath (or by name or id) login steps
 *
 */

public class SmartFormLogins {

    private final Logger logger = LoggerFactory.getLogger(FormLogins.class);
    /**
     * Prefix of a parameter whose value, with this marker removed, is the XPath of the button to
     * click instead of calling submit on the form; such a parameter is never typed into a field.
     */
    public final String SUBMIT_BUTTON_XPATH = "::submitButtonXPath::";
    public final String WHEN_XPATH = "::whenXPath::";
    private final boolean diagnosticMode;
    /**
     * Smallest TTL among the smartForm credentials, added to getCurrentTimeMillis values and so
     * used as milliseconds; it stays Long.MAX_VALUE, so the session never expires, when no
     * credential limits it.
     */
    private double lowestTTL = Long.MAX_VALUE;
    /**
     * Value that reset puts back into lowestTTL.
     */
    private final double configuredTTL;
    /**
     * Start time of the last HttpClient login, -1 before any; one value for all threads.
     */
    private long latestLogin = -1;
    /**
     * Start time of the last WebDriver login, kept separately for each thread and starting at -1.
     */
    private ThreadLocal<Long> latestLoginTL = ThreadLocal.withInitial(()->-1L);
    private final TimeProvider timeProvider;
    /**
     * Store from the most recent login call, kept so reset can clear it.
     */
    private BasicCookieStore cookieStore;
    /**
     * Only the credentials whose type is smartForm, in the order given.
     */
    private List<HttpCredential> credentials = new ArrayList<>();

    public SmartFormLogins(HttpCredential[] allCredentials, boolean diagnosticMode) {
        this(allCredentials, diagnosticMode, new TimeProvider());
    }

    protected SmartFormLogins(HttpCredential[] allCredentials, boolean diagnosticMode, TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
        for(HttpCredential credential : allCredentials) {
            if(credential.getType().equals("smartForm")) {
                credentials.add(credential);
                double credTtl;
                try {
                    // A NullPointerException while reading the TTL is treated as no limit, so that
                    // credential never shortens the session.
                    credTtl = credential.getTTL();
                } catch (NullPointerException e) {
                    credTtl = Long.MAX_VALUE;
                }
                // Keeps the minimum: credentials with TTLs 600000 and 300000 give a 300000 ms
                // session.
                lowestTTL = ( lowestTTL < credTtl ) ? lowestTTL : credTtl;
            }
        }
        configuredTTL = lowestTTL;
        this.diagnosticMode = diagnosticMode;
    }

    /**
     * Holding the instance lock, concurrent callers on one instance perform one login per TTL
     * window, and the others return early once it has finished.
     */
    public void login(CloseableHttpClient client, final BasicCookieStore cookieStore) throws IOException, URISyntaxException {
        synchronized (this) {
            this.cookieStore = cookieStore;
            // Example: with latestLogin 1000 and lowestTTL 300000, calls return here until the
            // clock passes 301000.
            if (latestLogin != -1 && latestLogin + lowestTTL > timeProvider.getCurrentTimeMillis()) {
                return;
            }
            // A previous login exists and has expired, so its cookies are dropped before logging
            // in again.
            if (latestLogin != -1) {
                logger.info("TTL has expired, clearing the cookie store of {} cookies", cookieStore.getCookies().size());
                cookieStore.clear();
            }
            // The time is recorded before the form steps run, so it stays set even when a step
            // throws.
            latestLogin = timeProvider.getCurrentTimeMillis();
            for(HttpCredential credential: credentials) {
                doFormLogin(client, credential, 0);
            }
        }
    }

    /**
     * Same TTL flow for a browser session. implicitWaitTimeout is taken in milliseconds, and the
     * lookup helpers restore implicitWaitTimeout / 1000 seconds after each search.
     */
    public void login(WebDriver webDriver, final BasicCookieStore cookieStore, int implicitWaitTimeout, int scriptTimeout) throws IOException, URISyntaxException {
        synchronized (this) {
            this.implicitWaitTimeout = implicitWaitTimeout;
            this.scriptTimeout = scriptTimeout;
            this.cookieStore = cookieStore;

            // Uses this thread's own timestamp, not latestLogin, so the HttpClient and WebDriver
            // logins expire independently.
            if (latestLoginTL.get() != -1 && latestLoginTL.get() + lowestTTL > timeProvider.getCurrentTimeMillis()) {
                return;
            }
            if (latestLoginTL.get() != -1) {
                logger.info("TTL has expired, clearing the cookie store of {} cookies", cookieStore.getCookies().size());
                // Both the browser's cookies and the shared Apache store are cleared, so neither
                // keeps the old session.
                webDriver.manage().deleteAllCookies();
                cookieStore.clear();
            }
            latestLoginTL.set(timeProvider.getCurrentTimeMillis());

            for(int i = 0; i < credentials.size(); i++) {
                // Only the first credential opens its login link; later credentials continue from
                // whatever page the earlier steps left the browser on.
                if(i == 0) {
                    webDriver.get(credentials.get(i).getLoginLink());
                }
                doFormLogin(webDriver, credentials.get(i), 0);
            }

            //Put the selenium cookiestore into the CookieStore of the Apache CloseableHttpClient
            webDriver.manage().getCookies().forEach(c -> {
                // Each browser cookie is copied into the Apache store with name, value, domain,
                // expiry and path. DOMAIN_ATTR marks the domain as explicitly given, as a Domain
                // attribute in Set-Cookie would.
                BasicClientCookie newCookie = new BasicClientCookie(c.getName(), c.getValue());
                newCookie.setDomain(c.getDomain());
                newCookie.setAttribute(ClientCookie.DOMAIN_ATTR, "true");
                newCookie.setExpiryDate(c.getExpiry());
                newCookie.setPath(c.getPath());
                cookieStore.addCookie(newCookie);
            });
        }
    }

    /**
     * Runs each form step of the credential on the current page. It tries the top document first,
     * then every iframe and frame, and stops at the first one where a field matched and a
     * submission was made.
     */
    private void doFormLogin(WebDriver webDriver, HttpCredential credential, int nthRetry) throws IOException, URISyntaxException {
        for (Map<String, String> params : credential.getMultiFormParams()) {
            try {
                {
                    boolean foundForm = submitFormIfPossible(webDriver, params);
                    if (!foundForm) {
                        // Frame lookups wait up to 5 seconds each, while the form lookup inside
                        // submitFormIfPossible waits 1 second.
                        List<WebElement> allFrames = findElements(webDriver, By.xpath("//iframe"), 5);
                        allFrames.addAll(findElements(webDriver, By.xpath("//frame"), 5));
                        for (WebElement nextFrame : allFrames) {
                            try {
                                logger.info("Switching to frame id={}, href={}", nextFrame.getAttribute("id"), nextFrame.getAttribute("href"));
                                webDriver.switchTo().frame(nextFrame);
                                foundForm = submitFormIfPossible(webDriver, params);
                            } finally {
                                // Returning to the top document after every frame keeps the next
                                // frame switch relative to the page, not to the frame just
                                // entered.
                                webDriver.switchTo().defaultContent();
                            }
                            if (foundForm) {
                                break;
                            }
                        }
                    }
                    // A step whose form is not found is only logged, and the next step still runs.
                    if (!foundForm) {
                        StringBuilder formKeys = new StringBuilder();
                        params.keySet().forEach((key) -> formKeys.append(" ").append(key));
                        logger.info("Couldn't find the form with login parameters {} on the current page or any frames / iframes in the body.", formKeys);
                    }
                    if (diagnosticMode) {
                        logger.info("Raw form response: {}", webDriver.getPageSource());
                        if (webDriver.manage().getCookies() != null) {
                            for (Cookie cookie : webDriver.manage().getCookies()) {
                                logger.info("Cookie: {}", cookie.getValue());
                            }
                        }
                    }
                }
            } catch (WebDriverException e) {
                // nthRetry counts from 0, so a value of 2 means this is the third failed try. The
                // retry opens the login page again and replays every form step of the credential,
                // and this call ends once it has returned.
                if (nthRetry == 2) {
                    throw new IOException("Attempted form login to " + credential.getLoginLink() + " 3 times and failed, giving up", e);
                }
                logger.warn("Failed to execute form login to {}, trying again...", credential.getAction(), e);
                webDriver.get(credential.getLoginLink());
                doFormLogin(webDriver, credential, ++nthRetry);
                return;
            }
        }
    }

    /**
     * Turns a parameter key into a Selenium locator by its prefix, removing the prefix with
     * replace. Keys without a known prefix are taken as a name attribute: "username" becomes
     * By.name("username") and ";;BY_ID;;pw" becomes By.id("pw").
     */
    private By getByFromFieldName(String fieldName) {
        if(fieldName.startsWith(";;BY_XPATH;;")) {
            return By.xpath(fieldName.replace(";;BY_XPATH;;", ""));
        } else if(fieldName.startsWith(";;BY_ID;;")) {
            return By.id(fieldName.replace(";;BY_ID;;", ""));
        } else if(fieldName.startsWith(";;BY_NAME;;")) {
            return By.name(fieldName.replace(";;BY_NAME;;", ""));
        } else if(fieldName.startsWith(";;BY_CLASS_NAME;;")) {
            return By.className(fieldName.replace(";;BY_CLASS_NAME;;", ""));
        } else if(fieldName.startsWith(";;BY_CSS_SELECTOR;;")) {
            return By.cssSelector(fieldName.replace(";;BY_CSS_SELECTOR;;", ""));
        }
        return By.name(fieldName);
    }

    /**
     * Tries each form on the page, then the whole page with no form scope, so inputs outside a
     * form tag can still be filled.
     */
    private boolean submitFormIfPossible(WebDriver webDriver, Map<String, String> params) {
        List<WebElement> allForms = findElements(webDriver, By.xpath("//form"), 1);

        for (WebElement nextForm : allForms) {
            if (findAndSubmit(webDriver, params, nextForm)) {
                return true;
            }
        }

        return findAndSubmit(webDriver, params, null);
    }

    /**
     * Fills every entry of params whose locator finds an element inside nextForm, or anywhere on
     * the page when nextForm is null. It submits when at least one field was filled, and returns
     * whether it did.
     */
    private boolean findAndSubmit(WebDriver webDriver, Map<String, String> params, WebElement nextForm) {
        int numFound = 0;
        String submitButtonXPath = null;
        //params will be the names of the id, name, xpath, class
        for (String nextParamName : params.keySet()) {
            if(nextParamName.startsWith(SUBMIT_BUTTON_XPATH)) {
                // The marker is stripped from the value, not the key; the key only has to start
                // with the marker.
                submitButtonXPath = params.get(nextParamName).replace(SUBMIT_BUTTON_XPATH, "");
                continue;
            }

            if(!StringUtils.isEmpty(nextParamName)) {
                By by = null;
                if(nextParamName.startsWith(WHEN_XPATH)) {
                    // Example: "::whenXPath:://div::text::Q?::;;BY_ID;;a" splits into "",
                    // "whenXPath", "//div", "text", "Q?", ";;BY_ID;;a", so indexes 2 to 5 hold the
                    // check XPath, the compare mode, the expected value and the target field.
                    String[] whenSplit = nextParamName.split("::");
                    if(whenSplit.length < 6) {
                        throw new RuntimeException(getInvalidWhenXPathErrorMessage(nextParamName));
                    }
                    String whenXpath = whenSplit[2];
                    String attributeNameOrText = whenSplit[3];
                    String whenValue = whenSplit[4];

                    // Only "text" or an @attribute name is accepted as the thing to compare;
                    // anything else fails the whole login with a usage message.
                    if(StringUtils.isEmpty(attributeNameOrText) || (!"text".equals(attributeNameOrText) && !attributeNameOrText.startsWith("@"))) {
                        throw new RuntimeException(getInvalidWhenXPathErrorMessage(nextParamName));
                    }

                    String fieldByName = whenSplit[5];

                    boolean itMatches = false;
                    WebElement checkAgainst = getElementIfPresent(webDriver, nextForm, By.xpath(whenXpath), 1);
                    if(checkAgainst != null) {
                        if(StringUtils.equalsIgnoreCase(attributeNameOrText, "text")) {
                            // Text and attribute comparisons ignore case, and the expected value
                            // is trimmed.
                            itMatches = checkAgainst.getText() != null && StringUtils.equalsIgnoreCase(checkAgainst.getText().trim(), whenValue.trim());
                        } else if(attributeNameOrText.startsWith("@")) {
                            String attrName = attributeNameOrText.substring(1);
                            itMatches = StringUtils.equalsIgnoreCase(checkAgainst.getAttribute(attrName), whenValue.trim());
                        }

                        if(itMatches) {
                            by = getByFromFieldName(fieldByName);
                        }
                    }
                } else {
                    by = getByFromFieldName(nextParamName);
                }

                // by stays null when a condition did not match, so that field is skipped and does
                // not count as found.
                if(by != null) {
                    WebElement inputElement = getElementIfPresent(webDriver, nextForm, by, 1);
                    if(inputElement != null) {
                        // Clicking and then clearing means the typed value replaces any existing
                        // text rather than being appended.
                        inputElement.click();
                        inputElement.clear();
                        // The text typed is looked up by the full original key, including any
                        // prefix.
                        inputElement.sendKeys(params.get(nextParamName));
                        numFound++;
                    }
                }
            }
        }

        if(numFound != 0) {
            // Submission order: form.submit() when no button XPath was given, else the button
            // inside the form, else the button searched on the whole page. Page-level fields with
            // no button are only logged.
            if(submitButtonXPath == null && nextForm != null) {
                nextForm.submit();
            } else if(nextForm != null) {
                nextForm.findElement(By.xpath(submitButtonXPath)).click();
            } else if(submitButtonXPath != null) {
                webDriver.findElement(By.xpath(submitButtonXPath)).click();
            } else {
                logger.error("Input fields found, but not wrapped in a form tag. Need a submit button XPath to perform login.");
            }
            try {
                Thread.sleep(4000); //Let the page reload, usually there will be a redirect
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the method still reports the fields as
                // found.
                Thread.currentThread().interrupt();
            }
            return true; //break out of the frames 'loop'
        }
        return false;
    }

    private String getInvalidWhenXPathErrorMessage(String nextParamName) {
        return "A ::whenXPath:: form param was found " + nextParamName + " But it is malformed. When using this param, it expects:\n" +
                "  ::WhenXPath::XPath of element to check against::Either @attributeToCheckAgainst or text to check against the text of the element::Value To Match::The field name/id/xpath to set if the conditional is true\n" +
                "  Example: ::WhenXPath:://div[@id='theQuestion']::text::What city were you born in?::;;BY_CLASS_NAME;;answer";
    }

    /**
     * Sets the driver's implicit wait to waitSecs for a single lookup and returns null instead of
     * throwing when nothing matches. The finally block restores implicitWaitTimeout / 1000
     * seconds, so a stored 30000 becomes 30.
     */
    protected WebElement getElementIfPresent(WebDriver driver, WebElement form, By selector, int waitSecs) {
        driver.manage().timeouts().implicitlyWait(waitSecs, TimeUnit.SECONDS);
        logger.debug("Is element present" + selector);
        try {
            return form == null ? driver.findElement(selector) : form.findElement(selector);
        } catch (NoSuchElementException e) {
            logger.debug("Couldn't find element " + selector);
            return null;
        } finally {
            driver.manage().timeouts().implicitlyWait(implicitWaitTimeout / 1000, TimeUnit.SECONDS);
        }
    }

    /**
     * Same wait handling as getElementIfPresent; Selenium's findElements returns an empty list
     * rather than throwing when nothing matches.
     */
    protected List<WebElement> findElements(WebDriver driver, By selector, int waitSecs) {
        driver.manage().timeouts().implicitlyWait(waitSecs, TimeUnit.SECONDS);
        logger.debug("Is element present" + selector);
        try {
            return driver.findElements(selector);
        } finally {
            driver.manage().timeouts().implicitlyWait(implicitWaitTimeout / 1000, TimeUnit.SECONDS);
        }
    }


    /**
     * Milliseconds, set by the WebDriver login; until then the restored implicit wait is 0
     * seconds.
     */
    private int implicitWaitTimeout;
    private int scriptTimeout;

    /**
     * HttpClient variant of the form steps. The first step fetches the login page and picks the
     * form that has the step's fields. Each later step parses the HTML returned by the previous
     * submission instead, using the previous action URI as base when no redirect happened.
     */
    private void doFormLogin(CloseableHttpClient client, HttpCredential credential, int nthRetry) throws IOException, URISyntaxException {
        final String loginLink = credential.getLoginLink();
        Form form = null;
        HttpClientContext context = null;
        String returnedHtml = null;
        for(Map<String, String> params : credential.getMultiFormParams()) {
            if(form == null) {
                form = getLoginForm(client, params, loginLink);
            } else {
                // Reusing the previous body and context lets a multi-page login follow whichever
                // form the server sent back.
                form = getLoginForm(returnedHtml, context, form.getActionURI().toASCIIString(), params);
            }
            for (Map.Entry<String, String> e : params.entrySet()) {
                form.setField(e.getKey(), e.getValue());
            }
            try {
                // A fresh context per submission holds only this request's redirects, which the
                // next step's getLastRedirect reads.
                context = HttpClientContext.create();
                HttpEntityEnclosingRequestBase request = getFormSubmitRequest(form);
                CloseableHttpResponse response = client.execute(request, context);
                try {
                    int status = response.getStatusLine().getStatusCode();
                    logger.info("Executed SAML login: [ action={} status={} ]", form.getActionURI(), status);
                    logResponseInfo(form.getActionURI().toASCIIString(), response, context);
                    returnedHtml = EntityUtils.toString(response.getEntity());
                    // Statuses of 400 and above fail the step and lead to the retry below; the
                    // message includes at most the first 1024 characters of the body.
                    if (status >= 400) {
                        throw new IOException("Non-OK HTTP-status from form login: " + status + "; first 1k of raw form response: " + returnedHtml.substring(0, Math.min(returnedHtml.length(), 1024)));
                    }
                    if (diagnosticMode) {
                        logger.info("Raw form response: {}", returnedHtml);
                        if (context.getCookieStore() != null) {
                            for (org.apache.http.cookie.Cookie cookie : context.getCookieStore().getCookies()) {
                                logger.info("Cookie: {}", cookie.getValue());
                            }
                        }
                    }
                } finally {
                    // Consuming the entity and closing the response frees the connection even when
                    // the status check threw.
                    EntityUtils.consume(response.getEntity());
                    response.close();
                }

            } catch (IOException e) {
                // Only IOExceptions from the submission reach this retry; errors from getLoginForm
                // above are thrown straight to the caller.
                if (nthRetry == 2) {
                    throw new IOException("Attempted form login to " + form.getActionURI() + " 3 times and failed, giving up", e);
                }
                logger.warn("Failed to execute form login to {}, trying again...", credential.getAction(), e);
                // The retry restarts from the login link with all steps, and this call ends once it
                // has returned.
                doFormLogin(client, credential, ++nthRetry);
                return;
            }
        }
    }

    /**
     * Maps the form method to a request, matching case-sensitively: "POST" and "PUT" map directly,
     * and any other value, "post" or "GET" included, is sent as POST. The body comes from
     * Form.toFormEntity with a URL-encoded form content type.
     */
    private HttpEntityEnclosingRequestBase getFormSubmitRequest(Form form) throws IOException {
        HttpEntityEnclosingRequestBase request;

        switch (form.getMethod()) {
            case "POST":
                request = new HttpPost(form.getActionURI());
                break;
            case "PUT":
                request = new HttpPut(form.getActionURI());
                break;
            default:
                logger.warn("Form method is {}. Defaulting to using a POST request.", form.getMethod());
                request = new HttpPost(form.getActionURI());
        }

        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        request.setEntity(form.toFormEntity());

        return request;
    }

    private URI getAbsoluteAction(Form form, URI uri) throws URISyntaxException {
        return URIUtils.resolve(uri, form.getAction());
    }

    /**
     * Fetches the login page with redirects as the client follows them and hands a 2xx body to the
     * HTML overload. Any other final status raises an IOException naming the last redirect.
     */
    protected Form getLoginForm(CloseableHttpClient client, Map<String, String> formParams, String loginLink) throws IOException, URISyntaxException {
        HttpGet get = new HttpGet(loginLink);
        HttpClientContext context = HttpClientContext.create();
        CloseableHttpResponse response = client.execute(get, context);
        try {
            logResponseInfo(loginLink, response, context);
            if(200 <= response.getStatusLine().getStatusCode() && response.getStatusLine().getStatusCode() < 300) {
                return getLoginForm(EntityUtils.toString(response.getEntity()), context, loginLink, formParams);
            } else {
                logger.error("Caught exception fetching the login page");
                throw new IOException("Unable to find login form starting at " + loginLink + ". Redirects terminated at " + getLastRedirect(context) + " with status code=" + response.getStatusLine().getStatusCode());
            }
        } finally {
            EntityUtils.consume(response.getEntity());
            response.close();
        }
    }

    /**
     * Logs the status, the redirect count and the number of Set-Cookie headers; the count prints
     * as null when no redirect was recorded. Diagnostic mode also logs each redirect location and
     * the cookie values.
     */
    private void logResponseInfo(String url, CloseableHttpResponse response, HttpClientContext context) {
        Header[] cookies = response.getHeaders("Set-Cookie");
        int numCookies = (cookies == null) ? 0 : cookies.length;
        RedirectLocations redirectLocations = (RedirectLocations) context.getAttribute(HttpClientContext.REDIRECT_LOCATIONS);
        Integer statusCode = response.getStatusLine().getStatusCode();
        Integer redirectSize = (redirectLocations == null) ? null : redirectLocations.size();
        String message = "HTTP Status " + statusCode + " while fetching " + url + ". Followed " + redirectSize + " redirects";

        if (!diagnosticMode) {
            logger.info(message + ". Set {} cookies", numCookies);
            return;
        }

        List<String> cookieValues = Arrays.asList(cookies).stream().map((it) -> it.getValue()).collect(Collectors.toList());
        logger.info(message + ": ({}). Set {} cookies: {}", StringUtils.join(redirectLocations, '\n'), numCookies, cookieValues);
    }

    /**
     * Parses the HTML into forms and picks one. A page with no form raises an IOException.
     * Otherwise the first form whose inputs include every parameter key is returned, and no match
     * also raises an IOException.
     */
    private Form getLoginForm(String html, HttpClientContext context, String url, Map<String, String> formInputs) throws IOException, URISyntaxException {
        List<Form> forms = Form.parse(html);
        if(forms.isEmpty()) {
            throw new IOException("No form found while following '" + url + "' to '" + getLastRedirect(context) + "'");
        } else if(formInputs == null) {
            // With no parameters to match, the first form on the page is used. Empty parameters
            // go through the loop below, which the first form matches with its action made absolute.
            return forms.get(0);
        } else {
            //If forms were provided, check to see whether the returned forms match the provided form parameters
            // (this HTML could be from a login response)
            URI lastRedirect = getLastRedirect(context);
            if(lastRedirect == null) {
                lastRedirect = new URIBuilder(url).build();
            }
            for (Form form : forms) { //Look for a form that has the provided form parameters as inputs
                // Each action is resolved before the check, so the returned form's action URI is
                // absolute when getFormSubmitRequest uses it.
                form.setActionURI(getAbsoluteAction(form, lastRedirect));
                if(form.hasInputs(formInputs.keySet().toArray(new String[0]))) {
                    return form;
                }
            }
            throw new IOException("Found " + forms.size() + " forms on '" + getLastRedirect(context) + "', but none matching the provided login parameters");
        }
    }

    /**
     * Last entry of the redirect chain recorded in the context, or null when the request was not
     * redirected.
     */
    private URI getLastRedirect(HttpClientContext context) {
        RedirectLocations r = (RedirectLocations) context.getAttribute(HttpClientContext.REDIRECT_LOCATIONS);
        if (null != r && !r.isEmpty()) {
            return r.getAll().get(r.size() - 1);
        }
        return null;
    }

    /**
     * Lowest credential TTL in milliseconds, as used by the expiry checks.
     */
    public double getTTL() {
        return lowestTTL;
    }

    /**
     * Clears the shared login time and the calling thread's login time, so the next login call of
     * either kind runs in full.
     */
    public void reset() {
        latestLoginTL.set(-1L);
        latestLogin = -1;
        lowestTTL = configuredTTL;
        // The store is only set inside login, so there is nothing to clear before the first one.
        if (cookieStore != null) {
            cookieStore.clear();
        }
    }

    /**
     * Clock behind every TTL check; a subclass passed to the protected constructor can supply
     * different times.
     */
    protected static class TimeProvider {
        public long getCurrentTimeMillis() {
            return Instant.now().getMillis();
        }
    }
}
