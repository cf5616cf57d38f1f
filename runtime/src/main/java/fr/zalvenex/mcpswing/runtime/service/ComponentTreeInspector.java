/*
 * Builds a pruned ComponentNode tree for a window and computes the geometry that both tree and
 * state snapshots use. inspectWindow resolves the window's root inside SwingEdt.call and recurses
 * from there. Each node records metadata, type-specific properties and geometry. Children with no
 * test id, role, capabilities or kept descendants are dropped, so the tree keeps tagged components
 * and the containers leading to them.
 */
package fr.zalvenex.mcpswing.runtime.service;

import fr.zalvenex.mcpswing.runtime.metadata.SwingUiMetadata;
import fr.zalvenex.mcpswing.runtime.model.ComponentGeometry;
import fr.zalvenex.mcpswing.runtime.model.ComponentNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public final class ComponentTreeInspector {
    private final WindowRegistry windowRegistry;

    public ComponentTreeInspector(WindowRegistry windowRegistry) {
        this.windowRegistry = windowRegistry;
    }

    public ComponentNode inspectWindow(String windowInstanceId) {
        return SwingEdt.call(() -> inspectComponent(windowRegistry.rootComponent(windowRegistry.findWindow(windowInstanceId))));
    }

    /**
     * Makes no SwingEdt.call of its own; when reached through inspectWindow it already runs inside
     * one. The component passed in always gets a node, even if untagged; only its children are
     * filtered.
     */
    public ComponentNode inspectComponent(Component component) {
        Map<String, Object> properties = new LinkedHashMap<>();
        String testId = SwingUiMetadata.testId(component);
        String role = SwingUiMetadata.role(component);
        List<String> interactions = SwingUiMetadata.interactionCapabilities(component);
        // Metadata goes both into the node's fields and into properties, and empty or absent
        // values are left out of properties.
        if (!interactions.isEmpty()) {
            properties.put("interactionCapabilities", interactions);
        }
        String businessKey = SwingUiMetadata.businessKey(component);
        if (businessKey != null) {
            properties.put("businessKey", businessKey);
        }
        if (SwingUiMetadata.supportsContextMenu(component)) {
            properties.put("supportsContextMenu", true);
        }
        enrichProperties(component, properties);
        List<ComponentNode> children = new ArrayList<>();
        // Children are inspected before the filter runs, so an untagged panel holding a tagged
        // button is kept, with that button as its only child.
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                ComponentNode childNode = inspectComponent(child);
                if (isRelevant(childNode)) {
                    children.add(childNode);
                }
            }
        }
        return new ComponentNode(
                testId,
                role,
                component.getClass().getSimpleName(),
                component.isVisible(),
                component.isEnabled(),
                component.isShowing(),
                component.isFocusOwner(),
                SwingUiMetadata.windowDefinitionId(component),
                SwingUiMetadata.windowInstanceId(component),
                interactions,
                businessKey,
                geometryOf(component),
                properties,
                children);
    }

    private static boolean isRelevant(ComponentNode node) {
        return node.testId() != null
                || node.role() != null
                || !node.interactionCapabilities().isEmpty()
                || !node.children().isEmpty();
    }

    /**
     * Unlike ComponentStateReader, text components report under text here. Tables get counts plus
     * whatever TableStateReader adds, not a full table state.
     */
    private void enrichProperties(Component component, Map<String, Object> properties) {
        if (component instanceof JLabel label) {
            properties.put("text", label.getText());
        } else if (component instanceof AbstractButton button) {
            properties.put("text", button.getText());
        } else if (component instanceof JTextComponent textComponent) {
            properties.put("text", textComponent.getText());
            properties.put("editable", textComponent.isEditable());
        } else if (component instanceof JComboBox<?> comboBox) {
            properties.put("selectedValue", comboBox.getSelectedItem());
            properties.put("itemCount", comboBox.getItemCount());
        } else if (component instanceof JTable table) {
            properties.put("rowCount", table.getRowCount());
            properties.put("selectedRowCount", table.getSelectedRowCount());
            TableStateReader.enrichTableProperties(table, properties);
        }
    }

    /**
     * bounds stay relative to the parent, while the screen values come from getLocationOnScreen.
     * The click point is the centre using integer division, so a 101 by 40 component at screen
     * 200,300 gives 250,320. Zero-sized or non-showing components keep null screen values and are
     * not hittable.
     */
    public static ComponentGeometry geometryOf(Component component) {
        Rectangle bounds = component.getBounds();
        Integer screenX = null;
        Integer screenY = null;
        Integer clickX = null;
        Integer clickY = null;
        boolean hittable = false;
        if (component.isShowing() && bounds.width > 0 && bounds.height > 0) {
            // getLocationOnScreen throws IllegalComponentStateException when the component is not
            // showing. If that happens, the result has no screen values and is not hittable.
            try {
                Point screenLocation = component.getLocationOnScreen();
                screenX = screenLocation.x;
                screenY = screenLocation.y;
                clickX = screenLocation.x + (bounds.width / 2);
                clickY = screenLocation.y + (bounds.height / 2);
                hittable = isHittable(component);
            } catch (IllegalComponentStateException ignored) {
                hittable = false;
            }
        }
        return new ComponentGeometry(bounds.x, bounds.y, bounds.width, bounds.height, screenX, screenY, clickX, clickY, hittable);
    }

    /**
     * Checks whether a click at the centre would land on the component. The centre is converted to
     * window coordinates, and the deepest component there is accepted if it is the component
     * itself, a descendant or an ancestor. An unrelated overlapping component, or no window
     * ancestor, makes it unhittable.
     */
    private static boolean isHittable(Component component) {
        if (!component.isShowing() || component.getWidth() <= 0 || component.getHeight() <= 0) {
            return false;
        }
        Window window = SwingUtilities.getWindowAncestor(component);
        if (window == null) {
            return false;
        }
        Point pointInWindow = SwingUtilities.convertPoint(component, component.getWidth() / 2, component.getHeight() / 2, window);
        Component deepest = SwingUtilities.getDeepestComponentAt(window, pointInWindow.x, pointInWindow.y);
        return deepest != null
                && (deepest == component || SwingUtilities.isDescendingFrom(deepest, component) || SwingUtilities.isDescendingFrom(component, deepest));
    }
}
