/*
 * Checks that TableStateReader turns a JTable into a TableState. Key name, per-row keys and column
 * ids come from same-named model methods found by reflection when the model has them. Otherwise
 * the reader uses column names and null keys. Selection is reported in model coordinates even when
 * a sorter reorders the view.
 */
package fr.zalvenex.mcpswing.runtime.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.zalvenex.mcpswing.runtime.model.TableState;

import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class TableStateReaderTest {
    /** Offers the inspection methods by name only, without implementing InspectableSwingTableModel. */
    public static final class ReflectiveModel extends AbstractTableModel {
        private final List<String> names = List.of("Alice", "Bob", "Chloe");

        @Override
        public int getRowCount() {
            return names.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return names.get(rowIndex);
        }

        public String businessKeyName() {
            return "personId";
        }

        /**
         * businessKeyAt builds the key from the model row, so row 1 yields P1 and row 2 yields P2,
         * as the assertions below expect.
         */
        public String businessKeyAt(int rowIndex) {
            return "P" + rowIndex;
        }

        public List<String> columnIdentifiers() {
            return List.of("name");
        }
    }

    @Test
    void readsKeysAndColumnsByReflectionOrFallsBackToColumnNames() {
        TableState reflective = TableStateReader.read(new JTable(new ReflectiveModel()));
        assertEquals("personId", reflective.businessKeyName());
        assertEquals(List.of("name"), reflective.columns());
        assertEquals("P1", reflective.rows().get(1).businessKey());
        assertEquals(Map.of("name", "Bob"), reflective.rows().get(1).cells());
        // The lookup searches the model rather than a view, so P2 maps directly to model row 2.
        assertEquals(2, TableStateReader.findModelRowByBusinessKey(new ReflectiveModel(), "P2"));

        // DefaultTableModel has none of the reflective methods, so the header "Label" becomes the
        // column id and every row key stays null.
        TableState plain = TableStateReader.read(new JTable(new DefaultTableModel(new Object[][] {{"x"}}, new Object[] {"Label"})));
        assertNull(plain.businessKeyName());
        assertEquals(List.of("Label"), plain.columns());
        assertNull(plain.rows().get(0).businessKey());
    }

    @Test
    void reportsTheSelectionOfASortedTableAsAModelIndex() {
        JTable table = new JTable(new ReflectiveModel());
        table.setAutoCreateRowSorter(true);
        // Sorting names in descending order puts Chloe (model row 2) at view row 0, so selecting
        // view row 0 below must be reported as model row 2.
        table.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
        table.setRowSelectionInterval(0, 0);

        TableState state = TableStateReader.read(table);
        assertEquals(2, state.selectedRowIndex());
        assertEquals("P2", state.selectedBusinessKey());
        // Rows are listed in model order regardless of the sort, so row 0 is still Alice.
        assertEquals("Alice", state.rows().get(0).cells().get("name"));
    }
}
