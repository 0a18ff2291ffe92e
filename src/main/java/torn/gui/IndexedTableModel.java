/*
 * Wraps another table model and puts a read-only column in front of it that numbers the rows from
 * 1, so every other column index is shifted by one before it is passed to the wrapped model. The
 * wrapper listens to the wrapped model only while it has listeners of its own. It turns each
 * insert, delete or update event into an event on itself, and adds an update event for rows whose
 * serial number moved.
 */
package torn.gui;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import torn.util.Int;

/**
 * Table model extended with a special column containing serial number of row.
 * The numbering of rows starts with 1.
 */
public class IndexedTableModel extends AbstractTableModel
    implements TableModelListener
{
    // --- Content private variables --------------------------------------
    private final TableModel wrappedModel;
    private final String indexColumnName;
    
    // --- Public interface -----------------------------------------------
    
    /**
     * Constructs new indexed table model wrapping the given model. The
     * extension column will be the first column of resulting table model.
     */
    public IndexedTableModel(TableModel wrappedModel, String indexColumnName) {
        this.wrappedModel = wrappedModel;
        this.indexColumnName = indexColumnName;
    }
    
    public TableModel getWrappedModel() {
        return wrappedModel;
    }

    /* AbstractTableModel methods */
    
    public int getRowCount() {
        return wrappedModel.getRowCount();
    }
    
    public int getColumnCount() {
        // The extra column is the index column: a wrapped model with 3 columns gives 4, and column
        // 2 here reads wrapped column 1.
        return wrappedModel.getColumnCount() + 1;
    }

    public String getColumnName(int columnIndex) {
        return (columnIndex == 0) ? indexColumnName : wrappedModel.getColumnName(columnIndex - 1);
    }

    public Class getColumnClass(int columnIndex) {
        // This matches the Int object that getValueAt returns for this column.
        return (columnIndex == 0) ? Int.class : wrappedModel.getColumnClass(columnIndex - 1);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return (columnIndex == 0) ? false : wrappedModel.isCellEditable(rowIndex, columnIndex - 1);
    }

    // one instance reused for every cell of the index column
    private Int cellValue = new Int();

    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            // Row 0 shows 1. The next call for this column overwrites the shared object, so a
            // caller must use the value before asking again.
            cellValue.value = rowIndex + 1;
            return cellValue;
        }
        else {
            return wrappedModel.getValueAt(rowIndex, columnIndex - 1);
        }
    }
    
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (columnIndex == 0) throw new RuntimeException("Cannot set value for cell in index column");
        else wrappedModel.setValueAt(aValue, rowIndex, columnIndex - 1);
    }
    
    /* TableModelListener interface */
    
    public void tableChanged(TableModelEvent e) {
        final int firstRow = e.getFirstRow();
        final int lastRow = e.getLastRow();
        switch (e.getType()) {
            case TableModelEvent.INSERT:
                // This is read after the wrapped model has inserted, so it is the new count. With
                // 5 rows after inserting rows 1 to 2, rows 3 to 4 have new serial numbers and get
                // an update event.
                int rows = getRowCount();
                fireTableRowsInserted(firstRow, lastRow);
                if (lastRow < rows - 1) {
                    fireTableChanged(new TableModelEvent(
                        this, (lastRow + 1), getRowCount() - 1,
                        TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE
                    ));
                }
                break;
            case TableModelEvent.DELETE:
                // This is the count after deletion: deleting rows 2 to 3 of 10 leaves 8, so rows 2
                // to 7, which now hold new serial numbers, are reported as updated.
                rows = getRowCount();
                fireTableRowsDeleted(firstRow, lastRow);
                if (lastRow < rows - 1) {
                    fireTableChanged(new TableModelEvent(
                        this, firstRow, rows - 1,
                        TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE
                    ));
                }
                break;
            case TableModelEvent.UPDATE:
                int column = e.getColumn();
                // The shift makes room for the index column, so wrapped column 0 is reported as
                // column 1, while ALL_COLUMNS passes through unchanged.
                if (column != TableModelEvent.ALL_COLUMNS) column++;
                fireTableChanged(new TableModelEvent(
                    this, firstRow, lastRow, column, TableModelEvent.UPDATE
                ));
                break;
        }
    }
    
    public void addTableModelListener(TableModelListener l) {
        // The count is checked before adding, so the wrapper registers with the wrapped model only
        // when its first listener arrives.
        if (listenerList.getListenerCount() == 0) wrappedModel.addTableModelListener(this);
        super.addTableModelListener(l);
    }
    
    public void removeTableModelListener(TableModelListener l) {
        super.removeTableModelListener(l);
        // The count is checked after removing, so the wrapper stops listening once its last
        // listener is gone.
        if (listenerList.getListenerCount() == 0) wrappedModel.removeTableModelListener(this);
    }
}
