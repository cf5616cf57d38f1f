/*
 * Pairs one mode's result with the target's state read afterwards.
 */
package fr.zalvenex.mcpswing.runtime.model;

public record InteractionAttempt(InteractionMode mode, InteractionResult result, ComponentState stateAfter) {
}
