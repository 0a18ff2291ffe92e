/*
 * Wraps a root TableModel and holds cell edits in a buffer instead of writing them to it. Reads
 * return the buffered value when one exists and otherwise fall through to the root model. A chosen
 * number of extra rows can follow the root rows; they read as null until edited. Root inserts and
 * deletes shift the buffer so edits stay on their rows, and root events are re-fired with this
 * model as source. Each edit notifies both table listeners and change listeners.
 */
package torn.gui;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class BufferableTableModel2 extends AbstractTableModel implements TableModelListener
{

/**
 * Compared by identity throughout, so null can still be buffered as a real edit distinct from no
 * edit.
 */
public static final Object NOT_MODIFIED = "BufferedTableModel2$NOT_MODIFIED";

private TableModel model;
/**
 * Captured once at construction; it sets the length of every buffered row array.
 */
private int columnCount;
private int addedRowCount=0;

/**
 * One slot per row: null means the row has no edits, otherwise an Object[] of cells, each
 * NOT_MODIFIED or an edited value. The list may be shorter than the row count, and missing rows
 * count as unedited.
 */
private final ArrayList modifiedValues = new ArrayList();

/** Creates a buffering wrapper around the given model. */
public BufferableTableModel2(TableModel model)
{
	this.model = model;
	columnCount = model.getColumnCount();
	model.addTableModelListener(this);
}

public TableModel getRootModel()
{
	return model;
}


public String getColumnName(int column)
{
	return model.getColumnName(column);
}


public Class getColumnClass(int column)
{
	return model.getColumnClass(column);
}

public int getColumnCount()
{
    return model.getColumnCount();	
}

public int getRowCount()
{
	// Added rows come after all root rows; with 10 root rows and 3 added this returns 13, and rows
	// 10 to 12 are the added ones.
	return model.getRowCount()+addedRowCount;
}

public boolean isCellEditable(int row, int column)
{
	return model.isCellEditable(row, column);
}

public Object getValueAt(int row, int column)
{
	// Looked up before the bounds checks; a row past the end of the buffer yields NOT_MODIFIED.
	Object modifiedValue = getCellModifiedValue(row,column);
	int rootRowCount = model.getRowCount();
	if(addedRowCount > 0 && row >= rootRowCount)
	{
		if(row >= rootRowCount+addedRowCount)
		{
			throw new IndexOutOfBoundsException("Illegal row index");
		}
		else if(column < 0 || column > columnCount)
		{
			throw new IndexOutOfBoundsException("Illegal column index");
		}
		// Added rows have no root data, so an unedited cell reads as null.
		return modifiedValue != NOT_MODIFIED ? modifiedValue : null;
	}
	return modifiedValue != NOT_MODIFIED ? modifiedValue : model.getValueAt(row, column);
}

public void setValueAt(Object value, int row, int column)
{
	// Keeps the sentinel from being stored as an edit, but only when assertions are enabled.
	assert value != NOT_MODIFIED;
    setCellModifiedValue(value,row,column);
    // Table listeners are told first, then change listeners.
    fireTableCellUpdated(row,column);
	fireStateChanged();
}

/**
 * Cancels all modifications in this model. Essentialy, it sets all values to
 * NOT_MODIFIED.
 */
public void cancelChanges()
{
    // Finds the first and last rows holding a buffer array so one UPDATE event covers that span;
    // edits in rows 2 and 5 give rows 2 to 5 with ALL_COLUMNS.
    int firstRow = -1, lastRow = -1;
    for(int i=0, n=modifiedValues.size(); i<n; i++)
    {
        if(modifiedValues.get(i) != null)
        {
            if(firstRow == -1)
                firstRow = i;
            lastRow = i;
        }
    }
    modifiedValues.clear();
    // With no buffered rows, no event is fired. The added row count is left as it was.
    if(firstRow != -1)
        fireTableChanged(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS,
            TableModelEvent.UPDATE));
}

public Object getCellModifiedValue(int row, int column)
{
    if(modifiedValues.size() <= row)
    {
        return NOT_MODIFIED;
    }
    else
    {
        Object[] r = (Object[])modifiedValues.get(row);
        return r == null ? NOT_MODIFIED : r[column];
    }
}

public void setCellModifiedValue(Object value, int row, int column)
{
    // Pads the list with nulls so get(row) is valid.
    ensureSize(modifiedValues, row+1);
    Object[] r = (Object[])modifiedValues.get(row);
    if(r == null)
    {
        // A fresh row starts all NOT_MODIFIED, so only the target cell becomes an edit. No event
        // is fired here; setValueAt does that.
        r = new Object[columnCount];
        for(int i=0; i<columnCount; i++)
            r[i] = NOT_MODIFIED;
        modifiedValues.set(row, r);
    }
    r[column] = value;
}

private static void ensureSize(ArrayList list, int size)
{
    // Only grows the list, never shrinks it.
    if(list.size() < size)
    {
        list.ensureCapacity(size);
        do
        {
            list.add(null);
        }
        while(list.size() < size);
    }
}


private static void delete(ArrayList list, int first, int last)
{
    // Removes index first repeatedly, so later entries shift down each time; first=2, last=4
    // removes three entries. It stops early when the list runs out.
    for(; last >= first && list.size() > first; last--)
        list.remove(first);
}

private static void insert(ArrayList list, int first, int last)
{
    // Rows past the end of the list are already unedited, so nothing needs shifting. Otherwise
    // last-first+1 nulls are inserted at first.
    if(list.size() > first)
    {
        for(int i=first; i<=last; i++)
            list.add(first,null);
    }
}

private static void clear(ArrayList list, int first, int last)
{
    first = Math.max(first, 0);
    last = Math.min(last, list.size()-1);
    for(int i=first; i<=last; i++)
        list.set(i,null);
}

private static void clear(ArrayList list, int first, int last, int column)
{
    first = Math.max(first, 0);
    last = Math.min(last, list.size());
    for(int i=first; i<=last; i++)
    {
        ArrayList row = (ArrayList)list.get(i);
        if(row != null && row.size() > column)
            row.set(column,null);
    }
}
    



public void tableChanged(TableModelEvent e)
{
    // Root indexes are used unchanged, since added rows only follow the root rows.
    int first = e.getFirstRow();
    int last = e.getLastRow();
    switch(e.getType())
    {
        case TableModelEvent.DELETE:
            delete(modifiedValues, first, last);
            fireTableRowsDeleted(first, last);
            break;

        case TableModelEvent.INSERT:
            insert(modifiedValues, first, last);
            fireTableRowsInserted(first, last);
            break;
        
        case TableModelEvent.UPDATE:
            // The buffer is left alone, so buffered values keep overriding the updated root cells.
            int column = e.getColumn();
            fireTableChanged(new TableModelEvent(this, first, last, column, TableModelEvent.UPDATE));
            break;
    }
}


public void addChangeListener(ChangeListener l)
{
	listenerList.add(ChangeListener.class,l);
}

public void removeChangeListener(ChangeListener l)
{
	listenerList.remove(ChangeListener.class,l);
}

protected void fireStateChanged()
{
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    ChangeEvent e = null;
    // The array holds class and listener pairs, so it steps by two from the end.
    for (int i = listeners.length-2; i>=0; i-=2)
    {
        if (listeners[i]==ChangeListener.class)
        {
          // Lazily create the event:
          if (e == null) e = new ChangeEvent(this);
          ((ChangeListener)listeners[i+1]).stateChanged(e);
        }
    }
}

public void setAddedRowsCount(int newValue)
{
	if(newValue < 0)
		throw new IllegalArgumentException("Row count must be non-negative");
	if(addedRowCount != newValue)
	{
		int oldAddedRowCount=addedRowCount;
		addedRowCount=newValue;
		int baseRowCount=model.getRowCount();
		if(addedRowCount < oldAddedRowCount)
		{
            // Shrinking from 3 to 1 added rows over 10 root rows removes rows 11 to 12 and their
            // buffered edits.
            fireTableRowsDeleted(baseRowCount+addedRowCount,
				baseRowCount+oldAddedRowCount-1);
			delete(modifiedValues, baseRowCount+addedRowCount,
				baseRowCount+oldAddedRowCount-1);
		}
		else
		{
            // Growing fires an insert for the new rows and pads the buffer so they exist as null
            // slots.
            fireTableRowsInserted(baseRowCount+oldAddedRowCount,
                baseRowCount+addedRowCount-1);
			ensureSize(modifiedValues, baseRowCount+addedRowCount);
		}
	}
}

public int getAddedRowsCount()
{
	return addedRowCount;
}

}
