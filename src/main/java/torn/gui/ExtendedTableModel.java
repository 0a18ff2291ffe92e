package torn.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Table model extended with a special column.<P>
 * The special column is placed in front of the columns of the wrapped table
 * model and is always editable. Every row of the special column holds its own
 * value, which is initialized to the default extension value. When rows are
 * inserted into or deleted from the wrapped model, the corresponding values of
 * the special column are inserted (with the default value) or removed as well
 * and the event is passed on to the listeners of this model. Other changes of
 * the wrapped model are not passed on.
 */
public class ExtendedTableModel extends AbstractTableModel
    implements TableModelListener
{
    // --- Content private variables --------------------------------------
    private final TableModel wrappedModel;
    private final String extensionName;
    private final Class extensionClass;
    private final Object defaultExtensionValue;
    private final List extensionValues;
    
    // --- Public interface -----------------------------------------------
    
    /**
     * Constructs new extended table model wrapping the given model. The
     * extension column will be the first column of resulting table
     */
    public ExtendedTableModel(TableModel wrappedModel,
                              String extensionName,
                              Class extensionClass,
                              Object defaultExtensionColumnValue)
    {
        this.wrappedModel = wrappedModel;
        this.extensionName = extensionName;
        this.extensionClass = extensionClass;
        this.defaultExtensionValue = defaultExtensionColumnValue;
        this.extensionValues = new ArrayList(Arrays.asList(new Object[wrappedModel.getRowCount()]));
        Collections.fill(extensionValues, defaultExtensionColumnValue);
    }
    
    public TableModel getWrappedModel() {
        return wrappedModel;
    }

    /* AbstractTableModel methods */
    
    public int getRowCount() {
        return wrappedModel.getRowCount();
    }
    
    public int getColumnCount() {
        return wrappedModel.getColumnCount() + 1;
    }

    public String getColumnName(int columnIndex) {
        return (columnIndex == 0) ? extensionName : wrappedModel.getColumnName(columnIndex - 1);
    }

    public Class getColumnClass(int columnIndex) {
        return (columnIndex == 0) ? extensionClass : wrappedModel.getColumnClass(columnIndex - 1);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return (columnIndex == 0) ? true : wrappedModel.isCellEditable(rowIndex, columnIndex - 1);
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return (columnIndex == 0) ? extensionValues.get(rowIndex) : wrappedModel.getValueAt(rowIndex, columnIndex - 1);
    }
    
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (columnIndex == 0) extensionValues.set(rowIndex, aValue);
        else wrappedModel.setValueAt(aValue, rowIndex, columnIndex - 1);
    }
    
    /* TableModelListener interface */
    
    public void tableChanged(TableModelEvent e) {
        final int firstRow = e.getFirstRow();
        final int lastRow = e.getLastRow();
        switch (e.getType()) {
            case TableModelEvent.INSERT:
                for (int i = firstRow; i <= lastRow; i++) extensionValues.add(i, defaultExtensionValue);
                fireTableRowsInserted(firstRow, lastRow);
                break;
            case TableModelEvent.DELETE:
                for (int i = lastRow; i >= firstRow; i--) extensionValues.remove(i);
                fireTableRowsDeleted(firstRow, lastRow);
                break;
            case TableModelEvent.UPDATE:
                while (extensionValues.size() > getRowCount()) extensionValues.remove(extensionValues.size() - 1);
                while (extensionValues.size() < getRowCount()) extensionValues.add(defaultExtensionValue);
                break;
        }
    }
    
    public void addTableModelListener(TableModelListener l) {
        if (listenerList.getListenerCount() == 0) {
            wrappedModel.addTableModelListener(this);
            tableChanged(new TableModelEvent(wrappedModel));
        }
        super.addTableModelListener(l);
    }
    
    public void removeTableModelListener(TableModelListener l) {
        super.removeTableModelListener(l);
        if (listenerList.getListenerCount() == 0) wrappedModel.removeTableModelListener(this);
    }
}
