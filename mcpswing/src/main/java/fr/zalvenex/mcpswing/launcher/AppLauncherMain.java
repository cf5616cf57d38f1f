/*
 * Starts a standalone server that reads requests from standard input and writes replies to
 * standard output, after installing a process-wide handler that logs any uncaught thread
 * exception.
 */
package fr.zalvenex.mcpswing.launcher;

import fr.zalvenex.mcpswing.server.McpStdioServer;
import fr.zalvenex.mcpswing.server.RuntimeLog;

public final class AppLauncherMain {
    private AppLauncherMain() {
    }

    public static void main(String[] args) throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) ->
                RuntimeLog.error("Uncaught exception in thread " + thread.getName() + ".", throwable));
        RuntimeLog.info("Starting standalone MCP server main.");
        new McpStdioServer().run(System.in, System.out);
    }
}
