/*
 * Entry point that simply delegates to McpStdioServer.main with its arguments.
 */
package fr.zalvenex.mcpswing.server;

public final class McpSwingServerMain {
    private McpSwingServerMain() {
    }

    public static void main(String[] args) throws Exception {
        McpStdioServer.main(args);
    }
}
