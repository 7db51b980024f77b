/*
 * Injection contract for a RemoteWebDriver built from caller-supplied capabilities and a Selenium
 * server URL string, bound by default to JBrowserDriverFactoryImpl.
 */
package crawler.fetch.impl.script.factory;

import com.google.inject.ImplementedBy;

import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

@ImplementedBy(JBrowserDriverFactoryImpl.class)
public interface JBrowserDriverFactory {
	
	RemoteWebDriver getDriver(final long ajaxTimeout, final long pageLoadTimeout, final long scriptTimeout,
							  DesiredCapabilities desiredCapabilities, String seleniumServerUrl);
}
