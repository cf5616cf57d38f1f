/*
 * Targets a component by window instance and test id, with a mode, an action and its arguments.
 */
package fr.zalvenex.mcpswing.runtime.model;

import java.util.Map;

public record InteractionRequest(String windowInstanceId, String testId, InteractionMode mode, String action,
                                 Map<String, Object> arguments) {
}
