/*
 * Checks invokeInteraction on small tagged frames: lenient mode parsing, selection by business key
 * in a sorted table, and the error code or status for each unsupported combination of component,
 * mode and action. errorCode asserts the call throws SwingRuntimeException and returns the code
 * from its error.
 */
package fr.zalvenex.mcpswing.runtime.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.zalvenex.mcpswing.runtime.metadata.SwingUiMetadata;
import fr.zalvenex.mcpswing.runtime.model.InteractionMode;

import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class InteractionExecutorTest {
    private final SwingRuntime runtime = new SwingRuntime();

    @AfterEach
    void dispose() {
        TestWindows.disposeAll();
    }

    private String errorCode(String testId, String mode, String action, Map<String, Object> arguments) {
        return assertThrows(SwingRuntimeException.class,
                () -> runtime.invokeInteraction("w", testId, mode, action, arguments)).error().code();
    }

    @Test
    void parsesModesLeniently() {
        // null gives SEMANTIC, surrounding spaces and lower case are accepted, and an unknown name
        // throws IllegalArgumentException.
        assertEquals(InteractionMode.SEMANTIC, InteractionMode.from(null));
        assertEquals(InteractionMode.EVENT, InteractionMode.from(" event "));
        assertThrows(IllegalArgumentException.class, () -> InteractionMode.from("keyboard"));
    }

    @Test
    void selectsByKeyInASortedTableAndRejectsUnknownRows() {
        // The table is built and its sort keys set inside SwingEdt.call, which returns it for the
        // reads below.
        JTable table = SwingEdt.call(() -> {
            JTable sorted = SwingUiMetadata.tag(new JTable(new TableStateReaderTest.ReflectiveModel()), "people", "table");
            sorted.setAutoCreateRowSorter(true);
            // Sorting column 0 descending makes the view order differ from the model order.
            sorted.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
            return sorted;
        });
        TestWindows.frame("test", "w", true, table);

        runtime.invokeInteraction("w", "people", "semantic", "selectRowByKey", Map.of("businessKey", "P0"));
        // Row P0 is found by key and the selection lands at view row 2 of the sorted table.
        assertEquals(2, (int) SwingEdt.call(table::getSelectedRow));
        assertEquals("P0", runtime.readTableState("w", "people").selectedBusinessKey());

        // An unknown key gives ROW_NOT_FOUND and a missing businessKey argument gives
        // MISSING_ARGUMENT.
        assertEquals("ROW_NOT_FOUND", errorCode("people", "semantic", "selectRowByKey", Map.of("businessKey", "P9")));
        assertEquals("MISSING_ARGUMENT", errorCode("people", "semantic", "selectRowByKey", Map.of()));
    }

    @Test
    void rejectsActionsTheComponentOrModeDoesNotSupport() {
        TestWindows.frame("test", "w", true, SwingUiMetadata.tag(new JButton("Go"), "go", "button", "click"));

        // A button does not accept setValue, an unknown action name is rejected as such, and event
        // mode refuses setValue with its own code.
        assertEquals("INTERACTION_NOT_SUPPORTED", errorCode("go", "semantic", "setValue", Map.of("value", "x")));
        assertEquals("UNKNOWN_ACTION", errorCode("go", "semantic", "drag", Map.of()));
        assertEquals("EVENT_ACTION_NOT_SUPPORTED", errorCode("go", "event", "setValue", Map.of()));
        // Physical mode reports unsupported as a status rather than throwing.
        assertEquals("unsupported", runtime.invokeInteraction("w", "go", "physical", "click", Map.of()).status());
    }
}
