/*
 * Outcome of one interaction: mode, status, message, observed effects, and the ids of window
 * instances opened or closed.
 */
package fr.zalvenex.mcpswing.runtime.model;

import java.util.List;

public record InteractionResult(InteractionMode mode, String status, String message, List<String> observedEffects,
                                List<String> openedWindowInstanceIds, List<String> closedWindowInstanceIds) {
}
