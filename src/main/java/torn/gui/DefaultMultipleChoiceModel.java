/*
 * Keeps one Boolean flag per item of the wrapped ListModel and offers two list models, the
 * selected and the unselected items, each found by scanning the flags. Selection calls flip flags
 * through setSelected, which fires a removal on one part and an insertion on the other, and then
 * send MultipleSelectionEvents. itemsHandler keeps the flags in step with insertions, removals and
 * replacements in the item list. Flags are compared with ==, so only the canonical Boolean.TRUE
 * and Boolean.FALSE may be stored.
 */
package torn.gui;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import torn.util.ListenerList;

/**
 * Splits the items of a ListModel into the selected and the unselected ones.
 * Both lists keep the order of the items and follow the changes of the item
 * list; new items are unselected.
 */
public class DefaultMultipleChoiceModel implements MultipleChoiceModel {
	private final ListModel items;
	// one flag for each item: is it selected?
	private final ArrayList selected = new ArrayList();
	private final Part selectedItems = new Part(true);
	private final Part unselectedItems = new Part(false);
	private final ListenerList listenerList = new ListenerList();

	public DefaultMultipleChoiceModel(ListModel items) {
		this.items = items;
		for(int i=0, n=items.getSize(); i<n; ++i) {
			selected.add(Boolean.FALSE);
		}
		// itemsHandler is already set here, because field initialisers run before the constructor
		// body wherever they appear.
		items.addListDataListener(itemsHandler);
	}

	/** The items with the given selection state, in the order of the item list. */
	private final class Part extends AbstractListModel {
		final Boolean state;

		Part(boolean state) {
			this.state = Boolean.valueOf(state);
		}

		public int getSize() {
			return countBefore(selected.size());
		}

		public Object getElementAt(int index) {
			for(int i=0, n=selected.size(); i<n; ++i) {
				// Counts down through the matches: with flags true, false, true, index 1 of the
				// selected part is item 2.
				if(selected.get(i) == state && index-- == 0) {
					return items.getElementAt(i);
				}
			}
			throw new ArrayIndexOutOfBoundsException(index);
		}

		/** The number of items of this part before the item with the given index. */
		int countBefore(int itemIndex) {
			int count = 0;
			for(int i=0; i<itemIndex; ++i) {
				if(selected.get(i) == state) {
					++count;
				}
			}
			return count;
		}

		void added(int index0, int index1) {
			fireIntervalAdded(this, index0, index1);
		}

		void removed(int index0, int index1) {
			fireIntervalRemoved(this, index0, index1);
		}

		void changed() {
			fireContentsChanged(this, 0, Integer.MAX_VALUE);
		}
	}

	public ListModel getSelectedItems() {
		return selectedItems;
	}

	public ListModel getUnselectedItems() {
		return unselectedItems;
	}

	private int indexOf(Object item) {
		for(int i=0, n=items.getSize(); i<n; ++i) {
			Object element = items.getElementAt(i);
			// Only the first equal item is found, so among duplicates only that one can be
			// selected by value.
			if(item == null ? element == null : item.equals(element)) {
				return i;
			}
		}
		return -1;
	}

	/** Moves the item at the index to the given part; returns false if it is there already. */
	private boolean setSelected(int index, boolean state) {
		if(index == -1 || selected.get(index) == Boolean.valueOf(state)) {
			return false;
		}
		Part from = state ? unselectedItems : selectedItems;
		Part to = state ? selectedItems : unselectedItems;
		// With flags true, false, false, selecting item 2 removes it at index 1 of the unselected
		// part and adds it at index 1 of the selected part. The flag is set before the events, so
		// listeners see the new sizes.
		int fromIndex = from.countBefore(index);
		selected.set(index, Boolean.valueOf(state));
		from.removed(fromIndex, fromIndex);
		int toIndex = to.countBefore(index);
		to.added(toIndex, toIndex);
		return true;
	}

	private void fire(int type, Object item) {
		listenerList.dispatchEvent(MultipleSelectionEvent.dispatcher, new MultipleSelectionEvent(this, type, item));
	}

	public void selectItem(Object item) {
		if(setSelected(indexOf(item), true)) {
			fire(MultipleSelectionEvent.ITEM_SELECTED, item);
		}
	}

	public void deselectItem(Object item) {
		if(setSelected(indexOf(item), false)) {
			fire(MultipleSelectionEvent.ITEM_DESELECTED, item);
		}
	}

	public void selectItems(Object[] items) {
		setItems(items, true, false);
	}

	public void deselectItems(Object[] items) {
		setItems(items, false, false);
	}

	/**
	 * Unknown items are skipped. One SELECTION_CHANGED event covers the whole call, and changed
	 * lets a caller carry in moves made earlier.
	 */
	private void setItems(Object[] items, boolean state, boolean changed) {
		for(int i=0; i<items.length; ++i) {
			changed |= setSelected(indexOf(items[i]), state);
		}
		if(changed) {
			fire(MultipleSelectionEvent.SELECTION_CHANGED, null);
		}
	}

	public void selectAll() {
		setAll(true);
	}

	public void deselectAll() {
		setAll(false);
	}

	private void setAll(boolean state) {
		boolean changed = false;
		for(int i=0, n=selected.size(); i<n; ++i) {
			changed |= setSelected(i, state);
		}
		if(changed) {
			fire(MultipleSelectionEvent.SELECTION_CHANGED, null);
		}
	}

	public void setSelectedItems(Object[] items) {
		boolean changed = false;
		// Everything is deselected first, so an item that was selected before and is named again
		// is moved out and back in, and counts as a change.
		for(int i=0, n=selected.size(); i<n; ++i) {
			changed |= setSelected(i, false);
		}
		setItems(items, true, changed);
	}

	public boolean isItemSelected(Object item) {
		int index = indexOf(item);
		return index != -1 && selected.get(index) == Boolean.TRUE;
	}

	public void addMultipleSelectionListener(MultipleSelectionListener listener) {
		listenerList.add(listener);
	}

	public void removeMultipleSelectionListener(MultipleSelectionListener listener) {
		listenerList.remove(listener);
	}

	/** Keeps the flags in step with the item list. */
	private final ListDataListener itemsHandler = new ListDataListener() {
		public void intervalAdded(ListDataEvent e) {
			// New items are unselected, so they form one run in the unselected part: with flags
			// false, true, two items inserted at 1 become an insertion at 1 to 2 there.
			int index0 = e.getIndex0(), index1 = e.getIndex1();
			for(int i=index0; i<=index1; ++i) {
				selected.add(i, Boolean.FALSE);
			}
			int from = unselectedItems.countBefore(index0);
			unselectedItems.added(from, from + index1 - index0);
		}

		public void intervalRemoved(ListDataEvent e) {
			int index0 = e.getIndex0(), index1 = e.getIndex1();
			// The parts' indices are counted before any flag is removed, since they must describe
			// the lists as listeners last saw them.
			int selectedFrom = selectedItems.countBefore(index0);
			int selectedTo = selectedItems.countBefore(index1 + 1);
			int unselectedFrom = unselectedItems.countBefore(index0);
			int unselectedTo = unselectedItems.countBefore(index1 + 1);
			// Flags are removed from the top down so that each index still names the right flag.
			for(int i=index1; i>=index0; --i) {
				selected.remove(i);
			}
			if(unselectedTo > unselectedFrom) {
				unselectedItems.removed(unselectedFrom, unselectedTo - 1);
			}
			if(selectedTo > selectedFrom) {
				selectedItems.removed(selectedFrom, selectedTo - 1);
				fire(MultipleSelectionEvent.SELECTION_CHANGED, null);
			}
		}

		public void contentsChanged(ListDataEvent e) {
			// A size mismatch is taken as a replaced list and every flag is reset to unselected;
			// with equal sizes the flags stay with their positions.
			if(selected.size() != items.getSize()) {
				// the list was replaced: nothing is selected
				selected.clear();
				for(int i=0, n=items.getSize(); i<n; ++i) {
					selected.add(Boolean.FALSE);
				}
				fire(MultipleSelectionEvent.SELECTION_CHANGED, null);
			}
			// Both parts then report every row as possibly changed.
			selectedItems.changed();
			unselectedItems.changed();
		}
	};
}
