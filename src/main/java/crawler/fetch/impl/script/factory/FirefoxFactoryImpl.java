/*
 * Creates a Firefox RemoteWebDriver at a driver service URL: it adjusts the caller's
 * FirefoxOptions (binary, headless flag, logging off), places them in Firefox capabilities, then
 * sets implicit wait, page-load and script timeouts on the new driver.
 */
package crawler.fetch.impl.script.factory;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirefoxFactoryImpl implements FirefoxFactory {
	
	private static final Logger logger = LoggerFactory.getLogger(FirefoxFactoryImpl.class);
	
	public FirefoxFactoryImpl(){
		
	}

	@Override
	public RemoteWebDriver getDriver(boolean headless, final long ajaxTimeout, final long pageLoadTimeout,
			final long scriptTimeout, FirefoxOptions options, URL driverServiceUrl, String firefoxBinaryPath) {
		DesiredCapabilities capabilities = DesiredCapabilities.firefox();
		// The custom binary is applied only when the path exists on this machine; otherwise the
		// options keep whatever binary they already had, with nothing logged.
		if (firefoxBinaryPath != null && Files.exists(Paths.get(firefoxBinaryPath))) {
		    logger.info("Using Firefox binary {} for Javascript evaluation", firefoxBinaryPath);
		    options.setBinary(firefoxBinaryPath);
		}
		
		if(headless)
		{
			// The options object is changed in place, so passing the same instance to several
			// calls appends another --headless each time.
			options.addArguments("--headless");
		}
		options.setLogLevel(Level.OFF);
        capabilities.setCapability("moz:firefoxOptions", options);
		RemoteWebDriver driver = new RemoteWebDriver(driverServiceUrl, capabilities);
		
		// ajaxTimeout becomes the implicit wait for element lookups, and all three values are read
		// as milliseconds.
		driver.manage().timeouts().implicitlyWait(ajaxTimeout, TimeUnit.MILLISECONDS);
		driver.manage().timeouts().pageLoadTimeout(pageLoadTimeout, TimeUnit.MILLISECONDS);
		driver.manage().timeouts().setScriptTimeout(scriptTimeout, TimeUnit.MILLISECONDS);
		return driver;
	}
	
}
