/*
 * Describes one window: its instance and definition ids, title, kind, and active, modal and
 * visible flags.
 */
package fr.zalvenex.mcpswing.runtime.model;

public record WindowRef(String windowInstanceId, String windowDefinitionId, String title, String kind,
                        boolean active, boolean modal, boolean visible) {
}
