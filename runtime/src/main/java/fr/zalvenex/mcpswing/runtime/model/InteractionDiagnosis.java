/*
 * The before-state, the attempts in order and a one-line guess at the likely cause.
 */
package fr.zalvenex.mcpswing.runtime.model;

import java.util.List;

public record InteractionDiagnosis(ComponentState stateBefore, List<InteractionAttempt> attempts, String probableCause) {
}
