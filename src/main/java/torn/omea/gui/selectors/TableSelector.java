/*
 * Wraps the model a JTable already has in a forwarding model and installs it on that table. The
 * wrapper re-fires the wrapped model's change events with the inherited ignoreSwingRequests flag
 * raised. When the wrapped model implements ExtendedTableModel, it supplies column widths,
 * renderers and sorting. An optional popup handler selects the row under the mouse and then opens
 * a menu or handles a double click. Items are turned into rows, and rows into items, through
 * getMapper().
 */
package torn.omea.gui.selectors;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.swing.ExtendedTableModel;

public class TableSelector <O> extends FlatSelector <O> {

    /**
     * Forwards every read and write to the wrapped model, and adds the ExtendedTableModel extras
     * when the wrapped model provides them.
     */
    private class DataModel extends AbstractTableModel implements TableModelListener, ExtendedTableModel {

        private final TableModel model;

        public DataModel(TableModel model) {
            this.model = model;
            // Registering here means every change to the wrapped model reaches tableChanged, which
            // passes it on to this model's own listeners.
            model.addTableModelListener(this);
        }

        public int getColumnCount() {
            return model.getColumnCount();
        }
        
        public int getRowCount() {
            return model.getRowCount();
        }
        
        public Object getValueAt(int rowIndex, int columnIndex) {
            return model.getValueAt(rowIndex, columnIndex);
        }

        public String getColumnName(int column) {
            return model.getColumnName(column);
        }

        public Class getColumnClass(int columnIndex) {
            return model.getColumnClass(columnIndex);
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return model.isCellEditable(rowIndex, columnIndex);
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            model.setValueAt(aValue, rowIndex, columnIndex);
        }

        public void tableChanged(TableModelEvent e) {
            // The flag stays true only while this model's listeners, the JTable among them, handle
            // the event, and is cleared as soon as fireTableChanged returns.
            ignoreSwingRequests = true;
            fireTableChanged(e);
            ignoreSwingRequests = false;
        }

        public boolean isSortingEnabled() {
            // Only a wrapped ExtendedTableModel can sort, because sortTable casts the wrapped
            // model to that type.
            return model instanceof ExtendedTableModel;
        }

        public void sortTable(int columnIndex, boolean ascending) {
            ((ExtendedTableModel) model).sortTable(columnIndex, ascending);
        }

        public int getColumnMinWidth(int columnIndex) {
            // -1 means the width is not given; initializeDataModel leaves a column's own setting
            // in place for any negative value.
            return model instanceof ExtendedTableModel ? ((ExtendedTableModel) model).getColumnMinWidth(columnIndex) : -1;
        }

        public int getColumnMaxWidth(int columnIndex) {
            return model instanceof ExtendedTableModel ? ((ExtendedTableModel) model).getColumnMaxWidth(columnIndex) : -1;
        }

        public int getColumnPreferredWidth(int columnIndex) {
            return model instanceof ExtendedTableModel ? ((ExtendedTableModel) model).getColumnPreferredWidth(columnIndex) : -1;
        }

        public TableCellRenderer getColumnPreferredRenderer(int columnIndex) {
            return model instanceof ExtendedTableModel ? ((ExtendedTableModel) model).getColumnPreferredRenderer(columnIndex) : null;
        }
    }

    public TableSelector(JTable control, JComponent pane,
                        ObjectListModel<O> list, ObjectSetModel <O> selectable)
    {
        super(control, pane, list, selectable);
    }

    protected void initializeDataModel() {
        JTable table = (JTable) this.control;
        DataModel model = new DataModel(table.getModel());
        // The loop below reads the table's columns by the model's column index, so it depends on
        // setModel rebuilding the columns from the new model.
        table.setModel(model);
        for (int i = 0; i < model.getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            if (model.getColumnMinWidth(i) >= 0)
                column.setMinWidth(model.getColumnMinWidth(i));
            if (model.getColumnPreferredWidth(i) >= 0)
                column.setPreferredWidth(model.getColumnPreferredWidth(i));
            if (model.getColumnMaxWidth(i) >= 0)
                column.setMaxWidth(model.getColumnMaxWidth(i));
            // Both values are captured once per column, so the renderer built below does not query
            // the model again for each cell.
            final Class columnClass = model.getColumnClass(i);
            final TableCellRenderer preferred = model.getColumnPreferredRenderer(i);
            column.setCellRenderer(new TableCellRenderer() {
                public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focused, int row, int col) {
                    // a value not of the column's class (still loading, say) is shown as its text
                    TableCellRenderer renderer = value != null && !columnClass.isInstance(value) ? t.getDefaultRenderer(Object.class)
                            : preferred != null ? preferred : t.getDefaultRenderer(columnClass);
                    return renderer.getTableCellRendererComponent(t, value, selected, focused, row, col);
                }
            });
        }
    }

    boolean wasPopupHandlerSet = false;

    @SuppressWarnings({"unchecked"})
    public void setPopupHandler(final SelectorPopupHandler <? super O> popupHandler) {
        // The handler is meant to be set once; this is checked only when assertions are enabled.
        assert !wasPopupHandlerSet;
        wasPopupHandlerSet = true;

        control.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                mouseEvent((JTable) e.getSource(), e, false);
            }

            public void mouseReleased(MouseEvent e) {
                mouseEvent((JTable) e.getSource(), e, true);
            }

            private void mouseEvent(JTable table, MouseEvent e, boolean released) {
                // rowAtPoint gives -1 when the pointer is not over a row, for instance below the
                // last row, and that becomes a null object.
                int index = table.rowAtPoint(e.getPoint());

                O object = index == -1 ? null : getMapper().getObject(index);
                if (object == null && !popupHandler.isNullAllowed())
                    return;

                // The clicked row is selected first, so the menu or double click acts on the row
                // under the pointer.
                if (!isSelected(object))
                    setSelectedItem(object);

                // The selection is read again after the change, so the handler gets the item that
                // is now selected.
                object = getSelectedItem();
                if (object == null && !popupHandler.isNullAllowed())
                    return;

                // The trigger is checked on both press and release because platforms differ on
                // which of the two opens a popup.
                if (e.isPopupTrigger()) {
                    JPopupMenu menu = popupHandler.createMenuForObject(object, TableSelector.this, e.getPoint());
                    if (menu != null)
                        showMenuLater(menu, e);
                } else if (e.getClickCount() == 2 && released) {
                    popupHandler.performDoubleClick(object);
                }
            }
        });
    }

    public JTable getControl() {
        return (JTable) super.getControl();
    }

    protected void scrollToSelectedItem(O item) {
        JTable table = getControl();

        int index = getMapper().getIndex(item);
        // No row is mapped for the item, or the table has no columns to take a cell rectangle
        // from.
        if (index == -1 || table.getColumnCount() <= 0)
            return;

        // The first cell's rectangle, spacing included, is enough for the scroll pane to bring the
        // whole row into view vertically.
        table.scrollRectToVisible(table.getCellRect(index, 0, true));
    }
}
