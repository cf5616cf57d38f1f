/*
 * Exposes Swing inspection and interaction operations as MCP tools: tools() publishes each tool's
 * name, description and JSON Schema of arguments, and call() pulls the arguments out of the JSON
 * tree and forwards them to SwingRuntime or AppLifecycleManager. Every result has the same shape:
 * a one-item text content list, structuredContent passed through StructuredDataEncoder.encode, and
 * an isError flag. Failures raised as SwingRuntimeException, including missing arguments and
 * unknown tool names, become isError results carrying the error object, while any other exception
 * is logged and rethrown. The names listed in tools() and the cases in call() must match, or a
 * listed tool fails as UNKNOWN_TOOL.
 */
package fr.zalvenex.mcpswing.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.zalvenex.mcpswing.runtime.model.ComponentNode;
import fr.zalvenex.mcpswing.runtime.model.ComponentState;
import fr.zalvenex.mcpswing.runtime.model.DiagnosticsSnapshot;
import fr.zalvenex.mcpswing.runtime.model.InteractionDiagnosis;
import fr.zalvenex.mcpswing.runtime.model.InteractionResult;
import fr.zalvenex.mcpswing.runtime.model.TableState;
import fr.zalvenex.mcpswing.runtime.model.WindowRef;
import fr.zalvenex.mcpswing.runtime.service.SwingRuntime;
import fr.zalvenex.mcpswing.runtime.service.SwingRuntimeException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class McpToolHandler {
    private final ObjectMapper mapper;
    private final SwingRuntime runtime;
    /**
     * Created here rather than passed in, so each handler owns its own lifecycle manager for the
     * launch tool.
     */
    private final AppLifecycleManager appLifecycleManager;

    public McpToolHandler(ObjectMapper mapper, SwingRuntime runtime) {
        this.mapper = mapper;
        this.runtime = runtime;
        this.appLifecycleManager = new AppLifecycleManager();
    }

    /**
     * Builds a fresh list on every call, and the French descriptions are sent to clients as
     * written. The schemas declare no required list, so required arguments are enforced only by
     * requiredString inside call. The tool order is fixed by List.of, but property order inside
     * each Map.of is unspecified.
     */
    public List<Map<String, Object>> tools() {
        return List.of(
                tool("ping", "Verifie que le serveur MCP Swing repond.",
                        objectSchema(Map.of())),
                tool("launch_demo_app", "Lance l'application Swing de demonstration dans le meme process que le serveur MCP.",
                        objectSchema(Map.of(
                                "appMainClass", optionalStringProperty("Classe main Java a lancer. Par defaut: demo annuaire v2.")
                        ))),
                tool("list_windows", "Liste les fenetres Swing ouvertes et identifiables.",
                        objectSchema(Map.of())),
                tool("get_window_tree", "Retourne l'arbre semantique filtre d'une fenetre.",
                        objectSchema(Map.of(
                                "windowInstanceId", stringProperty("Identifiant runtime de la fenetre cible.")
                        ))),
                tool("get_component", "Retourne le noeud semantique d'un composant cible.",
                        objectSchema(Map.of(
                                "windowInstanceId", stringProperty("Identifiant runtime de la fenetre cible."),
                                "testId", stringProperty("testId stable du composant cible.")
                        ))),
                tool("read_component_state", "Lit l'etat semantique d'un composant.",
                        objectSchema(Map.of(
                                "windowInstanceId", stringProperty("Identifiant runtime de la fenetre cible."),
                                "testId", stringProperty("testId stable du composant cible.")
                        ))),
                tool("read_table_state", "Lit l'etat complet d'une JTable testable.",
                        objectSchema(Map.of(
                                "windowInstanceId", stringProperty("Identifiant runtime de la fenetre cible."),
                                "testId", stringProperty("testId stable de la table.")
                        ))),
                tool("invoke_interaction", "Declenche une interaction semantique, evenementielle ou physique.",
                        objectSchema(Map.of(
                                "windowInstanceId", stringProperty("Identifiant runtime de la fenetre cible."),
                                "testId", stringProperty("testId stable du composant cible."),
                                "mode", enumProperty("Mode d'interaction.", List.of("semantic", "event", "physical")),
                                "action", stringProperty("Action logique a declencher."),
                                "arguments", mapProperty("Arguments specifiques a l'action.")
                        ))),
                tool("diagnose_interaction", "Compare plusieurs couches d'interaction pour expliquer pourquoi une action ne produit pas l'effet attendu.",
                        objectSchema(Map.of(
                                "windowInstanceId", stringProperty("Identifiant runtime de la fenetre cible."),
                                "testId", stringProperty("testId stable du composant cible."),
                                "action", stringProperty("Action logique a diagnostiquer."),
                                "arguments", mapProperty("Arguments specifiques a l'action."),
                                "modes", arrayOfStringsProperty("Modes a comparer.")
                        ))),
                tool("get_diagnostics", "Retourne un snapshot de diagnostic d'une fenetre ou d'un composant.",
                        objectSchema(Map.of(
                                "windowInstanceId", optionalStringProperty("Identifiant runtime de la fenetre cible."),
                                "testId", optionalStringProperty("testId stable du composant cible.")
                        )))
        );
    }

    /**
     * argumentsNode comes from params.path("arguments"), so it may be a missing node when the
     * client sends none; the helpers below then fall back to their defaults. Example:
     * get_component with {"windowInstanceId":"w1"} passes the first requiredString, then the
     * testId check throws MISSING_ARGUMENT, and the caller receives an isError result whose
     * structuredContent holds that code and message.
     */
    public Map<String, Object> call(String toolName, JsonNode argumentsNode) {
        RuntimeLog.info("Tool call started: name=" + toolName + " args=" + summarizeArguments(argumentsNode));
        try {
            Map<String, Object> result = switch (toolName) {
                case "ping" -> toolSuccess("mcp-swing is alive.", Map.of("status", "ok"));
                case "launch_demo_app" -> launchDemoApp(string(argumentsNode, "appMainClass", null));
                case "list_windows" -> listWindows();
                case "get_window_tree" -> getWindowTree(requiredString(argumentsNode, "windowInstanceId"));
                case "get_component" -> getComponent(requiredString(argumentsNode, "windowInstanceId"),
                        requiredString(argumentsNode, "testId"));
                case "read_component_state" -> readComponentState(requiredString(argumentsNode, "windowInstanceId"),
                        requiredString(argumentsNode, "testId"));
                case "read_table_state" -> readTableState(requiredString(argumentsNode, "windowInstanceId"),
                        requiredString(argumentsNode, "testId"));
                case "invoke_interaction" -> invokeInteraction(argumentsNode);
                case "diagnose_interaction" -> diagnoseInteraction(argumentsNode);
                case "get_diagnostics" -> getDiagnostics(argumentsNode);
                // Unknown names take the same error path as runtime failures, so the client sees
                // an isError result instead of a JSON-RPC error.
                default -> throw new SwingRuntimeException("UNKNOWN_TOOL", "Unknown tool: " + toolName);
            };
            RuntimeLog.info("Tool call succeeded: name=" + toolName + " summary=" + summarizeResult(result));
            return result;
        } catch (SwingRuntimeException exception) {
            RuntimeLog.warn("Tool call failed with runtime error: name=" + toolName + " code=" + exception.error().code()
                    + " message=" + RuntimeLog.summarize(exception.error().message()));
            // The error object is converted to a plain map so StructuredDataEncoder.encode
            // receives the same kind of input as on success.
            return toolError(exception.error().message(),
                    mapper.convertValue(exception.error(), new TypeReference<Map<String, Object>>() {
                    }));
        } catch (Exception exception) {
            // Rethrown so McpStdioServer.handle turns it into a JSON-RPC error reply carrying the
            // exception message.
            RuntimeLog.error("Tool call crashed: name=" + toolName + " args=" + summarizeArguments(argumentsNode), exception);
            throw exception;
        }
    }

    private Map<String, Object> listWindows() {
        List<WindowRef> windows = runtime.listWindows();
        // The text carries the count, so two open windows give "2 window(s) found."
        return toolSuccess(windows.size() + " window(s) found.", Map.of("windows", windows));
    }

    private Map<String, Object> launchDemoApp(String appMainClass) {
        Map<String, Object> launchResult = appLifecycleManager.launch(appMainClass);
        // String.valueOf turns a missing status into "null", so every status other than
        // "launched", missing included, is reported as already running.
        String status = String.valueOf(launchResult.get("status"));
        String text = "launched".equals(status) ? "Application launched." : "Application was already running.";
        return toolSuccess(text, Map.of("launch", launchResult));
    }

    private Map<String, Object> getWindowTree(String windowInstanceId) {
        ComponentNode tree = runtime.getWindowTree(windowInstanceId);
        return toolSuccess("Window tree loaded for " + windowInstanceId + ".", Map.of("windowTree", tree));
    }

    private Map<String, Object> getComponent(String windowInstanceId, String testId) {
        ComponentNode component = runtime.getComponent(windowInstanceId, testId);
        return toolSuccess("Component " + testId + " loaded.", Map.of("component", component));
    }

    private Map<String, Object> readComponentState(String windowInstanceId, String testId) {
        ComponentState state = runtime.readComponentState(windowInstanceId, testId);
        return toolSuccess("State read for " + testId + ".", Map.of("componentState", state));
    }

    private Map<String, Object> readTableState(String windowInstanceId, String testId) {
        TableState state = runtime.readTableState(windowInstanceId, testId);
        return toolSuccess("Table state read for " + testId + ".", Map.of("tableState", state));
    }

    private Map<String, Object> invokeInteraction(JsonNode argumentsNode) {
        String windowInstanceId = requiredString(argumentsNode, "windowInstanceId");
        String testId = requiredString(argumentsNode, "testId");
        // mode defaults to "semantic" when absent or JSON null, and any other value goes to the
        // runtime unchecked, since the enum exists only in the published schema.
        String mode = string(argumentsNode, "mode", "semantic");
        String action = requiredString(argumentsNode, "action");
        // Absent or null arguments become an empty map, so the runtime never receives null here.
        Map<String, Object> arguments = object(argumentsNode, "arguments");
        InteractionResult result = runtime.invokeInteraction(windowInstanceId, testId, mode, action, arguments);
        String text = "Interaction " + action + " executed in " + mode + " mode with status " + result.status() + ".";
        return toolSuccess(text, Map.of("interactionResult", result));
    }

    private Map<String, Object> diagnoseInteraction(JsonNode argumentsNode) {
        String windowInstanceId = requiredString(argumentsNode, "windowInstanceId");
        String testId = requiredString(argumentsNode, "testId");
        String action = requiredString(argumentsNode, "action");
        Map<String, Object> arguments = object(argumentsNode, "arguments");
        // An absent or null modes field becomes an empty list; choosing modes in that case is left
        // to the runtime.
        List<String> modes = stringList(argumentsNode, "modes");
        InteractionDiagnosis diagnosis = runtime.diagnoseInteraction(windowInstanceId, testId, action, arguments, modes);
        return toolSuccess("Diagnostic completed for " + testId + ".", Map.of("diagnosis", diagnosis));
    }

    /**
     * Both identifiers are optional and reach the runtime as null when absent, so the snapshot
     * scope is decided there.
     */
    private Map<String, Object> getDiagnostics(JsonNode argumentsNode) {
        String windowInstanceId = string(argumentsNode, "windowInstanceId", null);
        String testId = string(argumentsNode, "testId", null);
        DiagnosticsSnapshot diagnostics = runtime.diagnostics(windowInstanceId, testId);
        return toolSuccess("Diagnostics snapshot collected.", Map.of("diagnostics", diagnostics));
    }

    /**
     * A LinkedHashMap keeps name, description and inputSchema in that order in the listing.
     */
    private Map<String, Object> tool(String name, String description, Map<String, Object> inputSchema) {
        Map<String, Object> tool = new LinkedHashMap<>();
        tool.put("name", name);
        tool.put("description", description);
        tool.put("inputSchema", inputSchema);
        return tool;
    }

    /**
     * Matches toolError except for isError, so clients read both outcomes the same way.
     */
    private Map<String, Object> toolSuccess(String text, Map<String, Object> structuredContent) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("content", List.of(Map.of("type", "text", "text", text)));
        result.put("structuredContent", StructuredDataEncoder.encode(structuredContent));
        result.put("isError", false);
        return result;
    }

    private Map<String, Object> toolError(String text, Map<String, Object> structuredContent) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("content", List.of(Map.of("type", "text", "text", text)));
        result.put("structuredContent", StructuredDataEncoder.encode(structuredContent));
        result.put("isError", true);
        return result;
    }

    /**
     * additionalProperties false only tells clients not to send unlisted keys; call itself ignores
     * extra keys.
     */
    private static Map<String, Object> objectSchema(Map<String, Object> properties) {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        schema.put("additionalProperties", false);
        return schema;
    }

    private static Map<String, Object> stringProperty(String description) {
        return Map.of("type", "string", "description", description);
    }

    /**
     * Allowing null lets a client send an explicit null, which string() treats like an absent
     * field and replaces with the default.
     */
    private static Map<String, Object> optionalStringProperty(String description) {
        return Map.of("type", List.of("string", "null"), "description", description);
    }

    private static Map<String, Object> enumProperty(String description, List<String> values) {
        Map<String, Object> property = new LinkedHashMap<>();
        property.put("type", "string");
        property.put("description", description);
        property.put("enum", values);
        return property;
    }

    /**
     * Open object for free-form action arguments, which object() converts to a map without
     * checking its keys.
     */
    private static Map<String, Object> mapProperty(String description) {
        Map<String, Object> property = new LinkedHashMap<>();
        property.put("type", "object");
        property.put("description", description);
        property.put("additionalProperties", true);
        return property;
    }

    /**
     * Used only for the modes list that stringList converts.
     */
    private static Map<String, Object> arrayOfStringsProperty(String description) {
        Map<String, Object> property = new LinkedHashMap<>();
        property.put("type", "array");
        property.put("description", description);
        property.put("items", Map.of("type", "string"));
        return property;
    }

    /**
     * Rejects absent, null, empty and whitespace-only values alike, for example "  ", with
     * MISSING_ARGUMENT naming the field. Non-string scalars pass as their text, so 5 becomes "5".
     */
    private String requiredString(JsonNode node, String fieldName) {
        String value = string(node, fieldName, null);
        if (value == null || value.isBlank()) {
            throw new SwingRuntimeException("MISSING_ARGUMENT", "Missing required argument: " + fieldName + ".");
        }
        return value;
    }

    /**
     * Returns the default for a null or missing node, an absent field or a JSON null; any other
     * value is read through asText.
     */
    private String string(JsonNode node, String fieldName, String defaultValue) {
        if (node == null || node.isMissingNode() || node.get(fieldName) == null || node.get(fieldName).isNull()) {
            return defaultValue;
        }
        return node.get(fieldName).asText();
    }

    /**
     * A value that is not an object makes convertValue throw IllegalArgumentException, which is
     * not a SwingRuntimeException and so is rethrown by call.
     */
    private Map<String, Object> object(JsonNode node, String fieldName) {
        if (node == null || node.get(fieldName) == null || node.get(fieldName).isNull()) {
            return Map.of();
        }
        return mapper.convertValue(node.get(fieldName), new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * Same defaults as object(), with an empty list for an absent or null field; elements are
     * converted to strings by the mapper.
     */
    private List<String> stringList(JsonNode node, String fieldName) {
        if (node == null || node.get(fieldName) == null || node.get(fieldName).isNull()) {
            return List.of();
        }
        return mapper.convertValue(node.get(fieldName), new TypeReference<List<String>>() {
        });
    }

    /**
     * Falls back to "{}" for absent or null arguments, or when RuntimeLog.summarize yields a null
     * or blank text, so the log line never shows an empty value.
     */
    private String summarizeArguments(JsonNode argumentsNode) {
        if (argumentsNode == null || argumentsNode.isMissingNode() || argumentsNode.isNull()) {
            return "{}";
        }
        String summary = RuntimeLog.summarize(argumentsNode.toString());
        return summary == null || summary.isBlank() ? "{}" : summary;
    }

    /**
     * Reads the three keys that toolSuccess and toolError always set, for the success log line in
     * call.
     */
    private String summarizeResult(Map<String, Object> result) {
        Object content = result.get("content");
        Object isError = result.get("isError");
        Object structuredContent = result.get("structuredContent");
        return "isError=" + isError + " content=" + RuntimeLog.summarize(content)
                + " structuredContent=" + RuntimeLog.summarize(structuredContent);
    }
}
