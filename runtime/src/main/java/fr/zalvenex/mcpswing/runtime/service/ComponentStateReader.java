/*
 * Captures a detailed ComponentState for one component inside SwingEdt.call. It gathers
 * type-specific properties, the context-menu flag, listener counts and the metadata from
 * SwingUiMetadata. Geometry comes from ComponentTreeInspector and table data from
 * TableStateReader.
 */
package fr.zalvenex.mcpswing.runtime.service;

import fr.zalvenex.mcpswing.runtime.metadata.SwingUiMetadata;
import fr.zalvenex.mcpswing.runtime.model.ComponentState;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

public final class ComponentStateReader {
    public ComponentState read(Component component) {
        return SwingEdt.call(() -> {
            Map<String, Object> properties = new LinkedHashMap<>();
            // The branches are exclusive, so only the first matching type contributes. Text
            // components report their text under value rather than text, unlike the tree
            // inspector.
            if (component instanceof JLabel label) {
                properties.put("text", label.getText());
            } else if (component instanceof AbstractButton button) {
                properties.put("text", button.getText());
            } else if (component instanceof JTextComponent textComponent) {
                properties.put("value", textComponent.getText());
                properties.put("editable", textComponent.isEditable());
            } else if (component instanceof JComboBox<?> comboBox) {
                // The selected item is stored as the object itself, not a string, and is null when
                // nothing is selected.
                properties.put("selectedValue", comboBox.getSelectedItem());
                properties.put("itemCount", comboBox.getItemCount());
            } else if (component instanceof JTable table) {
                properties.put("tableState", TableStateReader.read(table));
            }
            if (component instanceof JComponent jComponent) {
                // The raw stored value is copied, so the key appears only when set, even if the
                // value is not a Boolean.
                Object supportsContextMenu = jComponent.getClientProperty(SwingUiMetadata.SUPPORTS_CONTEXT_MENU);
                if (supportsContextMenu != null) {
                    properties.put("supportsContextMenu", supportsContextMenu);
                }
            }
            // Counts the registered listeners of each kind, in insertion order. The diagnoser
            // reads the action and mouse counts to judge whether anything can react.
            Map<String, Integer> listenerCounts = new LinkedHashMap<>();
            listenerCounts.put("mouse", component.getListeners(MouseListener.class).length);
            listenerCounts.put("key", component.getListeners(KeyListener.class).length);
            listenerCounts.put("focus", component.getListeners(FocusListener.class).length);
            // Buttons report action listeners through getActionListeners; other components use the
            // generic getListeners lookup.
            if (component instanceof AbstractButton button) {
                listenerCounts.put("action", button.getActionListeners().length);
            } else {
                listenerCounts.put("action", component.getListeners(ActionListener.class).length);
            }
            // List.copyOf makes the capability list unmodifiable in the snapshot.
            return new ComponentState(
                    SwingUiMetadata.testId(component),
                    SwingUiMetadata.role(component),
                    component.getClass().getSimpleName(),
                    component.isVisible(),
                    component.isEnabled(),
                    component.isShowing(),
                    component.isFocusOwner(),
                    List.copyOf(SwingUiMetadata.interactionCapabilities(component)),
                    SwingUiMetadata.businessKey(component),
                    ComponentTreeInspector.geometryOf(component),
                    listenerCounts,
                    properties);
        });
    }
}
