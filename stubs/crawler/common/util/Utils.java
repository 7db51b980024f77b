// Stand-in for the crawler host: small shared helpers.
package crawler.common.util;

public class Utils {

    private Utils() {
    }

    /**
     * Sleeps for ms milliseconds; an interrupt ends the sleep early and restores the thread's
     * interrupt flag.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
