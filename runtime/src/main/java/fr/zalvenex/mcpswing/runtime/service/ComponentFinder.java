/*
 * Finds a component inside one registered window by its test id. find resolves the window and its
 * root through WindowRegistry, then searches the tree depth-first inside SwingEdt.call. A miss
 * becomes a COMPONENT_NOT_FOUND error that carries both ids.
 */
package fr.zalvenex.mcpswing.runtime.service;

import fr.zalvenex.mcpswing.runtime.metadata.SwingUiMetadata;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Map;

public final class ComponentFinder {
    private final WindowRegistry windowRegistry;

    public ComponentFinder(WindowRegistry windowRegistry) {
        this.windowRegistry = windowRegistry;
    }

    /**
     * testId must be non-null, because the search calls equals on it and Map.of in the error path
     * rejects null values.
     */
    public Component find(String windowInstanceId, String testId) {
        return SwingEdt.call(() -> {
            Window window = windowRegistry.findWindow(windowInstanceId);
            Component root = windowRegistry.rootComponent(window);
            Component component = findRecursively(root, testId);
            if (component == null) {
                throw new SwingRuntimeException(
                        "COMPONENT_NOT_FOUND",
                        "No component found for testId " + testId + ".",
                        Map.of("windowInstanceId", windowInstanceId, "testId", testId));
            }
            return component;
        });
    }

    /**
     * Pre-order search: a node is checked before its children, which are visited in getComponents
     * order, so the first match wins when ids repeat.
     */
    private Component findRecursively(Component component, String testId) {
        if (testId.equals(SwingUiMetadata.testId(component))) {
            return component;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                Component found = findRecursively(child, testId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
