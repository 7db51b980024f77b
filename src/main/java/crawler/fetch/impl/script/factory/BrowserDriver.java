package crawler.fetch.impl.script.factory;

import com.google.inject.ImplementedBy;
import com.machinepublishers.jbrowserdriver.JBrowserDriver;
import com.machinepublishers.jbrowserdriver.Settings;

/**
 * The Interface for browser driver.
 */
@ImplementedBy(BrowserDriverImpl.class)
public interface BrowserDriver {

	/**
	 * Gets the driver with specified settings.
	 * @param settings of the driver instance
	 * @return driver instance with specified settings already set
	 */
	JBrowserDriver getDriver(Settings settings);

}
