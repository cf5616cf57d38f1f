/*
 * Error description: a code, a readable message and extra details by name.
 */
package fr.zalvenex.mcpswing.runtime.model;

import java.util.Map;

public record UiError(String code, String message, Map<String, Object> details) {
}
