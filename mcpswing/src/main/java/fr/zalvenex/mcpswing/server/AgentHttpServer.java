/*
 * Exposes the agent actions over an HTTP server bound to loopback and maps paths and methods onto
 * AgentActionHandler action names. GET routes under /api/windows are parsed from the raw path,
 * while the interaction and diagnostic routes take a JSON POST body that is passed straight
 * through as action parameters. Every JSON reply carries an ok flag with either result or error.
 * Runtime errors become 400, unknown window paths 404 and wrong methods 405, and screenshots come
 * back as raw PNG. start, stop and baseUri are synchronized on the instance because they share the
 * httpServer and baseUri pair.
 */
package fr.zalvenex.mcpswing.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.zalvenex.mcpswing.runtime.model.WindowScreenshot;
import fr.zalvenex.mcpswing.runtime.service.SwingRuntime;
import fr.zalvenex.mcpswing.runtime.service.SwingRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class AgentHttpServer {
    /**
     * One mapper parses bodies, writes replies and is handed to AgentActionHandler for its
     * conversions.
     */
    private final ObjectMapper mapper;
    /**
     * Kept next to the handler because screenshots skip the action handler and call the runtime
     * directly.
     */
    private final SwingRuntime runtime;
    private final AgentActionHandler actionHandler;

    /**
     * Both fields are null while stopped; they are set together in start and cleared together in
     * stop.
     */
    private HttpServer httpServer;
    private URI baseUri;

    public AgentHttpServer() {
        this.mapper = new ObjectMapper();
        this.runtime = new SwingRuntime();
        this.actionHandler = new AgentActionHandler(mapper, runtime);
    }

    public synchronized URI start(int requestedPort) {
        if (httpServer != null) {
            return baseUri;
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
            server.createContext("/health", this::handleHealth);
            server.createContext("/api/windows", this::handleWindows);
            server.createContext("/api/interactions", this::handleInteractions);
            server.createContext("/api/diagnostics", this::handleDiagnostics);
            // Each exchange runs on a pooled thread, so the handlers below may run concurrently.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            httpServer = server;
            baseUri = new URI("http", null, "127.0.0.1", server.getAddress().getPort(), "/", null, null);
            RuntimeLog.info("Embedded agent HTTP server started at " + baseUri + ".");
            return baseUri;
        } catch (Exception exception) {
            RuntimeLog.error("Failed to start embedded agent HTTP server.", exception);
            throw new SwingRuntimeException("AGENT_HTTP_START_FAILED", "Failed to start embedded agent HTTP server.");
        }
    }

    public synchronized void stop() {
        if (httpServer == null) {
            return;
        }
        RuntimeLog.info("Stopping embedded agent HTTP server.");
        // A delay of 0 closes the server without waiting for exchanges in progress.
        httpServer.stop(0);
        httpServer = null;
        baseUri = null;
    }

    public synchronized URI baseUri() {
        return baseUri;
    }

    /**
     * Health reuses the ping action with empty parameters.
     */
    private void handleHealth(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendMethodNotAllowed(exchange, List.of("GET"));
            return;
        }
        sendSuccess(exchange, actionHandler.call("ping", mapper.createObjectNode()));
    }

    /**
     * Routes are chosen by segment count and keywords. /api/windows has 2 segments and lists
     * windows. /api/windows/w1/tree has 4 segments with the id at index 2.
     * /api/windows/w1/components/btn/state has 6 segments with the testId at index 4. Segments 0
     * and 1 are not checked.
     */
    private void handleWindows(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendMethodNotAllowed(exchange, List.of("GET"));
            return;
        }

        // The raw path keeps percent escapes, so an id like a%2Fb stays one segment and only
        // becomes a/b when decode runs on that segment.
        String path = exchange.getRequestURI().getRawPath();
        List<String> segments = pathSegments(path);
        try {
            if (segments.size() == 2) {
                sendSuccess(exchange, actionHandler.call("list_windows", mapper.createObjectNode()));
                return;
            }
            if (segments.size() == 4 && "tree".equals(segments.get(3))) {
                sendSuccess(exchange, actionHandler.call("get_window_tree", params(Map.of(
                        "windowInstanceId", decode(segments.get(2))))));
                return;
            }
            if (segments.size() == 4 && "screenshot".equals(segments.get(3))) {
                sendWindowScreenshot(exchange, decode(segments.get(2)));
                return;
            }
            if (segments.size() == 5 && "components".equals(segments.get(3))) {
                sendSuccess(exchange, actionHandler.call("get_component", params(Map.of(
                        "windowInstanceId", decode(segments.get(2)),
                        "testId", decode(segments.get(4))))));
                return;
            }
            if (segments.size() == 6 && "components".equals(segments.get(3)) && "state".equals(segments.get(5))) {
                sendSuccess(exchange, actionHandler.call("read_component_state", params(Map.of(
                        "windowInstanceId", decode(segments.get(2)),
                        "testId", decode(segments.get(4))))));
                return;
            }
            if (segments.size() == 5 && "tables".equals(segments.get(3))) {
                sendSuccess(exchange, actionHandler.call("read_table_state", params(Map.of(
                        "windowInstanceId", decode(segments.get(2)),
                        "testId", decode(segments.get(4))))));
                return;
            }
            // Other shapes, such as /api/windows/w1 with 3 segments, get a 404.
            sendNotFound(exchange, "Unknown windows endpoint: " + path);
        } catch (SwingRuntimeException exception) {
            sendRuntimeError(exchange, exception);
        }
    }

    private void handleInteractions(HttpExchange exchange) throws IOException {
        handlePostAction(exchange, "invoke_interaction");
    }

    private void handleDiagnostics(HttpExchange exchange) throws IOException {
        handlePostAction(exchange, "diagnose_interaction");
    }

    /**
     * Shared by the two POST routes; the parsed body is given whole to the action as its
     * parameters.
     */
    private void handlePostAction(HttpExchange exchange, String action) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendMethodNotAllowed(exchange, List.of("POST"));
            return;
        }
        try {
            JsonNode body = readJsonBody(exchange.getRequestBody());
            sendSuccess(exchange, actionHandler.call(action, body));
        } catch (SwingRuntimeException exception) {
            sendRuntimeError(exchange, exception);
        } catch (IOException exception) {
            sendError(exchange, 400, Map.of(
                    "ok", false,
                    "error", Map.of(
                            "code", "INVALID_JSON",
                            "message", exception.getMessage())));
        }
    }

    /**
     * Path values are turned into a JSON object so GET routes follow the same call path as POST
     * bodies.
     */
    private JsonNode params(Map<String, Object> values) {
        return mapper.valueToTree(values);
    }

    /**
     * An empty body becomes {} instead of a parse error, so a bare POST gets MISSING_ARGUMENT from
     * the handler.
     */
    private JsonNode readJsonBody(InputStream body) throws IOException {
        byte[] bytes = body.readAllBytes();
        if (bytes.length == 0) {
            return mapper.createObjectNode();
        }
        return mapper.readTree(bytes);
    }

    /**
     * Blank pieces are dropped, so leading, trailing or doubled slashes do not shift positions:
     * "/api//windows/" gives [api, windows].
     */
    private List<String> pathSegments(String path) {
        return Arrays.stream(path.split("/"))
                .filter(segment -> !segment.isBlank())
                .toList();
    }

    /**
     * URLDecoder also turns '+' into a space, so "a+b" decodes to "a b".
     */
    private String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * The result passes through StructuredDataEncoder before Jackson writes it.
     */
    private void sendSuccess(HttpExchange exchange, Object result) throws IOException {
        sendJson(exchange, 200, Map.of(
                "ok", true,
                "result", StructuredDataEncoder.encode(result)));
    }

    /**
     * Success replies with image/png, while a runtime failure replies with JSON and status 400, so
     * clients must check the status or Content-Type.
     */
    private void sendWindowScreenshot(HttpExchange exchange, String windowInstanceId) throws IOException {
        try {
            WindowScreenshot screenshot = runtime.captureWindowScreenshot(windowInstanceId);
            sendPng(exchange, screenshot.pngBytes());
        } catch (SwingRuntimeException exception) {
            sendRuntimeError(exchange, exception);
        }
    }

    private void sendRuntimeError(HttpExchange exchange, SwingRuntimeException exception) throws IOException {
        // A LinkedHashMap is used because details may be null, which Map.of would reject; the key
        // order stays code, message, details.
        LinkedHashMap<String, Object> error = new LinkedHashMap<>();
        error.put("code", exception.error().code());
        error.put("message", exception.error().message());
        error.put("details", exception.error().details());
        sendError(exchange, 400, Map.of(
                "ok", false,
                "error", StructuredDataEncoder.encode(error)));
    }

    private void sendNotFound(HttpExchange exchange, String message) throws IOException {
        sendError(exchange, 404, Map.of(
                "ok", false,
                "error", Map.of(
                        "code", "NOT_FOUND",
                        "message", message)));
    }

    private void sendMethodNotAllowed(HttpExchange exchange, List<String> allowedMethods) throws IOException {
        // The Allow header must be added before sendJson calls sendResponseHeaders, since headers
        // are fixed after that call.
        exchange.getResponseHeaders().add("Allow", String.join(", ", allowedMethods));
        sendError(exchange, 405, Map.of(
                "ok", false,
                "error", Map.of(
                        "code", "METHOD_NOT_ALLOWED",
                        "message", "Method not allowed.")));
    }

    private void sendError(HttpExchange exchange, int statusCode, Object body) throws IOException {
        sendJson(exchange, statusCode, body);
    }

    /**
     * The length is known from the serialized bytes before the headers are sent. The exchange is
     * closed in finally even when the write throws.
     */
    private void sendJson(HttpExchange exchange, int statusCode, Object body) throws IOException {
        byte[] payload = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(statusCode, payload.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(payload);
        } finally {
            exchange.close();
        }
    }

    private void sendPng(HttpExchange exchange, byte[] payload) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        // HttpServer treats a length of 0 as an unknown length and switches to chunked encoding,
        // so an empty PNG array would be sent chunked with no data.
        exchange.sendResponseHeaders(200, payload.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(payload);
        } finally {
            exchange.close();
        }
    }
}
