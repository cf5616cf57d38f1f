/*
 * Detailed snapshot of one component: metadata, state flags, geometry, type-specific properties
 * and listener counts keyed by kind, such as action or mouse.
 */
package fr.zalvenex.mcpswing.runtime.model;

import java.util.List;
import java.util.Map;

public record ComponentState(String testId, String role, String swingClass, boolean visible, boolean enabled,
                             boolean showing, boolean focused, List<String> interactionCapabilities,
                             String businessKey, ComponentGeometry geometry, Map<String, Integer> listenerCounts,
                             Map<String, Object> properties) {
}
