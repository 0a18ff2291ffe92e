/*
 * A table model with sorting switched on, where sorting a column hands that column's extracted
 * values to a sortable model that reorders the rows.
 */
package torn.omea.gui.swing;

import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectColumnModel;
import torn.omea.gui.models.SortableModel;
import torn.omea.gui.models.lists.ObjectListModel;

class SwingSortableTableModel<O> extends SwingTableModel<O>
{
	private final SortableModel<O> sorter;
	private final ObjectColumnModel<O> content;
	
	public SwingSortableTableModel(ObjectListModel<O> collection, SortableModel<O> sorter, ObjectColumnModel<O> content)
	{
		super(collection, content);
		this.sorter = sorter;
		this.content = content;
	}
	
	@Override
	public boolean isSortingEnabled()
	{
		return true;
	}
	
	@Override
	public void sortTable(int columnIndex, boolean ascending)
	{
		// Values are compared with the default ascending or descending comparator, chosen by the
		// flag.
		sorter.sortUsingModels(content.extractColumn(columnIndex), ascending?Comparators.default_ascending:Comparators.default_descending);
	}
}
