/*
 * Table snapshot with row count, nullable selection, column names and keyed rows.
 */
package fr.zalvenex.mcpswing.runtime.model;

import java.util.List;

public record TableState(String businessKeyName, int rowCount, Integer selectedRowIndex, String selectedBusinessKey,
                         List<String> columns, List<TableRow> rows) {
}
