package crawler.fetch.impl.script;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operating system checks and process handling for the browsers and drivers the engine starts.
 */
public class OSUtils {
    private static final Logger LOG = LoggerFactory.getLogger(OSUtils.class);

    private static String osName() {
        // The empty default makes an unset property match no system. Lower-casing with Locale.ROOT
        // keeps locale case rules from breaking the "windows" prefix test.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    public static boolean isMac() {
        return osName().startsWith("mac");
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    private static boolean isLinux() {
        return osName().startsWith("linux");
    }

    /**
     * Returns the ids of the running processes whose command line contains the path, leaving out
     * this JVM. The set may be changed by the caller.
     */
    public static Set<Integer> getProcessIds(String path) {
        // This JVM is left out because its own command line may contain the path, for example as
        // an argument.
        long self = ProcessHandle.current().pid();
        Set<Integer> pids = new HashSet<>();
        if (isLinux()) {
            // Each /proc/<pid>/cmdline holds the arguments separated by NUL bytes.
            try (DirectoryStream<Path> procs = Files.newDirectoryStream(Paths.get("/proc"), "[0-9]*")) {
                for (Path proc : procs) {
                    int pid;
                    try {
                        pid = Integer.parseInt(proc.getFileName().toString());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    if (pid == self) {
                        continue;
                    }
                    String commandLine;
                    try {
                        // Turning the NUL separators into spaces lets a path given as one argument
                        // match with contains.
                        commandLine = new String(Files.readAllBytes(proc.resolve("cmdline")), StandardCharsets.UTF_8).replace('\0', ' ');
                    } catch (IOException e) {
                        // The process ended or its command line can't be read.
                        continue;
                    }
                    if (commandLine.contains(path)) {
                        pids.add(pid);
                    }
                }
            } catch (IOException e) {
                // If listing fails partway, the ids found so far are still returned.
                LOG.warn("Could not list the processes in /proc", e);
            }
        } else {
            // Where the system does not expose a process's command line, the Optional is empty and
            // that process is skipped.
            ProcessHandle.allProcesses()
                    .filter(p -> p.pid() != self)
                    .filter(p -> p.info().commandLine().map(c -> c.contains(path)).orElse(false))
                    .forEach(p -> pids.add((int) p.pid()));
        }
        return pids;
    }

    /**
     * Force kills the process; does nothing if it is already gone.
     */
    public static void killPid(int pid) {
        ProcessHandle.of(pid).ifPresent(p -> {
            LOG.info("Killing process {}", pid);
            // This only requests the kill and does not wait, so the process may still be running
            // when this returns.
            p.destroyForcibly();
        });
    }
}
