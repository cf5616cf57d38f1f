/*
 * Builds one set of services around a single WindowRegistry and exposes the runtime's operations:
 * listing windows, inspecting component trees and states, reading tables, taking screenshots, and
 * running or diagnosing interactions. Components are located by window instance ID and test ID
 * through the shared ComponentFinder. Null argument maps and mode lists are replaced with defaults
 * before delegating.
 */
package fr.zalvenex.mcpswing.runtime.service;

import fr.zalvenex.mcpswing.runtime.model.ComponentNode;
import fr.zalvenex.mcpswing.runtime.model.ComponentState;
import fr.zalvenex.mcpswing.runtime.model.DiagnosticsSnapshot;
import fr.zalvenex.mcpswing.runtime.model.InteractionDiagnosis;
import fr.zalvenex.mcpswing.runtime.model.InteractionMode;
import fr.zalvenex.mcpswing.runtime.model.InteractionRequest;
import fr.zalvenex.mcpswing.runtime.model.InteractionResult;
import fr.zalvenex.mcpswing.runtime.model.TableState;
import fr.zalvenex.mcpswing.runtime.model.WindowRef;
import fr.zalvenex.mcpswing.runtime.model.WindowScreenshot;

import java.awt.Component;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;

public final class SwingRuntime {
    /**
     * Fields are initialised in declaration order, so each service receives dependencies that are
     * already built; the executor and the diagnoser share the same finder and registry.
     */
    private final WindowRegistry windowRegistry = new WindowRegistry();
    private final ComponentFinder componentFinder = new ComponentFinder(windowRegistry);
    private final ComponentTreeInspector treeInspector = new ComponentTreeInspector(windowRegistry);
    private final ComponentStateReader stateReader = new ComponentStateReader();
    private final InteractionExecutor interactionExecutor = new InteractionExecutor(windowRegistry, componentFinder);
    private final InteractionDiagnoser interactionDiagnoser = new InteractionDiagnoser(componentFinder, stateReader, interactionExecutor);
    private final WindowScreenshotService windowScreenshotService = new WindowScreenshotService(windowRegistry);

    public List<WindowRef> listWindows() {
        return windowRegistry.listWindows();
    }

    public ComponentNode getWindowTree(String windowInstanceId) {
        return treeInspector.inspectWindow(windowInstanceId);
    }

    public ComponentNode getComponent(String windowInstanceId, String testId) {
        // Lookup and inspection run inside one event-thread call, so no other UI event runs
        // between finding the component and reading it.
        return SwingEdt.call(() -> treeInspector.inspectComponent(componentFinder.find(windowInstanceId, testId)));
    }

    public ComponentState readComponentState(String windowInstanceId, String testId) {
        Component component = componentFinder.find(windowInstanceId, testId);
        return stateReader.read(component);
    }

    public TableState readTableState(String windowInstanceId, String testId) {
        Component component = componentFinder.find(windowInstanceId, testId);
        // The table is read on the event thread; any other component type throws NOT_A_TABLE with
        // both IDs in the details.
        if (component instanceof JTable table) {
            return SwingEdt.call(() -> TableStateReader.read(table));
        }
        throw new SwingRuntimeException("NOT_A_TABLE", "Component " + testId + " is not a JTable.", Map.of("windowInstanceId", windowInstanceId, "testId", testId));
    }

    public WindowScreenshot captureWindowScreenshot(String windowInstanceId) {
        return windowScreenshotService.capture(windowInstanceId);
    }

    public InteractionResult invokeInteraction(String windowInstanceId, String testId, String mode, String action, Map<String, Object> arguments) {
        // The mode text is converted by InteractionMode.from before the request is built, and a
        // null argument map becomes an empty one.
        return interactionExecutor.invoke(new InteractionRequest(windowInstanceId, testId, InteractionMode.from(mode), action, arguments == null ? Map.of() : arguments));
    }

    public InteractionDiagnosis diagnoseInteraction(String windowInstanceId, String testId, String action, Map<String, Object> arguments, List<String> modes) {
        // When no modes are requested, semantic and event modes are both diagnosed, in that order.
        List<InteractionMode> requestedModes = modes == null || modes.isEmpty()
            ? List.of(InteractionMode.SEMANTIC, InteractionMode.EVENT)
            : modes.stream().map(InteractionMode::from).toList();
        return interactionDiagnoser.diagnose(windowInstanceId, testId, action, arguments == null ? Map.of() : arguments, requestedModes);
    }

    public DiagnosticsSnapshot diagnostics(String windowInstanceId, String testId) {
        // Each part is optional: a null testId skips the component state and a null
        // windowInstanceId skips the tree, while the window list is always included.
        ComponentState targetState = testId == null ? null : readComponentState(windowInstanceId, testId);
        ComponentNode windowTree = windowInstanceId == null ? null : getWindowTree(windowInstanceId);
        return new DiagnosticsSnapshot(
            listWindows(),
            windowTree,
            targetState,
            List.of("Physical mode is desktop-only and not enabled in v1.")
        );
    }
}
