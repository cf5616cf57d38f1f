/*
 * Builds frames whose content pane carries window metadata, and disposes every window afterwards.
 * Both steps go through SwingEdt, so Swing state is only touched on the event thread.
 */
package fr.zalvenex.mcpswing.runtime.service;

import fr.zalvenex.mcpswing.runtime.metadata.SwingUiMetadata;

import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/** Builds small tagged frames on the event thread and disposes every window after a test. */
final class TestWindows {
    private TestWindows() {
    }

    static JFrame frame(String definitionId, String instanceId, boolean visible, JComponent... children) {
        return SwingEdt.call(() -> {
            JFrame frame = new JFrame(instanceId);
            JPanel content = new JPanel(new FlowLayout());
            SwingUiMetadata.setWindowMetadata(content, definitionId, instanceId);
            frame.setContentPane(content);
            for (JComponent child : children) {
                content.add(child);
            }
            // pack makes the frame displayable even when visible is false, and the registry tests
            // rely on invisible frames still being listed.
            frame.pack();
            frame.setVisible(visible);
            return frame;
        });
    }

    static void disposeAll() {
        SwingEdt.run(() -> {
            // Window.getWindows covers every window in the JVM, including untagged AWT frames, so
            // no test leaks windows into the next.
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }
}
