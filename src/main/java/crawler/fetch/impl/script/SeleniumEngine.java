/*
 * Loads web pages in a scripted browser through Selenium and returns the rendered source as
 * WebPage snapshots. Each constructor picks one backend: one prepares a packaged Firefox and
 * geckodriver for the current OS, and the other launches a local standalone Selenium server
 * process that drives JBrowserDriver. Each calling thread lazily gets its own driver session on
 * first use through getWebDriver. Sessions are kept, with the process ids of the processes they
 * spawned, in two concurrent maps keyed by thread id. A page load runs on a shared pool under a
 * hard deadline; when that deadline passes, reset tears down the calling thread's session, while
 * stop tears down every session and the server.
 */
package crawler.fetch.impl.script;

import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.common.models.Defaults;
import com.ixsadex.connectors.ConnectorRegistry;
import com.machinepublishers.jbrowserdriver.ProxyConfig;
import com.machinepublishers.jbrowserdriver.Settings;
import com.machinepublishers.jbrowserdriver.UserAgent;

import crawler.common.ComponentInitException;
import crawler.common.http.SmartFormLogins;
import crawler.fetch.impl.script.factory.FirefoxFactory;
import crawler.fetch.impl.script.factory.JBrowserDriverFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.openqa.selenium.Alert;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.Platform;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.firefox.GeckoDriverService;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.service.DriverService;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates all the logic around selenium to load the web page and return the a web page
 * snapshot to later extract the text or links from
 */
public class SeleniumEngine {

  /**
   * Runs each page load in timedCall so the calling thread can give up waiting; cached threads are
   * reused, and nothing in this class shuts the pool down.
   */
  private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();
  private static final Logger LOG = LoggerFactory.getLogger(SeleniumEngine.class);


  public static final String V3_SELENIUM_SHUTDOWN_SERVLET = "extra/LifecycleServlet?action=shutdown";
  /**
   * Shutdown path for a Selenium v2 server, used both for orphans found at startup and by stop on
   * the JBrowserDriver backend.
   */
  public static final String V2_SELENIUM_SHUTDOWN_SERVLET = "selenium-server/driver/?cmd=shutDownSeleniumServer";


  // webdriver diver services per thread
  private final Map<Long, DriverServiceWrapper> threadDriverServiceMap = new ConcurrentHashMap<>();

  // webdriver per thread
  private final Map<Long, RemoteDriverWrapper> threadWebDriverMap = new ConcurrentHashMap<>();

  /**
   * Names the per-datasource port file under var.dir, so a later run with the same id can find and
   * shut down a server left running.
   */
  private final String dsId;
  // time in milliseconds to wait for page to render
  private final int pageLoadTimeout;
  // time in milliseconds to wait for Ajax GET calls to complete before collecting results
  private final int ajaxTimeout;
  /**
   * Handed to both driver factories and used as the WebDriverWait timeout for document.readyState;
   * WebDriverWait reads that value as seconds.
   */
  private final int scriptTimeout;
  // if > 0, then give the page this many milliseconds to continue to load content
  private final int extraPageLoadMs;
  // if > 0, then give the page until it increases by this many chars to continue to load content
  // if this setting and extraPageLoadMs is > 0, then the page will stop waiting until the extraPageLoadMs time-out
  // occurs or it increases by the number of extraPageLoadDeltaChars, which ever comes first
  private final int extraPageLoadDeltaChars;

  /**
   * Hub URL of the local server; set only by the JBrowserDriver constructor and left null on the
   * Firefox backend.
   */
  private String seleniumServerUrl;
  /**
   * Child process of the standalone server, started only by the JBrowserDriver constructor.
   */
  private Process process;
  /**
   * Port chosen for the local server, kept as text because it is written to the port file and
   * formatted into URLs.
   */
  private String seleniumServerPortNum;

  /**
   * A non-null firefoxFactory is how getWebDriver, getAlertIfPresent and stop tell the backends
   * apart; the JBrowserDriver constructor leaves it null.
   */
  private FirefoxFactory firefoxFactory;
  private JBrowserDriverFactory jBrowserDriverFactory;

  /**
   * Firefox settings applied to each new Firefox session; only the Firefox constructor fills
   * these.
   */
  private FirefoxOptions options;
  /**
   * Capabilities sent with each new JBrowserDriver session; only the JBrowserDriver constructor
   * fills this.
   */
  private DesiredCapabilities jBrowserDriverCapabilities;
  private String firefoxBinaryPath;
  private boolean firefoxHeadlessBrowser;
  private String geckoDriverBinaryPath;

  /**
   * Set by doSmartFormLogin so that reset can also reset its login state.
   */
  private SmartFormLogins smartFormLogins;

  /**
   * Pairs a thread's geckodriver service with its OS process id, or -1 when the id could not be
   * found, so reset and stop can kill it.
   */
  class DriverServiceWrapper {
    public DriverService driverService;
    public int pid;

    public DriverServiceWrapper(DriverService driverService, int pid) {
      this.driverService = driverService;
      this.pid = pid;
    }
  }

  /**
   * Pairs a thread's driver with a process id to kill later: the new Firefox process on the
   * Firefox backend, or always -1 for JBrowserDriver sessions.
   */
  class RemoteDriverWrapper {
    public RemoteWebDriver remoteWebDriver;
    public int pid;

    public RemoteDriverWrapper(RemoteWebDriver remoteWebDriver, int pid) {
      this.remoteWebDriver = remoteWebDriver;
      this.pid = pid;
    }
  }

  /**
   * Drains a child process stream line by line on its own thread; reading to the end keeps the
   * child from blocking once its output pipe fills.
   */
  class StreamGobbler implements Runnable {

    private InputStream inputStream;
    private Consumer<String> consumeInputLine;

    public StreamGobbler(InputStream inputStream, Consumer<String> consumeInputLine) {
      this.inputStream = inputStream;
      this.consumeInputLine = consumeInputLine;
    }

    @Override
    public void run() {
      // The line stream ends when the stream closes, so the thread runs for as long as the child
      // keeps its output open.
      new BufferedReader(new InputStreamReader(inputStream)).lines()
              .forEach(consumeInputLine);
    }
  }

  /**
   * Runs c on the shared pool and waits up to the timeout; a TimeoutException leaves the task
   * running on its pool thread, and any exception from c arrives wrapped in ExecutionException.
   */
  private static <T> T timedCall(Callable<T> c, long timeout, TimeUnit timeUnit)
          throws InterruptedException, ExecutionException, TimeoutException
  {
    FutureTask<T> task = new FutureTask<T>(c);
    THREAD_POOL.execute(task);
    return task.get(timeout, timeUnit);
  }

  /**
   * Configures a Firefox web browser to load pages and allow access to scripts through Selenium.
   *
   * @param dsId CrawlDbInfo id used to store information about orphaned Selenium servers
   * @param pageLoadTimeout Time, in milliseconds, to wait for a page to load
   */
  public SeleniumEngine(String dsId,
                        String httpProxyHostAndPort,
                        int pageLoadTimeout,
                        int ajaxTimeout,
                        int scriptTimeout,
                        boolean firefoxHeadlessBrowser,
                        String pathToFirefox,
                        int extraPageLoadMs,
                        int extraPageLoadDeltaChars,
                        FirefoxFactory firefoxFactory) throws ComponentInitException {
    this.dsId = dsId;
    // Every packaged binary below is found under an assets folder inside the plugins directory
    // from the injected registry.
    ConnectorRegistry ccr = Defaults.injector.getInstance(ConnectorRegistry.class);
    final String binaryPathPrefix = ccr.getPluginsDir() + File.separator + "lucid.web" + File.separator + "assets" + File.separator;
    // firefox and the gecko driver are prepackaged per OS
    final String firefoxPath;
    // The Mac and Linux branches also reset file permissions, because the packaged files need the
    // execute bit; the Windows branch sets no permissions.
    if (OSUtils.isMac()) {
      LOG.info("Will use Mac OSX Firefox binary because os.name has value of {}", System.getProperty("os.name").toLowerCase());
      this.geckoDriverBinaryPath = binaryPathPrefix + "geckodriver" + File.separator + "osx" + File.separator + "geckodriver";
      makeExecutable(this.geckoDriverBinaryPath);
      final String firefoxInstallPrefix = binaryPathPrefix + "firefox-osx" + File.separator;
      firefoxPath = firefoxInstallPrefix + "Firefox.app" + File.separator + "Contents" + File.separator + "MacOS" + File.separator + "firefox";
      makeFirefoxFilesExecutable(firefoxInstallPrefix);
    } else if (OSUtils.isWindows()) {
      LOG.info("Will use Windows Firefox binary because os.name has value of {}", System.getProperty("os.name").toLowerCase());
      this.geckoDriverBinaryPath = binaryPathPrefix + "geckodriver" + File.separator + "win64" + File.separator + "geckodriver.exe";
      firefoxPath = binaryPathPrefix + "firefox-windows" + File.separator + "firefox" + File.separator + "firefox.exe";
    } else {
      LOG.info("Will use Linux Firefox binary because os.name has value of {}", System.getProperty("os.name").toLowerCase());
      this.geckoDriverBinaryPath = binaryPathPrefix + "geckodriver" + File.separator + "linux64" + File.separator + "geckodriver";
      makeExecutable(this.geckoDriverBinaryPath);
      final String firefoxInstallPrefix = binaryPathPrefix + "firefox-linux" + File.separator + "firefox" + File.separator;
      firefoxPath = firefoxInstallPrefix + "firefox";
      makeFirefoxFilesExecutable(firefoxInstallPrefix);
    }
    // prefer the FF passed to us, if present
    if (pathToFirefox != null && new File(pathToFirefox).exists()) {
      this.firefoxBinaryPath = pathToFirefox;
    } else {
      this.firefoxBinaryPath = firefoxPath;
    }
    LOG.info("Using firefox binary {}", this.firefoxBinaryPath);

    this.firefoxFactory = firefoxFactory;
    this.pageLoadTimeout = pageLoadTimeout;
    // firefox profile options
    this.options = new FirefoxOptions();
    FirefoxProfile firefoxProfile = new FirefoxProfile();
    // No popups may open, and no popup-blocked bar is shown; beforeunload prompts are turned off
    // so leaving a page never waits on a dialog.
    firefoxProfile.setPreference("dom.popup_maximum", 0);
    firefoxProfile.setPreference("privacy.popups.showBrowserMessage", false);
    firefoxProfile.setPreference("dom.disable_beforeunload", true);

    if (StringUtils.isNotBlank(httpProxyHostAndPort)) {
      String httpHost = null;
      Integer httpPort = null;

      final String errorMessage = "Invalid proxy: '" + httpProxyHostAndPort + "'; Must specify proxy as \"<host>:<port>\" format";
      String[] mainProxyParts = httpProxyHostAndPort.split(",");
      if (mainProxyParts.length > 2) {
        throw new ComponentInitException(errorMessage);
      }
      for (String mainProxyPart : mainProxyParts) {
        String[] proxyParts = mainProxyPart.replace("http://", "").split(":");
        if (proxyParts.length != 2) {
          throw new ComponentInitException(errorMessage);
        }
        httpHost = proxyParts[0];
        try {
          httpPort = Integer.parseInt(proxyParts[1]);
        } catch (NumberFormatException e) {
          throw new ComponentInitException("Invalid proxy port: '" + proxyParts[1] + "'", e);
        }
      }

      if (httpHost != null && httpPort != null) {
        // The ordinal of MANUAL is used as the Firefox network.proxy.type value, and the same host
        // and port serve both HTTP and SSL traffic.
        firefoxProfile.setPreference("network.proxy.type", Proxy.ProxyType.MANUAL.ordinal());
        firefoxProfile.setPreference("network.proxy.http", httpHost);
        firefoxProfile.setPreference("network.proxy.http_port", httpPort.intValue());
        firefoxProfile.setPreference("network.proxy.ssl", httpHost);
        firefoxProfile.setPreference("network.proxy.ssl_port", httpPort.intValue());
      }
    }

    // The profile goes in through options, which each thread's session receives from
    // firefoxFactory.getDriver.
    options.setProfile(firefoxProfile);
    this.ajaxTimeout = ajaxTimeout;
    this.scriptTimeout = scriptTimeout;
    this.firefoxHeadlessBrowser = firefoxHeadlessBrowser;
    this.extraPageLoadMs = extraPageLoadMs;
    this.extraPageLoadDeltaChars = extraPageLoadDeltaChars;
  }

  /**
   * ensure all firefox exectuables are executable by owner and group
   */
  private void makeFirefoxFilesExecutable(String firefoxInstallPrefix) throws ComponentInitException {

    // The resource lists paths relative to the install prefix, one per line; an IOException is
    // rethrown unchecked, not as ComponentInitException.
    try (InputStream firefoxExecutablesIs = getClass().getResourceAsStream(OSUtils.isMac() ? "/firefox-osx-executables.txt" : "/firefox-linux-executables.txt")) {
      for (String nextExecutable : IOUtils.readLines(firefoxExecutablesIs, "UTF-8")) {
        LOG.info("Making firefox file \"{}\" executable.", nextExecutable);
        makeExecutable(firefoxInstallPrefix + nextExecutable);
      }

    } catch (IOException e) {
      throw new RuntimeException("Cannot list the firefox exectuable paths", e);
    }
  }


  /**
   * Starts a local Selenium2 server using JBrowserDriver and allows access to scripts through Selenium.
   *
   * @param dsId CrawlDbInfo id used to store information about orphaned Selenium servers
   * @param pageLoadTimeout Time, in milliseconds, to wait for a page to load
   */
  public SeleniumEngine(String dsId,
                        String proxyHostAndPort,
                        int pageLoadTimeout,
                        int ajaxTimeout,
                        int scriptTimeout,
                        int extraPageLoadMs,
                        int extraPageLoadDeltaChars,
                        JBrowserDriverFactory jBrowserDriverFactory
  ) throws ComponentInitException {
    try {
      this.dsId = dsId;
      // start the selenium server locally on a random port
      final File seleniumRunningPortFile = new File(System.getProperty("var.dir"), String.format("%s-selenium2-standalone-port", dsId));
      // Servers from earlier runs with this dsId are shut down before a new one starts.
      shutDownOrphanedSeleniumServers(dsId);
      // The OS picks a free port when port 0 is bound; that socket is closed and the number is
      // handed to the server.
      seleniumServerPortNum = String.valueOf(getAvailablePort());
      ConnectorRegistry ccr = Defaults.injector.getInstance(ConnectorRegistry.class);
      final String selenium2StandaloneJarPath = ccr.getPluginsDir() + File.separator + "lucid.web" + File.separator + "assets" + File.separator + "selenium2-server-standalone.jar";
      final String jbrowserDriverCp = ccr.getPluginsDir() + File.separator + "lucid.web" + File.separator + "assets" + File.separator + "jBrowserDriver" + File.separator + "dist" + File.separator + "*";
      final String jBrowserDriverSeleniumServer = "org.openqa.grid.selenium.GridLauncher";
      // The logged arguments mirror the ProcessBuilder arguments below, so a change to one needs
      // the same change to the other.
      LOG.info("Starting selenium v2 server: {} {} {} {} {} {} {} {} {} {}", new Object [] { System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
          "-classpath", String.format("%s%s%s", selenium2StandaloneJarPath, OSUtils.isWindows() ? ";":":", jbrowserDriverCp),
          jBrowserDriverSeleniumServer,
          "-host", InetAddress.getLocalHost().getHostAddress(),
          "-port", seleniumServerPortNum,
          "-browser", "browserName=jbrowserdriver,version=1,platform=ANY",
          "-Dselenium.LOGGER.level=WARNING"
      });
      // Runs the current JVM's java binary with a classpath of the standalone jar plus every jar
      // in the jBrowserDriver dist folder, joined with ";" on Windows and ":" elsewhere, listening
      // on the local host address at the chosen port.
      process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
              "-classpath", String.format("%s%s%s", selenium2StandaloneJarPath, OSUtils.isWindows() ? ";":":", jbrowserDriverCp),
              jBrowserDriverSeleniumServer,
              "-host", InetAddress.getLocalHost().getHostAddress(),
              "-port", seleniumServerPortNum,
              "-browser", "browserName=jbrowserdriver,version=1,platform=ANY",
              "-Dselenium.LOGGER.level=WARNING").
              start();

      // Both child streams are drained at trace level so that the server never blocks on a full
      // pipe.
      StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), LOG::trace);
      StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), LOG::trace);
      new Thread(outputGobbler).start();
      new Thread(errorGobbler).start();

      // Checks only that the process is still alive at this moment, then waits up to 5000 ms for
      // the port to accept connections, ending the process if it does not.
      waitForSeleniumToStart(seleniumServerPortNum);
      LOG.info("Started the Selenium2 standalone server configured to use JBrowserDriver is running on port {}", seleniumServerPortNum);
      //write as UTF 8, but will always be 0-9
      FileUtils.writeStringToFile(seleniumRunningPortFile, seleniumServerPortNum, "UTF-8");
      seleniumServerUrl = String.format("http://%s:%s/wd/hub", InetAddress.getLocalHost().getHostAddress(), seleniumServerPortNum);
    } catch (IOException e) {
      // Any failure from port choice through the port file becomes a ComponentInitException.
      throw new ComponentInitException("Could not open a port and start selenium server", e);
    }
    this.jBrowserDriverFactory = jBrowserDriverFactory;
    this.pageLoadTimeout = pageLoadTimeout;
    jBrowserDriverCapabilities = new DesiredCapabilities("jbrowserdriver", "1", Platform.ANY);
    Settings.Builder builder = Settings.builder()
        .blockAds(false)
        .quickRender(false)
        .userAgent(UserAgent.CHROME);

    // The settings logged here are fixed: ads are not blocked, quick render is off, and the user
    // agent is Chrome.
    LOG.info("JBrowserDriver settings: blockAds={}, quickRender={}, userAgent={}", false, false, "chrome");
    // Only null is skipped here, and parts beyond host and port are ignored; for example
    // "proxy:8080" becomes an HTTP proxy on proxy, port 8080.
    if (proxyHostAndPort != null) {
      String[] proxyParts = proxyHostAndPort.split(":");
      if (proxyParts.length < 2) {
        throw new ComponentInitException("Invalid proxy: '" + proxyHostAndPort + "'; specify proxy in <host>:<port> format");
      }
      int proxyPort;
      try {
        proxyPort = Integer.parseInt(proxyParts[1]);
      } catch (NumberFormatException e) {
        throw new ComponentInitException("Invalid proxy port: '" + proxyParts[1] + "'", e);
      }
      ProxyConfig proxyConfig = new ProxyConfig(ProxyConfig.Type.HTTP, proxyParts[0], proxyPort);
      builder = builder.proxy(proxyConfig);
    }
    // A negative ajaxTimeout leaves the builder's own default in place.
    if (ajaxTimeout >= 0)
      builder = builder.ajaxResourceTimeout(ajaxTimeout);
    // The built settings are merged into the capabilities that each new session sends to the hub.
    jBrowserDriverCapabilities.merge(builder.buildCapabilities());

    this.ajaxTimeout = ajaxTimeout;
    this.scriptTimeout = scriptTimeout;
    this.extraPageLoadMs = extraPageLoadMs;
    this.extraPageLoadDeltaChars = extraPageLoadDeltaChars;
  }

  /**
   * For selenium, we're creating a server per datasource and storing that in a local file. For subsequent runs, we wish to
   * shutdown orphaned servers so we don't have any defunct procesess
   */
  private void shutDownOrphanedSeleniumServers(String dsId) throws IOException {
    final File varDir = new File(System.getProperty("var.dir"));
    // Any file whose path ends with this dsId's v2 or v3 port-file name triggers a shutdown
    // request using that file's stored port.
    for (File nextFile: varDir.listFiles()) {
      if (nextFile.getAbsolutePath().endsWith(String.format("%s-selenium3-standalone-port", dsId)))  {
        shutDownSeleniumServer(FileUtils.readFileToString(nextFile, "UTF-8"), V3_SELENIUM_SHUTDOWN_SERVLET);
      } else if (nextFile.getAbsolutePath().endsWith(String.format("%s-selenium2-standalone-port", dsId))) {
        shutDownSeleniumServer(FileUtils.readFileToString(nextFile, "UTF-8"), V2_SELENIUM_SHUTDOWN_SERVLET);
      }
    }
  }

  private void shutDownSeleniumServer(String runningPort, String shutDownCommandServlet) throws IOException {
    // Targets the local host address, the same one the server was started on, so only servers on
    // this machine are reached.
    final String shutDownUrl = String.format("http://%s:%s/%s", InetAddress.getLocalHost().getHostAddress(), runningPort, shutDownCommandServlet);
    LOG.info("Shutting down Selenium server running on {} with HTTP request to {}", runningPort, shutDownCommandServlet);
    try (final CloseableHttpClient client = HttpClients.createMinimal();
         final CloseableHttpResponse response = client.execute(new HttpGet(shutDownUrl))) {
      // The status is only logged; a failed or refused request is logged at debug and does not
      // stop the port files from being deleted.
      LOG.warn("{} returned http status code {}", shutDownUrl, response.getStatusLine().getStatusCode());
    } catch (IOException e) {
      LOG.debug("Could not stop Selenium on port {}.", runningPort);
    }
    // remove both, whether or not one fails or not.
    FileUtils.deleteQuietly(new File(System.getProperty("var.dir"), String.format("%s-selenium2-standalone-port", dsId)));
    // Both port files are removed using this.dsId, whichever kind of server was shut down.
    FileUtils.deleteQuietly(new File(System.getProperty("var.dir"), String.format("%s-selenium3-standalone-port", dsId)));
  }

  private WebDriver getWebDriver() {
    // Keyed by thread id, so each crawling thread gets its own browser session. The maps are
    // concurrent, and only initializeDriverService is synchronized.
    if (!threadWebDriverMap.containsKey(Thread.currentThread().getId())) {
      // On the Firefox backend, initializeDriverService fills both maps; the JBrowserDriver path
      // only fills the driver map, with pid -1, since the hub owns its processes.
      if (firefoxFactory != null) {
        initializeDriverService();
      } else {
        RemoteWebDriver jbrowserDriver = jBrowserDriverFactory.getDriver(ajaxTimeout, pageLoadTimeout, scriptTimeout, jBrowserDriverCapabilities, seleniumServerUrl);
        threadWebDriverMap.put(Thread.currentThread().getId(), new RemoteDriverWrapper(jbrowserDriver, -1));
      }
      LOG.info("Initialized new web driver session {} for thread {}", threadWebDriverMap.get(Thread.currentThread().getId()), Thread.currentThread().getId());
    }
    // Calls from the same thread reuse this one session until reset or stop end it.
    return threadWebDriverMap.get(Thread.currentThread().getId()).remoteWebDriver;
  }

  /**
   * Synchronized so that two threads' before and after process snapshots never interleave;
   * otherwise one thread's new process could be recorded under another thread and killed with it.
   */
  private synchronized void initializeDriverService() {
    // the new PIDs are recorded so the processes can be force killed later
    Set<Integer> pidsBefore = OSUtils.getProcessIds(this.geckoDriverBinaryPath);
    LOG.info("Geckodriver pid's running prior to starting a new driver service: {}", StringUtils.join(pidsBefore, ","));

    DriverService driverService;
    try {
      driverService = new GeckoDriverService.Builder().usingDriverExecutable(new File(this.geckoDriverBinaryPath)).build();
      driverService.start();
      Set<Integer> pidsAfter = OSUtils.getProcessIds(geckoDriverBinaryPath);
      LOG.info("Geckodriver pid's after starting new driver service: {}", StringUtils.join(pidsAfter, ","));
      // The new geckodriver pid is the set difference; for example, before {100, 200} and after
      // {100, 200, 305} leave 305, and an empty difference records -1 so that no kill is tried
      // later.
      pidsAfter.removeAll(pidsBefore);

      Integer newPid = null;
      if (pidsAfter.isEmpty()) {
        LOG.error("Could not get new geckodriver PID. No new pid was found!");
      } else {
        newPid = pidsAfter.iterator().next();
      }
      final DriverServiceWrapper driverServiceWrapper = new DriverServiceWrapper(driverService, newPid == null ? -1 : newPid);
      threadDriverServiceMap.put(Thread.currentThread().getId(), driverServiceWrapper);
    } catch (IOException e) {
      throw new RuntimeException("Could not start Gecko Driver service for Firefox", e);
    }

    // Firefox processes are found with the same before and after snapshot taken around the factory
    // call that starts the browser.
    pidsBefore = OSUtils.getProcessIds(this.firefoxBinaryPath);
    RemoteWebDriver remoteWebDriver = firefoxFactory.getDriver(firefoxHeadlessBrowser, ajaxTimeout, pageLoadTimeout, scriptTimeout, options, driverService.getUrl(), this.firefoxBinaryPath);
    Set<Integer> pidsAfter = OSUtils.getProcessIds(this.firefoxBinaryPath);
    LOG.info("Firefox pid's after starting new driver service: {}", StringUtils.join(pidsAfter, ","));
    pidsAfter.removeAll(pidsBefore);

    Integer newPid = null;
    if (pidsAfter.isEmpty()) {
      LOG.error("Could not get new geckodriver PID. No new pid was found!");
    } else {
      newPid = pidsAfter.iterator().next();
    }
    threadWebDriverMap.put(Thread.currentThread().getId(), new RemoteDriverWrapper(remoteWebDriver, newPid == null ? -1 : newPid));
  }

  /**
   * Quits the web driver and stops the driver service of the current thread, force killing their processes,
   * so that a new web driver is created on the next request.
   */
  private void reset() throws IOException {
    // Login state is reset first so that the next session does not assume an earlier login.
    if (smartFormLogins != null) {
      smartFormLogins.reset();
    }

    // if the web driver quit or the driver service stop hangs, the task is cancelled after 10 seconds.

    ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    // The thread id is taken here, on the calling thread, because the tasks below run on the
    // executor thread and would see a different id.
    long threadId = Thread.currentThread().getId();
    Future handler = executor.submit(() -> {
      try {
        threadWebDriverMap.get(threadId).remoteWebDriver.quit();
      } catch (RuntimeException e) {
        LOG.error("Couldn't quit a timed out web driver!", e);
      }
    });

    executor.schedule(() -> {
      handler.cancel(true);
    }, 10000, TimeUnit.MILLISECONDS);
    Future handler2 = executor.submit(() -> {
      try {
        threadDriverServiceMap.get(threadId).driverService.stop();
      } catch (Exception e) {
        LOG.error("Couldn't stop a timed out driver service!", e);
      }
    });

    executor.schedule(() -> {
      handler2.cancel(true);
    }, 10000, TimeUnit.MILLISECONDS);
    // The executor ends once its tasks, the scheduled cancels included, have run.
    executor.shutdown();

    // Only a known pid is killed; -1 means the process could not be identified when it started.
    if (threadDriverServiceMap.containsKey(threadId) && threadDriverServiceMap.get(threadId).pid != -1) {
      OSUtils.killPid(threadDriverServiceMap.get(threadId).pid);
    }

    if (threadWebDriverMap.get(threadId).pid != -1) {
      OSUtils.killPid(threadWebDriverMap.get(threadId).pid);
    }

    // Removing both entries makes the next getWebDriver call on this thread start a fresh session.
    threadDriverServiceMap.remove(threadId);
    threadWebDriverMap.remove(threadId);
  }

  /**
   * Add you cookies by reading the cookieStore and setting them in the WebDriver's
   * cookie storage area so that Selenium can use them with Ajax calls.<br><br>
   *
   * @param cookieStore - A collection of <code>Cookie</code> objects that were
   * read from the web page. The <code>Cookie</code>'s will be added to the
   * <code>WebDriver</code>'s cookie storage area.
   */
  public void addCookies(final BasicCookieStore cookieStore) {
    WebDriver webDriver = getWebDriver();
    Cookie cookie = null;
    // The size is read once, and every field is fetched by index; an IndexOutOfBoundsException for
    // a missing index is logged and that cookie is skipped.
    int cookiesStoreSize = cookieStore.getCookies().size();
    for (int i = 0; i < cookiesStoreSize; i++) {
      try {
        cookie = new Cookie(
            cookieStore.getCookies().get(i).getName(),
            cookieStore.getCookies().get(i).getValue(),
            cookieStore.getCookies().get(i).getDomain(),
            cookieStore.getCookies().get(i).getPath(),
            cookieStore.getCookies().get(i).getExpiryDate());
          // Each cookie goes into the current thread's session, which getWebDriver creates if
          // needed.
          webDriver.manage().addCookie(cookie);
      } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
        LOG.debug("Cookie not found/added.");
      }
    }
  }


  /* visible for testability */
  @VisibleForTesting
  Set<Cookie> getCookies() {
    // Reads the cookies of the calling thread's session, creating a session first if the thread
    // has none.
    return getWebDriver().manage().getCookies();
  }

  /**
   * Returns the open alert, or null when none is open; the JBrowserDriver backend always gets
   * null.
   */
  public Alert getAlertIfPresent(WebDriver driver) {
    if (firefoxFactory != null) {
      try {
        return driver.switchTo().alert();
      } catch (NoAlertPresentException e) {
        return null;
      }
    } else {
      // alerts are only checked for with Firefox
      return null;
    }
  }

  public WebPage getWebPageContentsWithJavaScriptEvaluated(final String webUrl) {
    // The driver is fetched on the calling thread, so reset below finds it under this thread's id
    // and not under the pool thread's id.
    WebDriver webDriver = getWebDriver();
    try {
      // The hard deadline adds half the page timeout, at least 5000 ms; for example, 30000 gives
      // 30000 + 15000 = 45000 ms, and 4000 gives 4000 + 5000 = 9000 ms.
      int maxAmountToWait = pageLoadTimeout + Math.max(5000, pageLoadTimeout / 2);
      try {
        return timedCall(
            () -> {
              webDriver.get(webUrl);

              // An alert is dismissed before the readyState check, because its dialog could
              // otherwise hold up the script call.
              Alert alertIfPresent = getAlertIfPresent(webDriver);
              if (alertIfPresent != null) {
                alertIfPresent.dismiss();
              }
              WebDriverWait wait = new WebDriverWait(webDriver, scriptTimeout);
              wait.until(driver -> ((JavascriptExecutor) driver).executeScript("return document.readyState").equals("complete"));
              // The snapshot is the page source the driver returns after scripts ran, encoded as
              // UTF-8 bytes.
              byte [] pageBytes = webDriver.getPageSource().getBytes("UTF-8");
              if (extraPageLoadMs > 0) {
                LOG.info("Giving page {} an additional {} ms for page to load{}", webUrl, extraPageLoadMs, (extraPageLoadDeltaChars > 0 ? " or until page increases char size by at least " + extraPageLoadDeltaChars : ""));
                long lastCheckedMillis;
                int numberOfPageBytesToBeginWith = pageBytes.length;
                final long startedOnMillis = System.currentTimeMillis();
                // The loop ends when extraPageLoadMs has elapsed, or when deltaChars is enabled
                // and the page has grown by more than that many bytes since the first snapshot.
                // With the delta disabled it always waits the full extraPageLoadMs. pageBytes is
                // read again once the wait ends, so the snapshot returned is the last one taken.
                while ((lastCheckedMillis = (System.currentTimeMillis() - startedOnMillis)) < extraPageLoadMs
                        // we check to see if we met the delta if enabled, otherwise we keep looping
                        && (extraPageLoadDeltaChars <= 0 ||
                           ((pageBytes = webDriver.getPageSource().getBytes("UTF-8")).length - numberOfPageBytesToBeginWith) <= extraPageLoadDeltaChars)) {
                  // For example, with 3000 ms, a 500-byte delta and a 10000-byte first snapshot, a
                  // check at about 1500 ms that finds 10600 bytes (a growth of 600) ends the wait
                  // early.
                  Thread.sleep(500);
                }
                pageBytes = webDriver.getPageSource().getBytes("UTF-8");
                LOG.info("Done waiting for page {} to load with {} bytes after waiting {} ms", webUrl, pageBytes.length, lastCheckedMillis);
              }


              // The URL comes from the driver after loading, so it reflects any redirects and not
              // the requested webUrl.
              return new WebPage(webDriver.getCurrentUrl(), pageBytes);
            }, maxAmountToWait, TimeUnit.MILLISECONDS
        );
      } catch (TimeoutException e) {
        // Only the hard deadline leads to reset; the session may be hung, so it is killed and
        // replaced rather than reused.
        LOG.info("Normal pageLoadTimeout of {} was exceeded... Waited for {} ms exceeded for {}. Attempting to force kill the web driver and reset it.", pageLoadTimeout, maxAmountToWait, webUrl);

        // try to stop things. if reset fails, we might be stuck.
        reset();
        return null;
      }
    } catch (org.openqa.selenium.TimeoutException t) {
      // Covers Selenium's own timeout when it is thrown directly rather than wrapped by the task.
      LOG.info("Timeout of {} reached while trying to fetch the page", pageLoadTimeout);
      return null;
    }
    catch (Exception e) {
      // Failures inside the page-load task arrive here wrapped in ExecutionException; if the wait
      // was interrupted, the interrupt flag is set again so callers can still see it.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      LOG.info("Exception while fetching '" + webUrl + "'", e);
      return null;
    }
  }

  /**
   * Replaces the file's whole permission set with read and execute for owner and group, which
   * removes every write bit and all access for others.
   */
  private void makeExecutable(String path) throws ComponentInitException {
    Set<PosixFilePermission> perms =
            new HashSet<>();
    // add permission for owner and group (group might be set by unziping)
    perms.add(PosixFilePermission.OWNER_EXECUTE);
    perms.add(PosixFilePermission.GROUP_EXECUTE);
    perms.add(PosixFilePermission.OWNER_READ);
    perms.add(PosixFilePermission.GROUP_READ);

    try {
      // Fails on non-POSIX file systems, which is why only the Mac and Linux branches call this.
      Files.setPosixFilePermissions(Paths.get(path), perms);
      LOG.debug("Ensured {} is executable by owner and group", path);
    } catch (IOException e) {
      throw new ComponentInitException("Cannot set execute permission on " + path, e);
    }
  }

  public void stop() throws IOException {

    // Each step is guarded on its own, so a failed cookie delete or quit still reaches the kill
    // and the next thread's driver.
    for (Map.Entry<Long, RemoteDriverWrapper> webDriverEntry : threadWebDriverMap.entrySet()) {
      try {
        webDriverEntry.getValue().remoteWebDriver.manage().deleteAllCookies();
      } catch (Exception e) {
        LOG.debug("Selenium delete all cookies failed", e);
      }
      try {
        webDriverEntry.getValue().remoteWebDriver.quit();
      } catch (Exception e) {
        LOG.debug("Calling selenium quit failed", e);
      }
      if (webDriverEntry.getValue().pid != -1) {
        OSUtils.killPid(webDriverEntry.getValue().pid);
      }
      LOG.info("Closed web driver for thread {}", webDriverEntry.getKey());
    }

    if (firefoxFactory != null) {
      for (Map.Entry<Long, DriverServiceWrapper> driverServiceEntry : threadDriverServiceMap.entrySet()) {
        // The URL is read before stopping so it can still be logged after the service is down.
        URL url = driverServiceEntry.getValue().driverService.getUrl();
        try {
          driverServiceEntry.getValue().driverService.stop();
        } catch (Exception e) {
          LOG.warn("Stopping driver service failed. Attempting to kill the driver service PID {}", driverServiceEntry.getValue().pid, e);
        }
        if (driverServiceEntry.getValue().pid != -1) {
          OSUtils.killPid(driverServiceEntry.getValue().pid);
        }
        LOG.info("Closed gecko driver service {} for thread {}", url.toString(), driverServiceEntry.getKey());
      }
    } else {
      // The JBrowserDriver backend owns one shared server, so it is shut down once, which also
      // deletes its port files.
      shutDownSeleniumServer(seleniumServerPortNum, V2_SELENIUM_SHUTDOWN_SERVLET);
    }
  }

  /**
   * Holds the final URL and the UTF-8 page bytes; the array is stored and returned without
   * copying, so holders share it.
   */
  public static class WebPage {
    private String pageUrl;
    private byte[] pageSource;
    public WebPage(String pageUrl, byte[] pageSource) {
      this.pageUrl = pageUrl;
      this.pageSource = pageSource;
    }

    public String getPageUrl() {
      return pageUrl;
    }
    public byte[] getPageSource() {
      return pageSource;
    }
  }

  /**
   * Retries a TCP connect every 200 ms until timeout ms have passed; each attempt may itself wait
   * up to timeout, so a call can last longer than timeout. An interrupt sets the flag again and
   * the loop goes on.
   */
  private static boolean pingHost(String host, int port, int timeout) throws IOException {
    long startedOn = System.currentTimeMillis();
    while ((System.currentTimeMillis() < startedOn + timeout)) {
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(host, port), timeout);
        return true;
      } catch (IOException ioe) {
        LOG.info("Still waiting for {}:{} to become available.", host, port);
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
    return false;
  }

  private int getAvailablePort() throws IOException {
    // Binding port 0 makes the OS assign a free ephemeral port; try-with-resources closes the
    // socket before the number is returned.
    try (ServerSocket serverSocket = new ServerSocket(0)) {
      return serverSocket.getLocalPort();
    }
  }

  private void waitForSeleniumToStart(String seleniumServerPortNum) throws IOException {
    // A process that already exited reports its exit code; both failures reach the constructor as
    // IOException and become ComponentInitException.
    if (!process.isAlive()) {
      throw new IOException("Selenium3 server configured to use Firefox failed with exit code " + process.exitValue());
    }

    if (!pingHost(InetAddress.getLocalHost().getHostAddress(), Integer.parseInt(seleniumServerPortNum), 5000)) {
      process.destroy();
      throw new IOException("Timed out waiting for selenium server to start");
    }
  }

  public void doSmartFormLogin(SmartFormLogins smartFormLogins, BasicCookieStore cookieStore) throws IOException, URISyntaxException {
    // Stored before login so that a later reset also resets it; login runs on this thread's
    // session, created first if absent.
    this.smartFormLogins = smartFormLogins;
    this.smartFormLogins.login(getWebDriver(), cookieStore, pageLoadTimeout, scriptTimeout);
  }

}
