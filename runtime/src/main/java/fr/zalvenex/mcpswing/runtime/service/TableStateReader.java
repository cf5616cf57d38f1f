/*
 * Reads a JTable's model into a TableState snapshot and finds rows by business key. Column IDs,
 * the business key name and the per-row keys come from the model through three sources in turn:
 * the InspectableSwingTableModel interface, then a public method of the same name found by
 * reflection, and for columns alone the model's column names. Row data always follows model order;
 * only the selection is converted from view order.
 */
package fr.zalvenex.mcpswing.runtime.service;

import fr.zalvenex.mcpswing.runtime.model.TableRow;
import fr.zalvenex.mcpswing.runtime.model.TableState;
import fr.zalvenex.mcpswing.runtime.table.InspectableSwingTableModel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public final class TableStateReader {
    private TableStateReader() {
    }

    public static TableState read(JTable table) {
        List<String> columns = columnIdentifiers(table.getModel());
        String businessKeyName = businessKeyName(table.getModel());
        List<TableRow> rows = new ArrayList<>();
        // Rows are walked in model order, so sorting in the view does not change the output.
        for (int modelRow = 0; modelRow < table.getModel().getRowCount(); modelRow++) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (int columnIndex = 0; columnIndex < table.getModel().getColumnCount(); columnIndex++) {
                // If fewer identifiers than columns are returned, the remaining cells are keyed by
                // column name; when two columns share an ID, only the later value stays in the
                // map.
                String columnId = columnIndex < columns.size() ? columns.get(columnIndex) : table.getModel().getColumnName(columnIndex);
                cells.put(columnId, table.getModel().getValueAt(modelRow, columnIndex));
            }
            rows.add(new TableRow(businessKeyAt(table.getModel(), modelRow), cells));
        }
        // The selected view row is converted to a model index so that it matches the rows list; -1
        // from getSelectedRow becomes null.
        Integer selectedRowIndex = table.getSelectedRow() >= 0 ? table.convertRowIndexToModel(table.getSelectedRow()) : null;
        String selectedBusinessKey = selectedRowIndex == null ? null : businessKeyAt(table.getModel(), selectedRowIndex);
        return new TableState(businessKeyName, table.getModel().getRowCount(), selectedRowIndex, selectedBusinessKey, columns, rows);
    }

    /**
     * Runs a full read just to copy three fields into the given map, replacing any existing
     * entries under those keys.
     */
    public static void enrichTableProperties(JTable table, Map<String, Object> properties) {
        TableState state = read(table);
        properties.put("businessKeyName", state.businessKeyName());
        properties.put("selectedBusinessKey", state.selectedBusinessKey());
        properties.put("columnIds", state.columns());
    }

    /**
     * Returns the first model row whose key equals businessKey, or -1 when none does; rows whose
     * key is null never match.
     */
    public static int findModelRowByBusinessKey(TableModel model, String businessKey) {
        for (int i = 0; i < model.getRowCount(); i++) {
            if (businessKey.equals(businessKeyAt(model, i))) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> columnIdentifiers(TableModel model) {
        if (model instanceof InspectableSwingTableModel inspectable) {
            return inspectable.columnIdentifiers();
        }
        Object value = invokeOptional(model, "columnIdentifiers");
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < model.getColumnCount(); i++) {
            columns.add(model.getColumnName(i));
        }
        return columns;
    }

    private static String businessKeyName(TableModel model) {
        if (model instanceof InspectableSwingTableModel inspectable) {
            return inspectable.businessKeyName();
        }
        Object value = invokeOptional(model, "businessKeyName");
        return value == null ? null : value.toString();
    }

    /**
     * Returns the key as text, or null when the model offers no key.
     */
    public static String businessKeyAt(TableModel model, int modelRow) {
        if (model instanceof InspectableSwingTableModel inspectable) {
            return inspectable.businessKeyAt(modelRow);
        }
        Object value = invokeOptional(model, "businessKeyAt", int.class, modelRow);
        return value == null ? null : value.toString();
    }

    /**
     * getMethod finds only public methods. A missing method, an access failure or an exception
     * thrown by the method all give null. The int argument is boxed here and unboxed by invoke.
     */
    private static Object invokeOptional(TableModel model, String methodName, Class<?> parameterType, Object argument) {
        try {
            Method method = model.getClass().getMethod(methodName, parameterType);
            return method.invoke(model, argument);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Object invokeOptional(TableModel model, String methodName) {
        try {
            Method method = model.getClass().getMethod(methodName);
            return method.invoke(model);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
