/*
 * Dispatches named agent actions to the Swing runtime, turns JSON parameters into typed arguments,
 * and wraps each runtime result in a map with a single key. Required string parameters are checked
 * before the runtime is reached, so a missing id fails with MISSING_ARGUMENT without touching the
 * UI. Every call logs its start and then one of three things: the encoded result, the error code
 * of a SwingRuntimeException, or a full stack trace for any other runtime exception. All failures
 * are rethrown unchanged for the caller to turn into a response.
 */
package fr.zalvenex.mcpswing.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.zalvenex.mcpswing.runtime.model.ComponentNode;
import fr.zalvenex.mcpswing.runtime.model.ComponentState;
import fr.zalvenex.mcpswing.runtime.model.InteractionDiagnosis;
import fr.zalvenex.mcpswing.runtime.model.InteractionResult;
import fr.zalvenex.mcpswing.runtime.model.TableState;
import fr.zalvenex.mcpswing.runtime.model.WindowRef;
import fr.zalvenex.mcpswing.runtime.service.SwingRuntime;
import fr.zalvenex.mcpswing.runtime.service.SwingRuntimeException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AgentActionHandler {
    /**
     * These identity values are reported only by ping and are fixed strings in this class.
     */
    private static final String SERVER_NAME = "swing-agent-http";
    private static final String SERVER_VERSION = "0.1.0";
    private static final String PROTOCOL_VERSION = "agent-http-v1";

    /**
     * Used only to convert the arguments and modes subtrees into plain Java collections.
     */
    private final ObjectMapper mapper;
    private final SwingRuntime runtime;

    public AgentActionHandler(ObjectMapper mapper, SwingRuntime runtime) {
        this.mapper = mapper;
        this.runtime = runtime;
    }

    /**
     * Each case pulls its own parameters in order, so the first missing field is the one reported.
     * For example, get_component with neither field reports windowInstanceId.
     */
    public Object call(String actionName, JsonNode paramsNode) {
        RuntimeLog.info("Agent action started: name=" + actionName + " params=" + summarizeNode(paramsNode));
        try {
            Object result = switch (actionName) {
                case "ping" -> ping();
                case "list_windows" -> listWindows();
                case "get_window_tree" -> getWindowTree(requiredString(paramsNode, "windowInstanceId"));
                case "get_component" -> getComponent(
                        requiredString(paramsNode, "windowInstanceId"),
                        requiredString(paramsNode, "testId"));
                case "read_component_state" -> readComponentState(
                        requiredString(paramsNode, "windowInstanceId"),
                        requiredString(paramsNode, "testId"));
                case "read_table_state" -> readTableState(
                        requiredString(paramsNode, "windowInstanceId"),
                        requiredString(paramsNode, "testId"));
                case "invoke_interaction" -> invokeInteraction(paramsNode);
                case "diagnose_interaction" -> diagnoseInteraction(paramsNode);
                // Unknown names are raised as a SwingRuntimeException so they take the warn branch
                // below rather than the crash branch.
                default -> throw new SwingRuntimeException("UNKNOWN_ACTION", "Unknown agent action: " + actionName + ".");
            };
            // The result is encoded only for this log line; the raw object is still what the
            // caller receives.
            RuntimeLog.info("Agent action succeeded: name=" + actionName
                    + " result=" + RuntimeLog.summarize(StructuredDataEncoder.encode(result)));
            return result;
        } catch (SwingRuntimeException exception) {
            RuntimeLog.warn("Agent action failed: name=" + actionName
                    + " code=" + exception.error().code()
                    + " message=" + RuntimeLog.summarize(exception.error().message()));
            throw exception;
        } catch (RuntimeException exception) {
            RuntimeLog.error("Agent action crashed: name=" + actionName + " params=" + summarizeNode(paramsNode), exception);
            throw exception;
        }
    }

    private Object ping() {
        // A LinkedHashMap keeps the reply keys in a stable order; logFile is whatever path the log
        // reports at call time.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("status", "ok");
        result.put("serverName", SERVER_NAME);
        result.put("serverVersion", SERVER_VERSION);
        result.put("protocolVersion", PROTOCOL_VERSION);
        result.put("logFile", RuntimeLog.currentLogFilePath());
        return result;
    }

    private Object listWindows() {
        List<WindowRef> windows = runtime.listWindows();
        // Map.of rejects null values, so a null from the runtime would fail in these wrappers as a
        // NullPointerException and be logged as a crash.
        return Map.of("windows", windows);
    }

    private Object getWindowTree(String windowInstanceId) {
        ComponentNode tree = runtime.getWindowTree(windowInstanceId);
        return Map.of("windowTree", tree);
    }

    private Object getComponent(String windowInstanceId, String testId) {
        ComponentNode component = runtime.getComponent(windowInstanceId, testId);
        return Map.of("component", component);
    }

    private Object readComponentState(String windowInstanceId, String testId) {
        ComponentState state = runtime.readComponentState(windowInstanceId, testId);
        return Map.of("componentState", state);
    }

    private Object readTableState(String windowInstanceId, String testId) {
        TableState state = runtime.readTableState(windowInstanceId, testId);
        return Map.of("tableState", state);
    }

    private Object invokeInteraction(JsonNode paramsNode) {
        String windowInstanceId = requiredString(paramsNode, "windowInstanceId");
        String testId = requiredString(paramsNode, "testId");
        // The mode falls back to "semantic" only when the field is absent or JSON null; an empty
        // string is passed through as is.
        String mode = string(paramsNode, "mode", "semantic");
        String action = requiredString(paramsNode, "action");
        Map<String, Object> arguments = object(paramsNode, "arguments");
        InteractionResult result = runtime.invokeInteraction(windowInstanceId, testId, mode, action, arguments);
        return Map.of("interactionResult", result);
    }

    private Object diagnoseInteraction(JsonNode paramsNode) {
        String windowInstanceId = requiredString(paramsNode, "windowInstanceId");
        String testId = requiredString(paramsNode, "testId");
        String action = requiredString(paramsNode, "action");
        Map<String, Object> arguments = object(paramsNode, "arguments");
        // An absent or null modes field becomes an empty list rather than null.
        List<String> modes = stringList(paramsNode, "modes");
        InteractionDiagnosis diagnosis = runtime.diagnoseInteraction(windowInstanceId, testId, action, arguments, modes);
        return Map.of("diagnosis", diagnosis);
    }

    /**
     * Blank counts as missing. Because string uses asText, a numeric id such as 42 is accepted as
     * "42", while an object or array value gives an empty text and is rejected as missing.
     */
    private String requiredString(JsonNode node, String fieldName) {
        String value = string(node, fieldName, null);
        if (value == null || value.isBlank()) {
            throw new SwingRuntimeException("MISSING_ARGUMENT", "Missing required argument: " + fieldName + ".");
        }
        return value;
    }

    /**
     * Returns the default when the node is null or missing, or when the field is absent or JSON
     * null. Otherwise it returns the field's text form.
     */
    private String string(JsonNode node, String fieldName, String defaultValue) {
        if (node == null || node.isMissingNode() || node.get(fieldName) == null || node.get(fieldName).isNull()) {
            return defaultValue;
        }
        return node.get(fieldName).asText();
    }

    private Map<String, Object> object(JsonNode node, String fieldName) {
        if (node == null || node.get(fieldName) == null || node.get(fieldName).isNull()) {
            return Map.of();
        }
        // Jackson's convertValue throws IllegalArgumentException when the value is not an object,
        // for example a string, and call then logs that as a crash.
        return mapper.convertValue(node.get(fieldName), new TypeReference<>() {
        });
    }

    private List<String> stringList(JsonNode node, String fieldName) {
        if (node == null || node.get(fieldName) == null || node.get(fieldName).isNull()) {
            return List.of();
        }
        // A single string instead of an array makes convertValue throw here, which also takes
        // call's crash branch.
        return mapper.convertValue(node.get(fieldName), new TypeReference<>() {
        });
    }

    /**
     * Absent or null params are logged as "{}" so log lines keep one shape; anything else is
     * shortened through RuntimeLog.summarize.
     */
    private static String summarizeNode(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return "{}";
        }
        return RuntimeLog.summarize(node.toString());
    }
}
