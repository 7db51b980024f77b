// Stand-in for the crawler host: a response body stream that gives its HTTP connection back when closed.
package crawler.common.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

public class InputStreamWrapper extends FilterInputStream {

    private final HttpRequestBase request;

    public InputStreamWrapper(HttpRequestBase request, InputStream in) {
        super(in);
        this.request = request;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            request.releaseConnection();
        }
    }
}
