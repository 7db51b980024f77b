// Stand-in for the crawler host: a datasource's folder of side files (such as a credentials file).
package crawler.common.container;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CrawlerContainer {

    /**
     * System property naming the folder that holds one sub-folder per datasource id.
     */
    public static final String CONTAINER_DIR_PROPERTY = "container.dir";
    public static final String DEFAULT_CONTAINER_DIR  = "container";

    private final String datasourceId;

    public CrawlerContainer(String datasourceId) {
        this.datasourceId = datasourceId;
    }

    /**
     * Reads {@code <container.dir>/<datasource id>/<name>}; container.dir defaults to "container"
     * under the working directory.
     */
    public byte[] readResource(String name) throws IOException {
        File dir = new File(System.getProperty(CONTAINER_DIR_PROPERTY, DEFAULT_CONTAINER_DIR), datasourceId);
        return Files.readAllBytes(new File(dir, name).toPath());
    }
}
