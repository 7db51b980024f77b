/*
 * Default Guice-bound factory for BrowserDriver; each getDriver call logs, then builds a brand-new
 * JBrowserDriver from the caller's settings, with nothing cached or shared between calls.
 */
package crawler.fetch.impl.script.factory;

import com.machinepublishers.jbrowserdriver.JBrowserDriver;
import com.machinepublishers.jbrowserdriver.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserDriverImpl implements BrowserDriver {

	private static final Logger logger = LoggerFactory.getLogger(BrowserDriverImpl.class);
	
	/* (non-Javadoc)
	 * @see crawler.fetch.impl.script.factory.BrowserDriver#getDriver(com.machinepublishers.jbrowserdriver.Settings)
	 */
	@Override
	public JBrowserDriver getDriver(Settings settings) {
		logger.info("Creating new JBrowserDriver instance");
		// Equal settings passed twice still yield two separate browser instances.
		return new JBrowserDriver(settings);
	}
}
