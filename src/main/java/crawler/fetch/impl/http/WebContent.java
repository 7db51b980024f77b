package crawler.fetch.impl.http;

import crawler.common.Content;

import org.jsoup.nodes.Document;

/**
 * Content fetched over HTTP; a parsed page also carries its Jsoup document.
 */
public class WebContent extends Content {

    /**
     * Stays null until setDocument is called, so raw or placeholder content may have no document.
     */
    private Document document;

    public WebContent(String id, long lastModified, String signature, byte[] rawContent) {
        super(id, lastModified, signature, rawContent);
    }

    /**
     * A placeholder item such as "Unmodified", "Too large", "Sitemap" or "Container".
     */
    public WebContent(String id, long lastModified, String signature, String message) {
        super(id, lastModified, signature, message);
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }
}
