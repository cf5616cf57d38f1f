/*
 * Runs McpStdioServer over in-memory streams: each request is written as a Content-Length framed
 * JSON body, run reads frames until input ends, and the output is cut back into replies by their
 * headers. The one exchange covers protocol-version negotiation, a notification that gets no
 * reply, the order of the tool list, a tool success, an unknown tool and an unknown method.
 */
package fr.zalvenex.mcpswing.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class McpStdioServerTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Sends each JSON text as one Content-Length frame and returns the framed replies in order. */
    static List<JsonNode> exchange(String... requests) throws Exception {
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        for (String request : requests) {
            byte[] body = request.getBytes(StandardCharsets.UTF_8);
            // The header counts UTF-8 bytes of the body, and a blank line (CRLF CRLF) ends it
            // before the body starts.
            input.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            input.write(body);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // run returns once the input stream is exhausted, so all replies are in output when it
        // ends.
        new McpStdioServer().run(new ByteArrayInputStream(input.toByteArray()), output);

        List<JsonNode> replies = new ArrayList<>();
        String text = output.toString(StandardCharsets.UTF_8);
        int position = 0;
        while (position < text.length()) {
            int headerEnd = text.indexOf("\r\n\r\n", position);
            String headers = text.substring(position, headerEnd);
            // (?s) lets .* span line breaks, so the digits after "Content-Length: " are found
            // among any other headers.
            int length = Integer.parseInt(headers.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
            // headerEnd + 4 skips the CRLF CRLF separator; the body is the next length characters
            // and the next frame starts right after it.
            replies.add(MAPPER.readTree(text.substring(headerEnd + 4, headerEnd + 4 + length)));
            position = headerEnd + 4 + length;
        }
        return replies;
    }

    @Test
    void answersHandshakeListingAndCallsOverFramedStreams() throws Exception {
        List<JsonNode> replies = exchange(
                "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-03-26\"}}",
                "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"initialize\"}",
                "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}",
                "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/list\"}",
                "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"tools/call\",\"params\":{\"name\":\"ping\"}}",
                "{\"jsonrpc\":\"2.0\",\"id\":5,\"method\":\"tools/call\",\"params\":{\"name\":\"nope\",\"arguments\":{}}}",
                "{\"jsonrpc\":\"2.0\",\"id\":6,\"method\":\"bogus/method\"}");

        // Seven frames give six replies because the notification has no id and is not answered.
        assertEquals(6, replies.size());
        assertEquals("2025-03-26", replies.get(0).at("/result/protocolVersion").asText());
        assertEquals("mcp-swing", replies.get(0).at("/result/serverInfo/name").asText());
        // The first initialize echoes its requested 2025-03-26; the second sends no params and
        // gets 2024-11-05.
        assertEquals("2024-11-05", replies.get(1).at("/result/protocolVersion").asText());

        List<String> toolNames = new ArrayList<>();
        replies.get(2).at("/result/tools").forEach(tool -> toolNames.add(tool.get("name").asText()));
        assertEquals(List.of("ping", "launch_demo_app", "list_windows", "get_window_tree", "get_component",
                "read_component_state", "read_table_state", "invoke_interaction", "diagnose_interaction",
                "get_diagnostics"), toolNames);

        // Index 3 holds the reply to id 4, since the notification added no reply.
        assertEquals(4, replies.get(3).get("id").asInt());
        assertEquals("ok", replies.get(3).at("/result/structuredContent/status").asText());
        // An unknown tool is answered as a normal result flagged isError with a code, not as a
        // JSON-RPC error.
        assertTrue(replies.get(4).at("/result/isError").asBoolean());
        assertEquals("UNKNOWN_TOOL", replies.get(4).at("/result/structuredContent/code").asText());
        // An unknown method, by contrast, is a JSON-RPC error with code -32601.
        assertEquals(-32601, replies.get(5).at("/error/code").asInt());
        assertEquals("Method not found: bogus/method", replies.get(5).at("/error/message").asText());
    }
}
