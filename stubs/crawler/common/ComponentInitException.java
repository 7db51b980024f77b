// Stand-in for the crawler host: the error a component raises when it cannot start.
package crawler.common;

public class ComponentInitException extends Exception {

    public ComponentInitException(String message) {
        super(message);
    }

    public ComponentInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
