/*
 * Checks AgentInteractionsOptions.parse: arguments are read in order with later flags overriding
 * earlier ones, null and unknown entries are skipped, values are trimmed, and blank values keep
 * the defaults of disabled, port 0 and a per-process log file in the temp folder.
 */
package fr.zalvenex.mcpswing.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class AgentInteractionsOptionsTest {
    @Test
    void laterFlagsWinAndBlankValuesAreIgnored() {
        AgentInteractionsOptions options = AgentInteractionsOptions.parse(new String[] {
                "--agent-interactions-port=8080", null, "--other", "--agent-interactions-port= 9090 ",
                "--enable-agent-interactions", "--agent-interactions-log-file=logs/../a.log"});
        assertTrue(options.enabled());
        assertEquals(9090, options.port());
        // The log path is made absolute against the working directory and normalized, so
        // "logs/../a.log" becomes a.log there.
        assertEquals(Paths.get("").toAbsolutePath().resolve("a.log"), options.logFilePath());

        AgentInteractionsOptions blank = AgentInteractionsOptions.parse(new String[] {"--agent-interactions-port=", "--agent-interactions-log-file= "});
        assertFalse(blank.enabled());
        assertEquals(0, blank.port());
        // The default log name embeds the current process id, so two processes write to different
        // files.
        Path expected = Paths.get(System.getProperty("java.io.tmpdir"), "swing-agent-interactions-" + ProcessHandle.current().pid() + ".log");
        assertEquals(expected.toAbsolutePath().normalize(), blank.logFilePath());
    }
}
