package torn.gui;

import javax.swing.ListModel;

public interface MultipleChoiceModel {
	/** Returns a ListModel of the items which are selected. */
	public ListModel getSelectedItems();

	/** Returns a ListModel of the items which are not selected. */
	public ListModel getUnselectedItems();

	/** Select the given item. If selected already nothing happens. */
	public void selectItem(Object item);

	/** Deselect the given item. If not selected nothing happens. */
	public void deselectItem(Object item);

	/** Select the collection of items. */
	public void selectItems(Object[] items);

	/** Deselect the collection of items. */
	public void deselectItems(Object[] items);

	/** Select all items maintained by this model. */
	public void selectAll();

	/** Deselect all items maintained by this model. */
	public void deselectAll();

	/** Make exact the given set of items selected. The present selection is totally lost. */
	public void setSelectedItems(Object[] items);

	/** Check whether the item is selected. */
	public boolean isItemSelected(Object item);

	/** Add a MultipleSelectionListener. */
	public void addMultipleSelectionListener(MultipleSelectionListener listener);

	/** Remove a MultipleSelectionListener. */
	public void removeMultipleSelectionListener(MultipleSelectionListener listener);
}
