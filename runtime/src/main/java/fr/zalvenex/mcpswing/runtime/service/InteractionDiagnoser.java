/*
 * Explains why an interaction on one component does or does not work by trying it in several
 * dispatch modes. diagnose reads the target's state once, then runs the same action through
 * InteractionExecutor for each requested mode in order. It rereads the state after each try and
 * finally derives a one-line probable cause from the before-state and the attempt results.
 */
package fr.zalvenex.mcpswing.runtime.service;

import fr.zalvenex.mcpswing.runtime.model.ComponentState;
import fr.zalvenex.mcpswing.runtime.model.InteractionAttempt;
import fr.zalvenex.mcpswing.runtime.model.InteractionDiagnosis;
import fr.zalvenex.mcpswing.runtime.model.InteractionMode;
import fr.zalvenex.mcpswing.runtime.model.InteractionRequest;
import fr.zalvenex.mcpswing.runtime.model.InteractionResult;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class InteractionDiagnoser {
    private final ComponentFinder componentFinder;
    private final ComponentStateReader stateReader;
    private final InteractionExecutor interactionExecutor;

    public InteractionDiagnoser(ComponentFinder componentFinder,
                                ComponentStateReader stateReader,
                                InteractionExecutor interactionExecutor) {
        this.componentFinder = componentFinder;
        this.stateReader = stateReader;
        this.interactionExecutor = interactionExecutor;
    }

    /**
     * If the component is missing, the first find throws SwingRuntimeException before any attempt
     * runs. All attempts act on the same live UI, so a later mode sees whatever earlier modes
     * changed.
     */
    public InteractionDiagnosis diagnose(String windowInstanceId,
                                         String testId,
                                         String action,
                                         Map<String, Object> arguments,
                                         List<InteractionMode> modes) {
        Component component = componentFinder.find(windowInstanceId, testId);
        ComponentState before = stateReader.read(component);
        List<InteractionAttempt> attempts = new ArrayList<>();
        for (InteractionMode mode : modes) {
            InteractionRequest request = new InteractionRequest(windowInstanceId, testId, mode, action, arguments);
            InteractionResult result = interactionExecutor.invoke(request);
            ComponentState stateAfter;
            // The target is looked up again by test id after each attempt. If that lookup throws
            // SwingRuntimeException, the attempt records a null after-state and the remaining
            // modes still run.
            try {
                stateAfter = stateReader.read(componentFinder.find(windowInstanceId, testId));
            } catch (SwingRuntimeException exception) {
                stateAfter = null;
            }
            attempts.add(new InteractionAttempt(mode, result, stateAfter));
        }
        return new InteractionDiagnosis(before, attempts, probableCause(component, before, attempts));
    }

    /**
     * Checks run in a fixed order and the first match wins: disabled, then not visible or not
     * showing, then not hittable, and only then the attempt results. Only the exact status success
     * counts, and PHYSICAL attempts never affect the outcome.
     */
    private static String probableCause(Component component, ComponentState before, List<InteractionAttempt> attempts) {
        if (!before.enabled()) {
            return "The component is disabled before interaction.";
        }
        if (!before.visible() || !before.showing()) {
            return "The component is not visible/showing when the interaction is attempted.";
        }
        if (!before.geometry().hittable()) {
            return "The component is exposed semantically but does not look hittable at its recommended click point.";
        }
        boolean semanticSuccess = attempts.stream().anyMatch(attempt ->
                attempt.mode() == InteractionMode.SEMANTIC && "success".equals(attempt.result().status()));
        boolean eventSuccess = attempts.stream().anyMatch(attempt ->
                attempt.mode() == InteractionMode.EVENT && "success".equals(attempt.result().status()));
        // Missing counts read as zero.
        int actionListeners = before.listenerCounts().getOrDefault("action", 0);
        int mouseListeners = before.listenerCounts().getOrDefault("mouse", 0);
        // Example: if SEMANTIC returns success and EVENT any other status, this test fails on the
        // first flag and the next check returns the logical-path message. With an empty mode list,
        // both flags are false.
        if (!semanticSuccess && !eventSuccess && actionListeners == 0 && mouseListeners == 0) {
            return "No action or mouse listener is attached to the target component.";
        }
        if (semanticSuccess && !eventSuccess) {
            return "The logical path runs, but event dispatch does not produce an observable reaction.";
        }
        if (!semanticSuccess && eventSuccess) {
            return "The component reacts to events, but the semantic executor does not currently map this action correctly.";
        }
        if (!semanticSuccess && !eventSuccess) {
            return "No observable reaction was produced by semantic or event dispatch.";
        }
        // Reached only when both a SEMANTIC and an EVENT attempt succeeded.
        return "Interaction produced an observable result; inspect before/after states for details.";
    }
}
