/*
 * Exposes an object list as a Swing table, with one list object per row. Each column's value,
 * class, name, widths, editability and renderer come from a column model. The model listens to
 * both sources. List insertions and removals become row events, and per-object changes become row
 * updates. Values the column model cannot produce yet are shown as placeholder markers.
 */
package torn.omea.gui.swing;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectColumnModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;

public class SwingTableModel<O> extends AbstractTableModel implements ObjectListListener<O>, ObjectChangesListener<O>, ExtendedTableModel
{
	/**
	 * Placeholder cell values that getValueAt returns when the column model throws
	 * ResultUnavailableException.
	 */
	public static final Object LOADING = "Loading...";
	public static final Object NOT_EXIST = "Not exist!";

	private final ObjectListModel<O> list;
	private final ObjectColumnModel<O> content;


	public SwingTableModel(final ObjectListModel<O> collection, final ObjectColumnModel<O> content)
	{
		this.list = collection;
		this.content = content;
		
		list.addObjectListListener(this);
		content.addObjectChangesListener(this);
	}

	public int getColumnCount()
	{
		return content.getColumnCount();
	}

	public int getRowCount()
	{
		return list.getObjectCount();
	}

	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return content.isColumnEditable(columnIndex);
	}

	public Class getColumnClass(final int columnIndex)
	{
		return content.getColumnClass(columnIndex);
	}

	public Object getValueAt(final int rowIndex, final int columnIndex)
	{
		final O object = list.getObject(rowIndex);
		try
		{
			// A null row object yields an empty cell without asking the column model.
			return object==null?null:content.getContent(object, columnIndex);
		}
		catch (ResultUnavailableException e)
		{
			// The UNAVAILABLE variant shows LOADING, and any other variant shows NOT_EXIST.
			return e.getVariant()==ResultUnavailableException.Variant.UNAVAILABLE?LOADING:NOT_EXIST;
		}
	}
	



	public int getColumnMinWidth(int columnIndex)
	{
		return content.getColumnMinWidth(columnIndex);
	}

	public int getColumnMaxWidth(int columnIndex)
	{
		return content.getColumnMaxWidth(columnIndex);
	}

	public int getColumnPreferredWidth(int columnIndex)
	{
		return content.getColumnPreferredWidth(columnIndex);
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		// Writes go straight to the column model for the row's object. Whether a cell may be
		// edited is decided by isCellEditable.
		content.setContent(list.getObject(rowIndex), columnIndex, aValue);
	}

	public String getColumnName(int columnIndex)
	{
		return content.getColumnName(columnIndex);
	}


	// ------------------------------------------------------------ Adapter of list events ------------------------------------------------------------
	
	// ExtendedTableModel
	
	public TableCellRenderer getColumnPreferredRenderer(int columnIndex)
	{
		return content.getColumnRenderer(columnIndex);
	}

	public boolean isSortingEnabled()
	{
		// Plain tables report sorting as off, and sortTable does nothing here. The sortable
		// subclass overrides both.
		return false;
	}

	public void sortTable(int columnIndex, boolean ascending)
	{
	}

	// ListListener

	public void contentChanged(ObjectListModel source)
	{
		fireTableDataChanged();
	}

	public void objectInserted(ObjectListModel source, int index, Object object)
	{
		fireTableRowsInserted(index, index);
	}

	public void objectRemoved(ObjectListModel source, int index, Object object)
	{
		fireTableRowsDeleted(index, index);
	}


	// ChangesListener
	
	public void objectChanged(final O object)
	{
		int index = list.getIndex(object);
		// Changes to objects absent from the list are ignored.
		if (index >= 0)
			fireTableRowsUpdated(index, index);
	}
	
	public void allObjectsChanged()
	{
		fireTableDataChanged();
	}

}
