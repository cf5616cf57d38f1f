/*
 * Bundles the open windows, one window's component tree, a target's state and runtime notes.
 */
package fr.zalvenex.mcpswing.runtime.model;

import java.util.List;

public record DiagnosticsSnapshot(List<WindowRef> windows, ComponentNode windowTree, ComponentState targetState,
                                  List<String> runtimeNotes) {
}
