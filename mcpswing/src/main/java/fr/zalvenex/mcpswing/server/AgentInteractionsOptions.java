/*
 * Reads command-line flags that switch agent interactions on, choose their port and pick a log
 * file. The log file defaults to a file per process in the temp directory.
 */
package fr.zalvenex.mcpswing.server;

import java.nio.file.Path;
import java.nio.file.Paths;

public record AgentInteractionsOptions(
        boolean enabled,
        int port,
        Path logFilePath) {

    private static final String ENABLE_FLAG = "--enable-agent-interactions";
    private static final String PORT_PREFIX = "--agent-interactions-port=";
    private static final String LOG_FILE_PREFIX = "--agent-interactions-log-file=";

    /**
     * Unknown arguments and null entries are skipped, and a later flag overrides an earlier one.
     * The port value is trimmed and parsed with Integer.parseInt, so " 8080" gives 8080, text
     * throws NumberFormatException, and an empty value leaves port 0.
     */
    public static AgentInteractionsOptions parse(String[] args) {
        boolean enabled = false;
        int port = 0;
        Path logFilePath = null;

        for (String arg : args) {
            if (ENABLE_FLAG.equals(arg)) {
                enabled = true;
                continue;
            }
            if (arg != null && arg.startsWith(PORT_PREFIX)) {
                String value = arg.substring(PORT_PREFIX.length()).trim();
                if (!value.isEmpty()) {
                    port = Integer.parseInt(value);
                }
                continue;
            }
            if (arg != null && arg.startsWith(LOG_FILE_PREFIX)) {
                String value = arg.substring(LOG_FILE_PREFIX.length()).trim();
                if (!value.isEmpty()) {
                    // A relative path resolves against the working directory and is normalized, so
                    // logs/../a.log becomes <cwd>/a.log.
                    logFilePath = Paths.get(value).toAbsolutePath().normalize();
                }
            }
        }

        return new AgentInteractionsOptions(
                enabled,
                port,
                logFilePath != null ? logFilePath : defaultLogFilePath());
    }

    private static Path defaultLogFilePath() {
        // The process id in the name keeps processes running at the same time from sharing one log
        // file.
        long pid = ProcessHandle.current().pid();
        return Paths.get(System.getProperty("java.io.tmpdir"), "swing-agent-interactions-" + pid + ".log").toAbsolutePath().normalize();
    }
}
