/*
 * Runs a JSON-RPC loop over a byte stream framed by Content-Length headers, answering the MCP
 * handshake and tool listing itself and routing tool calls to McpToolHandler. run reads one framed
 * message with readMessage, passes the parsed tree to handle, and writes any reply with
 * writeMessage before reading the next, so requests are served one at a time in arrival order.
 * handle builds replies through success and error and returns null for notifications, so nothing
 * is written for them. A clean end of input ends the loop, while I/O errors are logged and
 * rethrown, stopping the server.
 */
package fr.zalvenex.mcpswing.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.zalvenex.mcpswing.runtime.service.SwingRuntime;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class McpStdioServer {
    private static final String SERVER_NAME = "mcp-swing";
    private static final String SERVER_VERSION = "0.1.0";
    /**
     * Sent in the initialize reply only when the client's params.protocolVersion is absent or
     * blank; otherwise the client's value is echoed back unchanged.
     */
    private static final String DEFAULT_PROTOCOL_VERSION = "2024-11-05";

    /**
     * Shared with McpToolHandler, so request parsing, tool results and replies all go through one
     * mapper.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final McpToolHandler toolHandler = new McpToolHandler(mapper, new SwingRuntime());

    /**
     * Blocks on the calling thread and returns normally only when the input ends between messages;
     * a reply is fully written and flushed before the next request is read.
     */
    public void run(InputStream inputStream, OutputStream outputStream) throws IOException {
        RuntimeLog.info("MCP stdio server started.");
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        while (true) {
            try {
                JsonNode request = readMessage(bufferedInputStream);
                // Null means the stream ended before any header byte of a new message; a stream
                // that ends mid-message throws instead.
                if (request == null) {
                    RuntimeLog.info("MCP stdio stream closed by client.");
                    return;
                }
                JsonNode response = handle(request);
                // A null response marks a notification or a request with no usable id, for which
                // JSON-RPC expects no reply.
                if (response != null) {
                    writeMessage(outputStream, response);
                }
            } catch (IOException exception) {
                RuntimeLog.error("Fatal I/O error in MCP stdio loop.", exception);
                throw exception;
            }
        }
    }

    /**
     * Checks methods in a fixed order: initialize, tools/list and tools/call are answered even
     * without an id (the reply then carries a JSON null id), the two listed notifications are
     * never answered, and an unknown method gets a not-found error only when it has an id. Any
     * exception becomes error -32000 with the exception's message, again only when there is an id
     * to reply to.
     */
    private JsonNode handle(JsonNode request) {
        // asText(null) yields null when method is absent, so such a request ends in "Method not
        // found: null" if it has an id.
        String method = request.path("method").asText(null);
        JsonNode id = request.get("id");
        RuntimeLog.info("Handling MCP request method=" + method + " id=" + (id == null ? "<notification>" : id));
        try {
            if ("initialize".equals(method)) {
                // Map.of has no fixed iteration order, so the key order inside the serialized
                // result can vary between runs.
                return success(id, Map.of(
                        "protocolVersion", requestedProtocolVersion(request),
                        "capabilities", Map.of("tools", Map.of("listChanged", false)),
                        "serverInfo", Map.of("name", SERVER_NAME, "version", SERVER_VERSION)));
            }
            if ("notifications/initialized".equals(method) || "$/cancelRequest".equals(method)) {
                return null;
            }
            if ("tools/list".equals(method)) {
                return success(id, Map.of("tools", toolHandler.tools()));
            }
            if ("tools/call".equals(method)) {
                JsonNode params = request.path("params");
                String toolName = params.path("name").asText();
                RuntimeLog.info("Dispatching tool: " + toolName);
                // Tool failures raised as SwingRuntimeException come back here as a normal result
                // with isError true; only other exceptions reach the catch below.
                Map<String, Object> result = toolHandler.call(toolName, params.path("arguments"));
                RuntimeLog.info("Completed tool: " + toolName);
                return success(id, result);
            }
            if (id == null || id.isNull()) {
                return null;
            }
            return error(id, -32601, "Method not found: " + method);
        } catch (Exception exception) {
            RuntimeLog.error("MCP request failed for method=" + method + ".", exception);
            if (id == null || id.isNull()) {
                return null;
            }
            return error(id, -32000, exception.getMessage());
        }
    }

    /**
     * For params {"protocolVersion":"x"} the reply advertises "x"; for a missing, null or "  "
     * value it falls back to DEFAULT_PROTOCOL_VERSION.
     */
    private String requestedProtocolVersion(JsonNode request) {
        String value = request.path("params").path("protocolVersion").asText(null);
        return value == null || value.isBlank() ? DEFAULT_PROTOCOL_VERSION : value;
    }

    private JsonNode success(JsonNode id, Object result) {
        ObjectNode response = mapper.createObjectNode();
        response.put("jsonrpc", "2.0");
        response.set("id", id == null ? mapper.nullNode() : id);
        response.set("result", mapper.valueToTree(result));
        return response;
    }

    /**
     * A LinkedHashMap keeps code ahead of message in the serialized error object.
     */
    private JsonNode error(JsonNode id, int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        ObjectNode response = mapper.createObjectNode();
        response.put("jsonrpc", "2.0");
        response.set("id", id == null ? mapper.nullNode() : id);
        response.set("error", mapper.valueToTree(error));
        return response;
    }

    /**
     * Expects a header block such as "Content-Length: 17" followed by an empty line and then
     * exactly 17 body bytes. Header names are lowercased by readHeaders, so any letter case
     * matches. A missing or zero length, or a body cut short, throws EOFException, which run
     * treats as fatal.
     */
    private JsonNode readMessage(InputStream inputStream) throws IOException {
        Map<String, String> headers = readHeaders(inputStream);
        if (headers == null) {
            return null;
        }

        int contentLength = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        if (contentLength <= 0) {
            throw new EOFException("Missing or invalid Content-Length header.");
        }
        byte[] body = inputStream.readNBytes(contentLength);
        if (body.length != contentLength) {
            throw new EOFException("Unexpected end of stream while reading message body.");
        }
        return mapper.readTree(body);
    }

    /**
     * Reads one byte at a time so that nothing past the blank line is consumed, leaving the body
     * in the stream for readNBytes. Each line must end in CR LF, and a bare LF stays part of the
     * line. Lines with no colon, or with the colon first, are skipped, and a repeated header keeps
     * its last value. At end of stream it returns null if no header was read, otherwise the
     * partial map.
     */
    private Map<String, String> readHeaders(InputStream inputStream) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        StringBuilder line = new StringBuilder();
        while (true) {
            int current = inputStream.read();
            if (current < 0) {
                return headers.isEmpty() ? null : headers;
            }
            if (current == '\r') {
                int next = inputStream.read();
                if (next != '\n') {
                    throw new IOException("Malformed header line.");
                }
                // The empty line closes the header block; if it comes first, the empty map leads
                // readMessage to reject the message for lack of Content-Length.
                if (line.length() == 0) {
                    return headers;
                }
                String headerLine = line.toString();
                int separator = headerLine.indexOf(':');
                if (separator > 0) {
                    headers.put(headerLine.substring(0, separator).trim().toLowerCase(), headerLine.substring(separator + 1).trim());
                }
                line.setLength(0);
            } else {
                line.append((char) current);
            }
        }
    }

    /**
     * Content-Length counts the bytes of the serialized body, not characters. The flush makes each
     * reply reach the client before the next request is awaited.
     */
    private void writeMessage(OutputStream outputStream, JsonNode payload) throws IOException {
        byte[] body = mapper.writeValueAsBytes(payload);
        String headers = "Content-Length: " + body.length + "\r\n"
                + "Content-Type: application/json\r\n"
                + "\r\n";
        outputStream.write(headers.getBytes(StandardCharsets.UTF_8));
        outputStream.write(body);
        outputStream.flush();
    }

    /**
     * System.out carries the framed replies, so any other text printed to it would break the
     * framing for the client.
     */
    public static void main(String[] args) throws IOException {
        installGlobalExceptionLogging();
        RuntimeLog.info("Starting mcp-swing server main.");
        AgentInteractionsOptions options = AgentInteractionsOptions.parse(args);
        if (options.enabled()) {
            RuntimeLog.setLogFile(options.logFilePath());
            new AgentHttpServer().start(options.port());
        }
        new McpStdioServer().run(System.in, System.out);
    }

    /**
     * Only logs exceptions that escape other threads; it does not restart them or stop the server.
     */
    private static void installGlobalExceptionLogging() {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) ->
                RuntimeLog.error("Uncaught exception on thread " + thread.getName() + ".", throwable));
    }
}
