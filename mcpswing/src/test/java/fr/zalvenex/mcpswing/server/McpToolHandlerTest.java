/*
 * Calls McpToolHandler.call directly with a parsed argument tree and converts what it returns into
 * a JsonNode, so the tests read the same isError, content and structuredContent fields a client
 * would get. Each test launches the demo first and disposes every window afterwards, so it starts
 * from the main window alone with no dialog left from another test. The content and errorCode
 * helpers assert isError before reading, so an unexpected outcome fails with the whole result
 * printed.
 */
package fr.zalvenex.mcpswing.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.zalvenex.mcpswing.runtime.service.SwingRuntime;

import java.awt.Window;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives each MCP tool through McpToolHandler, built as McpStdioServer builds it, against the demo
 * application stand-in that launch_demo_app starts.
 */
class McpToolHandlerTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Kept without braces so it can be spliced into any argument object built below.
     */
    private static final String MAIN = "\"windowInstanceId\":\"annuaire-main\"";

    /**
     * JUnit makes a new test instance per test, so each test gets its own handler and
     * SwingRuntime.
     */
    private final McpToolHandler handler = new McpToolHandler(MAPPER, new SwingRuntime());
    private JsonNode launch;

    @BeforeEach
    void launchDemo() throws Exception {
        // The launch result is kept for the test that inspects it.
        launch = call(handler, "launch_demo_app", "{}");
    }

    @AfterEach
    void disposeWindows() throws Exception {
        // invokeAndWait makes disposal finish before the next test's launch runs.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    private static JsonNode call(McpToolHandler target, String tool, String arguments) throws Exception {
        // valueToTree turns the returned maps and records into the same tree a JSON client would
        // parse.
        return MAPPER.valueToTree(target.call(tool, MAPPER.readTree(arguments)));
    }

    private JsonNode call(String tool, String arguments) throws Exception {
        return call(handler, tool, arguments);
    }

    private JsonNode content(JsonNode result) {
        assertFalse(result.get("isError").asBoolean(), result.toString());
        return result.get("structuredContent");
    }

    private String errorCode(JsonNode result) {
        assertTrue(result.get("isError").asBoolean(), result.toString());
        return result.at("/structuredContent/code").asText();
    }

    private JsonNode interact(String testId, String mode, String action, String arguments) throws Exception {
        // arguments must already be JSON object text, such as "{}".
        return content(call("invoke_interaction", "{" + MAIN + ",\"testId\":\"" + testId + "\",\"mode\":\"" + mode
                + "\",\"action\":\"" + action + "\",\"arguments\":" + arguments + "}")).get("interactionResult");
    }

    /**
     * Returns null when no listed window has the id, so a title assertion then fails on null.
     */
    private String windowTitle(String windowInstanceId) throws Exception {
        for (JsonNode window : content(call("list_windows", "{}")).get("windows")) {
            if (window.get("windowInstanceId").asText().equals(windowInstanceId)) {
                return window.get("title").asText();
            }
        }
        return null;
    }

    @Test
    void launchDemoAppStartsOnceAndReportsUnknownClasses() throws Exception {
        assertEquals("launched", content(launch).at("/launch/status").asText());
        assertEquals(AppLifecycleManager.DEFAULT_APP_MAIN_CLASS, content(launch).at("/launch/appMainClass").asText());
        // A second call on the same handler reports already-launched instead of starting the app
        // again.
        assertEquals("already-launched", content(call("launch_demo_app", "{}")).at("/launch/status").asText());

        McpToolHandler other = new McpToolHandler(MAPPER, new SwingRuntime());
        // A fresh handler reports launched again, and the padded class name shows the value is
        // trimmed before use.
        JsonNode explicit = call(other, "launch_demo_app",
                "{\"appMainClass\":\" " + AppLifecycleManager.DEFAULT_APP_MAIN_CLASS + " \"}");
        assertEquals("launched", content(explicit).at("/launch/status").asText());

        McpToolHandler failing = new McpToolHandler(MAPPER, new SwingRuntime());
        // An unknown main class comes back as an APP_LAUNCH_FAILED error result rather than a
        // thrown exception.
        assertEquals("APP_LAUNCH_FAILED", errorCode(call(failing, "launch_demo_app", "{\"appMainClass\":\"no.such.Main\"}")));
    }

    @Test
    void listWindowsReportsTheDemoFrame() throws Exception {
        JsonNode result = call("list_windows", "{}");
        // The text content summarizes the count; only the main frame is open at this point.
        assertEquals("1 window(s) found.", result.at("/content/0/text").asText());
        JsonNode window = content(result).at("/windows/0");
        assertEquals("annuaire-main", window.get("windowInstanceId").asText());
        assertEquals("annuaire.main", window.get("windowDefinitionId").asText());
        assertEquals("Annuaire", window.get("title").asText());
        assertEquals("JFrame", window.get("kind").asText());
    }

    @Test
    void getWindowTreeKeepsTheTaggedComponents() throws Exception {
        JsonNode tree = content(call("get_window_tree", "{" + MAIN + "}")).get("windowTree");
        assertEquals("annuaire-main", tree.get("windowInstanceId").asText());
        // findValues collects testId at any depth in traversal order; isTextual drops the null ids
        // of untagged components.
        List<String> testIds = tree.findValues("testId").stream().filter(JsonNode::isTextual).map(JsonNode::asText).toList();
        assertEquals(List.of("contacts.search", "contacts.city", "contacts.table", "contacts.open"), testIds);
        assertEquals("WINDOW_NOT_FOUND", errorCode(call("get_window_tree", "{\"windowInstanceId\":\"nope\"}")));
    }

    @Test
    void getComponentDescribesOneComponent() throws Exception {
        JsonNode component = content(call("get_component", "{" + MAIN + ",\"testId\":\"contacts.city\"}")).get("component");
        assertEquals("comboBox", component.get("role").asText());
        assertEquals("Toutes", component.at("/properties/selectedValue").asText());
        // The city combo starts on "Toutes" and holds five items.
        assertEquals(5, component.at("/properties/itemCount").asInt());
        assertTrue(component.at("/geometry/hittable").asBoolean());
        assertEquals("COMPONENT_NOT_FOUND", errorCode(call("get_component", "{" + MAIN + ",\"testId\":\"nope\"}")));
    }

    @Test
    void readComponentStateCountsListeners() throws Exception {
        JsonNode state = content(call("read_component_state", "{" + MAIN + ",\"testId\":\"contacts.open\"}")).get("componentState");
        assertEquals("Ouvrir la fiche", state.at("/properties/text").asText());
        assertEquals(1, state.at("/listenerCounts/action").asInt());
        // The button advertises click as its only interaction capability.
        assertEquals(List.of("click"), MAPPER.convertValue(state.get("interactionCapabilities"), List.class));
    }

    @Test
    void readTableStateReadsRowsAndRejectsOtherComponents() throws Exception {
        JsonNode table = content(call("read_table_state", "{" + MAIN + ",\"testId\":\"contacts.table\"}")).get("tableState");
        assertEquals("contactId", table.get("businessKeyName").asText());
        assertEquals(5, table.get("rowCount").asInt());
        // With no row selected the index is JSON null, not a number.
        assertTrue(table.get("selectedRowIndex").isNull());
        assertEquals("C002", table.at("/rows/1/businessKey").asText());
        // rows/1 is the second row; its cells are keyed by column name.
        assertEquals("Lyon", table.at("/rows/1/cells/city").asText());
        assertEquals("NOT_A_TABLE", errorCode(call("read_table_state", "{" + MAIN + ",\"testId\":\"contacts.search\"}")));
    }

    @Test
    void semanticClickOpensAndClosesTheDetailDialog() throws Exception {
        JsonNode opened = interact("contacts.open", "semantic", "click", "{}");
        // The effects are compared as exact JSON, so their order matters.
        assertEquals("[\"action:click\",\"openedWindow\"]", opened.get("observedEffects").toString());
        String dialogId = opened.at("/openedWindowInstanceIds/0").asText();
        assertEquals("Contact C001", windowTitle(dialogId));

        // The dialog's close button is found through the dialog's own instance id, and mode is
        // left out.
        JsonNode closed = content(call("invoke_interaction", "{\"windowInstanceId\":\"" + dialogId
                + "\",\"testId\":\"contactDetail.close\",\"action\":\"click\"}")).get("interactionResult");
        assertEquals(dialogId, closed.at("/closedWindowInstanceIds/0").asText());
    }

    @Test
    void semanticActionsChangeFieldComboAndTable() throws Exception {
        interact("contacts.search", "semantic", "setValue", "{\"value\":\"Mar\"}");
        JsonNode search = content(call("read_component_state", "{" + MAIN + ",\"testId\":\"contacts.search\"}"));
        assertEquals("Mar", search.at("/componentState/properties/value").asText());
        interact("contacts.search", "semantic", "clearValue", "{}");
        search = content(call("read_component_state", "{" + MAIN + ",\"testId\":\"contacts.search\"}"));
        // clearValue leaves an empty string, not null.
        assertEquals("", search.at("/componentState/properties/value").asText());

        interact("contacts.city", "semantic", "selectValue", "{\"value\":\"Lyon\"}");
        JsonNode city = content(call("read_component_state", "{" + MAIN + ",\"testId\":\"contacts.city\"}"));
        assertEquals("Lyon", city.at("/componentState/properties/selectedValue").asText());

        interact("contacts.table", "semantic", "selectRowByKey", "{\"businessKey\":\"C003\"}");
        JsonNode table = content(call("read_table_state", "{" + MAIN + ",\"testId\":\"contacts.table\"}"));
        assertEquals("C003", table.at("/tableState/selectedBusinessKey").asText());

        JsonNode doubleClick = interact("contacts.table", "semantic", "doubleClickRow", "{\"businessKey\":\"C004\"}");
        // Double-clicking the row keyed C004 opens a dialog titled after that contact.
        assertEquals("Contact C004", windowTitle(doubleClick.at("/openedWindowInstanceIds/0").asText()));
    }

    @Test
    void eventAndPhysicalModesAndMissingArguments() throws Exception {
        JsonNode event = interact("contacts.open", "event", "click", "{}");
        assertEquals("EVENT", event.get("mode").asText());
        // Event mode opens the dialog as the semantic click does and reports its mode as EVENT.
        assertEquals(1, event.get("openedWindowInstanceIds").size());

        JsonNode physical = interact("contacts.open", "physical", "click", "{}");
        assertEquals("unsupported", physical.get("status").asText());
        // Physical mode returns status unsupported with no opened window instead of an error
        // result.
        assertEquals(0, physical.get("openedWindowInstanceIds").size());

        // Leaving out testId yields MISSING_ARGUMENT.
        assertEquals("MISSING_ARGUMENT", errorCode(call("invoke_interaction", "{" + MAIN + ",\"action\":\"click\"}")));
    }

    @Test
    void diagnoseInteractionTriesSemanticThenEvent() throws Exception {
        JsonNode diagnosis = content(call("diagnose_interaction",
                "{" + MAIN + ",\"testId\":\"contacts.open\",\"action\":\"click\"}")).get("diagnosis");
        // With no modes given the diagnosis tries semantic first, then event.
        assertEquals("SEMANTIC", diagnosis.at("/attempts/0/mode").asText());
        assertEquals("EVENT", diagnosis.at("/attempts/1/mode").asText());
        // The event attempt's own result lists one opened window.
        assertEquals(1, diagnosis.at("/attempts/1/result/openedWindowInstanceIds").size());
        assertEquals("Interaction produced an observable result; inspect before/after states for details.",
                diagnosis.get("probableCause").asText());
    }

    @Test
    void getDiagnosticsScopesToTheGivenIds() throws Exception {
        JsonNode global = content(call("get_diagnostics", "{}")).get("diagnostics");
        assertEquals(1, global.get("windows").size());
        // With no ids only the window list is filled; windowTree and targetState are null.
        assertTrue(global.get("windowTree").isNull());
        assertTrue(global.get("targetState").isNull());

        JsonNode scoped = content(call("get_diagnostics", "{" + MAIN + ",\"testId\":\"contacts.table\"}")).get("diagnostics");
        assertEquals("annuaire-main", scoped.at("/windowTree/windowInstanceId").asText());
        // For a table target, the table state sits under the target's properties.
        assertEquals("contactId", scoped.at("/targetState/properties/tableState/businessKeyName").asText());
    }
}
