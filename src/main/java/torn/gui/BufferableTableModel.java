/*
 * Keeps edits to a root TableModel in a side buffer, using the NOT_MODIFIED sentinel to tell an
 * unedited cell from one deliberately set to null. Reads in getValueAt take the buffered value and
 * fall back to the root only on the sentinel. Writes in setValueAt go only to the buffer and fire
 * both table and change events. setAddedRowsCount adds buffer-only rows after the root's rows,
 * tableChanged shifts the buffer when the root inserts or deletes rows, and cancelChanges throws
 * away every pending edit.
 */
package torn.gui;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * This table model allows bufferize all changes in a embedded table model. 
 * If editing is cancelled all unwritten data is thrown out and can not be restored. 
 */
public class BufferableTableModel extends AbstractTableModel implements TableModelListener {
    /**
     * Tested only by identity with !=, so an equal string passed as a value still counts as an
     * edit.
     */
    public static final Object NOT_MODIFIED = "BufferedTableModel2$NOT_MODIFIED";
    
    private TableModel model;
    /**
     * Taken from the root at construction and used as the width of each buffered row.
     */
    private int columnCount;
    /**
     * Extra rows after the root's rows, counted in getRowCount.
     */
    private int addedRowCount = 0;        
    /**
     * Row index to either null, meaning no edits, or an Object[] of columnCount cells holding
     * edits or NOT_MODIFIED. The list can be shorter than the table, and absent entries mean
     * unedited.
     */
    private
    final ArrayList modifiedValues = new ArrayList();
    
    public BufferableTableModel(TableModel model) {
        this.model = model;
        this.columnCount = model.getColumnCount();
        model.addTableModelListener(this);
    }
    
    public TableModel getRootModel() {
        return model;
    }
    
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }
    
    public Class getColumnClass(int column) {
        return model.getColumnClass(column);
    }
    
    public int getColumnCount() {
        return model.getColumnCount();
    }
    
    public int getRowCount() {
        return model.getRowCount() + addedRowCount;
    }    
    
    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(row, column);
    }
    
    public Object getValueAt(int row, int column) {
        Object modifiedValue = getCellModifiedValue(row, column);
        int rootRowCount = model.getRowCount();
        
        // For example, 5 root rows plus 1 added row make row 5 buffer-only, and row 6 throws.
        if(addedRowCount > 0 && row >= rootRowCount) {
            if(row >= rootRowCount + addedRowCount)
                throw new IndexOutOfBoundsException("Illegal row index");
            
            if(column < 0 || column > columnCount) 
                throw new IndexOutOfBoundsException("Illegal column index");
            
            // An unedited cell in an added row has no root value to show, so it reads as null.
            return modifiedValue != NOT_MODIFIED ? modifiedValue : null;
        }
        
        // A buffered null stays null instead of reverting to the root value.
        return modifiedValue != NOT_MODIFIED ? modifiedValue : model.getValueAt(row, column);
    }
    
    public void setValueAt(Object value, int row, int column) {
        // Takes effect only when the JVM has assertions enabled.
        assert value != NOT_MODIFIED;
        setCellModifiedValue(value, row, column);
        fireTableCellUpdated(row, column);
        fireStateChanged();
    }

    public void cancelChanges() {
        int firstRow = -1;
        int lastRow = -1;
        final int n = modifiedValues.size();
        
        for(int i = 0; i < n; ++i) {
            // A row counts as edited once its array exists. One UPDATE event with column -1 covers
            // the span from the first to the last edited row, and there is no event when none
            // existed.
            if(modifiedValues.get(i) != null) {
                if(firstRow == -1) firstRow = i;                
                lastRow = i;
            }
        }
        
        modifiedValues.clear();
        if(firstRow != -1)
            fireTableChanged(new TableModelEvent(this, firstRow, lastRow, -1, TableModelEvent.UPDATE));
    }

    /**
     * Gives the sentinel when the row lies past the buffer or has no array yet.
     */
    public Object getCellModifiedValue(int row, int column) {
        if(modifiedValues.size() <= row)
            return NOT_MODIFIED;
        
        Object[] modifiedRow = (Object[])modifiedValues.get(row);
        return modifiedRow == null ? NOT_MODIFIED : modifiedRow[column];
    }

    public void setCellModifiedValue(Object value, int row, int column) {
        ensureSize(modifiedValues, row + 1);
        Object[] modifiedRow = (Object[])modifiedValues.get(row);
        
        // The new row starts as all sentinels, so only the written cell stops reading from the
        // root.
        if(modifiedRow == null) {
            modifiedValues.set(row, modifiedRow = new Object[columnCount]);
            for(int k = 0; k < columnCount; ++k)
                modifiedRow[k] = NOT_MODIFIED;
        }
        modifiedRow[column] = value;
    }
    
    /**
     * Pads with nulls up to size; asking for 5 on a 2-element list adds three.
     */
    private static void ensureSize(ArrayList list, int size) {
        if(list.size() < size) {
            list.ensureCapacity(size);
            do list.add(null);
            while(list.size() < size);
        }        
    }
    
    /**
     * Repeated removal at firstRow shifts later rows up, ending early if the list runs short.
     */
    private static void delete(ArrayList list, int firstRow, int lastRow) {
        for(; lastRow >= firstRow && list.size() > firstRow; --lastRow)
            list.remove(firstRow);
    }

    /**
     * Moves buffered rows down by the inserted count; when the insertion point is at or past the
     * buffer end there is nothing to shift.
     */
    private static void insert(ArrayList list, int firstRow, int lastRow) {
        if(list.size() <= firstRow) return;
        for(int i = firstRow; i <= lastRow; ++i)
            list.add(firstRow, null);
    }    
    
    /**
     * Limits the range to valid indices, then nulls each entry.
     */
    private static void clear(ArrayList list, int firstRow, int lastRow) {
        firstRow = Math.max(firstRow, 0);
        lastRow = Math.min(lastRow, list.size() - 1);
            
        for(int i = firstRow; i <= lastRow; ++i)
            list.set(i, null);
    }
    
    private static void clear(ArrayList list, int firstRow, int lastRow, int column) {
        firstRow = Math.max(firstRow, 0);
        lastRow = Math.min(lastRow, list.size());
            
        for(int i = firstRow; i <= lastRow; ++i) {
            final ArrayList row = (ArrayList)list.get(i);
            if(row != null && row.size() > column)
                row.set(column, null);
        }
    }
    
    /**
     * Forwards root events with this model as the source, moving buffer rows first on insert and
     * delete so edits stay with their data.
     */
    public void tableChanged(final TableModelEvent e) {
        final int firstRow = e.getFirstRow();
        final int lastRow = e.getLastRow();
                
        switch(e.getType()) {
            // A root update does not touch the buffer, so buffered cells still hide the new root
            // value.
            case TableModelEvent.UPDATE:
                final int column = e.getColumn();
                fireTableChanged(new TableModelEvent(this, firstRow, lastRow, column, TableModelEvent.UPDATE));
                break;
                
            case TableModelEvent.INSERT:
                insert(modifiedValues, firstRow, lastRow);
                fireTableRowsInserted(firstRow, lastRow);
                break;
                
            case TableModelEvent.DELETE:
                delete(modifiedValues, firstRow, lastRow);
                fireTableRowsDeleted(firstRow, lastRow);
                break;    
        }
    }        
  
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }
    
    /**
     * Steps through class/listener pairs from the end, building one ChangeEvent that every change
     * listener shares.
     */
    protected void fireStateChanged() {
        final Object ls[] = listenerList.getListenerList();
        ChangeEvent e = null;
        for(int i = ls.length - 2; i >= 0; i -= 2) {
            if(ls[i] != ChangeListener.class) 
                continue;
            
            if(e == null) e = new ChangeEvent(this);
            ((ChangeListener)ls[i + 1]).stateChanged(e);
        }
    }    
    
    
    /**
     * With 10 root rows, going from 1 to 3 added rows fires an insert for rows 11 to 12 and pads
     * the buffer to 13 entries; going from 3 to 1 fires a delete for rows 11 to 12, then drops
     * them. Negative input throws.
     */
    public void setAddedRowsCount(int newValue) {
        if(newValue < 0) throw new IllegalArgumentException("Row count must be non-negative");
        
        if(addedRowCount != newValue) {
            final int oldAddedRowCount = addedRowCount;
            addedRowCount = newValue;
            final int baseRowCount = model.getRowCount();            
            
            if(addedRowCount < oldAddedRowCount) {
                // The count is already lowered when this event fires, so delete listeners see the
                // new row count.
                fireTableRowsDeleted(baseRowCount + addedRowCount, baseRowCount + oldAddedRowCount - 1);                
                delete(modifiedValues, baseRowCount + addedRowCount, baseRowCount + oldAddedRowCount - 1); 
            }
            else {
                fireTableRowsInserted(baseRowCount + oldAddedRowCount, baseRowCount + addedRowCount - 1);                
                ensureSize(modifiedValues, baseRowCount + addedRowCount);
            }
        }
    }
    
    public int getAddedRowsCount() {
        return addedRowCount;
    }    
}
