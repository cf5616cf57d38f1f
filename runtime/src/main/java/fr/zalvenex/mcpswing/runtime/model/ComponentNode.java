/*
 * One node of an inspected component tree. It holds metadata, Swing state flags, geometry,
 * type-specific properties and the child nodes kept by the inspector's relevance filter.
 */
package fr.zalvenex.mcpswing.runtime.model;

import java.util.List;
import java.util.Map;

public record ComponentNode(String testId, String role, String swingClass, boolean visible, boolean enabled,
                            boolean showing, boolean focused, String windowDefinitionId, String windowInstanceId,
                            List<String> interactionCapabilities, String businessKey, ComponentGeometry geometry,
                            Map<String, Object> properties, List<ComponentNode> children) {
}
