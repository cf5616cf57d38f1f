/*
 * Checks the embedded agent HTTP API end to end with real requests from the JDK HttpClient. One
 * shared AgentHttpServer is started on a free port before all tests, and the demo application is
 * launched once, so every test reads the same main window, annuaire-main. The helpers send a
 * request, assert its status code and parse the JSON envelope, whose ok, result and error fields
 * the tests read through JSON pointers. One test instead boots McpStdioServer.main on its own port
 * with a log file, and restores the process-wide state it changes.
 */
package fr.zalvenex.mcpswing.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Serves the demo stand-in's window over the agent HTTP API on a free loopback port. */
class AgentHttpServerTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final AgentHttpServer SERVER = new AgentHttpServer();
    /**
     * The instance-id path of the demo's main window; the window routes append /tree,
     * /components/{testId}, /tables/{testId} and /screenshot to it.
     */
    private static final String MAIN = "/api/windows/annuaire-main";
    private static URI base;

    @BeforeAll
    static void startServerAndDemo() {
        // Port 0 lets the server bind any free port; the returned base URI carries the real port,
        // and every relative path below is resolved against it.
        base = SERVER.start(0);
        // Opens the demo application whose windows and tagged components every route test below
        // reads or changes.
        new AppLifecycleManager().launch(null);
    }

    @AfterAll
    static void stop() throws Exception {
        SERVER.stop();
        // invokeAndWait blocks until every open window, dialogs included, is disposed on the event
        // thread, so none outlives this class.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    private static HttpResponse<byte[]> send(URI root, String method, String path, String body) throws Exception {
        // A null body is sent as noBody(), so GET requests and the DELETE in the error test carry
        // no content.
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body);
        // Resolving an absolute path such as "/health" against the root keeps its scheme, host and
        // port and replaces its path.
        HttpRequest request = HttpRequest.newBuilder(root.resolve(path)).method(method, publisher).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    private static JsonNode json(HttpResponse<byte[]> response, int expectedStatus) throws Exception {
        // The body text is the assertion message, so a wrong status shows the server's error JSON.
        assertEquals(expectedStatus, response.statusCode(), new String(response.body()));
        return MAPPER.readTree(response.body());
    }

    private static JsonNode get(String path, int expectedStatus) throws Exception {
        return json(send(base, "GET", path, null), expectedStatus);
    }

    @Test
    void mainStartsTheHttpApiFromItsFlagsAndLogsToTheGivenFile(@TempDir Path directory) throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port number that main can then bind
        // itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path logFile = directory.resolve("agent.log");
        InputStream stdin = System.in;
        try {
            // An empty stdin means the stdio side of main reads end of input at once instead of
            // waiting on the test console; the original stream is put back in finally.
            System.setIn(new ByteArrayInputStream(new byte[0]));
            McpStdioServer.main(new String[] {"--enable-agent-interactions", "--agent-interactions-port=" + port,
                    "--agent-interactions-log-file=" + logFile});
            // The shared base points at the other server, so the URI is built from the chosen
            // port.
            JsonNode health = json(send(URI.create("http://127.0.0.1:" + port + "/"), "GET", "/health", null), 200);
            assertEquals("ok", health.at("/result/status").asText());
            // Health reports the log file given by the flag, and the next line shows the startup
            // message was appended to it.
            assertEquals(logFile.toString(), health.at("/result/logFile").asText());
            assertTrue(Files.readString(logFile).contains("Embedded agent HTTP server started at http://127.0.0.1:" + port + "/."));
        } finally {
            System.setIn(stdin);
            // RuntimeLog is process-wide, so the file output is switched off, or later tests would
            // keep appending to a file in a deleted temp folder.
            RuntimeLog.setLogFile(null);
        }
    }

    @Test
    void healthReportsThePing() throws Exception {
        JsonNode health = get("/health", 200);
        assertTrue(health.get("ok").asBoolean());
        // The result carries the protocol version string of the HTTP API next to the envelope's ok
        // flag.
        assertEquals("agent-http-v1", health.at("/result/protocolVersion").asText());
    }

    @Test
    void windowRoutesReadTheDemoWindow() throws Exception {
        assertEquals("annuaire-main", get("/api/windows", 200).at("/result/windows/0/windowInstanceId").asText());
        assertEquals("annuaire.main", get(MAIN + "/tree", 200).at("/result/windowTree/windowDefinitionId").asText());
        assertEquals("comboBox", get(MAIN + "/components/contacts.city", 200).at("/result/component/role").asText());
        assertEquals(1, get(MAIN + "/components/contacts.open/state", 200).at("/result/componentState/listenerCounts/action").asInt());
        // rows/4 is the fifth row, whose business key is C005.
        assertEquals("C005", get(MAIN + "/tables/contacts.table", 200).at("/result/tableState/rows/4/businessKey").asText());
    }

    @Test
    void screenshotIsAPngOfTheWindow() throws Exception {
        HttpResponse<byte[]> response = send(base, "GET", MAIN + "/screenshot", null);
        assertEquals(200, response.statusCode());
        assertEquals("image/png", response.headers().firstValue("Content-Type").orElse(""));
        // The screenshot body is raw bytes, not JSON; the check compares its first four bytes with
        // the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(response.body(), 4));
    }

    @Test
    void postRoutesInteractAndDiagnose() throws Exception {
        // The body takes the same fields as the invoke_interaction tool; mode is left out, and the
        // state read below shows the value was set.
        JsonNode click = json(send(base, "POST", "/api/interactions",
                "{\"windowInstanceId\":\"annuaire-main\",\"testId\":\"contacts.search\",\"action\":\"setValue\",\"arguments\":{\"value\":\"Lyon\"}}"), 200);
        assertEquals("success", click.at("/result/interactionResult/status").asText());
        assertEquals("Lyon", get(MAIN + "/components/contacts.search/state", 200).at("/result/componentState/properties/value").asText());

        JsonNode diagnosis = json(send(base, "POST", "/api/diagnostics",
                "{\"windowInstanceId\":\"annuaire-main\",\"testId\":\"contacts.search\",\"action\":\"focus\",\"modes\":[\"semantic\"]}"), 200);
        assertEquals(1, diagnosis.at("/result/diagnosis/attempts").size());
    }

    @Test
    void errorsCarryTheirStatusAndCode() throws Exception {
        // An unknown window is a client error with status 400, while a path that matches no route,
        // such as the bare window path below, gets 404.
        assertEquals("WINDOW_NOT_FOUND", get("/api/windows/nope/tree", 400).at("/error/code").asText());
        // An empty body yields MISSING_ARGUMENT, while text that does not parse as JSON yields
        // INVALID_JSON.
        assertEquals("MISSING_ARGUMENT", json(send(base, "POST", "/api/interactions", ""), 400).at("/error/code").asText());
        assertEquals("INVALID_JSON", json(send(base, "POST", "/api/diagnostics", "{broken"), 400).at("/error/code").asText());
        assertEquals("NOT_FOUND", get(MAIN, 404).at("/error/code").asText());

        HttpResponse<byte[]> wrongMethod = send(base, "DELETE", "/api/interactions", null);
        assertEquals("METHOD_NOT_ALLOWED", json(wrongMethod, 405).at("/error/code").asText());
        // The 405 reply names the only allowed method in its Allow header.
        assertEquals("POST", wrongMethod.headers().firstValue("Allow").orElse(""));
    }
}
