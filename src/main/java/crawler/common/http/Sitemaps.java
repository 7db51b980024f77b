/*
 * Collects the page URLs listed in a sitemap and follows sitemap indexes recursively. The public
 * entry creates one non-strict SiteMapParser and a visited set that already holds the start URL,
 * and both are shared by every recursive call. Each call fetches the URL through HttpClientUtil,
 * reads its metadata and body, and parses them. An index leads to a recursive call for each child
 * not yet seen, while a plain sitemap adds its page URLs. The results are merged upward into one
 * set.
 */
package crawler.common.http;

import crawlercommons.sitemaps.AbstractSiteMap;
import crawlercommons.sitemaps.SiteMap;
import crawlercommons.sitemaps.SiteMapIndex;
import crawlercommons.sitemaps.SiteMapParser;
import crawlercommons.sitemaps.SiteMapURL;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sitemaps {
	private static final Logger LOG = LoggerFactory.getLogger(Sitemaps.class);

	public static Set<String> getLinks(String url, HttpClient client, ExecutorService exec, int timeoutMS) throws Exception {
		return getLinks(url, client, exec, timeoutMS, new SiteMapParser(false), new HashSet<String>(Collections.singletonList(url)));
	}

	private static Set<String> getLinks(String url, HttpClient client, ExecutorService exec, int timeoutMS, SiteMapParser parser, Set<String> visited) throws Exception {
		Set<String> sitemapLinks = new HashSet<String>();
		HttpGet req = new HttpGet();
		try {
			LOG.info("Fetching sitemap: [ {} ]", url);
			req.setURI(new URI(url));
			HttpContext context = new BasicHttpContext();
			HttpResponse resp = HttpClientUtil.request(client, req, context, exec, timeoutMS);
			Map<String, Object> metadata = HttpClientUtil.parseResponseMetadata(req, resp, context);
			String fetchedID = (String) metadata.get("fetchedID");
			String mimeType = (String) metadata.get("mimeType");
			byte[] entity = HttpClientUtil.readEntity(req, resp, exec, timeoutMS);
			// The MIME type and the base URL come from the response metadata ("mimeType" and
			// "fetchedID"), not from the url argument.
			AbstractSiteMap asm = parser.parseSiteMap(mimeType, entity, new URL(fetchedID));
			if (asm.isIndex()) {
				// The connection is released before recursing, so it is not held while the child
				// sitemaps are fetched; the finally block releases it again.
				req.releaseConnection();
				Set<String> newSitemapURLs = new HashSet<String>();
				for (AbstractSiteMap sitemap : ((SiteMapIndex)asm).getSitemaps()) {
					String sitemapURL = sitemap.getUrl().toExternalForm();
					// Every child is marked visited before any of them is fetched. A child that
					// lists a sibling or an ancestor is then skipped, which ends cycles.
					if (!visited.contains(sitemapURL)) {
						newSitemapURLs.add(sitemapURL);
						visited.add(sitemapURL);
					}
				}
				for (String newSitemapURL : newSitemapURLs) {
					sitemapLinks.addAll(getLinks(newSitemapURL, client, exec, timeoutMS, parser, visited));
				}
			} else {
				for (SiteMapURL smu : ((SiteMap)asm).getSiteMapUrls())
					sitemapLinks.add(smu.getUrl().toExternalForm());
			}
		} finally {
			req.releaseConnection();
		}
		return sitemapLinks;
	}
}
