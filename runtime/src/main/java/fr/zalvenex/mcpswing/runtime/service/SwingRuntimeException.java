/*
 * Unchecked exception carrying a UiError built from a code, the same message and details; the
 * two-argument constructor supplies an empty details map.
 */
package fr.zalvenex.mcpswing.runtime.service;

import fr.zalvenex.mcpswing.runtime.model.UiError;

import java.util.Map;

public final class SwingRuntimeException extends RuntimeException {
    private final UiError error;

    public SwingRuntimeException(String code, String message) {
        this(code, message, Map.of());
    }

    public SwingRuntimeException(String code, String message, Map<String, Object> details) {
        super(message);
        this.error = new UiError(code, message, details);
    }

    public UiError error() {
        return error;
    }
}
