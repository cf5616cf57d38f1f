/*
 * Stand-in for the demo contact directory application ("annuaire v2"), which is outside code and
 * not part of this project. It only gives launch_demo_app a window to start and the MCP tools
 * something to inspect and drive: a main frame with a search field, a city combo box, a contact
 * table and a button, each tagged through SwingUiMetadata as an application would, and a detail
 * dialog owned by the frame that the button or a double click on a row opens.
 */
package fr.zalvenex.swingdemo.annuairev2.app;

import fr.zalvenex.mcpswing.runtime.metadata.SwingUiMetadata;
import fr.zalvenex.mcpswing.runtime.table.InspectableSwingTableModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public final class AnnuaireDemoLauncherV2 {
    private static final List<String> COLUMN_IDS = List.of("contactId", "lastName", "firstName", "city");
    private static final List<String> COLUMN_NAMES = List.of("Id", "Nom", "Prenom", "Ville");
    private static final List<List<String>> CONTACTS = List.of(
            List.of("C001", "Martin", "Alice", "Paris"),
            List.of("C002", "Bernard", "Hugo", "Lyon"),
            List.of("C003", "Dubois", "Chloe", "Nantes"),
            List.of("C004", "Moreau", "Louis", "Lille"),
            List.of("C005", "Laurent", "Emma", "Paris"));

    /** Numbers the detail dialogs, so each one gets its own window instance id. */
    private static int detailCount;

    private AnnuaireDemoLauncherV2() {
    }

    /** Queues the UI on the event thread and returns at once. */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(AnnuaireDemoLauncherV2::showMainWindow);
    }

    private static void showMainWindow() {
        JFrame frame = new JFrame("Annuaire");
        JPanel content = new JPanel(new BorderLayout());
        SwingUiMetadata.setWindowMetadata(content, "annuaire.main", "annuaire-main");
        frame.setContentPane(content);

        JTextField search = SwingUiMetadata.tag(new JTextField(16), "contacts.search", "textField", "setValue", "clearValue", "focus");
        JComboBox<String> city = SwingUiMetadata.tag(new JComboBox<>(new String[] {"Toutes", "Paris", "Lyon", "Nantes", "Lille"}),
                "contacts.city", "comboBox", "selectValue");
        JTable table = SwingUiMetadata.tag(new JTable(new ContactTableModel()), "contacts.table", "table", "selectRowByKey", "doubleClickRow");
        JButton open = SwingUiMetadata.tag(new JButton("Ouvrir la fiche"), "contacts.open", "button", "click");

        open.addActionListener(event -> showDetail(frame, table.convertRowIndexToModel(Math.max(table.getSelectedRow(), 0))));
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                int row = table.rowAtPoint(event.getPoint());
                if (event.getClickCount() == 2 && row >= 0) {
                    showDetail(frame, table.convertRowIndexToModel(row));
                }
            }
        });

        JPanel filters = new JPanel(new FlowLayout(FlowLayout.LEFT));
        filters.add(new JLabel("Recherche"));
        filters.add(search);
        filters.add(city);
        content.add(filters, BorderLayout.NORTH);
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        content.add(open, BorderLayout.SOUTH);

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(640, 360);
        frame.setVisible(true);
    }

    private static void showDetail(JFrame owner, int modelRow) {
        List<String> contact = CONTACTS.get(modelRow);
        JDialog dialog = new JDialog(owner, "Contact " + contact.get(0), false);
        JPanel content = new JPanel(new BorderLayout());
        SwingUiMetadata.setWindowMetadata(content, "annuaire.contactDetail", "contact-detail-" + (++detailCount));
        dialog.setContentPane(content);

        JPanel fields = new JPanel(new GridLayout(0, 2));
        for (int column = 0; column < COLUMN_NAMES.size(); column++) {
            fields.add(new JLabel(COLUMN_NAMES.get(column)));
            fields.add(new JLabel(contact.get(column)));
        }
        JButton close = SwingUiMetadata.tag(new JButton("Fermer"), "contactDetail.close", "button", "click");
        close.addActionListener(event -> dialog.dispose());
        content.add(fields, BorderLayout.CENTER);
        content.add(close, BorderLayout.SOUTH);

        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /** Contacts keyed by their id, with stable column ids for inspection. */
    private static final class ContactTableModel extends AbstractTableModel implements InspectableSwingTableModel {
        @Override
        public int getRowCount() {
            return CONTACTS.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_IDS.size();
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES.get(column);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return CONTACTS.get(rowIndex).get(columnIndex);
        }

        @Override
        public String businessKeyName() {
            return "contactId";
        }

        @Override
        public String businessKeyAt(int rowIndex) {
            return CONTACTS.get(rowIndex).get(0);
        }

        @Override
        public List<String> columnIdentifiers() {
            return COLUMN_IDS;
        }
    }
}
