/*
 * Checks the table-model wrappers against a small two-row DefaultTableModel: models that add a
 * leading column (ExtendedTableModel with a value per row, IndexedTableModel with row numbers),
 * four buffered models that hold edits apart from their root model until cancelled, and
 * JTableSummary, which totals numeric columns of a JTable. Each wrapper is built around a base
 * model, and that model is then changed. The assertions show how the wrapper follows inserted,
 * replaced and added rows. The selection and summary tests run their bodies through Swing.run.
 */
package torn.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

/** Table helpers. */
class TablesTest {

    /**
     * Base fixture: rows ("a", 1) and ("b", 2) under columns name and n; column 1 reports
     * Integer.class and every other column String.class.
     */
    static DefaultTableModel model() {
        return new DefaultTableModel(new Object[][] {{"a", new Integer(1)}, {"b", new Integer(2)}},
                                     new Object[] {"name", "n"}) {
            public Class getColumnClass(int column) {
                return column == 1 ? Integer.class : String.class;
            }
        };
    }

    @Test
    void extendedAndIndexedModelsAddAColumn() {
        DefaultTableModel model = model();
        // The added column comes first, so column 0 holds the Boolean flag, defaulting to FALSE,
        // and the base columns shift right by one.
        ExtendedTableModel extended = new ExtendedTableModel(model, "check", Boolean.class, Boolean.FALSE);
        new JTable(extended);                      // a listener makes it follow the model
        extended.setValueAt(Boolean.TRUE, 1, 0);
        // Inserting ("z", 0) at row 0 pushes "b" from row 1 to row 2; the flag set on old row 1
        // must move with it, and the new row gets the default.
        model.insertRow(0, new Object[] {"z", new Integer(0)});
        assertEquals(3, extended.getColumnCount());
        assertEquals(Boolean.FALSE, extended.getValueAt(0, 0));
        assertEquals(Boolean.TRUE, extended.getValueAt(2, 0));
        assertEquals("b", extended.getValueAt(2, 1));

        // IndexedTableModel also prefixes one column; row 2 prints as 3, so numbering starts at 1,
        // and that column cannot be edited.
        IndexedTableModel indexed = new IndexedTableModel(model, "#");
        assertEquals("3", indexed.getValueAt(2, 0).toString());
        assertEquals("b", indexed.getValueAt(2, 1));
        assertFalse(indexed.isCellEditable(0, 0));

        // After the whole data vector is replaced with four one-column rows, row 3 of the extended
        // model must still answer with the default flag.
        model.setDataVector(new Object[][] {{"z"}, {"a"}, {"b"}, {"c"}}, new Object[] {"name"});
        assertEquals(Boolean.FALSE, extended.getValueAt(3, 0));

        // A second extended model is created before its JTable exists; by the time the table is
        // built the base model has five rows (z, a, b, c, d), and row 4 must read the default.
        ExtendedTableModel unshown = new ExtendedTableModel(model, "check", Boolean.class, Boolean.FALSE);
        model.addRow(new Object[] {"d"});          // before any table listens
        new JTable(unshown);
        assertEquals(Boolean.FALSE, unshown.getValueAt(4, 0));
    }

    @Test
    void bufferedModelsKeepEditsUntilCancelled() {
        // Each buffered class wraps its own fresh fixture, so edits made through one do not show
        // in another.
        TableModel[] buffers = {
            new BufferableTableModel(model()), new BufferableTableModel2(model()),
            new BufferTableModel(model()), new BufferTableModel2(model())};
        for (TableModel buffer : buffers) {
            // The root model is fetched by casting to whichever class the buffer is; any buffer
            // not matched by the first three tests is cast to BufferTableModel2.
            TableModel root = buffer instanceof BufferableTableModel ? ((BufferableTableModel)buffer).getRootModel()
                : buffer instanceof BufferableTableModel2 ? ((BufferableTableModel2)buffer).getRootModel()
                : buffer instanceof BufferTableModel ? ((BufferTableModel)buffer).getRootModel()
                : ((BufferTableModel2)buffer).getRootModel();
            // The edit shows through the buffer while the root still holds "b".
            buffer.setValueAt("x", 1, 0);
            assertEquals("x", buffer.getValueAt(1, 0), buffer.getClass().getName());
            assertEquals("b", root.getValueAt(1, 0));
            ((AbstractTableModel)buffer).fireTableDataChanged();
            // These are separate if statements, so a buffer that is an instance of more than one
            // of these classes is cancelled through each.
            if (buffer instanceof BufferableTableModel) ((BufferableTableModel)buffer).cancelChanges();
            if (buffer instanceof BufferableTableModel2) ((BufferableTableModel2)buffer).cancelChanges();
            if (buffer instanceof BufferTableModel) ((BufferTableModel)buffer).cancelChanges();
            if (buffer instanceof BufferTableModel2) ((BufferTableModel2)buffer).cancelChanges();
            assertEquals("b", buffer.getValueAt(1, 0), buffer.getClass().getName());
        }
    }

    @Test
    void cancellingNoEditsKeepsColumnsAndSelection() throws Exception {
        Swing.run(() -> {
            TableModel[] buffers = {
                new BufferableTableModel(model()), new BufferableTableModel2(model()),
                new BufferTableModel(model()), new BufferTableModel2(model())};
            for (TableModel buffer : buffers) {
                // Each buffer gets its own JTable; its first column object and a selection of row
                // 1 are recorded before a cancel with nothing to undo.
                JTable table = new JTable(buffer);
                Object column = table.getColumnModel().getColumn(0);
                table.setRowSelectionInterval(1, 1);
                if (buffer instanceof BufferableTableModel) ((BufferableTableModel)buffer).cancelChanges();
                if (buffer instanceof BufferableTableModel2) ((BufferableTableModel2)buffer).cancelChanges();
                if (buffer instanceof BufferTableModel) ((BufferTableModel)buffer).cancelChanges();
                if (buffer instanceof BufferTableModel2) ((BufferTableModel2)buffer).cancelChanges();
                // assertSame requires the very same TableColumn, which JTable keeps only while it
                // does not rebuild its columns after a structure change.
                assertSame(column, table.getColumnModel().getColumn(0), buffer.getClass().getName());
                assertEquals(1, table.getSelectedRow(), buffer.getClass().getName());
            }
        });
    }

    @Test
    void summaryAddsUpColumns() throws Exception {
        Swing.run(() -> {
            DefaultTableModel model = model();
            JTable table = new JTable(model);
            // One summary entry per column: a fixed label for column 0 and the SUM marker for
            // column 1.
            JTableSummary summary = new JTableSummary(table, new Object[] {"Total", JTableSummary.SUM});
            // 1 + 2 = 3; after row 0 becomes 5 the total is 5 + 2 = 7, and the added row's 3 makes
            // 10, so the sum follows model changes.
            assertEquals(new Integer(3), summary.getSum(1));
            model.setValueAt(new Integer(5), 0, 1);
            assertEquals(new Integer(7), summary.getSum(1));
            model.addRow(new Object[] {"c", new Integer(3)});
            assertEquals(new Integer(10), summary.getSum(1));
            // setMaxRow(0) leaves only row 0 in the total, which is 5.
            summary.setMaxRow(0);
            assertEquals(new Integer(5), summary.getSum(1));
            // Column 0 holds a label, not SUM, and asking for its sum throws.
            assertThrows(IllegalArgumentException.class, () -> summary.getSum(0));
            // The renderer for column 1 shows the limited total as text, right-aligned.
            JLabel cell = (JLabel)summary.prepareRenderer(summary.getCellRenderer(), 1);
            assertEquals("5", cell.getText());
            assertEquals(JLabel.RIGHT, cell.getHorizontalAlignment());

            // A BigDecimal column is summed as BigDecimal; the null in the second row adds
            // nothing, so the total is 1.5.
            DefaultTableModel decimals = new DefaultTableModel(new Object[][] {{new BigDecimal("1.5")}, {null}},
                                                               new Object[] {"d"}) {
                public Class getColumnClass(int column) { return BigDecimal.class; }
            };
            assertEquals(new BigDecimal("1.5"),
                new JTableSummary(new JTable(decimals), new Object[] {JTableSummary.SUM}).getSum(0));
        });
    }
}
