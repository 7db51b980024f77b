/*
 * Connects a RemoteWebDriver to the Selenium server at the given URL using the caller's
 * capabilities, then applies the implicit wait, page-load and script timeouts, all in
 * milliseconds.
 */
package crawler.fetch.impl.script.factory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JBrowserDriverFactoryImpl implements JBrowserDriverFactory {
	
	private static final Logger logger = LoggerFactory.getLogger(JBrowserDriverFactoryImpl.class);

	@Override
	public RemoteWebDriver getDriver(final long ajaxTimeout, final long pageLoadTimeout, final long scriptTimeout,
			DesiredCapabilities desiredCapabilities, String seleniumServerUrl) {
		try {
			RemoteWebDriver driver = new RemoteWebDriver(new URL(seleniumServerUrl), desiredCapabilities);
			
			driver.manage().timeouts().implicitlyWait(ajaxTimeout, TimeUnit.MILLISECONDS);
			driver.manage().timeouts().pageLoadTimeout(pageLoadTimeout, TimeUnit.MILLISECONDS);
			driver.manage().timeouts().setScriptTimeout(scriptTimeout, TimeUnit.MILLISECONDS);
			return driver;
		} catch (MalformedURLException e) {
			throw new RuntimeException("Bad URL when trying to contact Selenium web driver", e);
		}
	}
	
}
