/*
 * Attaches and reads test metadata stored as Swing client properties under the ui.* keys. tag and
 * the set methods write onto a JComponent. The readers accept any Component and treat a
 * non-JComponent or a missing key as absent, returning null, false or an empty list. Every reader
 * goes through clientProperty, and the string readers convert whatever is stored with toString.
 */
package fr.zalvenex.mcpswing.runtime.metadata;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;

public final class SwingUiMetadata {
    public static final String TEST_ID = "ui.testId";
    public static final String ROLE = "ui.role";
    public static final String INTERACTIONS = "ui.interactions";
    public static final String BUSINESS_KEY = "ui.businessKey";
    public static final String WINDOW_DEFINITION_ID = "ui.windowDefinitionId";
    public static final String WINDOW_INSTANCE_ID = "ui.windowInstanceId";
    public static final String INTERACTION_ID = "ui.interactionId";
    public static final String SUPPORTS_CONTEXT_MENU = "ui.supportsContextMenu";

    private SwingUiMetadata() {
    }

    /**
     * Writes the test id three ways: as the component name, as the TEST_ID property and as the
     * accessible name. The role is also reused as the accessible description. It returns the same
     * component so a constructor call can be wrapped inline.
     */
    public static <T extends JComponent> T tag(T component, String testId, String role, String... interactionCapabilities) {
        component.setName(testId);
        component.putClientProperty(TEST_ID, testId);
        component.putClientProperty(ROLE, role);
        // List.of copies the varargs into an unmodifiable list and throws NullPointerException if
        // any capability is null. With no capabilities the stored list is empty.
        component.putClientProperty(INTERACTIONS, List.of(interactionCapabilities));
        if (component.getAccessibleContext() != null) {
            component.getAccessibleContext().setAccessibleName(testId);
            component.getAccessibleContext().setAccessibleDescription(role);
        }
        return component;
    }

    /**
     * Storing null through putClientProperty removes the key, so passing null to any setter clears
     * that value.
     */
    public static void setWindowMetadata(JComponent component, String windowDefinitionId, String windowInstanceId) {
        component.putClientProperty(WINDOW_DEFINITION_ID, windowDefinitionId);
        component.putClientProperty(WINDOW_INSTANCE_ID, windowInstanceId);
    }

    public static void setInteractionId(JComponent component, String interactionId) {
        component.putClientProperty(INTERACTION_ID, interactionId);
    }

    public static void setBusinessKey(JComponent component, String businessKey) {
        component.putClientProperty(BUSINESS_KEY, businessKey);
    }

    /**
     * The value is autoboxed to Boolean, the only type supportsContextMenu accepts.
     */
    public static void setSupportsContextMenu(JComponent component, boolean supportsContextMenu) {
        component.putClientProperty(SUPPORTS_CONTEXT_MENU, supportsContextMenu);
    }

    public static String testId(Component component) {
        return stringProperty(component, TEST_ID);
    }

    public static String role(Component component) {
        return stringProperty(component, ROLE);
    }

    public static String businessKey(Component component) {
        return stringProperty(component, BUSINESS_KEY);
    }

    public static String windowDefinitionId(Component component) {
        return stringProperty(component, WINDOW_DEFINITION_ID);
    }

    public static String windowInstanceId(Component component) {
        return stringProperty(component, WINDOW_INSTANCE_ID);
    }

    public static String interactionId(Component component) {
        return stringProperty(component, INTERACTION_ID);
    }

    public static boolean supportsContextMenu(Component component) {
        Object value = clientProperty(component, SUPPORTS_CONTEXT_MENU);
        // Only a stored true Boolean yields true; a missing key, false or a value of any other
        // type reads as false.
        return value instanceof Boolean bool && bool;
    }

    /**
     * Accepts a List, as tag stores it, or a String array, and renders each element with
     * String.valueOf, so a null element becomes the text null. Anything else gives an empty list,
     * never null.
     */
    public static List<String> interactionCapabilities(Component component) {
        Object property = clientProperty(component, INTERACTIONS);
        if (property instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        if (property instanceof String[] array) {
            return Arrays.stream(array).map(String::valueOf).collect(Collectors.toList());
        }
        return List.of();
    }

    private static String stringProperty(Component component, String key) {
        Object value = clientProperty(component, key);
        // A non-string value such as a Boolean comes back as its toString text.
        return value == null ? null : value.toString();
    }

    private static Object clientProperty(Component component, String key) {
        // Plain AWT components carry no client properties, so every reader treats them as
        // untagged.
        return component instanceof JComponent jComponent ? jComponent.getClientProperty(key) : null;
    }
}
