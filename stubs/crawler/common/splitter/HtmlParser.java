// Stand-in for the crawler host: the splitter's parser, which reads a page with jsoup into one document.
package crawler.common.splitter;

import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;

import java.io.InputStream;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Parses the stream as HTML (charset from a BOM or meta tag, else UTF-8) into one document with
 * the fields "title_t" (the title) and "body_t" (the page's text); the context's metadata gets
 * "Content-Type" (its initial content type) before the document is handed on.
 */
public class HtmlParser implements ParsingComponent {

    @Override
    public void parse(InputStream in,
                      DefaultParserContext context,
                      BiConsumer<ParsedDoc,DefaultParserContext> onDocument,
                      BiConsumer<Exception,DefaultParserContext> onError) {
        final Document page;
        try {
            page = Jsoup.parse(in, null, Objects.toString(context.getInitialResourceName(), ""));
        } catch (Exception e) {
            onError.accept(e, context);
            return;
        }
        context.getMetadata().put("Content-Type", context.getInitialContentType());
        final ParsedDoc doc = new ParsedDoc();
        doc.addFieldValue("title_t", page.title());
        doc.addFieldValue("body_t", page.text());
        onDocument.accept(doc, context);
    }
}
