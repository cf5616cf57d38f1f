/*
 * Checks the probable cause that diagnoseInteraction names, for a disabled button tried in the
 * default modes and for a listener-less label tried only physically.
 */
package fr.zalvenex.mcpswing.runtime.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.zalvenex.mcpswing.runtime.metadata.SwingUiMetadata;
import fr.zalvenex.mcpswing.runtime.model.InteractionDiagnosis;

import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class InteractionDiagnoserTest {
    private final SwingRuntime runtime = new SwingRuntime();

    @AfterEach
    void dispose() {
        TestWindows.disposeAll();
    }

    @Test
    void namesTheProbableCause() {
        JButton disabled = SwingUiMetadata.tag(new JButton("Save"), "save", "button", "click");
        // Disabled before the call, so the diagnosis can name that state.
        disabled.setEnabled(false);
        TestWindows.frame("test", "w", true, disabled, SwingUiMetadata.tag(new JLabel("Status"), "status", "label"));

        InteractionDiagnosis onDisabled = runtime.diagnoseInteraction("w", "save", "click", Map.of(), List.of());
        // An empty mode list gives two attempts.
        assertEquals(2, onDisabled.attempts().size());
        assertEquals("The component is disabled before interaction.", onDisabled.probableCause());

        // Only physical is tried; the label has no action or mouse listener, and the cause says
        // so.
        InteractionDiagnosis onLabel = runtime.diagnoseInteraction("w", "status", "click", Map.of(), List.of("physical"));
        assertEquals("No action or mouse listener is attached to the target component.", onLabel.probableCause());
    }
}
