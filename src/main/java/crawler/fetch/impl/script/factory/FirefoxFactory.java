/*
 * Injection contract for creating a Firefox RemoteWebDriver, which Guice binds to
 * FirefoxFactoryImpl by default.
 */
package crawler.fetch.impl.script.factory;

import com.google.inject.ImplementedBy;

import java.net.URL;

import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

@ImplementedBy(FirefoxFactoryImpl.class)
public interface FirefoxFactory {
	
	/**
	 * The three timeouts are treated as milliseconds by the implementation.
	 */
	RemoteWebDriver getDriver(boolean headless, final long ajaxTimeout, final long pageLoadTimeout, final long scriptTimeout,
			FirefoxOptions options, URL driverServiceUrl, String firefoxBinaryPath);
}
