/*
 * Exercises WindowRegistry id resolution, lookup and listing against real frames built by
 * TestWindows. An untagged window gets "window@" plus its hex identity hash as both ids. Listing
 * keeps only displayable windows, sorted by definition id and then instance id, and an unknown id
 * raises WINDOW_NOT_FOUND. Windows are disposed after each test, so earlier frames never appear in
 * a later listing.
 */
package fr.zalvenex.mcpswing.runtime.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.zalvenex.mcpswing.runtime.metadata.SwingUiMetadata;
import fr.zalvenex.mcpswing.runtime.model.WindowRef;

import java.awt.Frame;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WindowRegistryTest {
    private final WindowRegistry registry = new WindowRegistry();

    @AfterEach
    void dispose() {
        TestWindows.disposeAll();
    }

    @Test
    void fallsBackToTheRootTestIdAndTheIdentityHash() {
        JFrame untagged = TestWindows.frame(null, null, false);
        String hashId = "window@" + Integer.toHexString(System.identityHashCode(untagged));
        assertEquals(hashId, registry.windowInstanceId(untagged));
        assertEquals(hashId, registry.windowDefinitionId(untagged));
        assertSame(untagged, registry.findWindow(hashId));

        // A tag on the content pane supplies the definition id for a window that has no window
        // metadata.
        SwingEdt.run(() -> SwingUiMetadata.tag((JComponent) untagged.getContentPane(), "settings.root", "panel"));
        assertEquals("settings.root", registry.windowDefinitionId(untagged));

        SwingRuntimeException missing = assertThrows(SwingRuntimeException.class, () -> registry.findWindow("gone"));
        assertEquals("WINDOW_NOT_FOUND", missing.error().code());
    }

    @Test
    void listsDisplayableWindowsByDefinitionThenInstance() {
        TestWindows.frame("b.def", "b-1", false);
        TestWindows.frame("c.def", "c-2", false);
        TestWindows.frame("a.def", "a-1", false);
        TestWindows.frame("c.def", "c-1", false);
        JFrame closed = TestWindows.frame("a.def", "a-0", false);
        // Disposing makes this frame non-displayable, so a-0 is left out even though it would sort
        // first.
        SwingEdt.run(closed::dispose);

        List<String> ids = registry.listWindows().stream().map(WindowRef::windowInstanceId).toList();
        // Definitions come first in order a.def, b.def, c.def, and within c.def instance c-1
        // precedes c-2.
        assertEquals(List.of("a-1", "b-1", "c-1", "c-2"), ids);
    }

    @Test
    void listsAndFindsPastAPlainAwtWindow() {
        // A plain AWT Frame carries no Swing metadata, so the registry must fall back to the hash
        // id rather than fail.
        Frame plain = SwingEdt.call(() -> {
            Frame frame = new Frame("plain");
            frame.pack();
            return frame;
        });
        JFrame tagged = TestWindows.frame("a.def", "a-1", false);
        String hashId = "window@" + Integer.toHexString(System.identityHashCode(plain));

        // The tagged frame comes first because its definition a.def sorts before the plain frame's
        // window@ definition id.
        assertEquals(List.of("a-1", hashId), registry.listWindows().stream().map(WindowRef::windowInstanceId).toList());
        assertSame(tagged, registry.findWindow("a-1"));
        assertSame(plain, registry.findWindow(hashId));
    }
}
