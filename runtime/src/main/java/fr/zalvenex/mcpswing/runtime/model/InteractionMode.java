/*
 * Ways to dispatch an interaction. from trims and upper-cases its input, maps null to SEMANTIC,
 * and valueOf rejects unknown names.
 */
package fr.zalvenex.mcpswing.runtime.model;

public enum InteractionMode {
    SEMANTIC,
    EVENT,
    PHYSICAL;

    public static InteractionMode from(String value) {
        return value == null ? SEMANTIC : InteractionMode.valueOf(value.trim().toUpperCase());
    }
}
