/*
 * Enumerates the application's displayable windows and gives each an instance ID and a definition
 * ID, read from metadata on the window's content pane with generated fallbacks. Enumeration runs
 * on the event thread through SwingEdt.call. Listing is sorted by definition ID and then by
 * instance ID, and findWindow resolves an instance ID back to its window.
 */
package fr.zalvenex.mcpswing.runtime.service;

import fr.zalvenex.mcpswing.runtime.metadata.SwingUiMetadata;
import fr.zalvenex.mcpswing.runtime.model.WindowRef;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

public final class WindowRegistry {
    public List<WindowRef> listWindows() {
        // Windows without a definition ID sort last, and ties are broken by instance ID, so
        // windows of the same definition keep a repeatable order.
        return SwingEdt.call(() -> windows().stream()
            .map(this::toWindowRef)
            .sorted(Comparator.comparing(WindowRef::windowDefinitionId, Comparator.nullsLast(String::compareTo))
                .thenComparing(WindowRef::windowInstanceId))
            .toList());
    }

    /**
     * Returns the first displayable window whose ID matches, or throws WINDOW_NOT_FOUND with the
     * ID in the details.
     */
    public Window findWindow(String windowInstanceId) {
        return SwingEdt.call(() -> windows().stream()
            .filter(window -> windowInstanceId.equals(windowInstanceId(window)))
            .findFirst()
            .orElseThrow(() -> new SwingRuntimeException(
                "WINDOW_NOT_FOUND",
                "No window found for windowInstanceId " + windowInstanceId + ".",
                Map.of("windowInstanceId", windowInstanceId)
            )));
    }

    /**
     * Metadata is read from the content pane, so only windows with a root pane and a JComponent
     * content pane are accepted.
     */
    public JComponent rootComponent(Window window) {
        if (window instanceof RootPaneContainer rootPaneContainer && rootPaneContainer.getContentPane() instanceof JComponent component) {
            return component;
        }
        throw new SwingRuntimeException("WINDOW_NOT_SUPPORTED", "Unsupported window type: " + window.getClass().getName());
    }

    public String windowInstanceId(Window window) {
        Component root = metadataRoot(window);
        String value = SwingUiMetadata.windowInstanceId(root);
        // Blank or missing metadata falls back to the identity-hash ID.
        return value == null || value.isBlank() ? fallbackWindowId(window) : value;
    }

    public String windowDefinitionId(Window window) {
        Component root = metadataRoot(window);
        String value = SwingUiMetadata.windowDefinitionId(root);
        if (value != null && !value.isBlank()) {
            return value;
        }
        // Without a definition ID the root's test ID is used, then the identity-hash ID.
        String fallbackTestId = SwingUiMetadata.testId(root);
        return fallbackTestId == null || fallbackTestId.isBlank() ? fallbackWindowId(window) : fallbackTestId;
    }

    /**
     * A window without a root pane, such as a plain AWT frame, carries no metadata: the readers see
     * the window itself as untagged, so it takes the generated IDs instead of failing the listing.
     */
    private static Component metadataRoot(Window window) {
        return window instanceof RootPaneContainer rootPaneContainer ? rootPaneContainer.getContentPane() : window;
    }

    private List<Window> windows() {
        List<Window> windows = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            // Window.getWindows still returns disposed windows; isDisplayable leaves them out.
            if (window.isDisplayable()) {
                windows.add(window);
            }
        }
        return windows;
    }

    private WindowRef toWindowRef(Window window) {
        return new WindowRef(
            windowInstanceId(window),
            windowDefinitionId(window),
            titleOf(window),
            window.getClass().getSimpleName(),
            window.isActive(),
            window instanceof Dialog dialog && dialog.isModal(),
            window.isVisible()
        );
    }

    private static String titleOf(Window window) {
        if (window instanceof Frame frame && frame.getTitle() != null && !frame.getTitle().isBlank()) {
            return frame.getTitle();
        }
        if (window instanceof Dialog dialog && dialog.getTitle() != null && !dialog.getTitle().isBlank()) {
            return dialog.getTitle();
        }
        // Frames and dialogs with a blank or missing title fall back to the window name, then to
        // the simple class name.
        return window.getName() != null ? window.getName() : window.getClass().getSimpleName();
    }

    private static String fallbackWindowId(Window window) {
        // The identity hash is written in hex: a hash of 305419896 gives window@12345678. It stays
        // fixed for the window's lifetime.
        return "window@" + Integer.toHexString(System.identityHashCode(window));
    }
}
