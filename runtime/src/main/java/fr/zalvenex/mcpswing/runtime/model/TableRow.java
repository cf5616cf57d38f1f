/*
 * One table row: its business key and its cell values keyed by column.
 */
package fr.zalvenex.mcpswing.runtime.model;

import java.util.Map;

public record TableRow(String businessKey, Map<String, Object> cells) {
}
